package com.beldetia.search;

/**
 * Aromatization method.
 */
public enum AromatizationMethod {
    /**
     * No aromatization is done.
     */
    NONE(0),
    /**
     * Basic aromaticity recognition.
     */
    BASIC(1),
    /**
     * General BELDETIA aromaticity recognition.
     */
    GENERAL(2),
    /**
     * Additional loose aromaticity recognition step.
     */
    LOOSE(3),
    /**
     * Ambiguous aromaticity recognition using dearomatizing and aromatizing in turns where both are allowed.
     */
    AMBIGUOUS(5);

    /**
     * The codes are not contiguous: no method has code 4, so valueOf(4) throws.
     */
    private final int code;

    private AromatizationMethod(final int code) {
        this.code = code;
    }

    /**
     * @return the code of the enumeration
     */
    public int getCode() {
        return code;
    }

    /**
     * Creates an enumeration from the provided code
     * @return the enumeration representation of the code
     */
    public static AromatizationMethod valueOf(final int code) {
        // Linear scan over all constants; this overloads the enum's valueOf(String) and throws
        // IllegalArgumentException for an unknown code.
        for (AromatizationMethod type : AromatizationMethod.values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid aromatization method: " + code);
    }
}
