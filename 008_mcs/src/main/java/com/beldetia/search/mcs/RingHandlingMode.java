package com.beldetia.search.mcs;

/**
 * The behaviour of matching atoms and bonds in rings.
 */
public enum RingHandlingMode {

    /**
     * Ring membership is ignored.
     */
    IGNORE,
    /**
     * Ring bonds are matched with ring bonds.
     */
    MATCH_RING_BONDS,
    /**
     * Rings are kept in the result.
     */
    KEEP_RINGS

}
