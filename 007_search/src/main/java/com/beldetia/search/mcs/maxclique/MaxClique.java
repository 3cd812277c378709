/*
 * Searches a product graph for a large clique by restarted local search, then can re-pair elements
 * on the clique's boundary to lower a distance-based penalty. The graph supplies, per node, a
 * conflict list and a connection list. Adding or removing a node through addCliqueNode and
 * delCliqueNode keeps per-node conflict counts, connection counts and fragment-pair counts in step
 * with the clique, and the selection routines read those counts instead of rescanning the clique.
 * Setters take effect when search runs; search allocates the working arrays, alternates
 * localSearch with penalty updates and randomized restarts, and records the best clique that
 * getClique returns.
 */
package com.beldetia.search.mcs.maxclique;

import com.beldetia.search.mcs.TerminationCause;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

class MaxClique {

    /**
     * When true, node selection requires at least one connection to the clique, each round keeps
     * only the largest connected piece of the clique, and restart candidates must have a
     * connection.
     */
    private boolean connectedSearch = false;

    /**
     * Negative means no limit. The check comes before the increment, so 1000 gives 1001 local
     * searches.
     */
    private int restartLimit = 1000;

    /**
     * Milliseconds from the start of search; negative means none. It is checked only between local
     * searches, so one pass can run past it.
     */
    private long timeLimit = -1;
    /**
     * Clique size at which search stops and reports OPTIMAL; negative means the node count.
     */
    private int sizeLimit = -1;

    /**
     * When true, restart nodes are drawn from nodes with at least minDelta conflicts with the
     * current clique.
     */
    private boolean deltaBasedRestart = true;
    /**
     * Chance of clearing the clique at a restart instead of patching it; nextFloat is never below
     * 0.0, so the default never clears.
     */
    private float fullRestartProb = 0.0f;
    private int minDelta = 4;
    /**
     * Zero makes search use an unseeded Random; any other value makes runs repeatable.
     */
    private long rndSeed = 308051301241514L;
    /**
     * Per-node tie-break score, lower preferred; null becomes all zeros. The array given to
     * setPenalties(int[]) is stored as given, and its entries for clique members are incremented
     * after each local search.
     */
    private int[] penalty = null;
    /**
     * When true, search ends by running optimizeMapping under the original penalties.
     */
    private boolean align = true;

    void setConnectedSearch(boolean connected) {
        connectedSearch = connected;
    }

    void setRestartCountLimit(int limit) {
        restartLimit = limit;
    }

    void setTimeLimit(long limit) {
        timeLimit = limit;
    }

    void setSizeLimit(int limit) {
        sizeLimit = limit;
    }

    void setDeltaBasedRestart(boolean deltaBased) {
        deltaBasedRestart = deltaBased;
    }

    void setMinDelta(int delta) {
        minDelta = delta;
    }

    void setFullRestartProb(float fullRestartProb) {
        this.fullRestartProb = fullRestartProb;
    }

    void setPenalties(int[] penalty) {
        this.penalty = penalty;
    }

    /**
     * Copies into a fresh array, so later increments leave the list unchanged.
     */
    void setPenalties(List<Integer> penalty) {
        this.penalty = new int[penalty.size()];
        for (int i = 0; i != penalty.size(); i++) {
            this.penalty[i] = penalty.get(i);
        }
    }

    void setRandomSeed(long seed) {
        rndSeed = seed;
    }

    void setMappingOptimization(boolean value) {
        align = value;
    }

    /**
     * Per node, the nodes it conflicts with; each clique member adds one to delta of every entry
     * in its row.
     */
    private final int[][] igr;
    /**
     * Per node, the nodes it is connected to; drives connectivity counts and component traversal.
     */
    private final int[][] cgr;
    private final ProductGraph graph;

    private boolean[] clique;
    private int size;
    private boolean[] bestClique;

    /**
     * Clique members per (query fragment, target fragment) pair, indexed through queryFrag and
     * targetFrag.
     */
    private final int[][] fragMap;
    private final int[] queryFrag;
    private final int[] targetFrag;

    int bestSize;

    /**
     * delta[x] is how many clique members list x in their conflict row; zero means x can join
     * without removing anything.
     */
    int[] delta;
    int[] connectivity;
    /**
     * Nodes swapped out during the current localSearch; barred from feasible adds and swaps until
     * the next call clears them.
     */
    boolean[] tabu;
    Random rnd;

    MaxClique(ProductGraph graph) {
        igr = graph.getNonEdges();
        cgr = graph.getConnectedEdges();

        fragMap = new int[graph.getQueryFragmentCount()][graph.getTargetFragmentCount()];
        queryFrag = graph.getQueryFragments();
        targetFrag = graph.getTargetFragments();
        this.graph = graph;
    }

    /**
     * Picks a conflict-free, non-tabu node whose fragment pair already appears in the clique. More
     * connections win, ties go to the lower penalty, and on full ties the lowest index stays
     * because the comparisons are strict. Starting conn at 1 under connectedSearch rejects nodes
     * with no connection. Returns -1 when nothing qualifies, which always happens on an empty
     * clique because fragMap is then all zero.
     */
    private int nextFeasibleAddNode() {
        int node = -1;
        int min = Integer.MAX_VALUE;
        int conn = connectedSearch ? 1 : 0;

        for (int i = 0; i < delta.length; i++) {
            if (delta[i] == 0 && !tabu[i] && fragMap[queryFrag[i]][targetFrag[i]] > 0
                    && (conn < connectivity[i] || conn == connectivity[i] && penalty[i] < min)) {
                node = i;
                min = penalty[i];
                conn = connectivity[i];
            }
        }
        return node;
    }

    /**
     * Same ranking as nextFeasibleAddNode, but over non-clique, non-tabu nodes with exactly one
     * conflict, which can enter by swapping out one member. Scanning from a random start and
     * wrapping around puts ties at a random position instead of the lowest index.
     */
    private int nextFeasibleSwapNode() {
        int startNode = rnd.nextInt(delta.length);
        int node = -1;
        int min = Integer.MAX_VALUE;
        int conn = connectedSearch ? 1 : 0;

        for (int i = startNode; i < delta.length; i++) {
            if (!clique[i] && delta[i] == 1 && !tabu[i]
                    && (conn < connectivity[i] || conn == connectivity[i] && penalty[i] < min)) {
                node = i;
                min = penalty[i];
                conn = connectivity[i];
            }
        }
        for (int i = 0; i < startNode; i++) {
            if (!clique[i] && delta[i] == 1 && !tabu[i]
                    && (conn < connectivity[i] || conn == connectivity[i] && penalty[i] < min)) {
                node = i;
                min = penalty[i];
                conn = connectivity[i];
            }
        }

        return node;
    }

    /**
     * Least restrictive pick: any conflict-free node, ranked by connectivity then penalty,
     * ignoring tabu and fragment pairs, scanned from a random start.
     */
    private int nextAddNode() {
        int startNode = rnd.nextInt(delta.length);
        int node = -1;
        int min = Integer.MAX_VALUE;
        int conn = connectedSearch ? 1 : 0;

        for (int i = startNode; i < delta.length; i++) {
            if (delta[i] == 0 && (conn < connectivity[i] || conn == connectivity[i] && penalty[i] < min)) {
                node = i;
                min = penalty[i];
                conn = connectivity[i];
            }
        }
        for (int i = 0; i < startNode; i++) {
            if (delta[i] == 0 && (conn < connectivity[i] || conn == connectivity[i] && penalty[i] < min)) {
                node = i;
                min = penalty[i];
                conn = connectivity[i];
            }
        }
        return node;
    }

    /**
     * Raising each member's penalty steers later ties toward nodes not yet tried, which spreads
     * restarts over the graph.
     */
    private void updatePenalties() {
        for (int i = 0; i != clique.length; i++) {
            if (clique[i]) {
                penalty[i]++;
            }
        }
    }

    /**
     * Each conflict partner's delta, each connected node's connectivity and the node's
     * fragment-pair count go up by one. A second add of a member is ignored, so counts are never
     * doubled.
     */
    private void addCliqueNode(final int u) {
        if (clique[u]) {
            return;
        }
        clique[u] = true;
        size++;

        int[] row = igr[u];
        for (int i = 0; i != row.length; i++) {
            delta[row[i]]++;
        }
        row = cgr[u];
        for (int i = 0; i != row.length; i++) {
            connectivity[row[i]]++;
        }
        fragMap[queryFrag[u]][targetFrag[u]]++;
    }

    /**
     * Exact inverse of addCliqueNode, so any sequence of adds and deletes leaves the counts
     * matching the current clique.
     */
    private void delCliqueNode(final int u) {
        if (!clique[u]) {
            return;
        }
        clique[u] = false;
        size--;

        int[] row = igr[u];
        for (int i = 0; i != row.length; i++) {
            delta[row[i]]--;
        }
        row = cgr[u];
        for (int i = 0; i != row.length; i++) {
            connectivity[row[i]]--;
        }
        fragMap[queryFrag[u]][targetFrag[u]]--;
    }

    public boolean[] getClique() {
        return bestClique;
    }

    /**
     * Labels the clique's connected pieces by breadth-first search along connection rows, passing
     * only through clique members, then deletes every member outside the largest piece.
     */
    private void keepLargestComponent() {
        if (size < 2) {
            return;
        }

        // Labels start at 1, so 0 marks both unreached members and every non-clique node.
        int n = delta.length;
        int compCnt = 0;
        int[] comp = new int[n];
        int[] queue = new int[n];
        int qfront = 0;
        int qback = 0;

        for (int k = 0; k < n; k++) {
            if (clique[k] && comp[k] == 0) {
                compCnt++;
                comp[k] = compCnt;
                qback = 0;
                qfront = 0;
                // A node is enqueued only when first labelled, so n queue slots suffice and the
                // queue can restart at 0 for each piece.
                queue[qback++] = k;
                while (qfront < qback) {
                    int cur = queue[qfront++];
                    int[] row = cgr[cur];
                    for (int j = 0; j < row.length; j++) {
                        int neighbor = row[j];
                        if (clique[neighbor] && comp[neighbor] == 0) {
                            comp[neighbor] = compCnt;
                            queue[qback++] = neighbor;
                        }
                    }
                }
            }
        }

        // compSize[0] counts non-clique nodes, so the scan for the largest piece starts at label
        // 1. Ties keep the lower label, which is the piece holding the lowest-index member.
        // Example: members 0, 3 and 5, with 0 and 3 connected, give sizes [n-3, 2, 1], so node 5
        // is deleted.
        int[] compSize = new int[compCnt + 1];
        Arrays.fill(compSize, 0);
        for (int i = 0; i < comp.length; i++) {
            compSize[comp[i]]++;
        }

        int max = 1;
        for (int i = 2; i < compSize.length; i++) {
            if (compSize[i] > compSize[max]) {
                max = i;
            }
        }

        for (int i = 0; i < n; i++) {
            if (clique[i] && comp[i] != max) {
                delCliqueNode(i);
            }
        }
    }

    /**
     * Grows the clique greedily: feasible adds first, then one-for-one swaps, then any
     * conflict-free add. Stops when nothing more fits or when the swap budget runs out.
     */
    private void localSearch() {
        Arrays.fill(tabu, false);
        int u;
        // Refilled to the clique size on each feasible add. With a clique of 3 and no feasible
        // add, the third swap in a row ends the pass.
        int maxSwap = this.size;

        while (true) {

            if ((u = nextFeasibleAddNode()) != -1) {
                addCliqueNode(u);
                maxSwap = this.size;
                continue;
            }
            if ((u = nextFeasibleSwapNode()) != -1) {
                // u's one conflict is the member found in its conflict row; it is swapped out and
                // made tabu so a later swap cannot bring it straight back.
                int[] row = igr[u];
                int i = 0;
                while (i != row.length) {
                    if (!clique[row[i]]) {
                        i++;
                        continue;
                    }
                    final int v = row[i];
                    delCliqueNode(v);
                    addCliqueNode(u);
                    tabu[v] = true;
                    break;
                }
                if (--maxSwap <= 0) {
                    break;
                }
                continue;
            }
            // Reached only when neither a feasible add nor a swap exists.
            if ((u = nextAddNode()) == -1) {
                break;
            }
            addCliqueNode(u);
        }
    }

    /**
     * Returns OPTIMAL when the size limit is reached, FINISHED when restarts run out and
     * TIME_LIMIT otherwise, tested in that order; bestClique holds the result.
     */
    TerminationCause search() {
        int n = igr.length;
        clique = new boolean[n];
        Arrays.fill(clique, false);
        size = 0;

        delta = new int[n];
        bestClique = new boolean[n];
        bestSize = 0;
        tabu = new boolean[n];

        if (penalty == null) {
            penalty = new int[n];
        }
        // Snapshot taken before restarts raise the penalties; optimizeMapping ranks its refills
        // with it.
        int[] origPenalty = penalty.clone();
        connectivity = new int[n];

        // An empty graph leaves the best clique empty, and a single node is itself the answer.
        if (n == 0) {
            return TerminationCause.OPTIMAL;
        }
        if (n == 1) {
            bestClique[0] = true;
            bestSize = 1;
            return TerminationCause.OPTIMAL;
        }

        rnd = rndSeed != 0 ? new Random(rndSeed) : new Random();
        int maxSize = sizeLimit >= 0 ? sizeLimit : n;
        int maxRestartCount = restartLimit >= 0 ? restartLimit : Integer.MAX_VALUE;
        long maxTime = timeLimit >= 0 ? System.currentTimeMillis() + timeLimit : Long.MAX_VALUE;

        int restart = 0;
        int[] restartNodes = new int[n];

        // Seeds the first pass with the lowest-penalty node, the first index on ties.
        int bestNode = 0;
        for (int i = 1; i < penalty.length; i++) {
            if (penalty[i] < penalty[bestNode]) {
                bestNode = i;
            }
        }
        addCliqueNode(bestNode);

        while (true) {
            localSearch();

            if (connectedSearch) {
                keepLargestComponent();
            }

            // Only a strictly larger clique replaces the best, so among equal sizes the earliest
            // one found is kept.
            if (size > bestSize) {
                System.arraycopy(clique, 0, bestClique, 0, clique.length);
                bestSize = size;
            }

            updatePenalties();
            if (bestSize >= maxSize || restart >= maxRestartCount || System.currentTimeMillis() >= maxTime) {
                if (align) {
                    penalty = origPenalty;
                    optimizeMapping();
                }
                if (bestSize >= maxSize) {
                    return TerminationCause.OPTIMAL;
                }
                if (restart >= maxRestartCount) {
                    return TerminationCause.FINISHED;
                }
                return TerminationCause.TIME_LIMIT;
            }

            restart++;

            int restartNodeCount = 0;

            // Candidates conflict with at least minDelta members, so they lie away from the
            // current clique. Under connectedSearch they also need a connection so the new clique
            // can stay connected. With deltaBasedRestart off and no connected search the list
            // stays empty, and the pick is uniform over all nodes.
            if (deltaBasedRestart) {
                if (connectedSearch) {
                    for (int i = 0; i != n; i++) {
                        if (delta[i] >= minDelta && connectivity[i] > 0) {
                            restartNodes[restartNodeCount++] = i;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (delta[i] >= minDelta) {
                            restartNodes[restartNodeCount++] = i;
                        }
                    }
                }
            } else if (connectedSearch) {
                for (int i = 0; i != n; i++) {
                    if (connectivity[i] > 0) {
                        restartNodes[restartNodeCount++] = i;
                    }
                }
            }

            int rsNode = -1;
            if (restartNodeCount > 0) {
                rsNode = restartNodes[rnd.nextInt(restartNodeCount)];
            } else {
                rsNode = rnd.nextInt(n);
            }

            // A full restart zeros every count directly instead of deleting members one by one,
            // then seeds the clique with the restart node.
            if (rnd.nextFloat() < fullRestartProb) {
                Arrays.fill(clique, false);
                size = 0;
                Arrays.fill(delta, 0);
                Arrays.fill(connectivity, 0);
                for (int[] fragRow : fragMap) {
                    Arrays.fill(fragRow, 0);
                }
                addCliqueNode(rsNode);
            } else {
                // drop the clique nodes in conflict with the restart node, then add it
                int[] row = igr[rsNode];
                for (int i = 0; i != row.length; i++) {
                    if (clique[row[i]]) {
                        delCliqueNode(row[i]);
                    }
                }

                addCliqueNode(rsNode);
            }
        }
    }

    /**
     * Starting from the best clique, tries each marked node outside it: clears the part of the
     * clique it clashes with, adds it, and refills greedily. The result is kept if it is larger,
     * or equal in size with a lower cliquePenalty; otherwise the clique returns to the best.
     */
    private void optimizeMapping() {
        resetToBest();

        int[][] qDist = graph.getQueryDistanceMatrix();
        int[][] tDist = graph.getTargetDistanceMatrix();
        // interestingNodes rewrites the -1 entries of these matrices, so it must run before
        // cliquePenalty reads them. marked is computed once, from the starting best clique.
        boolean[] marked = interestingNodes(qDist, tDist);
        int[] degDif = degreeDifferences(qDist, tDist);
        int n = clique.length;
        int[] stack = new int[n];
        int stackPtr = 0;

        float minPenalty = cliquePenalty(qDist, tDist, degDif);

        for (int i = 0; i < n; i++) {
            if (marked[i] && !clique[i]) {
                // remove conflicting nodes together with everything connected to them
                for (int j : igr[i]) {
                    if (clique[j]) {
                        delCliqueNode(j);

                        // A node is pushed only right after its deletion, so it cannot be pushed
                        // twice, and n stack slots suffice.
                        stack[stackPtr++] = j;
                        while (stackPtr > 0) {
                            stackPtr--;
                            int u = stack[stackPtr];
                            for (int v : cgr[u]) {
                                if (clique[v]) {
                                    delCliqueNode(v);
                                    stack[stackPtr++] = v;
                                }
                            }
                        }
                    }
                }

                addCliqueNode(i);

                int u;
                while ((u = nextAddNode()) != -1) {
                    addCliqueNode(u);
                }
                if (connectedSearch) {
                    keepLargestComponent();
                }

                boolean better = size >= bestSize;
                if (better) {
                    float curPenalty = cliquePenalty(qDist, tDist, degDif);
                    if (size > bestSize || curPenalty < minPenalty) {
                        // update best
                        System.arraycopy(clique, 0, bestClique, 0, clique.length);
                        bestSize = size;
                        minPenalty = curPenalty;
                    } else {
                        better = false;
                    }
                }

                if (!better) {
                    resetToBest();
                }
            }
        }

    }

    /**
     * Rebuilds the working clique as bestClique through the incremental add and delete, so delta,
     * connectivity and fragMap match it afterwards.
     */
    private void resetToBest() {
        for (int x = 0; x < clique.length; x++) {
            if (!bestClique[x] && clique[x]) {
                delCliqueNode(x);
            }
        }
        for (int x = 0; x < clique.length; x++) {
            if (bestClique[x] && !clique[x]) {
                addCliqueNode(x);
            }
        }
    }

    /**
     * An element's degree is the number of distance-1 entries in its row. degDif holds, per
     * product node, the absolute difference between the degrees of the query and target elements
     * it pairs; degrees 3 and 1 give 2.
     */
    private int[] degreeDifferences(int[][] qDist, int[][] tDist) {
        int n = clique.length;
        int qn = qDist.length;
        int tn = tDist.length;
        int[] degDif = new int[n];
        int[] queryDegree = new int[qn];
        int[] targetDegree = new int[tn];
        for (int i = 0; i < qn; i++) {
            for (int j = 0; j < qn; j++) {
                if (qDist[i][j] == 1) {
                    queryDegree[i]++;
                }
            }
        }

        for (int i = 0; i < tn; i++) {
            for (int j = 0; j < tn; j++) {
                if (tDist[i][j] == 1) {
                    targetDegree[i]++;
                }
            }
        }

        for (int i = 0; i < n; i++) {
            degDif[i] = Math.abs(queryDegree[graph.indexInQuery(i)] - targetDegree[graph.indexInTarget(i)]);
        }

        return degDif;
    }

    /**
     * Marks product nodes whose query and target elements are both used by the clique and both
     * have a distance-1 neighbour that is not used, that is, pairings on the clique's boundary. In
     * optimizeMapping such a node, when outside the clique, pairs two already-used elements
     * differently.
     */
    private boolean[] interestingNodes(int[][] qDist, int[][] tDist) {
        int qn = qDist.length;
        int tn = tDist.length;
        // unreachable pairs get a distance larger than any real one
        for (int i = 0; i < qDist.length; i++) {
            for (int j = 0; j < qDist[i].length; j++) {
                if (qDist[i][j] == -1) {
                    // With 5 query and 6 target elements, an unreachable pair gets distance 11.
                    qDist[i][j] = qn + tn;
                }
            }
        }
        for (int i = 0; i < tDist.length; i++) {
            for (int j = 0; j < tDist[i].length; j++) {
                if (tDist[i][j] == -1) {
                    tDist[i][j] = qn + tn;
                }
            }
        }

        boolean[] queryBondClique = new boolean[qn];
        boolean[] targetBondClique = new boolean[tn];
        for (int i = 0; i < clique.length; i++) {
            if (clique[i]) {
                queryBondClique[graph.indexInQuery(i)] = true;
                targetBondClique[graph.indexInTarget(i)] = true;
            }
        }

        boolean[] queryMarked = new boolean[qn];
        boolean[] targetMarked = new boolean[tn];
        for (int i = 0; i < qn; i++) {
            for (int j = 0; j < qn; j++) {
                if (qDist[i][j] == 1 && !queryBondClique[j]) {
                    queryMarked[i] = true;
                }
            }
        }
        for (int i = 0; i < tn; i++) {
            for (int j = 0; j < tn; j++) {
                if (tDist[i][j] == 1 && !targetBondClique[j]) {
                    targetMarked[i] = true;
                }
            }
        }

        int n = clique.length;
        boolean[] marked = new boolean[n];
        for (int i = 0; i < n; i++) {
            marked[i] = queryBondClique[graph.indexInQuery(i)]
                    && targetBondClique[graph.indexInTarget(i)]
                    && queryMarked[graph.indexInQuery(i)]
                    && targetMarked[graph.indexInTarget(i)];
        }
        return marked;
    }

    /**
     * Sums, over each unordered pair of members, the squared gap between their query distance and
     * target distance, then adds each member's degree difference. Distances 2 and 4 add 4, and an
     * unreachable query pair of 11 against a target distance of 3 adds 64. Lower means the pairing
     * keeps distances more alike.
     */
    private float cliquePenalty(int[][] qDist, int[][] tDist, int[] degreeDifference) {
        int res = 0;
        for (int i = 0; i < clique.length; i++) {
            if (clique[i]) {
                for (int j = i + 1; j < clique.length; j++) {
                    if (clique[j]) {
                        float dif = Math.abs(qDist[graph.indexInQuery(i)][graph.indexInQuery(j)]
                                - tDist[graph.indexInTarget(i)][graph.indexInTarget(j)]);
                        res += dif * dif;
                    }
                }
            }
        }

        for (int i = 0; i < degreeDifference.length; i++) {
            if (clique[i]) {
                res += degreeDifference[i];
            }
        }
        return res;
    }
}
