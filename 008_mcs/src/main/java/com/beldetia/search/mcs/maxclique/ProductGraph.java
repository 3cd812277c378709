package com.beldetia.search.mcs.maxclique;

/**
 * A graph whose nodes pair a query bond with a target bond. Node ids run from 0 to getN() - 1 and
 * index every per-node array returned here.
 */
interface ProductGraph {

    /**
     * Returns the size of the graph: the number of nodes in the graph.
     * 
     * @return The number of nodes
     */
    public int getN();

    /**
     * Returns the index of the query bond that corresponds to the given node.
     * 
     * @param node
     *            The node id 
     * @return The index of the query bond that corresponds to the given node
     */
    public int indexInQuery(int node);

    /**
     * Returns the index of the target bond that corresponds to the given node.
     * 
     * @param node
     *            The node id 
     * @return The index of the target bond that corresponds to the given node
     */
    public int indexInTarget(int node);

    /**
     * Returns the adjacency matrix of the graph.
     * 
     * @return The adjacency matrix of the graph
     */
    public boolean[][] getAdjacencyMatrix();

    /**
     * For each node, the ids of the nodes it is adjacent to.
     */
    public int[][] getEdges();

    /**
     * For each node, the ids of the nodes it is not adjacent to. This is the complement of
     * getEdges().
     */
    public int[][] getNonEdges();

    /**
     * For each node, the subset of its neighbours whose query and target bonds both touch this
     * node's bonds at a matching atom.
     */
    public int[][] getConnectedEdges();

    public int getQueryFragmentCount();

    public int getTargetFragmentCount();

    public int[] getQueryFragments();

    public int[] getTargetFragments();

    /**
     * Returns the matrix of the maximum bond distances of the query molecule.
     * The matrix element dist[i][j] is -1 if the distance between i and j in
     * the query molecule is larger than maxdist bonds.
     * 
     * @return The matrix of the maximum bond distances of the query molecule
     */
    public int[][] getQueryDistanceMatrix();

    /**
     * Returns the matrix of the maximum bond distances of the target molecule.
     * The matrix element dist[i][j] is -1 if the distance between i and j in
     * the target molecule is larger than maxdist bonds.
     * 
     * @return The matrix of the maximum bond distances of the target molecule
     */
    public int[][] getTargetDistanceMatrix();
}
