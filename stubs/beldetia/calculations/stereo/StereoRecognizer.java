// Stand-in for the outside toolkit (not this project's code): finds the stereo centres of a molecule
// from the tetrahedral parities and the cis/trans flags of double bonds the molecule holds.
package beldetia.calculations.stereo;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.List;

public class StereoRecognizer {
    private int[][] defs = new int[0][];

    /** Records {1, atom} for each atom with a parity and {2, atom1, atom2} for each cis/trans bond (no atropisomers, type 3). */
    public void calculateStereoAtoms(Molecule m) {
        List<int[]> l = new ArrayList<>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            if ((m.getAtom(i).getFlags() & beldetia.formats.CdkBridge.PARITY_MASK) != 0) {
                l.add(new int[] {1, i});
            }
        }
        for (MolBond b : m.getBondArray()) {
            int ct = b.getFlags() & MolBond.CTUMASK;
            if (b.getType() == MolBond.DOUBLE && (ct == MolBond.CIS || ct == MolBond.TRANS)) {
                l.add(new int[] {2, m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2())});
            }
        }
        defs = l.toArray(new int[0][]);
    }

    public int[][] getStereoDefinitions() {
        return defs;
    }
}
