package beldetia.sss.search.util;

import beldetia.common.util.IntVector;

import com.google.common.base.Preconditions;

/**
 * A wrapper for the {@link IntVector} to avoid instantiating the class when it is not necessary. This class is useful
 * when the {@link IntVector} class has to be instantiated for each atom in a molecule. When all of the values inside the
 * {@link IntVector} class are the same number, then it is better to just store the value and the length of the vector.
 * A mutation of any element will cause the vector be instantiated and the originally intended uses of the {@link IntVector}
 * class can be called (get, set).
 */
public class LazyIntVector {

    protected final int initialElementValue;

    /**
     * Stays null while every element equals initialElementValue; once created it is never dropped.
     */
    protected IntVector delegate = null;

    protected int count;

    /**
     * Creates and instance of this class. The input arguments count and initialElementValue has meaning <b>only</b>
     * when the {@link #set(int, int)} has been called after object instantiation.
     * @param initialElementValue The inital number inside the vector.
     * @param count The length of the vector.
     */
    public LazyIntVector(int count, int initialElementValue) {
        this.initialElementValue = initialElementValue;
        // A negative length is rejected at construction.
        Preconditions.checkArgument(count >= 0);
        this.count = count;
    }

    /**
     * Sets the element under the index whose value is data. The vector grows if the index is beyond its size.
     */
    public void set(int index, int data) {
        // Writing the initial value to an untouched vector changes nothing that get would return,
        // so no delegate is created.
        if (data != initialElementValue || delegate != null) {
            if (delegate == null) {
                // The new delegate starts with count copies of the initial value, so earlier reads
                // stay the same after the first real write.
                delegate = new IntVector(count);
                delegate.setSize(count);
                delegate.fill(initialElementValue);
            }
            // Grows to fit the index, e.g. count 3 and index 5 gives size 6.
            if (delegate.size() < index + 1) {
                delegate.setSize(index + 1);
            }
            delegate.set(index, data);
        }
    }

    /**
     * Returns the element stored at index.
     */
    public int get(int index) {
        // Without a delegate every index, even one beyond count, reads as the initial value.
        return delegate != null ? delegate.get(index) : initialElementValue;
    }

    /**
     * @return Returns false until {@link #set(int, int)} has been called with a value differing from the initial
     * element value, true afterwards.
     */
    public boolean hasRealData() {
        return delegate != null;
    }
}
