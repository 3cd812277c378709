// Stand-in for the outside toolkit (not this project's code): bond index by its two atom indexes.
package beldetia.core.util;

import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class BondTable {
    private final MoleculeGraph g;

    public BondTable(MoleculeGraph g) {
        this.g = g;
    }

    /** Index of the bond between the two atoms, or -1. */
    public int getBondIndex(int i, int j) {
        MolBond b = g.getAtom(i).getBondTo(g.getAtom(j));
        return b == null ? -1 : g.indexOf(b);
    }

    public int getAtomCount() {
        return g.getAtomCount();
    }

}
