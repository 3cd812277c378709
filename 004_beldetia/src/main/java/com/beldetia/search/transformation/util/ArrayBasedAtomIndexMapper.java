package com.beldetia.search.transformation.util;

import com.beldetia.search.transformation.AtomIndexMapper;

/**
 * An {@link AtomIndexMapper} implementation that uses a pair of arrays as atom index map.
 *
 * @see AtomIndexMapper
 */
public class ArrayBasedAtomIndexMapper implements AtomIndexMapper {

    private final IntMapper oldToNew;
    private final IntMapper newToOld;

    /**
     * The arrays are wrapped without copying, so later writes to them show through this mapper.
     */
    public ArrayBasedAtomIndexMapper(int[] oldToNew, int[] newToOld) {
        this.oldToNew = new ArrayIntMapper(oldToNew);
        this.newToOld = new ArrayIntMapper(newToOld);
    }

    @Override
    public IntMapper getOldToNew() {
        return oldToNew;
    }

    @Override
    public IntMapper getNewToOld() {
        return newToOld;
    }

}
