/*
 * Builds a SubstructureSearch that checks charge, isotope and radical only where the query atom
 * sets a value, with optional stereo checks on partial mappings. The factory passed as custom
 * matching supplies the per-atom matcher. For a non-empty set of matcher classes, it also supplies
 * an aggregate of stereo partial-mapping matchers. Flags read from a free-text options string
 * switch individual checks off.
 */
package com.beldetia.search.sss;

import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.CustomMatcherFactory;
import com.beldetia.search.sss.matchers.AggregatingPartialMappingMatcher;
import com.beldetia.search.sss.stereo.DoubleBondStereoMatcher;
import com.beldetia.search.sss.stereo.TetrahedralAndEnhancedStereoMatcher;

import java.util.List;
import java.util.Set;

public class VF2SearcherFactory {

    public static SubstructureSearch createVF2Searcher(Set<MatcherClass> matcherClasses, String additionalOptions) {
        // The built-in isotope, charge and radical matching are switched off and replaced by the
        // custom atom matcher. Order sensitivity makes the search report every mapping,
        // permutations included.
        SssSearchOptions sssOpts = new SssSearchOptions.Builder().isotopeMatching(false).chargeMatching(false).radicalMatching(false).customMatching(
                new BaseMolSearchLikeMatcherFactory(matcherClasses, additionalOptions)
        ).orderSensitive(true).build();

        SubstructureSearch sss = new SubstructureSearch(sssOpts);
        // 1 << 27 is 134,217,728 loop passes per findNextHit call before SearchTerminatedException
        // is thrown.
        sss.setIterationCountLimit(1 << 27);

        return sss;
    }

    public enum MatcherClass {
        TETRAHEDRAL_STEREO,
        DOUBLE_BOND_STEREO
    }

    private static class BaseMolSearchLikeMatcherFactory implements CustomMatcherFactory {
        private final Set<MatcherClass> matcherClasses;
        private final boolean ignoreCharge;
        private final boolean ignoreIsotope;
        private final boolean ignoreTetraHedralStereo;

        public BaseMolSearchLikeMatcherFactory(Set<MatcherClass> matcherClasses, String additionalOptions) {
            this.matcherClasses = matcherClasses;
            // Each flag is a plain substring test on the options string. A null string leaves
            // every check on.
            this.ignoreCharge = additionalOptions != null && additionalOptions.contains("charge:i");
            this.ignoreIsotope = additionalOptions != null && additionalOptions.contains("isotope:i");
            this.ignoreTetraHedralStereo = additionalOptions != null && additionalOptions.contains("ignoreTetrahedralStereo:y");
        }

        @Override
        public CustomMatcher create(Molecule query, Molecule target) {
            return new BaseMolSearchLikeMatcher();
        }

        @Override
        public CustomPartialMappingMatcher createPartialMappingMatcher() {
            if (matcherClasses.isEmpty()) {
                return null; // as null will be ignored by the search
            }
            // With ignoreTetrahedralStereo:y, tetrahedral stereo is dropped from the list even
            // when it was requested.
            List<CustomPartialMappingMatcher> matchers =
                    matcherClasses.stream()
                            .filter(matcherClass -> !ignoreTetraHedralStereo || matcherClass != MatcherClass.TETRAHEDRAL_STEREO)
                            .map(matcherClass -> switch (matcherClass) {
                        case TETRAHEDRAL_STEREO -> (CustomPartialMappingMatcher)new TetrahedralAndEnhancedStereoMatcher(0);
                        case DOUBLE_BOND_STEREO -> (CustomPartialMappingMatcher)new DoubleBondStereoMatcher(0);
                    }).toList();
            return new AggregatingPartialMappingMatcher(matchers);
        }

        /**
         * Similar to BaseMolSearch query matching.
         * Checks charge, isotope and radical of query atoms that are set to a specific value.
         */
        private class BaseMolSearchLikeMatcher implements CustomMatcher {
            @Override
            public boolean match(MolBond __, MolBond ___) {
                return true;    // handled by Matcher and stereo matcher
            }

            @Override
            public boolean match(MolAtom queryAtom, MolAtom graphAtom) {
                // A query charge of 0 accepts any target charge. For example, a query charge of +1
                // rejects a neutral target atom unless charge:i was given.
                if (!ignoreCharge &&
                        queryAtom.getCharge() != 0 &&
                        queryAtom.getCharge() != graphAtom.getCharge()) {
                    return false;
                }

                // A query mass number of 0 accepts any target isotope.
                if (!ignoreIsotope && queryAtom.getMassno() != 0 &&
                        queryAtom.getMassno() != graphAtom.getMassno()) {
                    return false;
                }

                // A radical on the query is always checked; no option turns this check off.
                return queryAtom.getRadicalValue() == AtomProperty.Radical.NO_RADICAL ||
                        queryAtom.getRadicalValue() == graphAtom.getRadicalValue();
            }
        }
    }
}
