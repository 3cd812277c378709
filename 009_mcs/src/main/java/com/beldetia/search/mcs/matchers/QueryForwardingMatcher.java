/*
 * Lets a matcher built for one query molecule judge items of a different query molecule. Each atom
 * or bond of query is turned into its index in query, sent through atomMap or bondMap, and the
 * resulting atom or bond of queryToMatch is passed to the wrapped matcher along with the unchanged
 * target item.
 */
package com.beldetia.search.mcs.matchers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;

public final class QueryForwardingMatcher implements CustomMatcher {

    private final CustomMatcher matcher;

    private final Molecule query;
    private final Molecule queryToMatch;
    private final int[] atomMap;
    private final int[] bondMap;

    public QueryForwardingMatcher(CustomMatcher matcher, 
                                  Molecule query, 
                                  Molecule queryToMatch, 
                                  int[] atomMap,
                                  int[] bondMap) {
        this.matcher = matcher;
        this.query = query;
        this.queryToMatch = queryToMatch;
        this.atomMap = atomMap.clone();
        this.bondMap = bondMap.clone();
    }

    @Override
    public boolean match(MolAtom queryAtom, MolAtom targetAtom) {
        // For example, if queryAtom has index 3 in query and atomMap[3] is 7, the wrapped matcher
        // sees atom 7 of queryToMatch. The maps must cover every index used in query.
        return matcher.match(
                queryToMatch.getAtom(atomMap[query.indexOf(queryAtom)]),
                targetAtom);
    }

    @Override
    public boolean match(MolBond queryBond, MolBond targetBond) {
        return matcher.match(
                queryToMatch.getBond(bondMap[query.indexOf(queryBond)]),
                targetBond);
    }

}
