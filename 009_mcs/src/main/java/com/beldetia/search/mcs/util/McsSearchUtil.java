package com.beldetia.search.mcs.util;

import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcherFactory;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.matchers.MatcherAggregateFactory;
import com.beldetia.search.mcs.matchers.RingMatcherFactory;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;

import java.util.concurrent.CancellationException;

/**
 * Static helpers shared by the MCS search: option conversion, post-processing of a mapping and
 * cancellation checks.
 */
public final class McsSearchUtil {

    private McsSearchUtil() { }

    /**
     * Creates a {@link SssSearchOptions} object that is compatible with the specified {@link McsSearchOptions}.
     * @param opts - A set of options that should contain the same property settings used for MCS search.
     * @return A {@link SssSearchOptions} object that is compatible with the specified {@link McsSearchOptions}.
     */
    public static SssSearchOptions createCompatibleSssSearchOptions(McsSearchOptions opts) {
        // There are four cases. With no custom matching and IGNORE the value stays null. KEEP
        // alone adds a ring matcher, custom alone is passed through, and custom with KEEP combines
        // both.
        CustomMatcherFactory customMatching = null;
        if (opts.getCustomMatching() == null) {
            if (opts.getRingHandlingMode() == RingHandlingMode.IGNORE) {
                customMatching = null;
            } else { // Keep rings:
                customMatching = new RingMatcherFactory(opts.getMaxConsideredRingSize());
            }
        } else { // Custom matching is set:
            if (opts.getRingHandlingMode() == RingHandlingMode.IGNORE) {
                customMatching = opts.getCustomMatching();
            } else { // Keep rings:
                customMatching =
                        new MatcherAggregateFactory(
                                opts.getCustomMatching(),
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
        // Implicit H matching and query property matching are always off, whatever the MCS options
        // say.
        builder.implicitHMatchingEnabled(false);
        builder.queryPropertyMatching(false);
        builder.customMatching(customMatching);
        return builder.build();
    }

    /**
     * Creates a feasible result from a bond mapping by calculating the missing atom mappings, removing small extra
     * fragments, expanding the substructure, and handling broken rings.
     */
    public static McsSearchResult createFeasibleResult(Matcher matcher, McsSearchOptions searchOpts, int[] bondMap) {
        // Fix the atom mappings based on the bond matches:
        int[] atomMap = MappingUtil.createAtomMapping(matcher, bondMap);

        // Remove small extra fragments:
        removeUnwantedFragments(matcher, searchOpts, atomMap, bondMap);

        // Expand the atom and bond mapping of the substructure:
        MappingUtil.expandSubstructure(matcher, atomMap, bondMap);

        // The ring check runs after expansion because expansion can add bonds that close or cut
        // rings.
        if (searchOpts.getRingHandlingMode() == RingHandlingMode.KEEP_RINGS) {
            // Remove broken rings if needed:
            boolean modified = MappingUtil.removeBrokenRings(
                    matcher,
                    atomMap,
                    bondMap,
                    searchOpts.getMaxConsideredRingSize());

            // Dropping ring bonds can split a fragment, so the fragment rules are applied again.
            // Expansion is not repeated afterwards.
            if (modified) { // Check number of fragments again:
                removeUnwantedFragments(matcher, searchOpts, atomMap, bondMap);
            }
        }

        // The fragment count is taken from the final bondMap, after every removal step.
        return new McsSearchResult(matcher.getTarget(), atomMap, bondMap,
                MappingUtil.countFragments(matcher.getQuery(), bondMap));
    }

    // Removes small extra fragments from the bondMap and atomMap depending on the options.
    private static void removeUnwantedFragments(Matcher matcher, McsSearchOptions searchOpts,
                                         int[] atomMap, int[] bondMap) {
        if (searchOpts.isConnectedMode()) {
            MappingUtil.removeAllExtraFragments(matcher, atomMap, bondMap);
        } else {
            MappingUtil.removeSmallExtraFragments(matcher, atomMap, bondMap, searchOpts.getMinFragmentSize());
        }
    }

    /**
     * Returns the substructure of the molecule mol that corresponds to the MCS specified by the <code>atomMap</code>
     * and <code>bondMap</code>.
     *
     * <p><b>Please note</b> that the substructure molecule will have neither name, nor comment, nor other
     * properties.</p>
     *
     * @param mol - A {@link Molecule} that is cloned to create the subgraph.
     * @param atomMap - The atom mapping of mol; the value of <code>atomMap[i]</code> is the index of the target atom
     *                in mol that is matched to the ith atom of the query molecule, or -1 if not matched.
     * @param bondMap - The bond mapping of mol; the value of <code>bondMap[i]</code> is the index of the target bond
     *                in mol that is matched to the ith bond of the query molecule, or -1 if not matched.
     * @return The clone of the molecule mol restricted to the MCS.
     */
    public static Molecule getMatchingSubstructure(Molecule mol, int[] atomMap, int[] bondMap) {
        // Indices of atomMap and bondMap are used directly as atom and bond indices of mol.
        // Removal runs from high to low so that indices not yet visited keep their position.
        Molecule result = mol.clone();
        // Bonds are removed before atoms while bond indices still line up with bondMap.
        for (int j = bondMap.length - 1; j >= 0; j--) {
            if (bondMap[j] == -1) {
                result.removeBond(j);
            }
        }
        for (int i = atomMap.length - 1; i >= 0; i--) {
            if (atomMap[i] == -1) {
                result.removeAtom(i);
            }
        }
        result.setName("");
        result.setComment("");
        result.properties().clear();
        return result;
    }

    /**
     * Checks if the current thread has been interrupted via {@link Thread#interrupt()} and throws
     * {@link CancellationException} if that is the case.
     */
    public static void checkThreadInterrupted() {
        // isInterrupted() does not clear the flag, so the interrupt stays visible to the caller
        // after the exception.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("The thread was interrupted.");
        }
    }

}
