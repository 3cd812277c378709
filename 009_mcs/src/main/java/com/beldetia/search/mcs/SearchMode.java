package com.beldetia.search.mcs;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Enumeration of MCS search modes. Either a faster search can be performed with
 * decreased quality of the result when an adjusted search is used.
 */
@PublicAPI
public enum SearchMode {
    /**
     * Unrestricted search.
     */
    NORMAL,
    /**
     * Search using an adjusted method resulting in a faster search but its quality
     * is decreased.
     */
    FAST
}
