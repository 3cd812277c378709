package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.Molecule;

/**
 * AtomBondStat is a quick pre-filter which compares the atom and bond type counts of two molecules,
 * to throw out pairs that cannot match before the more accurate but complex matching.
 */
public class AtomBondStat {
    /**
     * Decides whether one query count is compatible with the matching target count.
     */
    private interface Checker {
        boolean compatible(int queryCount, int targetCount);
    }

    private static final Checker DEFAULT_COMPATIBILITY_CHECKER = new Checker() {
        @Override
        public boolean compatible(int queryCount, int targetCount) {
            return queryCount <= targetCount;
        }
    };

    private static final Checker PERFECT_COMPATIBILITY_CHECKER = new Checker() {
        @Override
        public boolean compatible(int queryCount, int targetCount) {
            return queryCount == targetCount;
        }
    };

    private static Checker getCompatibilityChecker(MolSearchOptions searchOptions) {
        // Search type 5 requires equal counts. Every other type only requires the query count to
        // be at most the target count.
        return searchOptions.getSearchType() == 5 ? PERFECT_COMPATIBILITY_CHECKER : DEFAULT_COMPATIBILITY_CHECKER;
    }


    private final int[] statAtomTypeCounts;

    /**
     * The last non-empty element of the statAtomTypeCounts. Used only to speed up iteration
     */
    private int statAtomTypeCountsLength;

    /**
     * Index 0 element is left 0, since there is no 0 typed bond
     */
    private final int[] statBondTypeCounts;
    private final boolean hasPolymerSgroup;
    /**
     * Index 0 will be unused
     */
    private int[] isotopeCount;
    /**
     * Index 0 will be unused
     */
    private int[] chargeCount;
    private MolSearchOptions searchOptions;

    public AtomBondStat(Molecule molecule, MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;

        // Sized 118, so valid indices run from 0 to 117. Types 0 and 1, and types of 118 or more,
        // are never counted here.
        statAtomTypeCounts = new int[118];
        statAtomTypeCountsLength = 0;
        statBondTypeCounts = new int[5];

        molecule.atoms().forEach(atom -> {
            final int atomType = atom.getAtno();
            if (1 < atomType && atomType < 118) {
                statAtomTypeCounts[atomType]++;
                if (statAtomTypeCountsLength < atomType) statAtomTypeCountsLength = atomType;
            }

            // Isotope and charge counts include type 1, unlike statAtomTypeCounts. Their arrays
            // stay null until a first such atom is seen.
            if (useIsotopes(searchOptions) && atom.getMassno() != 0 && atomType < 118) {
                initIsotopeCountIfNeeded();
                isotopeCount[atomType]++;
            }

            if (useCharges(searchOptions) && atom.getCharge() != 0 && atomType < 118) {
                initChargeCountIfNeeded();
                chargeCount[atomType]++;
            }
        });

        molecule.bonds().forEach(bond -> {
            final int bt = bond.getType();
            // Bond types 1 to 4 are counted. Type 9 is ignored. Any other type marks the molecule
            // as having query bonds.
            if (1 <= bt && bt <= 4) {
                int at1 = bond.getAtom1().getAtno();
                int at2 = bond.getAtom2().getAtno();
                // bonds with hydrogen or special atoms are not counted
                if (1 < at1 && at1 < 118 && 1 < at2 && at2 < 118)
                    statBondTypeCounts[bt]++;
            } else if (bt != 9) {
                hasQueryBonds = true;
            }
        });

        hasPolymerSgroup = PolymerUtil.hasPolymerSgroup(molecule);
    }

    private void initChargeCountIfNeeded() {
        if (chargeCount == null)
            chargeCount = new int[118];
    }

    private void initIsotopeCountIfNeeded() {
        if (isotopeCount == null)
            isotopeCount = new int[118];
    }


    private static boolean useIsotopes(SearchOptions searchOptions) {
        if (searchOptions.getSearchType() != 5)
            return false;
        int isotopeMatching = searchOptions.getIsotopeMatching();
        return isotopeMatching == 1 || isotopeMatching == 0;

    }

    private static boolean useCharges(SearchOptions searchOptions) {
        if (searchOptions.getSearchType() != 5)
            return false;
        int chargeMatching = searchOptions.getChargeMatching();
        return chargeMatching == 1 || chargeMatching == 0;
    }

    /**
     * Field initializers run before the constructor body, so this false does not overwrite the
     * true set in the constructor.
     */
    private boolean hasQueryBonds = false;

    /**
     * Checks if the query can match the target by comparing the atom type, bond type, isotope and charge counts.
     * The comparison identifies only sure negative cases.
     *
     * @param query                 query stat
     * @param target                target stat
     * @param searchOptions         search options
     * @param maxBondTypeToCheck    max bond type to check
     * @return true if the pair is a candidate, false otherwise
     */
    public static boolean compare(AtomBondStat query, AtomBondStat target, MolSearchOptions searchOptions, int maxBondTypeToCheck) {
        // Both stats must be built with the same options object, because the isotope and charge
        // arrays exist only under those options.
        assert query.searchOptions == searchOptions;
        assert target.searchOptions == searchOptions;

        // && binds tighter than ||. Counts are compared when endgroup matching is on without
        // transformed monomers, or when neither side has a polymer Sgroup. Otherwise the pair is
        // always a candidate.
        if (searchOptions.isEndgroupMatching() && !searchOptions.areMonomersTransformed() || (!query.hasPolymerSgroup && !target.hasPolymerSgroup))  {

            Checker checker =  getCompatibilityChecker(searchOptions);

            // The larger length makes counts present on only one side get compared too.
            int maxLen = Math.max(query.statAtomTypeCountsLength, target.statAtomTypeCountsLength);
            for (int i = 1; i <= maxLen; i++) {
                if (!checker.compatible(query.statAtomTypeCounts[i], target.statAtomTypeCounts[i]))
                    return false;
            }

            if (!target.hasQueryBonds) { // bond counts are compared only if the target has no query bonds
                // maxBondTypeToCheck must not exceed 4, the last index of statBondTypeCounts.
                for (int i = 1; i <= maxBondTypeToCheck; i++) {
                    if (!checker.compatible(query.statBondTypeCounts[i], target.statBondTypeCounts[i]))
                        return false;
                }
            }

            // A null array is created on both sides so it compares as all zeros. This mutates both
            // stat objects. The loop reuses the atom-type bound maxLen.
            if (useIsotopes(searchOptions) && (query.isotopeCount != null || target.isotopeCount != null)) {
                query.initIsotopeCountIfNeeded();
                target.initIsotopeCountIfNeeded();

                int isotopeMatching = searchOptions.getIsotopeMatching();
                // Isotope matching 1 uses the main checker, which requires equality here because
                // useIsotopes implies search type 5. Mode 0 only requires query count to be at
                // most target count.
                Checker isotopeChecker = isotopeMatching == 1 ? checker : DEFAULT_COMPATIBILITY_CHECKER;
                for (int i = 1; i <= maxLen; i++) {
                    if (!isotopeChecker.compatible(query.isotopeCount[i], target.isotopeCount[i]))
                        return false;
                }
            }

            if (useCharges(searchOptions) && (query.chargeCount != null || target.chargeCount != null)) {
                query.initChargeCountIfNeeded();
                target.initChargeCountIfNeeded();

                int chargeMatching = searchOptions.getChargeMatching();
                Checker chargeChecker = chargeMatching == 1 ? checker : DEFAULT_COMPATIBILITY_CHECKER;
                for (int i = 1; i <= maxLen; i++) {
                    if (!chargeChecker.compatible(query.chargeCount[i], target.chargeCount[i]))
                        return false;
                }
            }
        }

        return true;
    }
}
