package com.beldetia.search.mcs.maxclique;

import com.beldetia.search.mcs.TerminationCause;

import java.util.Arrays;
import java.util.Random;

/**
 * <p>
 * Implements an approximative maximum clique search algorithm based on
 * local search with random restarts.
 * </p>
 * <p>
 * The implementation has the following extensions:
 * <ol>
 * <li>In connected mode, after every local search step only the largest
 * connected component of the resulting clique is kept, so the target is to
 * find a largest connected clique.</li>
 * <li>Nodes are selected by connectivity to the clique and by a penalty
 * mechanism (see: {@link #setPenalties}).</li>
 * <li>The best clique found can be rearranged by an additional mapping
 * optimization (see: {@link #setMappingOptimization(boolean)}).</li>
 * </ol>
 * </p>
 *
 */
final class MaxClique {

    /**
     * The restrict for the number of restarts of the local search.
     * The search will stop at the earlier of all exceeded limits.
     * If this parameter is negative, it is not used.
     */
    private int restartLimit = 1000;
    /**
     * The limit of the search time in nano seconds.
     * The search will stop at the earlier of all exceeded limits.
     * If this parameter is negative, it is not used.
     */
    private long timeLimit = -1;
    /**
     * The maximum clique size. The search will stop when a clique of the
     * given size or a larger clique is found.
     * If this parameter is negative, it is not used.
     */
    private int sizeLimit = -1;
    /** Whether to keep only the largest component during the local search. */
    private boolean connectedSearch = false;
    /**
     * The probability that a complete restart of the local search is
     * performed instead of a random-restart.
     */
    private double fullRestartProb = 0;
    /** Whether to use the delta-based restart. */
    private boolean deltaBasedRestart = false;
    /** The minimum delta value for the delta-based restart. */
    private int minDelta = 4;
    /**
     * Whether to execute the mapping optimization of the best maximum
     * clique found.
     */
    private boolean optimizeMapping = true;
    /** The seed for the pseudo-random number generator. */
    private long rndSeed = 308051301241514L;

    private final ProductGraph graph;
    /**
     * For each node, the nodes it is not adjacent to. delta counts how many clique members are in
     * this list, so delta 0 means adjacent to every clique member.
     */
    private final int[][] igr;
    /**
     * For each node, its neighbours over connected edges. connectivity counts how many clique
     * members it is linked to this way.
     */
    private final int[][] cgr;

    private final int[] queryFrag;
    private final int[] targetFrag;
    /**
     * Counts the clique nodes for each (query fragment, target fragment) pair. nextFeasibleAddNode
     * accepts only pairs that are already in use.
     */
    private final int[][] fragMap;

    /** The maximum clique found so far. */
    private boolean[] bestClique;
    /** The size of the maximum clique found. */
    private int bestSize;

    /** The current clique as a Boolean vector. */
    private boolean[] clique;
    /** The size of the current clique. */
    private int size;
    /**
     * The number of neighbours (according to the matrix igr) inside this clique.
     */
    private int[] delta;
    /**
     * The number of neighbours (according to the matrix cgr) inside this clique.
     */
    private int[] connectivity;
    /**
     * The Tabu list during the 1-swap part of the algorithm. Boolean value
     * false at a specific index means that the corresponding node can still be
     * part of the swap heuristic moves. True value means that the node is to
     * be excluded from the search.
     */
    private boolean[] tabu;

    /**
     * The current penalties of the nodes. Nodes with smaller penalties are
     * preferred; the penalties of clique nodes are increased after each
     * iteration.
     */
    private int[] penalty = null;
    /** Local pseudo-random number generator. */
    private Random rnd;

    /**
     * Creates the MaxClique object with a given graph.
     * @param graph the product graph.
     */
    MaxClique(ProductGraph graph) {
        igr = graph.getNonEdges();
        cgr = graph.getConnectedEdges();
        fragMap = new int[graph.getQueryFragmentCount()]
                [graph.getTargetFragmentCount()];
        this.queryFrag = graph.getQueryFragments();
        this.targetFrag = graph.getTargetFragments();
        this.graph = graph;
    }

    /**
     * Sets whether the maximum connected component of current clique is
     * to be kept during the search.
     *
     * @param connected whether the largest component of the current clique is
     *     to be kept.
     */
    void setConnectedSearch(boolean connected) {
        this.connectedSearch = connected;
    }

    /**
     * Sets the restart count limit.
     * The search will be stopped when this number is reached.
     * A negative value means that this condition is not used.
     *
     * @param limit the restart-count limit
     */
    void setRestartCountLimit(int limit) {
        this.restartLimit = limit;
    }

    /**
     * Sets the time limit for the search.
     * The search will be stopped when this time is exceeded, and the
     * best-so-far solution will be reported.
     * A negative value means that this condition is not used.
     *
     * @param limit the time-limit in nanoseconds
     */
    void setTimeLimit(long limit) {
        this.timeLimit = limit;
    }

    /**
     * Sets the size limit.
     * The search stops when a clique of this size or a larger one is found.
     * A negative value means that this condition is not used.
     *
     * @param limit the size limit
     */
    void setSizeLimit(int limit) {
        this.sizeLimit = limit;
    }

    /**
     * Sets whether the delta-based restart is to be used.
     * If this value is <CODE>true</CODE>, the restart node is chosen among
     * the nodes with large delta values, otherwise simple random-restart is
     * used to give initial node for the next iteration.
     *
     * @param deltaBased whether the delta based restart is to be used
     */
    void setDeltaBasedRestart(boolean deltaBased) {
        this.deltaBasedRestart = deltaBased;
    }

    /**
     * Sets the minimum delta for delta-based restart. The restarting node is
     * selected randomly from the nodes having at least this number of
     * neighbours in the clique. The number is 4 by default.
     *
     * @param delta the minimum delta
     */
    void setMinDelta(int delta) {
        this.minDelta = delta;
    }

    /**
     * Sets the probability of a full restart. The next iteration of the
     * local search is started with a complete restart with the given
     * probability. The default value of the parameter is zero.
     *
     * @param fullRestartProb probability of a full restart
     */
    void setFullRestartProb(double fullRestartProb) {
        this.fullRestartProb = fullRestartProb;
    }

    /**
     * Sets the penalties for nodes.
     * @param penalty the array containing the penalties
     */
    void setPenalties(int[] penalty) {
        this.penalty = penalty;
    }

    /**
     * Sets the seed for the pseudo-random number generator.
     * Set the seed to 0 if a time-dependent random sequence is needed.
     *
     * @param seed the seed for the pseudo-random number generator
     */
    void setRandomSeed(long seed) {
        rndSeed = seed;
    }

    /**
     * Set whether to execute a mapping optimization algorithm on the best
     * maximum clique found. The algorithm tries to rearrange the clique to
     * obtain a clique of at least the same size with a smaller distance and
     * degree based penalty.
     *
     * @param value whether to execute a mapping optimization algorithm
     */
    void setMappingOptimization(boolean value) {
        optimizeMapping = value;
    }

    /**
     * Selects the next node to be added to a clique. Only non-tabu nodes
     * adjacent to all clique nodes whose fragment pair is already used by
     * the clique are considered. Among these candidate nodes the algorithm
     * prefers:
     * <ul>
     * <li>the node connected to the highest number of clique nodes</li>
     * <li>then the node with the minimal penalty</li>
     * </ul>
     * @return the next node to be added to a clique, or <CODE>-1</CODE> if
     *      the clique cannot be extended.
     */
    private int nextFeasibleAddNode() {
        int node = -1;
        int bestPenalty = Integer.MAX_VALUE;
        // In connected mode the threshold starts at 1, so a node with no connected clique
        // neighbour is never chosen. Strict comparisons keep the lowest index among equal
        // candidates.
        int bestConn = connectedSearch ? 1 : 0;
        for (int i = 0; i < delta.length; i++) {
            if (delta[i] == 0 && !tabu[i] &&
                    fragMap[queryFrag[i]][targetFrag[i]] > 0 &&
                    (connectivity[i] > bestConn ||
                    connectivity[i] == bestConn && penalty[i] < bestPenalty)) {
                node = i;
                bestPenalty = penalty[i];
                bestConn = connectivity[i];
            }
        }
        return node;
    }

    /**
     * Selects the best node outside the clique that is non-adjacent to exactly
     * one clique node and was not selected yet in the current 1-swap part of
     * the search algorithm.
     * @return the node to swap in, or <CODE>-1</CODE>
     *      if there is no such a node.
     */
    private int nextFeasibleSwapNode() {
        int node = -1;
        int bestPenalty = Integer.MAX_VALUE;
        int bestConn = connectedSearch ? 1 : 0;
        // The random start rotates tie-breaking between equal candidates. delta.length must be
        // positive; search only reaches here with at least two nodes.
        int startNode = rnd.nextInt(delta.length);
        for (int i = startNode; i < delta.length; i++) {
            // delta 1 means exactly one clique member is non-adjacent, so swapping that member out
            // keeps a clique of the same size.
            if (!clique[i] && delta[i] == 1 && !tabu[i] &&
                    (connectivity[i] > bestConn ||
                    connectivity[i] == bestConn && penalty[i] < bestPenalty)) {
                node = i;
                bestPenalty = penalty[i];
                bestConn = connectivity[i];
            }
        }
        for (int i = 0; i < startNode; i++) {
            if (!clique[i] && delta[i] == 1 && !tabu[i] &&
                    (connectivity[i] > bestConn ||
                    connectivity[i] == bestConn && penalty[i] < bestPenalty)) {
                node = i;
                bestPenalty = penalty[i];
                bestConn = connectivity[i];
            }
        }
        return node;
    }

    /**
     * Selects a node that can be added to the clique, scanning from a random
     * start position. Only nodes that are adjacent to all clique nodes are
     * considered. Among these candidate nodes the most connected node with
     * the minimal penalty is taken.
     * @return a node that can be added to the clique or <CODE>-1</CODE> if
     *      no such a node exists.
     */
    private int nextAddNode() {
        int node = -1;
        int bestPenalty = Integer.MAX_VALUE;
        int bestConn = connectedSearch ? 1 : 0;
        // The fallback ignores tabu and fragment pairs, so it can still extend when the feasible
        // selectors give up.
        int startNode = rnd.nextInt(delta.length);
        for (int i = startNode; i < delta.length; i++) {
            if (delta[i] == 0 &&
                    (connectivity[i] > bestConn ||
                    connectivity[i] == bestConn && penalty[i] < bestPenalty)) {
                node = i;
                bestPenalty = penalty[i];
                bestConn = connectivity[i];
            }
        }
        for (int i = 0; i < startNode; i++) {
            if (delta[i] == 0 &&
                    (connectivity[i] > bestConn ||
                    connectivity[i] == bestConn && penalty[i] < bestPenalty)) {
                node = i;
                bestPenalty = penalty[i];
                bestConn = connectivity[i];
            }
        }
        return node;
    }

    /**
     * Increases the penalties of each node being in the current clique.
     */
    private void updatePenalties() {
        // This mutates the array given to setPenalties. Nodes used in many cliques become less
        // attractive at later restarts, which spreads the search.
        for (int i = 0; i != clique.length; i++)
            if (clique[i]) penalty[i]++;
    }

    /**
     * Adds a node to the clique if it is not included into it yet.
     * @param u the new node
     */
    private void addCliqueNode(int u) {
        // The early return keeps the counters exact; adding a member twice would double-count
        // delta, connectivity and fragMap.
        if (clique[u]) return;
        clique[u] = true;
        size++;
        int[] row = igr[u];
        for (int i = 0; i != row.length; i++) delta[row[i]]++;
        row = cgr[u];
        for (int i = 0; i != row.length; i++) connectivity[row[i]]++;
        // delCliqueNode must undo exactly these four updates in step, or delta and connectivity
        // drift.
        fragMap[queryFrag[u]][targetFrag[u]]++;
    }

    /**
     * Deletes a node from the clique if is included into it.
     * @param u the node to delete.
     */
    private void delCliqueNode(int u) {
        if (!clique[u]) return;
        clique[u] = false;
        size--;
        int[] row = igr[u];
        for (int i = 0; i != row.length; i++) delta[row[i]]--;
        row = cgr[u];
        for (int i = 0; i != row.length; i++) connectivity[row[i]]--;
        fragMap[queryFrag[u]][targetFrag[u]]--;
    }

    /**
     * Returns the best clique found. See the description of the
     * {@link #search()} method.
     *
     * @return the best clique found
     */
    public boolean[] getClique() {
        return bestClique;
    }

    /**
     * Eliminates every connected component but the largest from the
     * clique.
     */
    private void keepLargestComponent() {
        // With fewer than two members there is nothing to split.
        if (size < 2) return;
        int n = delta.length;
        int compCnt = 0;
        // Component labels start at 1; label 0 marks nodes outside the clique.
        int[] comp = new int[n];
        int[] queue = new int[n];
        int qfront = 0;
        int qback = 0;
        for (int k = 0; k < n; k++)
            if (clique[k] && comp[k] == 0) {
                compCnt++;
                comp[k] = compCnt;
                qback = 0;
                qfront = 0;
                // Each node is enqueued at most once overall, so a queue of length n suffices.
                queue[qback++] = k;
                while (qfront < qback) {
                    int a = queue[qfront++];
                    int[] row = cgr[a];
                    for (int j = 0; j < row.length; j++) {
                        int b = row[j];
                        if (clique[b] && comp[b] == 0) {
                            comp[b] = compCnt;
                            queue[qback++] = b;
                        }
                    }
                }
            }
        int[] compSize = new int[compCnt + 1];
        Arrays.fill(compSize, 0);
        for (int i = 0; i < comp.length; i++) compSize[comp[i]]++;
        // Index 0 counts non-clique nodes and is skipped. On equal sizes the lowest label wins,
        // i.e. the component holding the lowest-index member.
        int max = 1;
        for (int i = 2; i < compSize.length; i++)
            if (compSize[i] > compSize[max]) max = i;
        for (int i = 0; i < n; i++)
            if (clique[i] && comp[i] != max) delCliqueNode(i);
    }

    /**
     * The local search algorithm. It repeatedly extends the clique with
     * feasible nodes, and when no such node exists, performs 1-swap moves.
     * Each node that was swapped out does not participate in further swaps
     * during the current iteration.
     */
    private void localSearch() {
        Arrays.fill(tabu, false);
        // The swap budget equals the clique size and is renewed after every add. A run of swaps
        // that never allows another add ends the search.
        int maxSwap = size;
        int u;
        while (true) {
            if ((u = nextFeasibleAddNode()) != -1) {
                addCliqueNode(u);
                maxSwap = size;
                continue;
            }
            if ((u = nextFeasibleSwapNode()) != -1) {
                int[] row = igr[u];
                for (int i = 0; i != row.length; i++) {
                    // delta[u] is 1, so exactly one clique member is in u's non-edge list. It is
                    // swapped out and made tabu so it cannot return during this call.
                    if (clique[row[i]]) {
                        int v = row[i];
                        delCliqueNode(v);
                        addCliqueNode(u);
                        tabu[v] = true;
                        break;
                    }
                }
                if (--maxSwap <= 0) return;
                continue;
            }
            // This add does not renew maxSwap.
            if ((u = nextAddNode()) == -1) return;
            addCliqueNode(u);
        }
    }

    /**
     * Starts a search for the maximum size clique in the product graph passed
     * to the constructor.
     *
     * @return the termination cause of the search algorithm
     */
    TerminationCause search() {
        final int nodeCount = igr.length;
        clique = new boolean[nodeCount];
        Arrays.fill(clique, false);
        size = 0;
        delta = new int[nodeCount];

        bestClique = new boolean[nodeCount];
        bestSize = 0;

        tabu = new boolean[nodeCount];

        // Without penalties all nodes are equal. The clone keeps the starting values before
        // updatePenalties changes them.
        if (penalty == null) penalty = new int[nodeCount];
        int[] origPenalty = penalty.clone();

        connectivity = new int[nodeCount];
        //Handle corner cases
        if (nodeCount == 0) {
            return TerminationCause.OPTIMAL;
        }
        if (nodeCount == 1) {
            bestClique[0] = true;
            bestSize = 1;
            return TerminationCause.OPTIMAL;
        }

        rnd = rndSeed != 0 ? new Random(rndSeed) : new Random();
        // Without a size limit, the node count is an upper bound no clique can exceed.
        final int maxSize = sizeLimit >= 0 ? sizeLimit : nodeCount;
        final int maxRestartCount = restartLimit >= 0 ? restartLimit
                : Integer.MAX_VALUE;
        final long maxTime = timeLimit >= 0 ? System.nanoTime() + timeLimit
                : Long.MAX_VALUE;
        int restart = 0;
        //Temporary vector for delta-based restarts
        int[] restartNodes = new int[nodeCount];

        // The first start node is the one with the lowest penalty, the lowest index on ties.
        int bestNode = 0;
        for (int i = 1; i < penalty.length; i++)
            if (penalty[i] < penalty[bestNode]) bestNode = i;
        addCliqueNode(bestNode);

        while (true) {
            localSearch();
            if (connectedSearch) keepLargestComponent();
            if (size > bestSize) {
                System.arraycopy(clique, 0, bestClique, 0, clique.length);
                bestSize = size;
            }
            updatePenalties();
            // Limits are checked only after a full local search, so even a zero time limit runs
            // one iteration. restart counts completed restarts, so a limit of 1000 allows 1001
            // local searches.
            if (bestSize >= maxSize || restart >= maxRestartCount ||
                    System.nanoTime() > maxTime) break;
            restart++;
            int restartNodeCount = 0;
            if (deltaBasedRestart) {
                for (int i = 0; i != nodeCount; i++)
                    if (delta[i] >= minDelta) restartNodes[restartNodeCount++] = i;
            }
            int rsNode = -1;
            if (restartNodeCount > 0) {
                rsNode = restartNodes[rnd.nextInt(restartNodeCount)];
            } else rsNode = rnd.nextInt(nodeCount);
            //Process the restart
            boolean fullRestart = rnd.nextDouble() < fullRestartProb;
            if (fullRestart) {
                // The counters are cleared directly instead of removing each node, so all four
                // structures must be reset together.
                size = 0;
                Arrays.fill(clique, false);
                Arrays.fill(delta, 0);
                Arrays.fill(connectivity, 0);
                for (int[] fm : fragMap) Arrays.fill(fm, 0);
                addCliqueNode(rsNode);
            } else {
                //Remove the clique nodes that are not adjacent to the restart node
                int[] row = igr[rsNode];
                // Dropping every member non-adjacent to the restart node keeps the remainder a
                // clique once that node is added.
                for (int i = 0; i != row.length; i++)
                    if (clique[row[i]]) delCliqueNode(row[i]);
                addCliqueNode(rsNode);
            }
        }
        if (optimizeMapping) {
            // nextAddNode tie-breaks on penalty, so the optimization uses the starting penalties
            // rather than those raised during the search.
            penalty = origPenalty;
            optimizeMapping();
        }
        // OPTIMAL takes precedence when the size limit is reached, even if another limit was hit
        // as well.
        if (bestSize >= maxSize) return TerminationCause.OPTIMAL;
        else if (restart >= maxRestartCount) return TerminationCause.FINISHED;
        else return TerminationCause.TIME_LIMIT;
    }

    /**
     * Optimizes the returned mapping for bonds.
     * The algorithm locates the problematic cases in the mapping and
     * re-arranges the nodes.
     */
    private void optimizeMapping() {
        // After the loop the current clique is the last local search result, not the best, so the
        // two are synced first.
        resetToBest();
        int[][] qDist = graph.getQueryDistanceMatrix();
        int[][] tDist = graph.getTargetDistanceMatrix();
        // This call writes into the distance matrices, replacing -1. It must run before
        // cliquePenalty, which relies on the replaced values.
        boolean[] marked = interestingNodes(qDist, tDist);
        int[] degDif = degreeDifferences(qDist, tDist);
        int n = clique.length;
        int[] stack = new int[n];
        int stackPtr = 0;
        int bestPenalty = cliquePenalty(qDist, tDist, degDif);
        for (int i = 0; i < n; i++) {
            // The marked set is computed once from the starting best clique. A marked node outside
            // the clique pairs two already-covered bonds differently.
            if (marked[i] && !clique[i]) {
                for (int j : igr[i]) {
                    if (clique[j]) {
                        // Removing vertices from the clique
                        delCliqueNode(j);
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
                for (int u; (u = nextAddNode()) != -1;) {
                    addCliqueNode(u);
                }
                if (connectedSearch) keepLargestComponent();
                boolean better = false;
                // A rearrangement is kept if it is larger, or the same size with a lower penalty.
                // Otherwise the clique is rolled back before the next candidate.
                if (size >= bestSize) {
                    int currPenalty = cliquePenalty(qDist, tDist, degDif);
                    if (size > bestSize || currPenalty < bestPenalty) {
                        bestClique = Arrays.copyOf(clique, clique.length);
                        bestSize = size;
                        bestPenalty = currPenalty;
                        better = true;
                    }
                }
                if (!better) {
                    resetToBest();
                }
            }
        }
    }

    /**
     * Resets the current clique to the best one found.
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
     * Determines the absolute value of the differences of the degrees of each
     * matched atom pair in the clique.
     *
     * @param qDist query distance matrix
     * @param tDist target distance matrix
     * @return an array containing the degree differences of the component
     *      atoms in the corresponding positions. If the node is not in the
     *      clique, then the corresponding value may refer to an arbitrarily
     *      atom pair, thus it does not matter.
     */
    private int[] degreeDifferences(int[][] qDist, int[][] tDist) {
        final int n = clique.length;
        final int qn = qDist.length;
        final int tn = tDist.length;
        final int[] degDif = new int[n];
        int[] queryDegree = new int[qn];
        int[] targetDegree = new int[tn];
        for (int i = 0; i < qn; i++) {
            for (int j = 0; j < qn; j++) {
                // A degree here is the number of entries at distance 1 in the row. Example: a
                // query bond with 3 such entries mapped to a target bond with 1 gives 2.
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
            degDif[i] = Math.abs(queryDegree[graph.indexInQuery(i)]
                    - targetDegree[graph.indexInTarget(i)]);
        }
        return degDif;
    }

    /**
     * Determines the "interesting" nodes in the product graph.
     * A node is "interesting" if both its query and target bonds are
     * covered by the clique and both are adjacent to a bond not covered by
     * the clique. Unreachable distances in the given matrices are replaced
     * by a large value.
     *
     * @param qDist query distance matrix
     * @param tDist target distance matrix
     * @return "interesting" nodes in the product graph
     */
    private boolean[] interestingNodes(int[][] qDist, int[][] tDist) {
        final int qn = qDist.length;
        final int tn = tDist.length;
        // Replace unreachable distances with large values
        for (int i = 0; i < qDist.length; i++) {
            for (int j = 0; j < qDist[i].length; j++) {
                if (qDist[i][j] == -1) {
                    // Example: with qn = 5 and tn = 7 an unreachable pair becomes 12. Mapping a
                    // query distance of 2 onto an unreachable target pair then costs (12 - 2)^2 =
                    // 100.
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
        // Representing the clique as two vectors on bonds
        boolean[] queryBondClique = new boolean[qn];
        boolean[] targetBondClique = new boolean[tn];
        for (int i = 0; i < clique.length; i++) {
            if (clique[i]) {
                queryBondClique[graph.indexInQuery(i)] = true;
                targetBondClique[graph.indexInTarget(i)] = true;
            }
        }
        // Marking bonds that are adjacent to a bond not in the clique.
        boolean[] queryMarked = new boolean[qn];
        boolean[] targetMarked = new boolean[tn];
        for (int i = 0; i < qn; i++) {
            for (int j = 0; j < qn; j++) {
                // A bond is marked if some bond at distance 1 is not covered by the clique.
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
        // We can now produce the interesting nodes:
        final int n = clique.length;
        final boolean[] marked = new boolean[n];
        for (int i = 0; i < n; i++) {
            // A node is marked only when both of its bonds are covered and both border an
            // uncovered bond.
            marked[i] = queryBondClique[graph.indexInQuery(i)]
                    && targetBondClique[graph.indexInTarget(i)]
                    && queryMarked[graph.indexInQuery(i)]
                    && targetMarked[graph.indexInTarget(i)];
        }
        return marked;
    }

    /**
     * Calculates the penalty of the current clique as the sum of squared
     * distance differences of all pairs of clique nodes plus the degree
     * differences of the clique nodes.
     *
     * @param qDist query distance matrix
     * @param tDist target distance matrix
     * @param degreeDifference the precalculated degree difference vector for
     *      the nodes in the product node
     * @return the penalty of the current clique
     */
    private int cliquePenalty(int[][] qDist, int[][] tDist,
            int[] degreeDifference) {
        int res = 0;
        for (int i = 0; i < clique.length; i++) {
            if (clique[i]) {
                // Each unordered pair is counted once. Example: distances 2 and 3 contribute 1,
                // and distances 1 and 4 contribute 9.
                for (int j = i + 1; j < clique.length; j++) {
                    if (clique[j]) {
                        int diff = Math.abs(
                                qDist[graph.indexInQuery(i)][graph.indexInQuery(j)]
                                - tDist[graph.indexInTarget(i)][graph.indexInTarget(j)]);
                        res += diff * diff;
                    }
                }
            }
        }
        for (int i = 0; i < degreeDifference.length; i++) {
            if (clique[i]) {
                // Degree differences are added linearly, so distance mismatches dominate the
                // penalty.
                res += degreeDifference[i];
            }
        }
        return res;
    }

}
