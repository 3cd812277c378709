/*
 * Lazy int vector that always reports real data, even while no element differs from the initial
 * value.
 */
package beldetia.sss.search.util;

public class InitializedLazyIntVector extends LazyIntVector {

    public InitializedLazyIntVector(int count, int initialElementValue) {
        super(count, initialElementValue);
    }

    /**
     * {@inheritDoc}
     *
     * @return true
     */
    @Override
    public boolean hasRealData() {
        return true;
    }
}
