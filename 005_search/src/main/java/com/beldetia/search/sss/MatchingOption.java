/*
 * Three matching levels, specific, exact or disabled, marked as beta API.
 */
package com.beldetia.search.sss;

import com.google.common.annotations.Beta;

@Beta
public enum MatchingOption {
    SPECIFIC,

    EXACT,

    DISABLED
}
