// Stand-in for the outside toolkit (not this project's code): a growable array of ints.
package beldetia.common.util;

import java.util.Arrays;

public class IntVector implements Cloneable {
    private int[] data;
    private int size;

    public IntVector() {
        this(8);
    }

    public IntVector(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    public IntVector(int[] values) {
        data = values.length == 0 ? new int[1] : values.clone();
        size = values.length;
    }

    public void add(int v) {
        if (size == data.length)
            data = Arrays.copyOf(data, 2 * size);
        data[size++] = v;
    }

    public int get(int i) {
        if (i >= size)
            throw new ArrayIndexOutOfBoundsException(i);
        return data[i];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int indexOf(int v) {
        for (int i = 0; i < size; i++)
            if (data[i] == v)
                return i;
        return -1;
    }

    public boolean contains(int v) {
        return indexOf(v) != -1;
    }

    /** Removes the first occurrence of v; returns whether it was present. */
    public boolean removeElement(int v) {
        int i = indexOf(v);
        if (i == -1)
            return false;
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        size--;
        return true;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public IntVector clone() {
        return new IntVector(toArray());
    }

    public void addAll(IntVector v) {
        for (int i = 0; i < v.size(); i++) {
            add(v.get(i));
        }
    }

    /** Removes the element at index i. */
    public void remove(int i) {
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        size--;
    }

    public int removeLast() {
        return data[--size];
    }

    public void clear() {
        size = 0;
    }

    public void set(int i, int v) {
        if (i >= size) {
            throw new IndexOutOfBoundsException(i);
        }
        data[i] = v;
    }

    /** Grows with zeros or shrinks to n elements. */
    public void setSize(int n) {
        while (size < n) {
            add(0);
        }
        size = n;
    }

    public void sort() {
        java.util.Arrays.sort(data, 0, size);
    }

    public void reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            int t = data[i];
            data[i] = data[j];
            data[j] = t;
        }
    }

    /** Inserts the value at the index. */
    public void add(int index, int v) {
        int n = size();
        add(v);
        for (int k = n; k > index; k--) {
            set(k, get(k - 1));
        }
        set(index, v);
    }

    /** Adds {@code len} values of the array from {@code off}. */
    public void addElements(int[] a, int off, int len) {
        for (int k = off; k < off + len; k++) {
            add(a[k]);
        }
    }

    public void addAll(int[] a) {
        addElements(a, 0, a.length);
    }

    public int lastElement() {
        return get(size() - 1);
    }

    public void fill(int v) {
        for (int k = 0; k < size(); k++) {
            set(k, v);
        }
    }

    /** Value equality over the first size() elements (hit keys in hash sets). */
    @Override
    public boolean equals(Object o) {
        return o instanceof IntVector && Arrays.equals(data, 0, size, ((IntVector) o).data, 0, ((IntVector) o).size);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toArray());
    }

}
