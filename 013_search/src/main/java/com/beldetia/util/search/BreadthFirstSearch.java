package com.beldetia.util.search;

import java.util.Arrays;
import java.util.Optional;

/**
 * This graph algorithms performs breadth first search (BFS) on an undirected
 * graph, starting on a given vertex (root).
 *
 */
public class BreadthFirstSearch {
    private final int[][] ctab;
    private final int nodeCount;
    /**
     * Exclusions are never cleared, so they hold for every later run on this instance.
     */
    private final boolean[] excluded;
    private int depthLimit;
    /**
     * dist and pred are reused, so each run overwrites the results of the previous one.
     */
    private final int[] dist;
    private final int[] pred;

    /**
     * Initializes the algorithm for the given graph, represented by its connection
     * table. Nodes are indexed from 0 to the number of nodes (atoms).
     *
     * @param ctab the graph to run breadth-first search on.
     */
    public BreadthFirstSearch(int[][] ctab) {
        depthLimit = Integer.MAX_VALUE;
        this.ctab = ctab;
        nodeCount = ctab.length;
        dist = new int[nodeCount];
        pred = new int[nodeCount];
        excluded = new boolean[nodeCount];
    }

    /**
     * Marks the given node to be excluded from being traversed. The algorithm will
     * not consider edges connecting to this node.
     *
     * @param exclude the index of the node to be excluded.
     * @throws IndexOutOfBoundsException if the argument is not an integer in the
     *                                   range 0..({@code connections.length-1}).
     */
    public final void exclude(int exclude) {
        excluded[exclude] = true;
    }

    /**
     * Sets a distance limit so that nodes with larger distance from the source node
     * cannot be visited. New search can be started with modified depth limit without
     * changing the excluded nodes. The limit is always enforced when the {@link #run}
     * method is called.
     *
     * @param maxDepth the maximum distance of nodes to be visited.
     */
    public final void setDepthLimit(int maxDepth) {
        depthLimit = maxDepth;
    }

    /**
     * Runs breadth-first search on the graph, starting at the given node. The search
     * only updates the result arrays, it does not return values.
     *
     * @param source the index of the start node of BFS.
     * @throws IndexOutOfBoundsException if the argument is not an integer in the
     *                                   range 0..({@code connections.length-1}).
     * @see #run(int, int)
     */
    public final void run(int source) {
        run(source, -1);
    }

    /**
     * Runs breadth-first search on the graph, starting at the given node, until
     * the given target node is reached. The search updates the result arrays.
     * If the target node cannot be reached and the depth limit is achieved or all
     * the reachable nodes are already visited, then BFS returns {@code false} and
     * the result arrays cover the traversed nodes, while {@code dist[otherNode] < 0}
     * for the nodes not visited.
     *
     * @param source the index of the start node of BFS.
     * @param target the index of the target node to reach.
     * @return {@code true} if the target node has been reached, {@code false} otherwise.
     * @throws IndexOutOfBoundsException if the argument is not an integer in the
     *                                   range 0..({@code connections.length-1}).
     */
    public final boolean run(int source, int target) {
        // initialization
        Arrays.fill(dist, -1);
        Arrays.fill(pred, -1);
        // Both arrays are reset before the exclusion check, so an excluded source leaves every
        // node unreached.
        if (excluded[source]) {
            return false;
        }
        dist[source] = 0;
        // Setting pred[source] to source makes the source count as reached, since isReached tests
        // pred >= 0.
        pred[source] = source;
        if (source == target) {
            return true;
        }

        // A node is enqueued only after its pred is set, and pred is tested first, so each node
        // enters at most once and nodeCount slots suffice. qEnd is the index of the last queued
        // element, not one past it.
        int[] queue = new int[nodeCount];
        int qStart = 0, qEnd = 0;
        queue[qStart] = source;
        while (qStart <= qEnd) {
            int u = queue[qStart++];
            int du = dist[u];
            // Nodes leave the queue in nondecreasing distance, so the first node at the limit ends
            // the search. Nodes at distance depthLimit are still labelled and count as reached,
            // but they are not expanded. With a limit of 0 only the source is reached.
            if (du >= depthLimit) {
                return false;
            }
            for (int v, j = 0, edgeCount = ctab[u].length; j < edgeCount; j++) {
                // pred < 0 marks an unvisited node, and the same test skips duplicate edges and
                // self-loops. Edges are followed only as listed in ctab[u].
                if (pred[v = ctab[u][j]] < 0 && !excluded[v]) {
                    dist[v] = du + 1;
                    pred[v] = u;
                    // The target is tested when it is labelled, not when it is dequeued. Nodes not
                    // yet labelled at that point keep dist -1.
                    if (v == target) {
                        return true;
                    }
                    queue[++qEnd] = v;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether the last BFS traversal has reached the given node. The source
     * node counts as reached unless it was excluded.
     *
     * @param target the atom index to check.
     * @return {@code true} if the node has been reached, {@code false} otherwise.
     */
    public final boolean isReached(int target) {
        return pred[target] >= 0;
    }

    /**
     * Returns the distance of the given node from the source node in the BFS tree, i.e.
     * the length of the shortest path from the source node.
     *
     * @param target the atom index to check.
     * @return the length of the shortest path to the given target, or an empty value if
     * the node has not been touched during breadth-first traversal.
     * @throws IndexOutOfBoundsException if the target index is invalid.
     */
    public final Optional<Integer> getDistance(int target) {
        return isReached(target) ? Optional.of(dist[target]) : Optional.empty();
    }

    /**
     * Returns the shortest path from the source node to the given target node. If the
     * target is not reachable from the source, then this method returns an empty value.
     *
     * @param target the index of the target node of the path to return.
     * @return an array of atom indices, where the first one (element zero) represents
     * the source index, while the last one represents the target index. In the worst
     * case the returned array contains all atoms.
     * @throws IndexOutOfBoundsException if the target index is invalid.
     */
    public final Optional<int[]> getPath(int target) {
        if (!isReached(target)) {
            return Optional.empty();
        }
        int v = target, pos;
        // The path holds dist + 1 nodes, filled from the end. Example: source 0 and route 0-3-5
        // give dist[5] = 2 and path {0, 3, 5}.
        int[] path = new int[dist[target] + 1];
        for (pos = dist[target]; pos >= 0; pos--) {
            path[pos] = v;
            v = pred[v];
        }
        return Optional.of(path);
    }

    /**
     * Returns the reference to the internal array storing the distance of every node
     * from the source node. The array value is computed during a BFS traversal.
     * Zero value corresponds to the source node itself, while negative value
     * (specifically -1) indicates that the node is not reached.
     *
     * @return the array of distance values.
     */
    public int[] getDistanceArray() {
        // This is the live array; the next run overwrites its contents.
        return dist;
    }

    /**
     * Returns the reference to the internal array storing the predecessor of every
     * node in the BFS tree. The array value is computed during a BFS traversal.
     * Predecessor of the source node is it self. If a node is not reachable from the
     * source, then its predecessor is -1.
     *
     * @return the array of integer predecessors.
     */
    public int[] getPredecessorArray() {
        // This is the live array; the next run overwrites its contents.
        return pred;
    }
}
