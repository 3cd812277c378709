/*
 * Searches a product graph for a large set of vertices with no conflicts among them, using a
 * weighted local search, then optionally polishes the result. search() seeds the set with the
 * lowest-weight vertex and alternates expandClique(), which adds conflict-free vertices and makes
 * tabu single swaps, with a perturbation that forces a random vertex in or restarts from it. Every
 * move goes through addVertex and removeVertex, which keep the shared counters conflictCount,
 * connectedCount and fragmentMatchCount in step with inClique. The best set found is copied into
 * bestClique, and refineClique() then tries border vertices, keeping a result that is larger, or
 * as large with a lower distance-mismatch score. The settings are read by search(), so they must
 * be set before calling it.
 */
package com.beldetia.search.mcs.maxclique;

import com.beldetia.search.mcs.TerminationCause;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

final class MaxClique {

    /**
     * When set, a vertex needs at least one connected clique member to be chosen, and after each
     * expansion only the largest connected part of the clique is kept.
     */
    private boolean largestComponentOnly = false;

    /**
     * Negative means no limit; the counter counts perturbations, so the clique is expanded at most
     * maxIterations + 1 times.
     */
    private int maxIterations = 1000;
    /**
     * Wall-clock milliseconds, negative meaning no limit; it is checked once per round, so a round
     * already under way always finishes.
     */
    private long timeLimitMillis = -1;
    /**
     * Negative means the vertex count, so by default the run ends as OPTIMAL only when every
     * vertex is in the best clique.
     */
    private int targetSize = -1;
    private boolean useDegreeFilter = true;
    /**
     * Chance per round of clearing the clique and restarting from the chosen vertex; 0 never
     * restarts, because nextFloat() is never below 0.
     */
    private float restartProbability = 0f;
    /**
     * With the degree filter on, only vertices conflicting with at least this many clique members
     * are forced in during perturbation.
     */
    private int minDegree = 4;
    /**
     * A nonzero seed makes the sequence of random choices repeatable; 0 uses an unseeded Random.
     */
    private long seed = 308051301241514L;
    /**
     * One weight per vertex, lower preferred; null becomes all zeros in search(). Members gain 1
     * per round, so vertices that stay in the clique lose priority.
     */
    private int[] weights = null;
    /**
     * When set, search() ends by running refineClique() on the best clique.
     */
    private boolean polishEnabled = true;

    void setLargestComponentOnly(boolean flag) {
        this.largestComponentOnly = flag;
    }

    void setMaxIterations(int maxIters) {
        this.maxIterations = maxIters;
    }

    void setTimeLimitMillis(long timeLimitMillis) {
        this.timeLimitMillis = timeLimitMillis;
    }

    void setTargetSize(int targetSize) {
        this.targetSize = targetSize;
    }

    void setUseDegreeFilter(boolean useDegreeFilter) {
        this.useDegreeFilter = useDegreeFilter;
    }

    void setMinDegree(int minDegree) {
        this.minDegree = minDegree;
    }

    void setRestartProbability(float restartProbability) {
        this.restartProbability = restartProbability;
    }

    /**
     * Stores the array itself, which search() ages in place; it needs an entry for every vertex.
     */
    void setWeights(int[] weights) {
        this.weights = weights;
    }

    /**
     * Copies the list into a new array; a null element fails on unboxing with
     * NullPointerException.
     */
    void setWeights(List<Integer> weights) {
        this.weights = new int[weights.size()];
        for (int i = 0; i != weights.size(); i++) {
            this.weights[i] = weights.get(i);
        }
    }

    void setSeed(long seed) {
        this.seed = seed;
    }

    void setPolishEnabled(boolean polishEnabled) {
        this.polishEnabled = polishEnabled;
    }

    /**
     * Takes conflict and connection lists and per-vertex fragment indices from the graph;
     * fragmentMatchCount starts at zero for every query/target fragment pair.
     */
    MaxClique(final ProductGraph productGraph) {
        this.nonEdges = productGraph.getNonEdges();
        this.connectedEdges = productGraph.getConnectedEdges();
        this.fragmentMatchCount = new int[productGraph.getQueryFragmentCount()][productGraph.getTargetFragmentCount()];
        this.queryFragments = productGraph.getQueryFragments();
        this.targetFragments = productGraph.getTargetFragments();
        this.productGraph = productGraph;
    }

    /**
     * Returns the index of the lowest weight non-tabu vertex having no
     * conflicts whose fragment pair is already matched, preferring vertices
     * with more connections to the clique.
     *
     * @return the index of the addable vertex if any, -1 otherwise
     */
    private int findAddable() {
        int result = -1;
        int minWeight = Integer.MAX_VALUE;
        // Starting at 1 under largestComponentOnly demands at least one connected clique member. A
        // higher connectedCount always wins, weight breaks ties, and fully equal vertices keep the
        // lowest index.
        int maxConnectivity = (largestComponentOnly ? 1 : 0);
        for (int i = 0; i < this.conflictCount.length; i++) {
            // The fragment-pair test admits only vertices whose query and target fragments are
            // already paired by some clique member.
            if (this.conflictCount[i] == 0 && !this.tabu[i]
                    && this.fragmentMatchCount[this.queryFragments[i]][this.targetFragments[i]] > 0
                    && (maxConnectivity < this.connectedCount[i] || maxConnectivity == this.connectedCount[i] && this.weights[i] < minWeight)) {
                result = i;
                minWeight = this.weights[i];
                maxConnectivity = this.connectedCount[i];
            }
        }
        return result;
    }

    /**
     * Returns the index of the lowest weight non-tabu, non-clique vertex having
     * exactly one conflict with the clique (and will probably be swapped with it).
     *
     * @return the index of the swappable vertex if any, -1 otherwise
     */
    private int findSwapCandidate() {
        // The scan starts at a random index and wraps round, so among equally good candidates the
        // first one after start wins, which randomizes tie-breaking.
        final int start = this.random.nextInt(this.conflictCount.length);
        int result = -1;
        int minWeight = Integer.MAX_VALUE;
        int maxConnectivity = (largestComponentOnly ? 1 : 0);
        for (int i = start; i < this.conflictCount.length; i++) {
            if (!this.inClique[i] && this.conflictCount[i] == 1 && !this.tabu[i]
                    && (maxConnectivity < this.connectedCount[i] || maxConnectivity == this.connectedCount[i] && this.weights[i] < minWeight)) {
                result = i;
                minWeight = this.weights[i];
                maxConnectivity = this.connectedCount[i];
            }
        }
        for (int i = 0; i < start; i++) {
            if (!this.inClique[i] && this.conflictCount[i] == 1 && !this.tabu[i]
                    && (maxConnectivity < this.connectedCount[i] || maxConnectivity == this.connectedCount[i] && this.weights[i] < minWeight)) {
                result = i;
                minWeight = this.weights[i];
                maxConnectivity = this.connectedCount[i];
            }
        }
        return result;
    }

    /**
     * Returns the index of the lowest weight vertex having no conflicts at all
     * (fallback heuristic).
     *
     * @return the index of the vertex if any, -1 otherwise
     */
    private int findFallback() {
        // Unlike findAddable, tabu and the fragment-pair test are ignored here; ties are broken
        // from a random start as in findSwapCandidate.
        final int start = this.random.nextInt(this.conflictCount.length);
        int result = -1;
        int minWeight = Integer.MAX_VALUE;
        int maxConnectivity = (largestComponentOnly ? 1 : 0);
        for (int i = start; i < this.conflictCount.length; i++) {
            if (this.conflictCount[i] == 0
                    && (maxConnectivity < this.connectedCount[i] || maxConnectivity == this.connectedCount[i] && this.weights[i] < minWeight)) {
                result = i;
                minWeight = this.weights[i];
                maxConnectivity = this.connectedCount[i];
            }
        }
        for (int i = 0; i < start; i++) {
            if (this.conflictCount[i] == 0
                    && (maxConnectivity < this.connectedCount[i] || maxConnectivity == this.connectedCount[i] && this.weights[i] < minWeight)) {
                result = i;
                minWeight = this.weights[i];
                maxConnectivity = this.connectedCount[i];
            }
        }
        return result;
    }

    /**
     * Raising the weights of current members steers later choices, which favor low weights,
     * towards other vertices.
     */
    private void ageWeights() {
        for (int i = 0; i != this.inClique.length; i++) {
            if (this.inClique[i]) {
                this.weights[i]++;
            }
        }
    }

    /**
     * Joining bumps conflictCount for every vertex in its nonEdges row, connectedCount for every
     * vertex in its connectedEdges row, and the count of its fragment pair; the early return
     * prevents double counting.
     */
    private void addVertex(final int v) {
        if (this.inClique[v]) {
            return;
        }

        this.inClique[v] = true;
        this.cliqueSize++;

        for (final int vertex : this.nonEdges[v]) {
            this.conflictCount[vertex]++;
        }
        for (final int vertex : this.connectedEdges[v]) {
            this.connectedCount[vertex]++;
        }
        this.fragmentMatchCount[this.queryFragments[v]][this.targetFragments[v]]++;

    }

    /**
     * Exact inverse of addVertex, so any sequence of adds and removes leaves the counters
     * describing the current inClique.
     */
    private void removeVertex(final int v) {
        if (!this.inClique[v]) {
            return;
        }

        this.inClique[v] = false;
        this.cliqueSize--;

        for (final int vertex : this.nonEdges[v]) {
            this.conflictCount[vertex]--;
        }
        for (final int vertex : this.connectedEdges[v]) {
            this.connectedCount[vertex]--;
        }
        this.fragmentMatchCount[this.queryFragments[v]][this.targetFragments[v]]--;

    }

    /**
     * Returns the internal best-clique array itself, indexed by product-graph vertex; it is null
     * until search() runs.
     */
    public boolean[] getClique() {
        return this.bestClique;
    }

    /**
     * Labels the clique's connected parts by breadth-first search over connectedEdges and removes
     * members outside the largest. Example: members 0, 1 and 3 with only 0 and 1 connected give
     * parts {0,1} and {3}, so 3 is removed; on equal sizes the lower label, found first by index,
     * stays.
     */
    private void keepLargestComponent() {
        if (this.cliqueSize < 2) {
            return;
        }

        final int vertexCount = this.conflictCount.length;
        int componentCount = 0;
        int tailIndex = 0;
        int headIndex = 0;
        int unusedVariable = 0;
        final int[] component = new int[vertexCount];
        final int[] vertexQueue = new int[vertexCount];

        for (int i = 0; i < vertexCount; i++) {
            // Label 0 marks unlabeled vertices and real labels start at 1; a vertex is labeled
            // when queued, so it is queued at most once.
            if (this.inClique[i] && component[i] == unusedVariable) {
                componentCount++;
                component[i] = componentCount;
                tailIndex = 0;
                headIndex = 0;
                vertexQueue[tailIndex++] = i;
                while (headIndex < tailIndex) {
                    final int v = vertexQueue[headIndex++];
                    for (int j = 0; j < this.connectedEdges[v].length; j++) {
                        final int adjacent = this.connectedEdges[v][j];
                        if (this.inClique[adjacent] && component[adjacent] == unusedVariable) {
                            component[adjacent] = componentCount;
                            vertexQueue[tailIndex++] = adjacent;
                        }
                    }
                }
            }
        }
        // Slot 0 counts every unlabeled vertex, non-members included, so the search for the
        // largest part starts from label 1 and never considers slot 0.
        final int[] componentSizes = new int[componentCount + 1];
        Arrays.fill(componentSizes, 0);
        for (int i = 0; i < component.length; i++) {
            componentSizes[component[i]]++;
        }
        int largestComponentId = 1;
        for (int i = 2; i < componentSizes.length; i++) {
            if (componentSizes[i] > componentSizes[largestComponentId]) {
                largestComponentId = i;
            }
        }

        for (int i = 0; i < vertexCount; i++) {
            if (this.inClique[i] && component[i] != largestComponentId) {
                removeVertex(i);
            }
        }
    }

    /**
     * tabuCounter is reset to the clique size after each add and drops by one per swap, so a
     * clique of size 5 allows at most 5 swaps in a row before returning.
     */
    private void expandClique() {
        Arrays.fill(this.tabu, false);
        int tabuCounter = this.cliqueSize;

        while (true) {
            int ceVertex;
            if ((ceVertex = findAddable()) != -1) {
                addVertex(ceVertex);
                tabuCounter = this.cliqueSize;
                continue;
            }
            int removeVertex;
            if ((removeVertex = findSwapCandidate()) != -1) {
                // The swap candidate has exactly one conflicting member; that member is removed,
                // the candidate added, and the removed vertex marked tabu so it cannot be swapped
                // back in during this call.
                for (int i = 0; i != this.nonEdges[removeVertex].length; i++) {
                    if (this.inClique[this.nonEdges[removeVertex][i]]) {
                        final int candidate = this.nonEdges[removeVertex][i];
                        removeVertex(candidate);
                        addVertex(removeVertex);
                        this.tabu[candidate] = true;
                        break;
                    }
                }
                tabuCounter--;
                if (tabuCounter <= 0) {
                    return;
                }
                continue;
            }
            // When neither adds nor swaps are possible, a conflict-free vertex is added regardless
            // of tabu; the loop ends only when none is found.
            if ((ceVertex = findFallback()) == -1) {
                break;
            }
            addVertex(ceVertex);
        }
    }
    /**
     * Per vertex, the vertices counted as conflicts while it is in the clique.
     */
    private final int[][] nonEdges;
    /**
     * Per vertex, the vertices counted as connected while it is in the clique; also the edges
     * walked by the component searches.
     */
    private final int[][] connectedEdges;
    private final ProductGraph productGraph;
    private boolean[] inClique;
    private int cliqueSize;
    private boolean[] bestClique;
    /**
     * Number of clique members for each query/target fragment pair, looked up through
     * queryFragments and targetFragments.
     */
    private final int[][] fragmentMatchCount;
    private final int[] queryFragments;
    private final int[] targetFragments;
    int bestSize;
    /**
     * conflictCount[u] and connectedCount[u] count clique members whose nonEdges or connectedEdges
     * rows contain u; only addVertex and removeVertex keep them current.
     */
    int conflictCount[];
    int connectedCount[];
    boolean tabu[];
    Random random;

    /**
     * Returns why the search stopped: OPTIMAL for zero or one vertex or once targetSize is
     * reached, FINISHED at the iteration limit, TIME_LIMIT when time runs out.
     */
    TerminationCause search() {
        final int vertexCount = this.nonEdges.length;
        this.inClique = new boolean[vertexCount];
        Arrays.fill(this.inClique, false);
        this.cliqueSize = 0;
        this.conflictCount = new int[vertexCount];
        this.bestClique = new boolean[vertexCount];
        this.bestSize = 0;
        this.tabu = new boolean[vertexCount];
        if (weights == null) {
            weights = new int[vertexCount];
        }
        // Weights are aged during the search; the polishing step starts
        // from the initial vector again.
        final int[] initialWeights = weights.clone();
        this.connectedCount = new int[vertexCount];

        if (vertexCount == 0) {
            return TerminationCause.OPTIMAL;
        } else if (vertexCount == 1) {
            this.bestClique[0] = true;
            this.bestSize = 1;
            return TerminationCause.OPTIMAL;
        }

        this.random = (this.seed != 0) ? new Random(this.seed) : new Random();
        final int targetCliqueSize = (this.targetSize >= 0) ? this.targetSize : vertexCount;
        final int effectiveMaxIterations = (this.maxIterations >= 0) ? this.maxIterations : Integer.MAX_VALUE;
        final long timeLimitEndMillis = (this.timeLimitMillis >= 0) ? (System.currentTimeMillis() + this.timeLimitMillis)
                : Long.MAX_VALUE;
        int iterationCounter = 0;
        final int[] vertexList = new int[vertexCount];
        TerminationCause terminationCause = TerminationCause.FINISHED;
        // Starts from the lowest-weight vertex, lowest index on ties; with the default zero
        // weights that is vertex 0.
        int initialIndex = 0;
        for (int i = 1; i < weights.length; i++) {
            if (weights[i] < weights[initialIndex]) {
                initialIndex = i;
            }
        }
        addVertex(initialIndex);
        while (true) {
            expandClique();
            if (this.largestComponentOnly) {
                this.keepLargestComponent();
            }

            // Only a strictly larger clique replaces the best, so a later clique of equal size
            // does not.
            if (this.cliqueSize > this.bestSize) {
                System.arraycopy(this.inClique, 0, this.bestClique, 0, this.inClique.length);
                this.bestSize = this.cliqueSize;
            }
            ageWeights();
            if (this.bestSize >= targetCliqueSize) {
                terminationCause = TerminationCause.OPTIMAL;
                break;
            }

            // The counter is checked before it is incremented: maxIterations 2 runs expansions at
            // counts 0, 1 and 2, three in all.
            if (iterationCounter >= effectiveMaxIterations) {
                terminationCause = TerminationCause.FINISHED;
                break;
            }

            if (System.currentTimeMillis() >= timeLimitEndMillis) {
                terminationCause = TerminationCause.TIME_LIMIT;
                break;
            }
            iterationCounter++;

            //
            // Clique is stuck, remove/replace a vertex
            //
            int candidateCount = 0;

            if (this.useDegreeFilter) {
                //
                // Only vertices with at least minDegree conflicts are
                // picked as the new vertex.
                //
                if (this.largestComponentOnly) {
                    for (int i = 0; i != vertexCount; i++) {
                        if (this.conflictCount[i] >= this.minDegree && this.connectedCount[i] > 0) {
                            vertexList[candidateCount++] = i;
                        }
                    }
                } else {
                    for (int i = 0; i != vertexCount; i++) {
                        if (this.conflictCount[i] >= this.minDegree) {
                            vertexList[candidateCount++] = i;
                        }
                    }
                }
            } else if (this.largestComponentOnly) {
                for (int i = 0; i != vertexCount; i++) {
                    if (this.connectedCount[i] > 0) {
                        vertexList[candidateCount++] = i;
                    }
                }
            }

            // When no vertex passes the active filters, or no filter applies, any vertex is picked
            // uniformly.
            final int v = (candidateCount > 0) ? vertexList[this.random.nextInt(candidateCount)]
                    : this.random.nextInt(vertexCount);

            //
            // random restart from the new vertex
            //
            if (this.random.nextFloat() < this.restartProbability) {
                // A restart zeroes every counter directly instead of removing members one by one;
                // tabu flags are cleared by the next expandClique().
                Arrays.fill(this.inClique, false);
                this.cliqueSize = 0;
                Arrays.fill(this.conflictCount, 0);
                Arrays.fill(this.connectedCount, 0);
                for (final int[] row : this.fragmentMatchCount) {
                    Arrays.fill(row, 0);
                }
                addVertex(v);
                continue;
            }

            // Otherwise v is forced in by first removing every member it conflicts with, and the
            // next round expands from that state.
            for (int i = 0; i != this.nonEdges[v].length; i++) {
                if (this.inClique[this.nonEdges[v][i]]) {
                    removeVertex(this.nonEdges[v][i]);
                }
            }

            addVertex(v);
        }

        if (this.polishEnabled) {
            // Aging raised the weights during the run, so polishing restores the saved starting
            // vector before refineClique() uses findFallback.
            this.weights = initialWeights;
            refineClique();
        }
        return terminationCause;

    }

    /**
     * Starts from the best clique and tries each candidate border vertex in index order: it evicts
     * the candidate's conflicting members together with every member connected to them, adds the
     * candidate, refills greedily with findFallback, and keeps the result only if it is larger, or
     * as large with a lower score; otherwise the best clique is restored.
     */
    private void refineClique() {
        syncWithBest();
        final int[][] queryDistanceMatrix = this.productGraph.getQueryDistanceMatrix();
        final int[][] targetDistanceMatrix = this.productGraph.getTargetDistanceMatrix();
        // findCandidateVertices rewrites -1 entries of both matrices before degreeDifferences and
        // evaluateScore read them, so this call must come first.
        final boolean[] candidates = findCandidateVertices(queryDistanceMatrix, targetDistanceMatrix);

        final int[] degreeDiff = degreeDifferences(queryDistanceMatrix, targetDistanceMatrix);
        final int[] vertexQueue = new int[inClique.length];
        int tailIndex = 0;
        float bestScore = evaluateScore(queryDistanceMatrix, targetDistanceMatrix, degreeDiff);
        float newScore;
        boolean improved;
        int n;
        int pairForEvict;

        for (int i = 0; i < vertexQueue.length; i++) {
            if (candidates[i] && !this.inClique[i]) {
                // evict vertices conflicting with the candidate vertex, together with their connected vertices
                for (int u : this.nonEdges[i]) {
                    if (this.inClique[u]) {
                        removeVertex(u);
                        vertexQueue[tailIndex++] = u;
                        // vertexQueue serves as a stack here: each removed member pushes its
                        // still-present connected members, so the whole connected part of the
                        // clique around u is evicted.
                        while (tailIndex > 0) {
                            --tailIndex;
                            pairForEvict = vertexQueue[tailIndex];
                            for (int x : this.connectedEdges[pairForEvict]) {
                                if (this.inClique[x]) {
                                    removeVertex(x);
                                    vertexQueue[tailIndex++] = x;
                                }
                            }
                        }
                    }
                }
                addVertex(i);
                while ((n = findFallback()) != -1) {
                    addVertex(n);
                }
                if (this.largestComponentOnly) {
                    keepLargestComponent();
                }

                // bestSize always matches bestClique here, since both are updated together on
                // acceptance and syncWithBest restores the working clique to it.
                improved = this.cliqueSize >= this.bestSize;
                if (improved) {
                    newScore = evaluateScore(queryDistanceMatrix, targetDistanceMatrix, degreeDiff);
                    if (this.cliqueSize > this.bestSize || newScore < bestScore) {
                        System.arraycopy(this.inClique, 0, this.bestClique, 0, this.inClique.length);
                        this.bestSize = this.cliqueSize;
                        bestScore = newScore;
                    } else {
                        improved = false;
                    }
                }
                // A rejected attempt is undone by resyncing, so every candidate is tried starting
                // from the best clique.
                if (!improved) {
                    syncWithBest();
                }

            }
        }

    }

    // Sync the result subgraph with current top scorer subgraph.
    private void syncWithBest() {
        // Goes through removeVertex and addVertex, so afterwards inClique equals bestClique, the
        // counters match it and cliqueSize equals bestSize.
        for (int i = 0; i < this.inClique.length; i++) {
            if (!this.bestClique[i] && this.inClique[i]) {
                removeVertex(i);
            }
        }
        for (int i = 0; i < this.inClique.length; i++) {
            if (this.bestClique[i] && !this.inClique[i]) {
                addVertex(i);
            }
        }
    }

    /**
     * Per vertex, the absolute difference between the number of distance-1 entries in its query
     * row and in its target row; degrees 3 and 2 give 1.
     */
    private int[] degreeDifferences(final int[][] queryDistanceMatrix, final int[][] targetDistanceMatrix) {
        final int lenQueue = inClique.length;
        final int qlen = queryDistanceMatrix.length;
        final int tlen = targetDistanceMatrix.length;
        final int[] result = new int[lenQueue];
        final int[] qdegrees = new int[qlen];
        final int[] tdegrees = new int[tlen];
        for (int i = 0; i < qlen; i++) {
            for (int j = 0; j < qlen; j++) {
                if (queryDistanceMatrix[i][j] == 1) {
                    qdegrees[i]++;
                }
            }
        }
        for (int i = 0; i < tlen; i++) {
            for (int j = 0; j < tlen; j++) {
                if (targetDistanceMatrix[i][j] == 1) {
                    tdegrees[i]++;
                }
            }
        }
        for (int i = 0; i < lenQueue; i++) {
            result[i] = Math.abs(qdegrees[this.productGraph.indexInQuery(i)] - tdegrees[this.productGraph.indexInTarget(
                    i)]);
        }
        return result;
    }

    /**
     * Marks vertices whose query and target indices are both covered by the clique and both have a
     * distance-1 neighbor outside the covered set.
     */
    private boolean[] findCandidateVertices(final int[][] queryDistanceMatrix, final int[][] targetDistanceMatrix) {
        int qlen = queryDistanceMatrix.length;
        int tlen = targetDistanceMatrix.length;
        // Unreachable pairs, stored as -1, become qlen + tlen, for example 11 with 5 query and 6
        // target indices, so a mismatch against a reachable pair weighs heavily in the score.
        for (int i = 0; i < queryDistanceMatrix.length; i++) {
            for (int j = 0; j < queryDistanceMatrix[i].length; j++) {
                if (queryDistanceMatrix[i][j] == -1) {
                    queryDistanceMatrix[i][j] = qlen + tlen;
                }
            }
        }

        for (int i = 0; i < targetDistanceMatrix.length; i++) {
            for (int j = 0; j < targetDistanceMatrix[i].length; j++) {
                if (targetDistanceMatrix[i][j] == -1) {
                    targetDistanceMatrix[i][j] = qlen + tlen;
                }
            }
        }

        final boolean[] qin = new boolean[qlen];
        final boolean[] tin = new boolean[tlen];
        for (int i = 0; i < this.inClique.length; i++) {
            if (this.inClique[i]) {
                qin[this.productGraph.indexInQuery(i)] = true;
                tin[this.productGraph.indexInTarget(i)] = true;
            }
        }

        final boolean[] qbordering = new boolean[qlen];
        final boolean[] tbordering = new boolean[tlen];
        for (int i = 0; i < qlen; i++) {
            for (int j = 0; j < qlen; j++) {
                // Is bordering.
                if (queryDistanceMatrix[i][j] == 1 && !qin[j]) {
                    qbordering[i] = true;
                }
            }
        }
        for (int i = 0; i < tlen; i++) {
            for (int j = 0; j < tlen; j++) {
                if (targetDistanceMatrix[i][j] == 1 && !tin[j]) {
                    tbordering[i] = true;
                }
            }
        }

        final int len = this.inClique.length;
        final boolean[] candidates = new boolean[len];
        for (int i = 0; i < len; i++) {
            candidates[i] = qin[this.productGraph.indexInQuery(i)] && tin[this.productGraph.indexInTarget(i)] && qbordering[this.productGraph.indexInQuery(
                    i)] && tbordering[this.productGraph.indexInTarget(i)];

        }

        return candidates;
    }

    /**
     * Lower is better: each pair of members adds the squared gap between their query-side and
     * target-side distances, and each member adds its degree difference. Example: a pair 2 apart
     * in the query and 3 apart in the target adds 1.
     */
    private float evaluateScore(final int[][] queryDistanceMatrix, final int[][] targetDistanceMatrix,
                                final int[] degreeDiff) {

        int score = 0;
        float diff;
        for (int i1 = 0; i1 < this.inClique.length; i1++) {
            if (this.inClique[i1]) {
                for (int i2 = i1 + 1; i2 < this.inClique.length; i2++) {
                    if (this.inClique[i2]) {
                        diff = Math.abs(queryDistanceMatrix[this.productGraph.indexInQuery(i1)][this.productGraph.indexInQuery(
                                i2)] - targetDistanceMatrix[this.productGraph.indexInTarget(i1)][this.productGraph.indexInTarget(
                                i2)]);
                        score += diff * diff;
                    }
                }
            }
        }
        for (int i = 0; i < degreeDiff.length; i++) {
            if (this.inClique[i]) {
                score += degreeDiff[i];
            }
        }
        return score;
    }
}
