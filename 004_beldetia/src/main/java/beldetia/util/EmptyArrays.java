/*
 * Shared zero-length arrays of several element types, reusable wherever an empty array is needed
 * instead of allocating one.
 */
package beldetia.util;

import beldetia.struc.Molecule;

public class EmptyArrays {
    static public final byte[] BYTE = {};
    static public final int[][] INT2D = new int[][] {};
    static public final Integer[] INTEGER = {};
    static public final Molecule[] MOLECULE = {};
    static public final String[] STRING = {};
    static public final int[] INT = {};
}
