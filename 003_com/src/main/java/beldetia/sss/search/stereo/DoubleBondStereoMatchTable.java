package beldetia.sss.search.stereo;

/**
 * Tells whether a query double bond stereo (cis/trans) matches a target one, by stereo search type
 * (0 specific, 1 ignore, 2 exact, other types as specific), like {@link ParityMatchTable} for parities.
 * A target bond with symmetric ligands matches any query stereo (except in exact search).
 */
public final class DoubleBondStereoMatchTable {

    // rows: query, columns: target; order NONE, CIS, TRANS, NON_CIS, NON_TRANS, UNSPEC (the codes)
    private static final int[][] SPECIFIC = {
        {1, 1, 1, 1, 1, 1},
        {1, 1, 0, 0, 1, 0},
        {1, 0, 1, 1, 0, 0},
        {1, 0, 1, 1, 1, 1},
        {1, 1, 0, 1, 1, 1},
        {1, 1, 1, 1, 1, 1}
    };

    private static final int[][] EXACT = {
        {1, 1, 1, 1, 1, 1},
        {1, 1, 0, 0, 0, 0},
        {1, 0, 1, 0, 0, 0},
        {1, 0, 0, 1, 0, 0},
        {1, 0, 0, 0, 1, 0},
        {1, 0, 0, 0, 0, 1}
    };

    private static final DoubleBondStereoMatchTable TABLE_SPECIFIC = new DoubleBondStereoMatchTable(SPECIFIC, false);
    private static final DoubleBondStereoMatchTable TABLE_IGNORE = new DoubleBondStereoMatchTable(null, false);
    private static final DoubleBondStereoMatchTable TABLE_EXACT = new DoubleBondStereoMatchTable(EXACT, true);

    private final int[][] matrix;
    private final boolean exact;

    private DoubleBondStereoMatchTable(int[][] matrix, boolean exact) {
        this.matrix = matrix;
        this.exact = exact;
    }

    public static DoubleBondStereoMatchTable get(int stereoMatchType) {
        switch (stereoMatchType) {
            case 1: return TABLE_IGNORE;
            case 2: return TABLE_EXACT;
            default: return TABLE_SPECIFIC;
        }
    }

    /**
     * @return whether the query stereo matches the target stereo of a bond with the given ligand structure;
     *         null (unknown) stereo values match
     */
    public boolean getComprehensiveMatching(DoubleBondStereo query, DoubleBondStereo target, LigandStructure targetStructure) {
        if (matrix == null || query == null || target == null
                || targetStructure == LigandStructure.SYMMETRIC && !exact) {
            return true;
        }
        return matrix[query.getCode()][target.getCode()] == 1;
    }
}
