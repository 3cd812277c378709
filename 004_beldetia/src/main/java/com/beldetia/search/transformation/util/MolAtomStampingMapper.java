package com.beldetia.search.transformation.util;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.search.transformation.AtomIndexMapper;

/**
 * Used for storing/retrieving index stamps on MolAtom object to create index map before/after an operation on a
 * Molecule.
 */
public class MolAtomStampingMapper implements AtomIndexMapper {

    private static final String ATOM_IDX_STAMP = "atom_idx_stamp";
    /**
     * Number of atoms at stamping time. It sizes src2dst in finish.
     */
    int srcCount;
    private int[] src2dst;  // src -> dst, -1: no image in dst
    private int[] dst2src;  // dst -> src, -1: no image in src (new atom in dst)

    public MolAtomStampingMapper(Molecule m) {
        MolAtom[] atoms = m.getAtomArray();
        srcCount = atoms.length;
        for (int i = 0; i < atoms.length; i++) {
            // Each atom carries its starting index as a property. Atoms that survive as the same
            // object keep the stamp through the transformation.
            atoms[i].putProperty(ATOM_IDX_STAMP, i);
        }
    }

    /**
     * Resolves index images after molecule transformation.
     * @param endResult the Molecule for which the index stamps are collected
     */
    public void finish(Molecule endResult) {
        int dstCount = endResult.getAtomArray().length;
        // Both maps start at -1, so removed atoms and newly added atoms stay unmapped.
        src2dst = ArrayTools.createArray(srcCount, -1);
        dst2src = ArrayTools.createArray(dstCount, -1);
        MolAtom[] atoms = endResult.getAtomArray();
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i].containsPropertyKey(ATOM_IDX_STAMP)) {
                int srcIndex = (Integer) atoms[i].getProperty(ATOM_IDX_STAMP);
                dst2src[i] = srcIndex;
                // If two result atoms carry the same stamp, src2dst keeps the later index.
                src2dst[srcIndex] = i;
                // The stamp is cleared from atoms still in the result. Atoms no longer in the
                // molecule keep theirs.
                atoms[i].removeProperty(ATOM_IDX_STAMP);
            }
        }
    }

    @Override
    public IntMapper getOldToNew() {
        return new ArrayIntMapper(src2dst);
    }

    @Override
    public IntMapper getNewToOld() {
        return new ArrayIntMapper(dst2src);
    }
}
