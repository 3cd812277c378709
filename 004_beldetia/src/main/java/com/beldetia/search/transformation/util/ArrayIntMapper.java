/*
 * Maps indices through a held int array and throws IllegalArgumentException for indices outside
 * its bounds; stored values, including -1, are returned as they are.
 */
package com.beldetia.search.transformation.util;

public class ArrayIntMapper implements IntMapper {

    private final int[] array;

    public ArrayIntMapper(int[] array) {
        this.array = array;
    }

    @Override
    public int map(int index) throws IllegalArgumentException {
        if (index < 0 || index >= array.length) {
            throw new IllegalArgumentException("Index " + index + " is out of range: [0.." + (array.length - 1) + "]");
        }
        return array[index];
    }

    @Override
    public int getSize() {
        return array.length;
    }

    @Override
    public int[] getMap() {
        // Returns the held array itself, the same one passed to the constructor, so writing to it
        // changes this mapper.
        return array;
    }

}
