/*
 * Searches heuristically for a large clique in a ProductGraph whose nodes pair a query bond index
 * with a target bond index; the graph's non-edge lists count as conflicts. search() alternates
 * tabu-style local searches with penalty-guided restarts, keeping per-node counters for conflicts,
 * connectivity and fragment pairs. After each local search, the clique can be cut down to its
 * largest connected part and to whole query rings before it is compared with the best clique so
 * far. Once a size, restart or time limit is reached, optimizeMapping trades nodes to lower a
 * distance and degree penalty. Setters must be called before search(), and getClique() gives the
 * result afterwards.
 */
package com.beldetia.search.mcs.maxclique;

import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.util.SmallestRingMembershipFinder;

import java.util.Arrays;
import java.util.Random;

@SuppressWarnings("CPD-START")
final class MaxClique {

    private int restartLimit = 1000;
    /**
     * Nanoseconds added to System.nanoTime(); a negative value means no time limit.
     */
    private long timeLimit = -1L;
    private int sizeLimit = -1;
    private final double fullRestartProbability = 0.0;
    /**
     * Zero makes initSearch use an unseeded Random; any other value makes runs repeatable.
     */
    private long rndSeed = 308051301241514L;
    private boolean connectedSearch = false;
    private boolean keepRings = false;
    private int maxRingSize = 0;
    private final boolean optimizeMapping = true;

    private final ProductGraph graph;
    /**
     * For each node, the nodes it cannot share a clique with; adding the node raises the delta of
     * each of them.
     */
    private final int[][] igr;
    /**
     * For each node, the nodes linked to it; used for connectivity counts and for the component
     * search.
     */
    private final int[][] cgr;

    private int nodeCount;
    /**
     * Per-node counts, raised for clique members at every restart; lower values win ties during
     * node selection. An array given through setPenalties is changed in place.
     */
    private int[] penalty = null;
    /**
     * Starting penalties, restored before optimizeMapping so that its greedy additions are ranked
     * without restart history.
     */
    private int[] origPenalty = null;

    private boolean[] clique;
    private int size;
    private boolean[] bestClique;
    private int bestSize;
    /**
     * Number of current clique members each node conflicts with: 0 means the node can be added, 1
     * means it can replace exactly one member.
     */
    private int[] delta;
    /**
     * Nodes swapped out during the current localSearch; cleared when it starts.
     */
    private boolean[] tabu;
    /**
     * Clique node count per (query fragment, target fragment) pair; a feasible addition must reuse
     * a pair that already has a member.
     */
    private final int[][] fragMap;

    private final int[] queryFrag, targetFrag;
    /**
     * Number of clique members linked to each node through cgr.
     */
    private int[] connectivity;
    private SmallestRingMembershipFinder queryRingInfo;

    private Random rnd;

    MaxClique(ProductGraph g) {
        igr = g.getNonEdges();
        cgr = g.getConnectedEdges();
        fragMap = new int[g.getQueryFragmentCount()][g.getTargetFragmentCount()];
        queryFrag = g.getQueryFragments();
        targetFrag = g.getTargetFragments();
        graph = g;
    }

    boolean[] getClique() {
        return bestClique;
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

    void setPenalties(int[] penalty) {
        this.penalty = penalty;
    }

    void setRandomSeed(long seed) {
        this.rndSeed = seed;
    }

    void setConnectedSearch(boolean value) {
        connectedSearch = value;
    }

    void setKeepRings(boolean keepRings) {
        this.keepRings = keepRings;
    }

    void setMaxConsideredRingSize(int maxRingSize) {
        this.maxRingSize = maxRingSize;
    }

    /**
     * Keeps the first best candidate: higher connectivity wins, then lower penalty, so
     * connectivity 2 with penalty 5 beats connectivity 1 with penalty 0. With connectedSearch, the
     * starting bar of 1 excludes nodes not linked to the clique. Returns -1 when nothing
     * qualifies.
     */
    private int nextFeasibleAddNode() {
        int node = -1;
        int bestPenalty = Integer.MAX_VALUE;
        int bestConn = connectedSearch ? 1 : 0;

        for (int i = 0; i < delta.length; i++) {
            if (delta[i] == 0 && !tabu[i] && fragMap[queryFrag[i]][targetFrag[i]] > 0) {
                if (connectivity[i] > bestConn || (connectivity[i] == bestConn && penalty[i] < bestPenalty)) {
                    node = i;
                    bestPenalty = penalty[i];
                    bestConn = connectivity[i];
                }
            }
        }
        return node;
    }

    /**
     * Same ranking as nextFeasibleAddNode, but over non-clique nodes with exactly one conflict,
     * and ignoring fragment pairs. The scan starts at a random index and wraps around; because
     * only strictly better candidates replace the current one, ties go to the first one found
     * after that start.
     */
    private int nextFeasibleSwapNode() {
        int node = -1;
        int bestPenalty = Integer.MAX_VALUE;
        int bestConn = connectedSearch ? 1 : 0;
        int startNode = rnd.nextInt(delta.length);
        for (int i = startNode; i < delta.length; i++) {
            if (!clique[i] && delta[i] == 1 && !tabu[i]) {
                if (connectivity[i] > bestConn || (connectivity[i] == bestConn && penalty[i] < bestPenalty)) {
                    node = i;
                    bestPenalty = penalty[i];
                    bestConn = connectivity[i];
                }
            }
        }
        for (int i = 0; i < startNode; i++) {
            if (!clique[i] && delta[i] == 1 && !tabu[i]) {
                if (connectivity[i] > bestConn || (connectivity[i] == bestConn && penalty[i] < bestPenalty)) {
                    node = i;
                    bestPenalty = penalty[i];
                    bestConn = connectivity[i];
                }
            }
        }
        return node;
    }

    /**
     * Fallback chooser: takes any conflict-free node, ignoring tabu and fragment pairs, with the
     * same ranking and random start as the swap search.
     */
    private int nextAddNode() {
        int node = -1;
        int bestPenalty = Integer.MAX_VALUE;
        int bestConn = connectedSearch ? 1 : 0;
        int startNode = rnd.nextInt(delta.length);
        for (int i = startNode; i < delta.length; i++) {
            if (delta[i] == 0) {
                if (connectivity[i] > bestConn || (connectivity[i] == bestConn && penalty[i] < bestPenalty)) {
                    node = i;
                    bestPenalty = penalty[i];
                    bestConn = connectivity[i];
                }
            }
        }
        for (int i = 0; i < startNode; i++) {
            if (delta[i] == 0) {
                if (connectivity[i] > bestConn || (connectivity[i] == bestConn && penalty[i] < bestPenalty)) {
                    node = i;
                    bestPenalty = penalty[i];
                    bestConn = connectivity[i];
                }
            }
        }
        return node;
    }

    /**
     * Runs once per restart, so nodes that keep ending up in the clique become less preferred.
     */
    private void updatePenalties() {
        for(int i = 0; i != clique.length; i++) {
            if (clique[i]) {
                penalty[i]++;
            }
        }
    }

    /**
     * Does nothing for a node that is already a member; otherwise it raises the delta,
     * connectivity and fragMap counts that delCliqueNode lowers again in the same way.
     */
    private void addCliqueNode(int u) {

        if(clique[u]) {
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

    private void delCliqueNode(int u) {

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

    /**
     * Starts from the node with the lowest penalty, taking the lowest index on ties; with no
     * penalties set this is node 0.
     */
    private void addStartNode() {

        int bestNode = 0;

        for (int i = 1; i < penalty.length; i++) {
            if (penalty[i] < penalty[bestNode]) {
                bestNode = i;
            }
        }

        addCliqueNode(bestNode);

    }

    /**
     * Grows the clique greedily and swaps when no feasible addition exists. maxSwap is reset to
     * the clique size after each feasible addition and drops by one per swap attempt, so at size 4
     * the loop ends after 4 swap attempts with no feasible addition between them. It also ends
     * when no conflict-free node remains.
     */
    private void localSearch() {

        Arrays.fill(tabu, false);
        
        int u; 
        int maxSwap = size;
        while (true) {
            
            if ( (u = nextFeasibleAddNode() ) != -1) {
                addCliqueNode(u);
                maxSwap = size;
                
            } else if ( (u = nextFeasibleSwapNode()) != -1) {                
                
                int[] row = igr[u];
                int i = 0;
                while (i != row.length) {
                    if (clique[row[i]]) {
                        
                        int v = row[i];
                        
                        // Since delta[u] is 1, the first member found in u's conflict row is the
                        // only one; removing it before adding u keeps the clique free of
                        // conflicts.
                        delCliqueNode(v);
                        addCliqueNode(u);
                        
                        // Keeps the removed node from returning straight away through a feasible
                        // add or swap.
                        tabu[v] = true;
                        break;
                    }
                    i++;
                }
                maxSwap--;
                if (maxSwap <= 0) {                    
                    break;
                }
                
            } else {
                // When nothing feasible remains, any conflict-free node is added, even a tabu one
                // or one from a new fragment pair; if there is none, the search stops.
                int v = nextAddNode();                
                if (v == -1) {
                    break;
                } else { 
                    addCliqueNode(v);
                }
            }            
        }
    }

    /**
     * A graph of zero or one node needs no search: bestClique is set directly and search reports
     * true.
     */
    private boolean handleTrivialCases() {
        int nodeCount = igr.length;
        if (nodeCount == 0) {
            bestClique = new boolean[0];
            return true;
        } else if (nodeCount == 1) {
            bestClique = new boolean[]{true};
            return true;
        }
        return false;
    }

    private void initSearch() {
        nodeCount = igr.length;
        bestClique = new boolean[nodeCount];
        bestSize = 0;
        clique = new boolean[nodeCount];
        size = 0;
        delta = new int[nodeCount];
        tabu = new boolean[nodeCount];
        // Penalties supplied through setPenalties are kept; otherwise all start at zero.
        if(penalty == null) {
            penalty = new int[nodeCount];
        }
        origPenalty = penalty.clone();
        connectivity = new int[nodeCount];
        if (keepRings) {
            queryRingInfo = new SmallestRingMembershipFinder(graph.getQuery(), maxRingSize);
        }
        rnd = (rndSeed != 0L) ? new Random(rndSeed) : new Random();
    }

    private void restartSearch() {
        
        // Perturbs the clique instead of emptying it: a random node is put in and only its
        // conflicting members are removed, so most of the previous clique survives.
        int rsNode = rnd.nextInt(nodeCount);
        boolean fullRestart = rnd.nextDouble() < fullRestartProbability;
        if (fullRestart) {
            size = 0;
            Arrays.fill(clique, false);
            Arrays.fill(delta, 0);
            Arrays.fill(connectivity, 0);
            addCliqueNode(rsNode);
        } else {            
            int[] row = igr[rsNode];
            for (int i = 0; i != row.length; i++) {
                if (clique[row[i]]) {
                    delCliqueNode(row[i]);
                }
            }
            addCliqueNode(rsNode);
        }
    }

    boolean search() {

        if (handleTrivialCases()) {
            return true;
        }

        // A negative size limit makes the node count the target size; a negative restart limit
        // allows unlimited restarts.
        int maxSize = sizeLimit >= 0 ? sizeLimit : igr.length;
        int maxRestartCount = restartLimit >= 0 ? restartLimit : Integer.MAX_VALUE;
        long maxTime = getMaxTime();
        initSearch();

        addStartNode();

        int restart = 0;
        
        while (true) {

            localSearch();

            // The clique is made feasible before the comparison, so bestClique only receives
            // cliques that pass whichever connectivity and ring rules are enabled.
            convertToFeasibleClique();
            if (size > bestSize) {
                System.arraycopy(clique, 0, bestClique, 0, clique.length);
                bestSize = size;
            }

            if (bestSize >= maxSize
                    || restart >= maxRestartCount
                    || System.nanoTime() > maxTime) {

                penalty = origPenalty;
                if (optimizeMapping) {
                    optimizeMapping(maxTime);
                }

                if (bestSize >= maxSize) {
                    return false;
                } else if (restart >= maxRestartCount) {
                    return false;
                } else {
                    return false;
                }
            }
            McsSearchUtil.checkThreadInterrupted();
            
            // Penalizing the current members before the restart steers the next local search
            // toward other nodes.
            updatePenalties();
            restart++;
            restartSearch();
            
        }

    }

    /**
     * Adds timeLimit to the current nanoTime unless the limit is negative or the sum would exceed
     * Long.MAX_VALUE; a limit of 2,000,000,000 gives a deadline two seconds ahead.
     */
    private long getMaxTime() {
        long currentTime = System.nanoTime();
        return timeLimit >= 0L && timeLimit < Long.MAX_VALUE - currentTime
                ? currentTime + timeLimit : Long.MAX_VALUE;
    }

    private void convertToFeasibleClique() {
        if (connectedSearch) {
            keepLargestComponent();
        }
        if (keepRings) {
            removeBrokenRings();
        }
    }

    /**
     * Labels clique members by breadth-first search over cgr, with labels starting at 1 so that 0
     * marks nodes outside the clique. It then deletes every member outside the largest component.
     */
    private void keepLargestComponent() {
        if (size < 2) {
            return;
        }

        int n = delta.length;
        int compCnt = 0;
        int[] comp = new int[n];
        int[] queue = new int[n];
        int qfront = 0, qback = 0;

        for (int k = 0; k < n; k++) {
            if (clique[k] && comp[k] == 0) {
                compCnt++;
                comp[k] = compCnt;
                qback = 0;
                qfront = 0;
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
        }

        int[] compSize = new int[compCnt + 1];
        Arrays.fill(compSize, 0);
        for (int i = 0; i < comp.length; i++) {
            compSize[comp[i]]++;
        }

        // compSize[0] counts non-members and is skipped. Ties keep the lowest label, which is the
        // component holding the lowest-index member; for example, sizes 3, 3, 1 for labels 1 to 3
        // keep label 1.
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
     * Keeps only whole rings: finds the ring bonds among the query bonds the clique uses, then
     * deletes each node whose query bond is a ring bond in the full query but not within that
     * substructure.
     */
    private void removeBrokenRings() {

        boolean[] inSubstructure = new boolean[graph.getQuery().getBondCount()];
        for (int i = 0; i < clique.length; i++) {
            if (clique[i]) {
                inSubstructure[graph.indexInQuery(i)] = true;
            }
        }

        SmallestRingMembershipFinder substructureRingInfo = 
                new SmallestRingMembershipFinder(graph.getQuery(), maxRingSize, inSubstructure);

        for (int i = 0; i < clique.length; i++) {
            if (clique[i]) {
                int qi = graph.indexInQuery(i);
                if (queryRingInfo.isRingBond(qi)
                        && !substructureRingInfo.isRingBond(qi)) {
                    delCliqueNode(i);
                }
            }
        }

    }

    /**
     * Starts from the best clique and tries each marked node outside it. For each one, it deletes
     * the node's conflicting members together with every member reachable from them through cgr,
     * adds the node, refills greedily and makes the result feasible. The trial is kept if it is
     * larger, or the same size with a lower cliquePenalty; otherwise it is undone. The loop stops
     * at maxTime.
     */
    private void optimizeMapping(long maxTime) {

        resetToBest();

        int[][] qDist = graph.getQueryDistanceMatrix();
        int[][] tDist = graph.getTargetDistanceMatrix();

        // interestingNodes must run before cliquePenalty, because it rewrites -1 distances in both
        // matrices in place.
        boolean[] marked = interestingNodes(qDist, tDist);
        int[] degDif = degreeDifferences(qDist, tDist);

        int n = clique.length;
        int[] stack = new int[n];
        int stackPtr = 0;

        int bestPenalty = cliquePenalty(qDist, tDist, degDif);

        for (int i = 0; i < n; i++) {
            if (marked[i] && !clique[i]) {
                if(System.nanoTime() > maxTime) {
                    return;
                }
                McsSearchUtil.checkThreadInterrupted();

                for (int j : igr[i]) {
                    if (clique[j]) {
                        delCliqueNode(j);
                        stack[stackPtr++] = j;
                        while (stackPtr > 0) {
                            --stackPtr;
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
                while ( (u = nextAddNode()) != -1) {
                    addCliqueNode(u);
                }

                convertToFeasibleClique();

                boolean better = false;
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
     * Restores bestClique through delCliqueNode and addCliqueNode rather than copying arrays, so
     * delta, connectivity and fragMap match the restored clique.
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
     * A bond's degree is the number of bonds at distance 1 from it. Each node gets the absolute
     * difference between the degrees of its query bond and target bond; for example, 3 and 1 give
     * 2.
     */
    private int[] degreeDifferences(final int[][] qDist, final int[][] tDist) {

        int n = clique.length;
        int qn = qDist.length;
        int tn = tDist.length;
        int[] degDif = new int[n];

        int[] queryDegree = new int[qn];
        int[] targetDegree = new int[tn];

        for(int i=0; i<qn; i++) {
            for(int j=0; j<qn; j++) {
                if(qDist[i][j] == 1) {
                    queryDegree[i]++;
                }
            }
        }
        for(int i=0; i<tn; i++) {
            for(int j=0; j<tn; j++) {
                if(tDist[i][j] == 1) {
                    targetDegree[i]++;
                }
            }
        }

        for(int i=0; i<n; i++) {
            degDif[i] = Math.abs(queryDegree[graph.indexInQuery(i)]
                    - targetDegree[graph.indexInTarget(i)]);
        }

        return degDif;
    }

    /**
     * Replaces unreachable distances of -1 with qn+tn in place. It then marks nodes whose query
     * bond and target bond are both already used by the clique and each touch at least one bond
     * the clique does not use.
     */
    private boolean[] interestingNodes(final int[][] qDist, final int[][] tDist) {

        int qn = qDist.length;
        int tn = tDist.length;

        for(int i=0; i<qDist.length; i++) {
            for(int j=0; j<qDist[i].length; j++) {
                if(qDist[i][j] == -1) {
                    qDist[i][j] = qn+tn;
                }
            }
        }
        for(int i=0; i<tDist.length; i++) {
            for(int j=0; j<tDist[i].length; j++) {
                if(tDist[i][j] == -1) {
                    tDist[i][j] = qn+tn;
                }
            }
        }

        boolean[] queryBondClique = new boolean[qn];
        boolean[] targetBondClique = new boolean[tn];

        for(int i=0; i<clique.length; i++) {
            if(clique[i]) {
                queryBondClique[graph.indexInQuery(i)] = true;
                targetBondClique[graph.indexInTarget(i)] = true;
            }
        }

        boolean[] queryMarked = new boolean[qn];
        boolean[] targetMarked = new boolean[tn];

        for(int i=0; i<qn; i++) {
            for(int j=0; j<qn; j++) {
                if(qDist[i][j] == 1 && !queryBondClique[j]) {
                    queryMarked[i] = true;
                }
            }
        }
        for(int i=0; i<tn; i++) {
            for(int j=0; j<tn; j++) {
                if(tDist[i][j] == 1 && !targetBondClique[j]) {
                    targetMarked[i] = true;
                }
            }
        }

        int n = clique.length;
        boolean[] marked = new boolean[n];
        for(int i=0; i<n; i++) {

            marked[i] =  queryBondClique[graph.indexInQuery(i)]
                    && targetBondClique[graph.indexInTarget(i)]
                    && queryMarked[graph.indexInQuery(i)]
                    && targetMarked[graph.indexInTarget(i)];
        }

        return marked;
    }

    /**
     * Sums, over each pair of clique nodes, the squared difference between their query distance
     * and target distance (for example, 2 and 5 add 9), plus each member's degree difference. An
     * unreachable pair counts as distance qn+tn, so matching it against a reachable pair costs
     * heavily.
     */
    private int cliquePenalty(final int[][] qDist, final int[][] tDist, int[] degreeDifference) {
        int res = 0;
        for(int i = 0; i<clique.length; i++) {
            if(clique[i]) {
                for(int j = i+1; j<clique.length; j++) {
                    if(clique[j]) {
                        int diff = Math.abs(qDist[graph.indexInQuery(i)][graph.indexInQuery(j)]
                                - tDist[graph.indexInTarget(i)][graph.indexInTarget(j)]);
                        res += diff*diff;
                    }
                }
            }
        }

        for(int i=0; i<degreeDifference.length; i++) {
            if(clique[i]) {
                res += degreeDifference[i];
            }
        }

        return res;
    }

}
