/*
 * Builds a MatcherAggregate for each query/target pair by asking every stored factory, in order,
 * for its own matcher. The created matcher therefore accepts a pair only when all component
 * matchers agree.
 */
package com.beldetia.search.mcs.matchers;

import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.CustomMatcherFactory;

public final class MatcherAggregateFactory implements CustomMatcherFactory {

    private final CustomMatcherFactory[] matcherFactories;

    public MatcherAggregateFactory(CustomMatcherFactory... matcherFactories) {
        // Cloned so that later changes to the caller's varargs array have no effect here.
        this.matcherFactories = matcherFactories.clone();
    }

    @Override
    public CustomMatcher create(Molecule query, Molecule target) {
        CustomMatcher[] matchers = new CustomMatcher[matcherFactories.length];
        for (int i = 0; i < matcherFactories.length; i++) {
            matchers[i] = matcherFactories[i].create(query, target);
        }
        return new MatcherAggregate(matchers);
    }
    
}
