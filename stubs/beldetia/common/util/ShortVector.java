// Stand-in for the outside toolkit (not this project's code): a resizable array of shorts.
package beldetia.common.util;

import java.util.Arrays;

public class ShortVector {
    private short[] data;

    public ShortVector(int size) {
        data = new short[size];
    }

    public int size() {
        return data.length;
    }

    /** Resizes the vector; new elements are 0. */
    public void setSize(int size) {
        data = Arrays.copyOf(data, size);
    }

    public short get(int i) {
        return data[i];
    }

    public void set(int i, short v) {
        data[i] = v;
    }
}
