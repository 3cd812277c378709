package com.beldetia.search.mcs;

/**
 * Reason of termination of {@code MaxCommonSubstructure}.
 */
public enum TerminationCause {

    /**
     * All possible results are exhausted.
     */
    FINISHED,

    /**
     * Optimal result is obtained.
     */
    OPTIMAL,

    /**
     * Termination by time limit.
     */
    TIME_LIMIT

}
