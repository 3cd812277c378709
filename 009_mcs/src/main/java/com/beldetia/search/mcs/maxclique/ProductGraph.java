package com.beldetia.search.mcs.maxclique;

import beldetia.struc.Molecule;

/**
 * Modular product graph of two molecule graphs.
 */
interface ProductGraph {

    /**
     * @return The query molecule.
     */
    Molecule getQuery();

    /**
     * @return The target molecule.
     */
    Molecule getTarget();

    /**
     * @return The number of nodes in this graph.
     */
    int getN();

    /**
     * @return The index of the <var>i</var>-th node in the query molecule.
     */
    int indexInQuery(int i);

    /**
     * @return The index of the <var>i</var>-th node in the target molecule.
     */
    int indexInTarget(int i);

    /**
     * Square n by n matrix; true marks an edge between two nodes.
     */
    boolean[][] getAdjacencyMatrix();

    /**
     * Returns the edge list of this graph.
     * @return The edge list of this graph.
     */
    int[][] getEdges();

    /**
     * Per node, the nodes it is not adjacent to.
     */
    int[][] getNonEdges();

    /**
     * Per node, the adjacent nodes whose bonds are joined through matching atoms in both
     * molecules.
     */
    int[][] getConnectedEdges();

    /**
     * Per node, the fragment of its query bond.
     */
    int[] getQueryFragments();

    int[] getTargetFragments();

    int getQueryFragmentCount();

    int getTargetFragmentCount();

    int[][] getQueryDistanceMatrix();

    int[][] getTargetDistanceMatrix();

}
