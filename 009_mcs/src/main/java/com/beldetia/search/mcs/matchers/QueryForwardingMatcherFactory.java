/*
 * Creates QueryForwardingMatchers whose wrapped matcher is built for queryToMatch and the target
 * rather than for the query given to create. Items of that query are then translated into
 * queryToMatch through the stored atom and bond index maps.
 */
package com.beldetia.search.mcs.matchers;

import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.CustomMatcherFactory;

public final class QueryForwardingMatcherFactory implements CustomMatcherFactory {

    private final CustomMatcherFactory matcherFactory;
    private final Molecule queryToMatch;
    private final int[] atomMap;    
    private final int[] bondMap;

    public QueryForwardingMatcherFactory(CustomMatcherFactory matcherFactory, 
                                         Molecule queryToMatch, 
                                         int[] atomMap, 
                                         int[] bondMap) {
        this.matcherFactory = matcherFactory;
        this.queryToMatch = queryToMatch;
        // The maps are cloned here, and each created matcher clones them again, so later changes
        // to the caller's arrays have no effect.
        this.atomMap = atomMap.clone();
        this.bondMap = bondMap.clone();
    }

    @Override
    public CustomMatcher create(Molecule query, Molecule target) {
        return new QueryForwardingMatcher(matcherFactory.create(queryToMatch, target), 
                query, queryToMatch, atomMap, bondMap);
    }

}
