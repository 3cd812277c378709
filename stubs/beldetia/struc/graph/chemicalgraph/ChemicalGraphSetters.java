// Stand-in for the outside toolkit (not this project's code): the builder state of a ChemicalGraph,
// its atoms (atomic number, charge, implicit H) and bonds (atom pair and bond type).
package beldetia.struc.graph.chemicalgraph;

import java.util.ArrayList;
import java.util.List;

public class ChemicalGraphSetters {
    final List<int[]> nodes = new ArrayList<>();
    final List<int[]> edges = new ArrayList<>();
}
