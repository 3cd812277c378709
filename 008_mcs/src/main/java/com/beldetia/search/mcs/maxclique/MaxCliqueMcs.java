package com.beldetia.search.mcs.maxclique;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.mcs.TerminationCause;
import com.beldetia.search.mcs.util.EcfpCalculator;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;

import java.util.Arrays;

/**
 * An MCS search engine based on an approximative maximum clique search
 * in the bond product graph of the query and target molecules.
 * <p>
 * The nodes of the product graph get penalties computed from the
 * similarity of the ECFP environments of the matched atoms, so that bond
 * pairs with similar neighbourhoods are preferred. The best clique found is
 * converted into a consistent bond mapping.
 * </p>
 */
public final class MaxCliqueMcs extends MaxCommonSubstructure {

    /**
     * The restart-count limit of the local search of the algorithm. Small
     * values result in quicker termination and smaller quality due to
     * the random restart method applied by the local search.
     *
     */
    private static final int RESTART_COUNT_LIMIT = 1000;

    /**
     * The restart-count limit of the local search of the algorithm in
     * fast mode. Small values result in quicker termination and smaller
     * quality due to the random restart method applied by the local search.
     *
     */
    private static final int RESTART_COUNT_LIMIT_FAST = 20;

    /**
     * The probability of a full restart.
     *
     */
    private static final double FULL_RESTART_PROPABILITY = 0;

    /**
     * Whether to use the delta-based restart.
     *
     */
    private static final boolean DELTA_BASED_RESTART = false;

    /**
     * Whether to execute the mapping optimization.
     *
     */
    private static final boolean OPTIMIZE_MAPPING = true;

    /**
     * The scaling factor of the ECFP-based penalties.
     * The default value is 1.0.
     *
     */
    private static final double ECFP_POWER = 1.0;

    private int restartCountLimit;
    /**
     * The level of ECFP used by this algorithm to compute the penalties.
     */
    private int ecfpLevel;
    private long startTime;
    /**
     * The termination cause of the search algorithm.
     */
    private TerminationCause terminationCause;

    @Override
    public TerminationCause getTerminationCause() {
        return terminationCause;
    }

    /**
     * Creates a searcher to find MCS in a query and target molecule.
     *
     * @param searchOpts the search options
     */
    public MaxCliqueMcs(McsSearchOptions searchOpts) {
        super(searchOpts);
    }

    @Override
    protected McsSearchResult findMCS(Matcher matcher) {
        startTime = System.nanoTime();
        // Fast mode allows 20 restarts instead of 1000.
        restartCountLimit = (getSearchMode() == SearchMode.FAST) ?
            RESTART_COUNT_LIMIT_FAST : RESTART_COUNT_LIMIT;
        // Example: 9 and 14 atoms give ECFP level 4.
        ecfpLevel = Math.min(queryMol.getAtomCount(), targetMol.getAtomCount()) / 2;
        // Reaching this bound ends the clique search early with OPTIMAL.
        final int sizeLimit = calculateUpperBound();
        ProductGraph graph = new SparseProductGraph(matcher);
        int[] penalties = computePenalties(matcher, graph);
        MaxClique mc = new MaxClique(graph);
        mc.setConnectedSearch(searchOpts.isConnectedMode());
        mc.setRestartCountLimit(restartCountLimit);
        mc.setDeltaBasedRestart(DELTA_BASED_RESTART);
        mc.setFullRestartProb(FULL_RESTART_PROPABILITY);
        mc.setMappingOptimization(OPTIMIZE_MAPPING);
        if (getTimeLimit() > 0) {
            // The time limit is in milliseconds; time already spent building the graph and
            // penalties is deducted. The result is clamped to 0 because a negative value would
            // turn the limit off in MaxClique.
            long remainingTime = (getTimeLimit() * 1000000L)
                    - (System.nanoTime() - startTime);
            mc.setTimeLimit(remainingTime > 0 ? remainingTime : 0);
        }
        mc.setSizeLimit(sizeLimit);
        mc.setPenalties(penalties);
        // A seed of 0 gives a time-dependent random sequence.
        mc.setRandomSeed(randomSeed);
        terminationCause = mc.search();
        boolean[] clique = mc.getClique();
        int[] bondMap = new int[queryMol.getBondCount()];
        // -1 marks a query bond with no partner in the clique.
        Arrays.fill(bondMap, -1);
        for (int i = 0; i < clique.length; i++) {
            if (clique[i]) {
                bondMap[graph.indexInQuery(i)] =
                    graph.indexInTarget(i);
            }
        }
        return McsSearchUtil.createConsistentResult(matcher, searchOpts, bondMap);
    }

    private int[] computePenalties(Matcher matcher, ProductGraph graph) {
        int nodeCount = graph.getN();
        int[] penalties = new int[nodeCount];

        Molecule query = matcher.getQuery();
        Molecule target = matcher.getTarget();
        int[][] ecfpHash1 = calculateEcfpHashCodes(query, matcher);
        int[][] ecfpHash2 = calculateEcfpHashCodes(target, matcher);
        int[][] bondCounts = EcfpCalculator.calculateBondCounts(query, ecfpLevel);
        int maxScore = Math.min(query.getBondCount(), target.getBondCount());
        // Example: 1000 restarts and 25 bonds give 40 per similarity unit. Fast mode gives 20 /
        // 25, which truncates to 0 and is raised to 1.
        int unitPenalty =
                Math.max(1, (int) (restartCountLimit * ECFP_POWER / maxScore));
        for (int node = 0; node < nodeCount; node++) {
            //Mapped query and target bond indexes
            int i = graph.indexInQuery(node);
            int j = graph.indexInTarget(node);
            MolBond b1 = query.getBond(i);
            MolBond b2 = target.getBond(j);
            // score1a and score1b contain the ECFP similarity scores
            // in the same atom order
            int score1a = -1;
            int score1b = -1;
            MolAtom u1 = b1.getAtom1();
            MolAtom v1 = b1.getAtom2();
            MolAtom u2 = b2.getAtom1();
            MolAtom v2 = b2.getAtom2();
            // With matching atoms in the same orientation, each end is scored by how deep its ECFP
            // environments agree. Otherwise the score stays -1.
            if (matcher.match(u1, u2) && matcher.match(v1, v2)) {
                int ui1 = query.indexOf(u1);
                int vi1 = query.indexOf(v1);

                int ui2 = target.indexOf(u2);
                int vi2 = target.indexOf(v2);

                // The first differing level minus 1 is the deepest identical level. Its bond count
                // is the score, and a difference at level 0 gives -1.
                int ka = findFirstDifference(ecfpHash1[ui1], ecfpHash2[ui2]) - 1;
                score1a = (ka >= 0) ? bondCounts[ui1][ka] : -1;

                int kb = findFirstDifference(ecfpHash1[vi1], ecfpHash2[vi2]) - 1;
                score1b = (kb >= 0) ? bondCounts[vi1][kb] : -1;
            }
            // score2a and score2b contain the ECFP similarity scores
            // in opposite atom order
            int score2a = 0;
            int score2b = 0;
            u1 = b1.getAtom1();
            v1 = b1.getAtom2();
            u2 = b2.getAtom2();
            v2 = b2.getAtom1();
            if (matcher.match(u1, u2) && matcher.match(v1, v2)) {
                int ui1 = query.indexOf(u1);
                int vi1 = query.indexOf(v1);
                int ui2 = target.indexOf(u2);
                int vi2 = target.indexOf(v2);

                int ka = findFirstDifference(ecfpHash1[ui1], ecfpHash2[ui2]) - 1;
                score2a = (ka >= 0) ? bondCounts[ui1][ka] : -1;

                int kb = findFirstDifference(ecfpHash1[vi1], ecfpHash2[vi2]) - 1;
                score2b = (kb >= 0) ? bondCounts[vi1][kb] : -1;
            }
            // Each orientation is scored by its weaker end, and the better orientation wins.
            // Example: ends scored 3 and 5 give 3. With unit penalty 40 the node gets -120, and
            // the more negative value is preferred.
            int score = Math.max(Math.min(score1a, score1b),
                    Math.min(score2a, score2b));
            penalties[node] = -score * unitPenalty;
        } // of the for loop
        return penalties;
    }

    private int[][] calculateEcfpHashCodes(Molecule mol, Matcher matcher) {
        int[] atomHashCodes = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            atomHashCodes[i] = matcher.getHashCode(mol.getAtom(i));
        }
        int[] bondHashCodes = new int[mol.getBondCount()];
        // Bond types enter the hashes only with bond type matching on; otherwise every bond
        // contributes 0.
        if (searchOpts.isBondTypeMatching()) {
            for (int j = 0; j < mol.getBondCount(); j++) {
                bondHashCodes[j] = mol.getBond(j).getType();
            }
        }
        return EcfpCalculator.calculateHashCodes(
                mol, atomHashCodes, bondHashCodes, ecfpLevel);
    }

    private static int findFirstDifference(int[] array1, int[] array2) {
        // array2 must be at least as long as array1; both come from the same ECFP level. Identical
        // arrays return the full length, i.e. the deepest level.
        for (int i = 0; i < array1.length; i++) {
            if (array1[i] != array2[i]) {
                return i;
            }
        }
        return array1.length;
    }

}
