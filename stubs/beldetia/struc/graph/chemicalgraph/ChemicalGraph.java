// Stand-in for the outside toolkit (not this project's code): an immutable chemical graph made from
// a ChemicalGraphSetters builder. It keeps no stereo data, so parities and double bond stereo are none.
package beldetia.struc.graph.chemicalgraph;

import beldetia.struc.Parity;
import beldetia.struc.ParityValue;

public class ChemicalGraph {
    private final int[][] nodes;
    private final int[][] edges;

    public ChemicalGraph(ChemicalGraphSetters builder) {
        nodes = builder.nodes.toArray(new int[0][]);
        edges = builder.edges.toArray(new int[0][]);
    }

    public int getNodeCount() {
        return nodes.length;
    }

    public int[] getNeighbors(int node) {
        return java.util.Arrays.stream(edges).filter(e -> e[0] == node || e[1] == node)
                .mapToInt(e -> e[0] == node ? e[1] : e[0]).toArray();
    }

    /** Index of the bond between the two nodes, or -1. */
    public int getConnectionBetween(int node1, int node2) {
        for (int i = 0; i < edges.length; i++) {
            if (edges[i][0] == node1 && edges[i][1] == node2 || edges[i][0] == node2 && edges[i][1] == node1) {
                return i;
            }
        }
        return -1;
    }

    public int getEdgeCount() {
        return edges.length;
    }

    public int[] getEdge(int i) {
        return edges[i].clone();
    }

    public int getAtomicNumber(int node) {
        return nodes[node][0];
    }

    public int getCharge(int node) {
        return nodes[node][1];
    }

    public int getImplicitHCount(int node) {
        return nodes[node][2];
    }

    public int getValenceProperty(int node) {
        return -1;
    }

    public Parity getGlobalParity(int node) {
        return Parity.NO_PARITY;
    }

    public Parity getLocalParity(int node) {
        return Parity.NO_PARITY;
    }

    public ParityValue getGlobalDoubleBondStereo(int bond, int ligand0, int ligand1) {
        return ParityValue.NONE;
    }

    public ParityValue getLocalDoubleBondStereo(int bond, int ligand0, int ligand1) {
        return ParityValue.NONE;
    }
}
