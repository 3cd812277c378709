/*
 * Combines several partial-mapping matchers into one that accepts an extended mapping only when
 * every matcher in the list accepts it, and passes each matcher the same arguments in list order.
 */
package com.beldetia.search.sss.matchers;

import beldetia.struc.Molecule;

import com.beldetia.search.sss.CustomPartialMappingMatcher;

import java.util.List;

public class AggregatingPartialMappingMatcher implements CustomPartialMappingMatcher {

    private final List<CustomPartialMappingMatcher> matcherList;

    public AggregatingPartialMappingMatcher(List<CustomPartialMappingMatcher> matcherList) {
        this.matcherList = matcherList;
    }

    @Override
    public boolean checkMapping(Molecule queryMol, Molecule targetMol,
                                int[] currentMapping,
                                int latestMatchedQueryAtom, int latestMap) {
        // Stops at the first rejection, so later matchers are not called; an empty list accepts
        // every mapping.
        for (CustomPartialMappingMatcher matcher : matcherList) {
            if (!matcher.checkMapping(queryMol, targetMol, currentMapping, latestMatchedQueryAtom, latestMap)) {
                return false;
            }
        }
        return true;
    }

}
