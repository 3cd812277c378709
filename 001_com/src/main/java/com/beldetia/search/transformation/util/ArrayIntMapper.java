/*
 * IntMapper backed by an int array, where entry i is the target of index i.
 */
package com.beldetia.search.transformation.util;

public class ArrayIntMapper implements IntMapper {
    private final int[] array;

    public ArrayIntMapper(int[] array) {
        this.array = array;
    }

    @Override
    public int map(int idx) throws IllegalArgumentException {
        // Bad indices raise IllegalArgumentException with the valid range in the message.
        if (idx < 0 || idx >= array.length) {
            throw new IllegalArgumentException("Index " + idx + " is out of range: [0.." + (array.length - 1) + "]");
        }
        return array[idx];
    }

    @Override
    public int getSize() {
        return array.length;
    }

    @Override
    public int[] getMap() {
        // Returns the backing array itself, so writing to it changes this mapper.
        return array;
    }
}
