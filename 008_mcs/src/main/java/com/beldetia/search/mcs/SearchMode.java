package com.beldetia.search.mcs;

/**
 * Different search modes for finding MCS.
 */
public enum SearchMode {

    /**
     * Normal search mode.
     */
    NORMAL,

    /**
     * Fast search mode.
     */
    FAST

}
