/*
 * Maps each index in [0, size) to itself and throws IllegalArgumentException outside that range,
 * storing no table.
 */
package com.beldetia.search.transformation.util;

public class IdentityIntMapper implements IntMapper {

    private final int size;

    public IdentityIntMapper(int size) {
        this.size = size;
    }

    @Override
    public int map(int index) throws IllegalArgumentException {
        if (index < 0 || index >= size) {
            throw new IllegalArgumentException("Index " + index + " is out of range: [0.." + (size - 1) + "]");
        }
        return index;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int[] getMap() {
        // There is no table, so callers that need the array must build it by calling map for each
        // index.
        return null;
    }

}
