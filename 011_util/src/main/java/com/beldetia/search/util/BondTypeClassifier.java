package com.beldetia.search.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolBond;

/**
 * Provides methods for classifying bond types.
 */
public final class BondTypeClassifier {

    /**
     * Tells whether the specified bond is a chemical bond.
     *
     * @param bond query bond (not null)
     * @return true if the specified bond is a chemical bond
     */
    public static boolean isChemicalBond(MolBond bond) {
        return isChemicalBond(bond.getType());
    }

    /**
     * Tells whether the specified bond type is a chemical bond type.
     *
     * @param bondType bond type
     * @return true if the specified bond type is a chemical bond type
     */
    public static boolean isChemicalBond(final int bondType) {
        // Only types 1 to 4 count as chemical bonds. Every other type, including 0 and 5 to 9
        // handled in isSpecifiedBond, does not.
        return bondType == 1
                || bondType == 2
                || bondType == 3
                || bondType == 4;
    }

    /**
     * Affects only a type-0 bond checked against type 4. Checks of a type-0 bond against types 1
     * to 3 return UNKNOWN either way.
     */
    private final boolean unknownAromatic;

    /**
     * Creates a new bond type classifier instance.
     *
     * @param unknownAromatic if true then {@code TernaryBoolean.UNKNOWN}
     * is returned instead of {@code TernaryBoolean.FALSE} when a bond of
     * type 0 is checked against the aromatic bond type
     */
    public BondTypeClassifier(boolean unknownAromatic) {
        this.unknownAromatic = unknownAromatic;
    }

    /**
     * Tells whether a given bond may be matched with a single bond.
     *
     * @param bond bond to check (not null)
     * @return see {@link #isSpecifiedBond}
     */
    public TernaryBoolean isSingle(MolBond bond) {
        return isSpecifiedBond(bond, 1);
    }

    /**
     * Tells whether a given bond may be matched with a double bond.
     *
     * @param bond bond to check (not null)
     * @return see {@link #isSpecifiedBond}
     */
    public TernaryBoolean isDouble(MolBond bond) {
        return isSpecifiedBond(bond, 2);
    }

    /**
     * Tells whether a given bond may be matched with a triple bond.
     *
     * @param bond bond to check (not null)
     * @return see {@link #isSpecifiedBond}
     */
    public TernaryBoolean isTriple(MolBond bond) {
        return isSpecifiedBond(bond, 3);
    }

    /**
     * Tells whether a given bond may be matched with an aromatic bond.
     *
     * @param bond bond to check (not null)
     * @return see {@link #isSpecifiedBond}
     */
    public TernaryBoolean isAromatic(MolBond bond) {
        return isSpecifiedBond(bond, 4);
    }

    /**
     * Tells whether a given bond may be matched with a specified bond type.
     *
     * @param bond query bond (not null)
     * @param bondType bond type, one of 1, 2, 3 or 4
     * @return
     * <ul><li>{@code TernaryBoolean.TRUE} if the bond may be matched only
     * with the specified type</li>
     * <li>{@code TernaryBoolean.FALSE} if the bond may not be matched with
     * the specified type</li>
     * <li>{@code TernaryBoolean.UNKNOWN} if the bond may be matched
     * with the specified type and it may also be matched with another bond
     * type</li></ul>
     * @throws IllegalArgumentException in case of invalid argument value
     */
    public TernaryBoolean isSpecifiedBond(MolBond bond, int bondType) {
        // The argument is validated before the bond is read, so an invalid type throws for any
        // bond.
        if (bondType != 1
                && bondType != 2
                && bondType != 3
                && bondType != 4) {
            throw new IllegalArgumentException(
                    "Illegal bond type argument: " + bondType);
        }

        final int type = bond.getType();
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4: {
                // A bond of type 1 to 4 matches exactly one type, so the answer is TRUE or FALSE,
                // never UNKNOWN.
                return TernaryBoolean.valueOf(type == bondType);
            }
            case 0: {
                // Type 0 gives UNKNOWN against types 1, 2 and 3. Against type 4 the answer depends
                // on unknownAromatic.
                return bondType == 4
                        ? (unknownAromatic
                            ? TernaryBoolean.UNKNOWN
                            : TernaryBoolean.FALSE
                        )
                        : TernaryBoolean.UNKNOWN;
            }
            case 5: {
                // single or double
                return bondType == 1 || bondType == 2
                        ? TernaryBoolean.UNKNOWN
                        : TernaryBoolean.FALSE;
            }
            case 6: {
                // single or aromatic
                return bondType == 1 || bondType == 4
                        ? TernaryBoolean.UNKNOWN
                        : TernaryBoolean.FALSE;
            }
            case 7: {
                // double or aromatic
                return bondType == 2 || bondType == 4
                        ? TernaryBoolean.UNKNOWN
                        : TernaryBoolean.FALSE;
            }
            // Types 8 and 9 match none of the types 1 to 4.
            case 8: {
                return TernaryBoolean.FALSE;
            }
            case 9: {
                return TernaryBoolean.FALSE;
            }
            // Any other type is treated as possibly matching every type.
            default: {
                return TernaryBoolean.UNKNOWN;
            }
        }
    }

}
