// Stand-in for the outside toolkit (not this project's code): the builder state of a ChemicalGraph,
// its atoms (atomic number, charge, implicit H) and bonds (atom pair and bond type).
package beldetia.struc.graph.chemicalgraph;

import java.util.ArrayList;
import java.util.List;

public class ChemicalGraphSetters {
    final List<int[]> nodes = new ArrayList<>();
    final List<int[]> edges = new ArrayList<>();

    public ChemicalGraphSetters addNode(int atno, int charge, int implicitH) {
        nodes.add(new int[] {atno, charge, implicitH});
        return this;
    }

    public ChemicalGraphSetters addEdge(int node1, int node2, int bondType) {
        edges.add(new int[] {node1, node2, bondType});
        return this;
    }
}
