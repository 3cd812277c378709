/*
 * Creates a RingMatcher for each query/target pair, using a ring size limit fixed at construction,
 * so each created matcher precomputes the ring bonds for that pair.
 */
package com.beldetia.search.mcs.matchers;

import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.CustomMatcherFactory;

public final class RingMatcherFactory implements CustomMatcherFactory {
    
    private final int maxConsideredRingSize;
    
    public RingMatcherFactory(int maxConsideredRingSize) {
        this.maxConsideredRingSize = maxConsideredRingSize;
    }

    @Override
    public CustomMatcher create(Molecule query, Molecule target) {
        return new RingMatcher(query, target, maxConsideredRingSize);
    }

}
