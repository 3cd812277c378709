// Stand-in for the outside toolkit (not this project's code): text helpers.
package beldetia.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static String arrayToString(int[] a, String sep) {
        return arrayToString(a, 0, sep);
    }

    /** The values, each increased by {@code add}, joined by the separator. */
    public static String arrayToString(int[] a, int add, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; a != null && i < a.length; i++) {
            sb.append(i > 0 ? sep : "").append(a[i] + add);
        }
        return sb.toString();
    }
}
