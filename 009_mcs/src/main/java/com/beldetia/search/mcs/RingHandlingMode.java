package com.beldetia.search.mcs;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Specifies ring bond matching criteria for MCS searches.
 */
@PublicAPI
public enum RingHandlingMode {
    /**
     * Ring bonds will be matched freely, broken ring bonds will be possible.
     */
    IGNORE,
    /**
     * Ring bonds will be matched to ring bonds to the given length.
     */
    MATCH_RING_BONDS,
    /**
     * No broken ring bond will be accepted.
     */
    KEEP_RINGS
}
