// Stand-in for the outside toolkit (not this project's code): small array helpers.
package beldetia.common.util;

import java.util.Arrays;

public final class ArrayTools {
    private ArrayTools() {
    }

    /** True if both arrays hold the same values in any order (or both are null). */
    public static boolean compareArrays(int[] a, int[] b) {
        if (a == null || b == null)
            return a == b;
        int[] x = a.clone(), y = b.clone();
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }

    public static boolean contains(int[] a, int v) {
        return indexOf(a, v) != -1;
    }

    public static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                return i;
        return -1;
    }

    public static int indexOf(Object[] a, Object v) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == null ? v == null : a[i].equals(v))
                return i;
        return -1;
    }

    public static int[] createArray(int n, int v) {
        int[] a = new int[n];
        Arrays.fill(a, v);
        return a;
    }

    public static boolean[] createArray(int n, boolean v) {
        boolean[] a = new boolean[n];
        Arrays.fill(a, v);
        return a;
    }

    public static boolean contains(Object[] a, Object v) {
        return indexOf(a, v) >= 0;
    }

    /** Index of the value among a[from..to), or -1. */
    public static int indexOf(Object[] a, Object v, int from, int to) {
        for (int k = from; k < to; k++) {
            if (java.util.Objects.equals(a[k], v)) {
                return k;
            }
        }
        return -1;
    }

}
