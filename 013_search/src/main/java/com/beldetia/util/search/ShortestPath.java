package com.beldetia.util.search;

import beldetia.struc.MoleculeGraph;

import java.util.Optional;

/**
 * This graph algorithms computes all shortest paths on an undirected graph. Based
 * on breadth-first search algorithm, it stores the distance and predecessor of each
 * node for each node of the graph.
 *
 */
public final class ShortestPath {
    /**
     * One search per node, each with its own dist and pred arrays, so memory grows with the square
     * of the node count.
     */
    private final BreadthFirstSearch[] bfs;

    /**
     * Initializes the algorithm for the given graph, represented by a {@link MoleculeGraph}.
     *
     * @param mol the graph to perform shortest path search on.
     */
    public ShortestPath(MoleculeGraph mol) {
        this(mol.getCtab());
    }

    /**
     * Initializes the algorithm for the given graph, represented by its connection table.
     * Nodes are indexed from 0 to the number of nodes (atoms).
     *
     * @param ctab the graph to perform shortest path search on.
     */
    public ShortestPath(int[][] ctab) {
        int atomCount = ctab.length;
        bfs = new BreadthFirstSearch[atomCount];
        for (int i = 0; i < atomCount; i++) {
            bfs[i] = new BreadthFirstSearch(ctab);
            // Runs without a depth limit or exclusions, so each row covers the whole connected
            // part of its node.
            bfs[i].run(i);
        }
    }

    /**
     * Returns whether there is a path from node A to node B.
     *
     * @param a first atom.
     * @param b second atom.
     * @return true if there is a path from node A to node B.
     */
    public boolean areConnected(int a, int b) {
        // The answer comes from the search rooted at a. It equals areConnected(b, a) only if ctab
        // lists every edge in both directions.
        return bfs[a].isReached(b);
    }

    /**
     * Returns the distance of the given atoms, i.e. the length of the shortest
     * path from node A to node B.
     *
     * @param a first atom.
     * @param b second atom.
     * @return the length of the shortest path, or no value if they are not connected.
     * @throws IndexOutOfBoundsException if the target index is invalid.
     */
    public Optional<Integer> getDistance(int a, int b) {
        return bfs[a].getDistance(b);
    }

    /**
     * Returns the shortest path from node A to node B.
     *
     * @param a first atom.
     * @param b second atom.
     * @return an array of atom indices, where the first one (element zero) represents
     * atom A, while the last one represents atom B, or no value if they are not
     * connected.
     */
    public Optional<int[]> getPath(int a, int b) {
        return bfs[a].getPath(b);
    }

    /**
     * Returns the distance array of all nodes from all nodes of the graph. If
     * two nodes are not connected, then their distance is negative.
     *
     * @return the distance matrix of the graph, where every row represents the
     * distance list of a node from all the nodes of the graph.
     */
    public int[][] getDistanceMatrix() {
        int[][] dist = new int[bfs.length][];
        for (int i = 0; i < bfs.length; i++) {
            // Rows are the searches' live arrays, not copies. Writing into them changes what
            // getDistance and getPath return later.
            dist[i] = bfs[i].getDistanceArray();
        }
        return dist;
    }

    /**
     * Returns the predecessor array of all nodes from all nodes of the graph. If
     * two nodes are not connected, then their predecessor is -1.
     *
     * @return the predecessor matrix of the graph, where every row represents
     * the predecessor list of a node from all the nodes of the graph.
     */
    public int[][] getPredecessorMatrix() {
        int[][] pred = new int[bfs.length][];
        for (int i = 0; i < bfs.length; i++) {
            // Also live arrays. Each row holds its own node at the diagonal, since a search's
            // source is its own predecessor.
            pred[i] = bfs[i].getPredecessorArray();
        }
        return pred;
    }
}
