/*
 * Keeps ints in a growable array whose first size slots hold the elements in insertion order. add
 * appends and tracks whether the elements are still ascending. contains and remove both go through
 * indexOf, which scans linearly below SEARCH_LIMIT elements and uses binary search only while the
 * sorted flag is set. compact trims spare capacity and sorts larger unsorted contents so later
 * lookups can take the binary path.
 */
package beldetia.sss.util;

import java.util.Arrays;

/**
 * Simple <code>int</code> set implemented on an <code>int</code> array. 
 */
public class IntArrayIntSet implements IntSet {

    private static final int SEARCH_LIMIT = 8;
    private static final int INITIAL_CAPACITY = 10;

    private int capacity;
    private int[] data;
    private int size;
    /**
     * True only while data[0..size) is ascending; binary search relies on it.
     */
    private boolean sorted;

    public IntArrayIntSet() {
        this(INITIAL_CAPACITY);
    }

    public IntArrayIntSet(int initialCapacity) {
        capacity = initialCapacity;
        data = new int[capacity];
        size = 0;
        sorted = false;
    }

    public void ensureCapacity(int ensCapacity) {
        if (capacity < ensCapacity) {
            ensureCapacityHelper(ensCapacity);
        }
    }

    private void ensureCapacityHelper(int newCapacity) {
        assert (size <= newCapacity);
        // An empty set gets a fresh array without copying, and sorted is cleared; the next add
        // sets it again.
        if (size > 0) {
            int[] newData = new int[newCapacity];
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
            capacity = newCapacity;

        } else {
            capacity = newCapacity;
            data = new int[capacity];
            sorted = false;
        }
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void add(int value) {
        // Growth example: a full capacity of 10 becomes 10*3/2+1 = 16, and a capacity of 0 becomes
        // 1.
        if (capacity == size) {
            ensureCapacityHelper(calculateNewCapacity(capacity));
        }
        data[size++] = value;
        if (size == 1) {
            sorted = true;
        } else if (data[size - 2] > value) {
            sorted = false;
        }
    }

    private int calculateNewCapacity(int newCapacity) {
        return newCapacity*3/2 + 1;
    }

    @Override
    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    private int indexOf(int value) {
        if (size < SEARCH_LIMIT) {
            return indexOfLinear(value);
        } else {
            if (sorted) {
                // binarySearch returns a negative insertion point when the value is absent, so
                // callers only test for a non-negative index.
                return Arrays.binarySearch(data, 0, size, value);
            } else {
                return indexOfLinear(value);
            }
        }
    }

    /**
     * @return <code>-1</code> if <code>value</code> is not found
     */
    private int indexOfLinear(int value) {
        for (int i=0; i<size; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void remove(int value) {
        int pos = indexOf(value);
        if (pos >= 0) {
            if (pos + 1 < size) {
                // Shifts the tail left to close the gap; removal keeps the remaining order, so
                // sorted needs no update.
                System.arraycopy(data, pos + 1, data, pos, size - pos - 1);
            }
            --size;
        }
    }

    public void compact() {
        // Example: 5 elements give a target of 5*3/2+1 = 8, so the array shrinks only if capacity
        // exceeds 8.
        if (calculateNewCapacity(size) < capacity) {
            ensureCapacityHelper(calculateNewCapacity(size));
        }
        if (size >= SEARCH_LIMIT && !sorted) {
            Arrays.sort(data, 0, size);
            sorted = true;
        }
    }

    @Override
    public int[] toArray() {
        int[] elements = new int[size];
        System.arraycopy(data, 0, elements, 0, size);
        return elements;
    }
}
