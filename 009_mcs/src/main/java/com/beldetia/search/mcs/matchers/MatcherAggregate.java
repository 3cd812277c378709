/*
 * Combines several matchers into one that accepts an atom pair or a bond pair only when every
 * contained matcher accepts it. The matchers are asked in array order, and the first rejection
 * ends the check; an empty array accepts everything.
 */
package com.beldetia.search.mcs.matchers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.beldetia.search.CustomMatcher;

public final class MatcherAggregate implements CustomMatcher {

    private final CustomMatcher[] matchers;

    public MatcherAggregate(CustomMatcher[] matchers) {
        // Cloning the array means later changes to the caller's array do not alter which matchers
        // are applied.
        this.matchers = (CustomMatcher[])matchers.clone();
    }

    @Override
    public boolean match(MolAtom queryAtom, MolAtom targetAtom) {
        for (CustomMatcher matcher : matchers) {
            if (!matcher.match(queryAtom, targetAtom)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean match(MolBond queryBond, MolBond targetBond) {
        for (CustomMatcher matcher : matchers) {
            if (!matcher.match(queryBond, targetBond)) {
                return false;
            }
        }
        return true;
    }

}
