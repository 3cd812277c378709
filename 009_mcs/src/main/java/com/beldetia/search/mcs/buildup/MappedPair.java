package com.beldetia.search.mcs.buildup;

/**
 * A pair of mapped bonds: a query bond index and a target bond index.
 */
public final class MappedPair {

    private final int first;
    private final int second;

    public MappedPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /** Returns the index in the query. */
    public int getFirst() {
        return first;
    }

    /** Returns the index in the target. */
    public int getSecond() {
        return second;
    }
}
