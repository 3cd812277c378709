package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

/**
 * Marks which atoms of a Markush structure take part in the enumeration. Every atom is selected
 * until deselected; the mark is an atom property, so it survives cloning.
 */
public final class SelectionUtil {

    private static final String UNSELECTED = "enumeration.unselected";

    private SelectionUtil() {
    }

    public static boolean isSelected(MolAtom atom) {
        return !atom.containsPropertyKey(UNSELECTED);
    }

    /** An S-group is selected when all its atoms are. */
    public static boolean isSelected(Sgroup sgroup) {
        for (MolAtom atom : sgroup.getAtomArray()) {
            if (!isSelected(atom)) {
                return false;
            }
        }
        return true;
    }

    public static void setSelected(MolAtom atom, boolean selected) {
        if (selected) {
            atom.removeProperty(UNSELECTED);
        } else {
            atom.putProperty(UNSELECTED, Boolean.TRUE);
        }
    }

    public static void select(MolAtom atom) {
        setSelected(atom, true);
    }

    /** Selects every atom of the graph union. */
    public static void select(Molecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            select(union.getAtom(i));
        }
    }

    /** Selects exactly the atoms at the given 0-based graph union indexes. */
    public static void select(Molecule mol, int[] indexes) {
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            setSelected(union.getAtom(i), false);
        }
        for (int index : indexes) {
            select(union.getAtom(index));
        }
    }
}
