package beldetia.sss.search.util;

import beldetia.common.util.ShortVector;

import com.google.common.base.Preconditions;

/**
 * A wrapper for the {@link ShortVector} to avoid instantiating the class when it is not necessary. This class is useful
 * when the {@link ShortVector} class has to be instantiated for each atom in a molecule. When all of the values inside the
 * {@link ShortVector} class are zero, then it is better to just store the length of the vector.
 * A mutation of any element will cause the vector be instantiated and the originally intended uses of the {@link ShortVector}
 * class can be called (get, set).
 */
public class LazyShortVector {

    /**
     * Stays null while every element is zero; once created it is never dropped.
     */
    private ShortVector delegate = null;

    private int count;

    /**
     * Creates and instance of this class. The input arguments count has meaning <b>only</b>
     * when the {@link #set(int, short)} has been called after object instantiation.
     * @param count The length of the vector.
     */
    public LazyShortVector(int count) {
        // A negative length is rejected at construction.
        Preconditions.checkArgument(count >= 0);
        this.count = count;
    }

    /**
     * Sets the element under the index whose value is data. The vector grows if the index is beyond its size.
     */
    public void set(int index, short data) {
        // Writing zero to an untouched vector changes nothing that get would return, so no
        // delegate is created.
        if (data != 0 || delegate != null) {
            if (delegate == null) {
                delegate = new ShortVector(count);
                delegate.setSize(count);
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
    public short get(int index) {
        // Without a delegate every index, even one beyond count, reads as zero.
        return delegate != null ? delegate.get(index) : (short) 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("count: ").append(count).append(", ");
        builder.append("delegate: ").append(delegate);
        return builder.toString();
    }
}
