/*
 * Maps indices in [0, getSize()) to indices, with -1 meaning no counterpart.
 */
package com.beldetia.search.transformation.util;

public interface IntMapper {
    int map(int idx) throws IllegalArgumentException;
    int getSize();
    int[] getMap();
}
