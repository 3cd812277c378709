// Stand-in for the outside toolkit (not this project's code): tells ring atoms and ring bonds of a graph.
package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

public interface RingClassifier {
    void classify(MoleculeGraph g);

    boolean isRingAtom(int atom);

    boolean isRingBond(int atom1, int atom2);
}
