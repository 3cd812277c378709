// Stand-in for the outside toolkit (not this project's code): a set of int ranges written as text,
// e.g. "1-6", "11-" (open upwards), "2", "1,3-5".
package beldetia.common.util;

import java.util.ArrayList;
import java.util.List;

public class IntRange {
    private final List<int[]> parts = new ArrayList<>(); // inclusive {from, to}; to = Integer.MAX_VALUE if open

    private int maxCount = Integer.MAX_VALUE; // how many values (the smallest ones) are given at most
    private int next = Integer.MIN_VALUE; // iteration state: the next value to give
    private int given; // iteration state: the number of values given

    /** The values from {@code from} to {@code to}, both inclusive. */
    public IntRange(int from, int to) {
        parts.add(new int[] {from, to});
    }

    public IntRange(String s) {
        if (!isValidRangeString(s))
            throw new IllegalArgumentException("Invalid range: " + s);
        for (String p : s.trim().split(",")) {
            int d = p.indexOf('-');
            int from = Integer.parseInt((d < 0 ? p : p.substring(0, d)).trim());
            int to = d < 0 ? from : d == p.length() - 1 ? Integer.MAX_VALUE : Integer.parseInt(p.substring(d + 1).trim());
            parts.add(new int[] {from, to});
        }
    }

    public static boolean isValidRangeString(String s) {
        return s != null && s.trim().matches("\\d+(-\\d*)?( *, *\\d+(-\\d*)?)*");
    }

    public int min() {
        return parts.stream().mapToInt(p -> p[0]).min().getAsInt();
    }

    public int max() {
        return parts.stream().mapToInt(p -> p[1]).max().getAsInt();
    }

    public boolean contains(int v) {
        return parts.stream().anyMatch(p -> p[0] <= v && v <= p[1]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int[] p : parts)
            sb.append(sb.length() > 0 ? "," : "").append(p[0])
                    .append(p[1] == p[0] ? "" : "-" + (p[1] == Integer.MAX_VALUE ? "" : String.valueOf(p[1])));
        return sb.toString();
    }

    /** Keeps the first max values of the range, from its minimum up (closes an open range). */
    public void setMaxCount(int max) {
        maxCount = max;
        next = Integer.MIN_VALUE;
        given = 0;
    }

    private int nextFrom(int v) {
        int best = Integer.MAX_VALUE;
        for (int[] p : parts) {
            if (p[1] >= v) {
                best = Math.min(best, Math.max(p[0], v));
            }
        }
        return best;
    }

    /** The number of values (up to the max count). */
    public int size() {
        int n = 0;
        for (int v = nextFrom(Integer.MIN_VALUE); n < maxCount && v != Integer.MAX_VALUE; v = nextFrom(v + 1)) {
            n++;
        }
        return n;
    }

    /** Iterates the values in ascending order. */
    public boolean hasNext() {
        if (next == Integer.MIN_VALUE) {
            next = nextFrom(Integer.MIN_VALUE);
        }
        return given < maxCount && next != Integer.MAX_VALUE;
    }

    public int next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        int v = next;
        given++;
        next = v == Integer.MAX_VALUE - 1 ? Integer.MAX_VALUE : nextFrom(v + 1);
        return v;
    }

    public void unionWith(IntRange r) {
        parts.addAll(r.parts);
    }

    public void intersectionWith(IntRange r) {
        List<int[]> l = new ArrayList<>();
        for (int[] p : parts) {
            for (int[] q : r.parts) {
                if (Math.max(p[0], q[0]) <= Math.min(p[1], q[1])) {
                    l.add(new int[] {Math.max(p[0], q[0]), Math.min(p[1], q[1])});
                }
            }
        }
        parts.clear();
        parts.addAll(l);
    }

    /** The values of the (closed) range in increasing order. */
    public int[] toArray() {
        return java.util.stream.IntStream.rangeClosed(min(), max()).filter(this::contains).toArray();
    }

}
