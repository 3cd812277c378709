/*
 * Enumerates aromatization modes, each with an integer code; valueOf(int) finds the constant by
 * linear scan and throws IllegalArgumentException for unlisted codes such as 4.
 */
package com.beldetia.search;

public enum AromatizationMethod {
    NONE(0), BASIC(1), GENERAL(2), LOOSE(3), AMBIGUOUS(5);

    private final int code;

    AromatizationMethod(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static AromatizationMethod valueOf(int code) {
        for (AromatizationMethod am : AromatizationMethod.values()) {
            if (am.code == code) {
                return am;
            }
        }
        throw new IllegalArgumentException("Invalid aromatization method: " + code);
    }
}
