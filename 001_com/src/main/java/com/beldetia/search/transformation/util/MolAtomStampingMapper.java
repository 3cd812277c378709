/*
 * Tracks atom indices across an arbitrary change by stamping each atom with its original index as
 * a property. The constructor must run before the change and finish after it; the getters need
 * finish first. Atoms without a stamp stay -1 in both maps.
 */
package com.beldetia.search.transformation.util;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.search.transformation.AtomIndexMapper;

public class MolAtomStampingMapper implements AtomIndexMapper {
    private static final String ATOM_IDX_STAMP = "atom_idx_stamp";
    /**
     * The atom count at stamping time, which sizes oldToNew.
     */
    int atomCount;
    private int[] oldToNew;
    private int[] newToOld;

    public MolAtomStampingMapper(Molecule molecule) {
        MolAtom[] atomArray = molecule.getAtomArray();
        atomCount = atomArray.length;
        for (int i = 0; i < atomArray.length; ++i) {
            atomArray[i].putProperty(ATOM_IDX_STAMP, i);
        }
    }

    public void finish(Molecule molecule) {
        int newAtomCount = molecule.getAtomArray().length;

        oldToNew = ArrayTools.createArray(atomCount, -1);
        newToOld = ArrayTools.createArray(newAtomCount, -1);

        MolAtom[] atomArray = molecule.getAtomArray();
        for (int i = 0; i < atomArray.length; ++i) {
            if (atomArray[i].containsPropertyKey(ATOM_IDX_STAMP)) {
                int originalIdx = (Integer) atomArray[i].getProperty(ATOM_IDX_STAMP);
                newToOld[i] = originalIdx;
                // Example: the old atom 2 now at position 0 gives newToOld[0]=2 and oldToNew[2]=0.
                oldToNew[originalIdx] = i;
                // Drops the stamp so the property does not stay on the molecule.
                atomArray[i].removeProperty(ATOM_IDX_STAMP);
            }
        }
    }

    @Override
    public IntMapper getOldToNew() {
        return new ArrayIntMapper(oldToNew);
    }

    @Override
    public IntMapper getNewToOld() {
        return new ArrayIntMapper(newToOld);
    }
}
