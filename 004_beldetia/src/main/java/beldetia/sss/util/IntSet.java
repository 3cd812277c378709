package beldetia.sss.util;

/**
 * A set of <code>int</code> values.
 */
public interface IntSet {

    int size();

    void add(int value);

    boolean contains(int value);

    void remove(int value);

    int[] toArray();
}
