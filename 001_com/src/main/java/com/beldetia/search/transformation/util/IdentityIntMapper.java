/*
 * IntMapper where each index in [0, size) maps to itself, with no backing array.
 */
package com.beldetia.search.transformation.util;

public class IdentityIntMapper implements IntMapper {
    private final int size;

    public IdentityIntMapper(int size) {
        this.size = size;
    }

    @Override
    public int map(int idx) throws IllegalArgumentException {
        // Same range check and message as ArrayIntMapper.
        if (idx < 0 || idx >= size) {
            throw new IllegalArgumentException("Index " + idx + " is out of range: [0.." + (size - 1) + "]");
        }
        return idx;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int[] getMap() {
        // There is no array form, so callers of getMap must handle null.
        return null;
    }
}
