/*
 * Ring membership queries on a classified graph, answered with three-valued results; the walk
 * variants also take the atom indexes walked to reach the atom.
 */
package com.beldetia.search.util.rgmol;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MoleculeGraph;

/**
 * Ring classifier for R-group molecules.
 */
public interface RgMolRingClassifier {
    void classify(MoleculeGraph graph);

    TernaryBoolean getRingMembershipOfAtom(int i);

    TernaryBoolean getRingMembershipOfBond(int i, int j);

    TernaryBoolean getRingMembershipOfAtom(int i, int[] graphWalkToAtom);

    TernaryBoolean getRingMembershipOfBond(int i, int j, int[] graphWalkToAtom);
}
