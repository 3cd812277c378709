/*
 * Connects MCS options to the substructure-search machinery. It derives substructure search
 * options whose matching agrees with the MCS settings, and turns a raw bond map from a Matcher
 * into a final result by running the MappingUtil repair steps in a fixed order.
 */
package com.beldetia.search.mcs.util;

import com.beldetia.search.CustomMatcherFactory;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.matchers.MatcherAggregateFactory;
import com.beldetia.search.mcs.matchers.RingMatcherFactory;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;

public final class McsSearchUtil {

    private McsSearchUtil() {}

    /**
     * Chooses the custom matcher factory from two inputs. Ring mode IGNORE passes the custom
     * matching through, which may be null. Any other mode adds a ring matcher limited to the
     * maximum considered ring size, combined with the custom one when one is present.
     */
    public static SssSearchOptions createCompatibleSssSearchOptions(McsSearchOptions opts) {
        CustomMatcherFactory customMatching = null;
        if (opts.getCustomMatching() == null) {
            if (opts.getRingHandlingMode() == RingHandlingMode.IGNORE) {
                customMatching = null;
            } else {
                customMatching = new RingMatcherFactory(opts.getMaxConsideredRingSize());
            }
        } else {
            if (opts.getRingHandlingMode() == RingHandlingMode.IGNORE) {
                customMatching = opts.getCustomMatching();
            } else {
                customMatching = new MatcherAggregateFactory(opts.getCustomMatching(),
                        new RingMatcherFactory(opts.getMaxConsideredRingSize()));
            }
        }

        SssSearchOptions.Builder builder = new SssSearchOptions.Builder();
        builder.atomTypeMatching(opts.isAtomTypeMatching());
        builder.bondTypeMatching(opts.isBondTypeMatching());
        builder.chargeMatching(opts.isChargeMatching());
        builder.isotopeMatching(opts.isIsotopeMatching());
        builder.radicalMatching(opts.isRadicalMatching());
        builder.atomMapMatching(opts.isAtomMapMatching());
        builder.exactQueryAtomMatching(opts.isExactQueryAtomMatching());
        builder.exactQueryBondMatching(opts.isExactQueryBondMatching());
        builder.orderSensitive(opts.isOrderSensitiveSearch());
        // Implicit hydrogen matching and query property matching are always switched off, whatever
        // the MCS options say.
        builder.implicitHMatchingEnabled(false);
        builder.queryPropertyMatching(false);
        builder.customMatching(customMatching);

        return builder.build();
    }

    /**
     * Modifies bondMap in place and returns a result holding the derived atom map. Fragments are
     * pruned before expansion, so growth starts only from kept pieces. In connected mode only the
     * largest piece survives; otherwise pieces below the minimum fragment size are dropped.
     */
    public static McsSearchResult createConsistentResult(Matcher matcher, McsSearchOptions searchOpts, int[] bondMap) {
        int[] atomMap = MappingUtil.createAtomMapping(matcher, bondMap);
        if(searchOpts.isConnectedMode()) {
            MappingUtil.removeAllExtraFragments(matcher, atomMap, bondMap);
        } else {
            MappingUtil.removeSmallExtraFragments(matcher, atomMap, bondMap, searchOpts.getMinFragmentSize());
        }
        MappingUtil.expandSubstructure(matcher, atomMap, bondMap);

        if(searchOpts.getRingHandlingMode() == RingHandlingMode.KEEP_RINGS) {
            boolean modified = MappingUtil.removeBrokenRings(matcher, atomMap, bondMap, searchOpts.getMaxConsideredRingSize());
            // Clearing broken ring bonds can split a piece, so the fragment pruning is repeated
            // with the same rule.
            if(modified) {
                if(searchOpts.isConnectedMode()) {
                    MappingUtil.removeAllExtraFragments(matcher, atomMap, bondMap);
                }
                else {
                    MappingUtil.removeSmallExtraFragments(matcher, atomMap, bondMap, searchOpts.getMinFragmentSize());
                }
            }
        }

        return new McsSearchResult(matcher.getTarget(), atomMap, bondMap, MappingUtil.countFragments(matcher.getQuery(), bondMap));
    }

}
