/*
 * Assembles bond data for a search from per-atom adjacency: the constructor sizes storage for all
 * atoms, setBondCount allocates each atom's slots, addBond fills those slots in call order, and
 * build returns the result. Each addBond call takes the next global edge index, so edges are
 * numbered in the order bonds were added, whatever the atom order. build then lays those edges out
 * by global index next to the per-atom arrays.
 */
package beldetia.sss.search.model;

import beldetia.common.util.ArrayTools;

public class BondDataBuilder {

    private int[][] bTo;

    private DirectedEdge[] edgesByIndex;

    private DirectedEdge[][] edgesByVertex;

    /**
     * Global running counter shared by all atoms; its value after all addBond calls equals the
     * total number of edges added.
     */
    private int currentEdgeIndex;

    private int[] currentEdgeIndexByVertex;

    public BondDataBuilder(int atomsInSearch) {
        this.bTo = new int[atomsInSearch][];
        this.edgesByVertex = new DirectedEdge[atomsInSearch][];
        this.currentEdgeIndexByVertex = ArrayTools.createArray(atomsInSearch, 0);
    }

    /**
     * Must run for an atom before any addBond from that atom, because addBond writes into the
     * arrays allocated here.
     */
    public void setBondCount(int initializedAtomCount, int bondCountOfAtom) {
        bTo[initializedAtomCount] = new int[bondCountOfAtom];
        edgesByVertex[initializedAtomCount] = new DirectedEdge[bondCountOfAtom];
    }

    public void addBond(int fromAtomIdx, int toAtomIdx, int type, int topology, int exactMatchFlags, String queryString) {

        // The per-atom counter picks the next free slot, so adding more bonds from an atom than
        // setBondCount declared throws ArrayIndexOutOfBoundsException.
        bTo[fromAtomIdx][currentEdgeIndexByVertex[fromAtomIdx]] = toAtomIdx;

        DirectedEdge newEdge = new DirectedEdge(currentEdgeIndex++, fromAtomIdx, toAtomIdx, type, topology, exactMatchFlags, queryString);

        edgesByVertex[fromAtomIdx][currentEdgeIndexByVertex[fromAtomIdx]] = newEdge;

        currentEdgeIndexByVertex[fromAtomIdx]++;
    }

    public SearchBondData build() {

        int edgeCount = 0;

        // Counts declared slots, not added edges, so every atom needs its arrays allocated and
        // every slot filled before build.
        for (int atomInd = 0; atomInd < edgesByVertex.length; atomInd++) {
            edgeCount += edgesByVertex[atomInd].length;
        }

        edgesByIndex = new DirectedEdge[edgeCount];


        // Example: bonds added as 1→0, then 0→1, then 0→2 get indices 0, 1, 2; they sit in atom
        // 0's slots as indices 1, 2 and atom 1's slot as 0, and this loop places each back at its
        // own index.
        for (int atomInd = 0; atomInd < edgesByVertex.length; atomInd++) {
            for (int bondInd = 0; bondInd < edgesByVertex[atomInd].length; bondInd++) {
                DirectedEdge edge = edgesByVertex[atomInd][bondInd];
                edgesByIndex[edge.getEdgeIndex()] = edge;
            }
        }

        return new SearchBondData(bTo, edgesByVertex, edgesByIndex);

    }
}
