/*
 * Pairs an enumerated molecule with the source molecule stored on it under "nonEnumeratedMol",
 * plus an array from enumerated atom index to source atom index. prepareMolForIndexMapCalculation
 * stamps each atom with its own index under "rootIndex". The constructor reads those stamps back
 * from the enumerated molecule's atoms and then strips them from every atom of its graph union.
 * The mapping must therefore be built before the props are cleared.
 */
package beldetia.enumeration;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Represents an enumerated molecule using objects to track the map between the
 * enumerated molecule's atom indexes and the non-enumerated original structure.
 */
public class EnumeratedMol {
    private final Molecule enumMol;
    private final Molecule origMol;
    private final int[] rootIndexMap;


    EnumeratedMol(Molecule enumMol) {
        this.enumMol = enumMol;
        // Left null when the enumerated molecule carries no source molecule.
        if (enumMol.getPropertyObject("nonEnumeratedMol") != null) {
            this.origMol = (Molecule) enumMol.getPropertyObject("nonEnumeratedMol");
        } else {
            this.origMol = null;
        }
        this.rootIndexMap = createMappingFromAtomProperty("rootIndex");
        clearIndexMapCalculationProps(enumMol);
    }

    public Molecule getMol() {
        return enumMol;
    }

    public Molecule getOrigMol() {
        return origMol;
    }

    public int[] getEnumToOrigRootIndexMap() {
        return rootIndexMap;
    }

    public static void prepareMolForIndexMapCalculation(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).putProperty("rootIndex", i);
        }
    }

    public static void clearIndexMapCalculationProps(Molecule mol) {
        MolAtom[] allAtomArray = mol.getGraphUnion().getAtomArray();
        for (MolAtom molAtom : allAtomArray) {
            molAtom.removeProperty("rootIndex");
        }
    }

    private int[] createMappingFromAtomProperty(String propName) {
        // Atoms without the property map to -1. For example, stamps 0 and 1 plus one unstamped
        // atom give [0, 1, -1].
        MolAtom[] atoms = this.enumMol.getAtomArray();
        int[] map = ArrayTools.createArray(atoms.length, -1);
        boolean propFound = false;
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i].containsPropertyKey(propName)) {
                propFound = true;
                map[i] = (Integer) atoms[i].getProperty(propName);
                atoms[i].removeProperty(propName);
            }
        }
        // If no atom carried the property at all, each index maps to itself instead of every entry
        // being -1.
        return propFound ? map : createIdentityMap(atoms.length);
    }

    private int[] createIdentityMap(int length) {
        assert length >= 0;
        int[] map = new int[length];
        for (int i = 0; i < length; i++) {
            map[i] = i;
        }
        return map;
    }
}
