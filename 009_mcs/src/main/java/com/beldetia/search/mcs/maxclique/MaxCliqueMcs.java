/*
 * Finds a maximum common substructure by treating it as a maximum clique in the product of the two
 * molecules' bond graphs. findMcs builds a SparseProductGraph and gives each node a penalty from
 * how deeply the neighborhood hashes of the paired atoms agree. It then configures MaxClique with
 * restart, time and size limits and the search options, and turns the chosen clique into a
 * query-to-target bond map. The restart limit and hash level are fields set at the start of
 * findMcs and read by the helper methods, so findMcs must set them before those helpers run.
 */
package com.beldetia.search.mcs.maxclique;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;
import com.beldetia.util.search.EcfpHashCalculator;

import java.util.Arrays;

/**
 * {@link MaxCommonSubstructure} implementation based on the max clique algorithm.
 */
@PublicAPI
public final class MaxCliqueMcs extends MaxCommonSubstructure {

    /**
     * Restart budgets for MaxClique; FAST mode uses the smaller one. The chosen value also scales
     * the penalty unit in computePenalties.
     */
    private static final int RESTART_COUNT_LIMIT = 1000;
    private static final int RESTART_COUNT_LIMIT_FAST = 20;
    private static final int MAX_ECFP_LEVEL = 50;
    private static final double ECFP_POWER = 1.0;
    private int restartCountLimit;
    private int ecfpLevel;
    private long startTime;

    public MaxCliqueMcs(McsSearchOptions searchOpts) {
        super(searchOpts);
    }

    @Override
    protected McsSearchResult findMcs(Matcher matcher) {
        // Taken before the graph is built, so building the graph and the penalties counts against
        // the time limit below.
        startTime = System.nanoTime();
        restartCountLimit = getSearchMode() == SearchMode.FAST ? RESTART_COUNT_LIMIT_FAST : RESTART_COUNT_LIMIT;
        // Integer division, e.g. 9 and 14 atoms give min 9, /2 = 4; the level only reaches the cap
        // of 50 when both molecules have at least 100 atoms.
        ecfpLevel = Math.min(Math.min(queryMol.getAtomCount(), targetMol.getAtomCount()) / 2, MAX_ECFP_LEVEL);
        int sizeLimit = calculateUpperBound();
        ProductGraph graph = new SparseProductGraph(matcher);
        int[] penalties = computePenalties(matcher, graph);
        MaxClique mc = new MaxClique(graph);
        mc.setRestartCountLimit(restartCountLimit);
        if (getTimeLimit() >= 0) {
            // The limit is multiplied by 1,000,000 to compare with System.nanoTime. A limit large
            // enough to overflow that product becomes Long.MAX_VALUE, and a negative limit skips
            // this block, so no time limit is set.
            long timeLimitNano = getTimeLimit() < Long.MAX_VALUE / 1000000 ? getTimeLimit() * 1000000 : Long.MAX_VALUE;
            long remainingTimeNano = timeLimitNano - (System.nanoTime() - startTime);
            // Clamped at zero when setup has already used the whole budget.
            mc.setTimeLimit(Math.max(remainingTimeNano, 0));
        }
        mc.setSizeLimit(sizeLimit);
        mc.setPenalties(penalties);
        mc.setRandomSeed(randomSeed);
        mc.setConnectedSearch(searchOpts.isConnectedMode());
        mc.setKeepRings(searchOpts.getRingHandlingMode() == RingHandlingMode.KEEP_RINGS);
        mc.setMaxConsideredRingSize(searchOpts.getMaxConsideredRingSize());
        mc.search();
        boolean[] clique = mc.getClique();
        int[] bondMap = new int[queryMol.getBondCount()];
        Arrays.fill(bondMap, -1);
        // Each selected node pairs one query bond with one target bond; query bonds outside the
        // clique stay -1.
        for (int i = 0; i < clique.length; ++i) {
            if (clique[i]) {
                bondMap[graph.indexInQuery(i)] = graph.indexInTarget(i);
            }
        }
        return McsSearchUtil.createFeasibleResult(matcher, searchOpts, bondMap);
    }

    private int[] computePenalties(Matcher matcher, ProductGraph graph) {
        int nodeCount = graph.getN();
        int[] penalties = new int[nodeCount];
        Molecule query = matcher.getQuery();
        Molecule target = matcher.getTarget();
        int[][] ecfpHash1 = calculateEcfpHashCodes(query, matcher);
        int[][] ecfpHash2 = calculateEcfpHashCodes(target, matcher);
        int[][] bondCounts = EcfpHashCalculator.calculateNeighborhoodBondCounts(query, ecfpLevel);
        int maxScore = Math.min(query.getBondCount(), target.getBondCount());
        // Example: 1000 restarts and min bond count 40 give 25; FAST mode's 20/40 = 0.5 truncates
        // to 0 and is raised to 1. With zero bonds the division gives infinity, but the graph then
        // has no nodes and the loop never runs.
        int unitPenalty = Math.max(1, (int) (restartCountLimit * ECFP_POWER / maxScore));
        for (int node = 0; node < nodeCount; ++node) {
            int i = graph.indexInQuery(node);
            int j = graph.indexInTarget(node);
            MolBond b1 = query.getBond(i);
            MolBond b2 = target.getBond(j);
            // The first orientation pairs atom1 with atom1 and atom2 with atom2; the second below
            // swaps the target atoms, since a bond pair can match either way round.
            int score1a = -1, score1b = -1;
            MolAtom u1 = b1.getAtom1();
            MolAtom v1 = b1.getAtom2();
            MolAtom u2 = b2.getAtom1();
            MolAtom v2 = b2.getAtom2();
            if (matcher.match(u1, u2) && matcher.match(v1, v2)) {
                int ui1 = query.indexOf(u1);
                int vi1 = query.indexOf(v1);
                int ui2 = target.indexOf(u2);
                int vi2 = target.indexOf(v2);
                // One less than the first differing hash level is the deepest level at which both
                // neighborhoods agree, or -1 if they differ at level 0. The score is the query
                // bond count within that level, e.g. agreement up to level 2 scores
                // bondCounts[ui1][2].
                int ka = findFirstDifference(ecfpHash1[ui1], ecfpHash2[ui2]) - 1;
                score1a = ka >= 0 ? bondCounts[ui1][ka] : -1;
                int kb = findFirstDifference(ecfpHash1[vi1], ecfpHash2[vi2]) - 1;
                score1b = kb >= 0 ? bondCounts[vi1][kb] : -1;
            }
            int score2a = 0, score2b = 0;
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
                score2a = ka >= 0 ? bondCounts[ui1][ka] : -1;
                int kb = findFirstDifference(ecfpHash1[vi1], ecfpHash2[vi2]) - 1;
                score2b = kb >= 0 ? bondCounts[vi1][kb] : -1;
            }
            // A node takes the better orientation, and each orientation is limited by its weaker
            // atom pair.
            int score = Math.max(Math.min(score1a, score1b), Math.min(score2a, score2b));
            // More agreement gives a more negative penalty, e.g. score 3 with unit 25 gives -75,
            // while a score of -1 gives +25.
            penalties[node] = -score * unitPenalty;
        }
        return penalties;
    }

    private int[][] calculateEcfpHashCodes(Molecule mol, Matcher matcher) {
        int[] atomHashCodes = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            atomHashCodes[i] = matcher.getHashCode(mol.getAtom(i));
        }
        int[] bondHashCodes = new int[mol.getBondCount()];
        // Without bond type matching the bond values stay zero, so bond type never changes the
        // neighborhood hashes.
        if (searchOpts.isBondTypeMatching()) {
            for (int j = 0; j < mol.getBondCount(); ++j) {
                bondHashCodes[j] = mol.getBond(j).getType();
            }
        }
        return EcfpHashCalculator.calculateNeighborhoodHashCodes(mol, atomHashCodes, bondHashCodes, ecfpLevel);
    }

    /**
     * Returns array1.length when every entry agrees, so the caller uses the deepest level; array2
     * must be at least as long as array1.
     */
    private static int findFirstDifference(int[] array1, int[] array2) {
        for (int i = 0; i < array1.length; ++i) {
            if (array1[i] != array2[i]) {
                return i;
            }
        }
        return array1.length;
    }

}
