/*
 * Holds a molecule's bond graph as three arrays given at construction: neighbour positions per
 * atom, outgoing directed edges per atom, and all edges by edge index. Getters return the stored
 * arrays and elements without copying, so a caller's writes are seen by every reader. Out-of-range
 * positions throw ArrayIndexOutOfBoundsException.
 */
package beldetia.sss.search.model;

public class SearchBondData {

    DirectedEdge[][] outEdgesByVertex;
    DirectedEdge[] edgesByIndex;
    int[][] neighborsByVertex;


    public SearchBondData(int[][] neighborsByVertex, DirectedEdge[][] outEdgesByVertex, DirectedEdge[] edgesByIndex) {
        this.neighborsByVertex = neighborsByVertex;
        this.outEdgesByVertex = outEdgesByVertex;
        this.edgesByIndex = edgesByIndex;
    }

    public int getNeighbor(int atomPosition, int neighborIndex) {
        return neighborsByVertex[atomPosition][neighborIndex];
    }

    public DirectedEdge getEdge(int edgePosition) {
        return edgesByIndex[edgePosition];
    }

    public int[] getNeighbors(int atomPosition) {
        return neighborsByVertex[atomPosition];
    }

    public int getEdgeCount() {
        return edgesByIndex.length;
    }

    public DirectedEdge[] getOutgoingEdgesOfVertex(int atomPosition) {
        return outEdgesByVertex[atomPosition];
    }
}
