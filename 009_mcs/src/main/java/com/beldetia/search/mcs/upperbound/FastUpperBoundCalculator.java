package com.beldetia.search.mcs.upperbound;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * An easy to calculate fast fixed upper bound.
 * <p>
 * Example:
 * <pre>
 * {@code
 *   Molecule mol1 = MolImporter.importMol("CC1CCC(C)CC1");
 *   Molecule mol2 = MolImporter.importMol("C1OCCCC1");
 *   McsSearchOptions mcsOpts = new McsSearchOptions.Builder().atomCompare(AtomCompare.ELEMENT).build();
 *   int ub = new FastUpperBoundCalculator().calculate(mol1, mol2, mcsOpts);
 * }
 * </pre>
 *
 */
@PublicAPI
public final class FastUpperBoundCalculator implements UpperBoundCalculator {

    /**
     * Returns the easy to calculate fast fixed upper bound value.
     *
     * @param query the query molecule
     * @param target the target molecule
     * @param searchOpts the MCS search settings
     *
     * @return Returns an easy to calculate fast fixed upper bound.
     */
    @Override
    public int calculate(Molecule query, Molecule target, McsSearchOptions searchOpts) {
        // Custom matching is removed, so the bound depends only on the standard atom and bond
        // comparison options.
        SssSearchOptions sssSearchOptions = McsSearchUtil.createCompatibleSssSearchOptions(
                new McsSearchOptions.Builder(searchOpts).customMatching(null).build()
        );
        // The target also acts as query in the target-to-target matcher, so query features in it
        // are rejected before any matcher is built.
        if (Matcher.hasQueryFeatures(target, sssSearchOptions) ) {
            throw new IllegalArgumentException(
                    "Target molecule cannot contain query features, unless exact " +
                            "query atom/bond matching option is used or atom/bond types are ignored."
            );
        }

        // 'query to target' matcher
        Matcher matcherQT = new Matcher(query, target, sssSearchOptions);

        // 'target to target' matcher
        Matcher matcherTT = new Matcher(target, target, sssSearchOptions);

        int queryBondCount = query.getBondCount();
        int targetBondCount = target.getBondCount();

        // Groups of equivalent target bonds
        List<MolBond> bondGroups = new ArrayList<>();

        // And their sizes
        List<Integer> bondGroupSizes = new ArrayList<>();

        for (int j = 0; j < targetBondCount; ++j) {
            MolBond tb = target.getBond(j);
            boolean found = false;
            for (int k = 0; k != bondGroups.size(); ++k) {
                // A bond joins the first group whose first bond it matches. Otherwise it starts a
                // new group of size 1.
                if (matcherTT.match(tb, bondGroups.get(k))) {
                    found = true;
                    bondGroupSizes.set(k, bondGroupSizes.get(k) + 1);
                    break;
                }
            }
            if (!found) {
                bondGroups.add(tb);
                bondGroupSizes.add(1);
            }
        }

        int bondGroupCount = bondGroupSizes.size();

        // For each bond equivalence group the number of query bonds
        // that matches one of the bonds of the group
        int[] queryBondGroupSizes = new int[bondGroupCount];

        // Calculate number of query bonds in each bond groups
        for (int i = 0; i < queryBondCount; ++i) {
            MolBond qb = query.getBond(i);
            // There is no break: a query bond matching several groups is counted in each, so the
            // sum below can exceed the query's bond count.
            for (int k = 0; k != bondGroupCount; ++k) {
                if (matcherQT.match(qb, bondGroups.get(k))) {
                    queryBondGroupSizes[k]++;
                }
            }
        }

        int sizeLimit = 0;

        for (int k = 0; k != bondGroupCount; ++k) {
            // Within one group, at most min(target bonds, matching query bonds) can pair up. E.g.
            // groups of sizes 6 and 1 with 5 and 6 matching query bonds give 5 + 1 = 6.
            sizeLimit += Math.min(bondGroupSizes.get(k), queryBondGroupSizes[k]);
        }

        // Caps the sum, since no mapping can use more bonds than the query has.
        sizeLimit = Math.min(sizeLimit, queryBondCount);

        return sizeLimit;
    }

}
