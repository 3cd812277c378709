/*
 * Builds atom index maps by comparing a molecule's atom array before and after a change, matching
 * atoms by object identity. The Builder must be created before the molecule is modified, because
 * it takes the atom array then, and create() reads the array again afterwards. Both maps are
 * recomputed on every get call.
 */
package com.beldetia.search.transformation.util;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.beldetia.search.transformation.AtomIndexMapper;

public class MolAtomIndexMapper implements AtomIndexMapper {
    private final MolAtom[] oldAtoms;
    private final MolAtom[] newAtoms;

    public static class Builder {
        private final MoleculeGraph molecule;
        private final MolAtom[] originalAtoms;

        public Builder(MoleculeGraph molecule) {
            this.molecule = molecule;
            // Taken at construction, so the Builder must exist before the change.
            originalAtoms = molecule.getAtomArray();
        }

        public MolAtomIndexMapper create() {
            return new MolAtomIndexMapper(originalAtoms, molecule.getAtomArray());
        }
    }

    private MolAtomIndexMapper(MolAtom[] oldAtoms, MolAtom[] newAtoms) {
        this.oldAtoms = oldAtoms;
        this.newAtoms = newAtoms;
    }

    @Override
    public IntMapper getOldToNew() {
        return new ArrayIntMapper(getMap(oldAtoms, newAtoms));
    }

    @Override
    public IntMapper getNewToOld() {
        return new ArrayIntMapper(getMap(newAtoms, oldAtoms));
    }

    private static int[] getMap(MolAtom[] firstAtoms, MolAtom[] secondAtoms) {
        int[] map = new int[firstAtoms.length];
        for (int i = 0; i < map.length; ++i) {
            // Index i is tried first so that atoms keeping their position are found without a
            // scan.
            map[i] = indexInArray(firstAtoms[i], secondAtoms, i);
        }
        return map;
    }

    private static int indexInArray(MolAtom atom, MolAtom[] atoms, int hintIdx) {
        // Example: old [A,H,B], new [A,B]: A matches at hint 0; at hint 1 the atom is B, not H, so
        // H is searched for and absent; B misses hint 2 and is found at 1.
        return hintIdx < atoms.length && atoms[hintIdx] == atom ? hintIdx : ArrayTools.indexOf(atoms, atom);
    }
}
