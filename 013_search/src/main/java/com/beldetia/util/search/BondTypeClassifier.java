package com.beldetia.util.search;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolBond;

/**
 * Provides methods for determining the exact properties of search query bonds.
 *
 */
public final class BondTypeClassifier {
    /**
     * Fixed at construction, so one instance always answers aromatic queries on code-0 bonds the
     * same way.
     */
    private final boolean anyIncludeAromatic;

    /**
     * Returns {@code true} if the given bond can be perceived chemically.
     *
     * @param bond a bond in a molecule.
     * @return {@code true} if the given bond is single, double, triple or aromatic.
     */
    public static boolean isChemicalBond(MolBond bond) {
        return isChemicalBond(bond.getType());
    }

    /**
     * Returns {@code true} if the given bond type represents a chemical bond type.
     *
     * @param bondType a bond type value.
     * @return {@code true} if the given bond type value represents a single,
     * double, triple or aromatic bond, {@code false} otherwise.
     */
    public static boolean isChemicalBond(int bondType) {
        // Only codes 1 to 4 are chemical. Every other code, including 0, is handled as a query
        // code in isSpecifiedBond.
        return bondType == 1 ||
                bondType == 2 ||
                bondType == 3 ||
                bondType == 4;
    }

    /**
     * Initializes a bond type classifier with the given semantics regarding the "any"
     * query bond.
     *
     * @param anyIncludeAromatic if {@code true}, then the result of classifying an "any"
     *                           query bond includes aromatic bonds.
     */
    public BondTypeClassifier(boolean anyIncludeAromatic) {
        this.anyIncludeAromatic = anyIncludeAromatic;
    }

    /**
     * Value shortcut for calling {@code isSpecifiedBond(bond, 1)}.
     *
     * @param bond a search query bond.
     * @return {@code TRUE} if the bond is definitely a single bond, {@code FALSE} if it is
     * definitely not, {@code UNKNOWN} otherwise.
     */
    public TernaryBoolean isSingle(MolBond bond) {
        return isSpecifiedBond(bond, 1);
    }

    /**
     * Value shortcut for calling {@code isSpecifiedBond(bond, 2)}.
     *
     * @param bond a search query bond.
     * @return {@code TRUE} if the bond is definitely a double bond, {@code FALSE} if it is
     * definitely not, {@code UNKNOWN} otherwise.
     */
    public TernaryBoolean isDouble(MolBond bond) {
        return isSpecifiedBond(bond, 2);
    }

    /**
     * Value shortcut for calling {@code isSpecifiedBond(bond, 3)}.
     *
     * @param bond a search query bond.
     * @return {@code TRUE} if the bond is definitely a triple bond, {@code FALSE} if it is
     * definitely not, {@code UNKNOWN} otherwise.
     */
    public TernaryBoolean isTriple(MolBond bond) {
        return isSpecifiedBond(bond, 3);
    }

    /**
     * Value shortcut for calling {@code isSpecifiedBond(bond, 4)}.
     *
     * @param bond a search query bond.
     * @return {@code TRUE} if the bond is definitely an aromatic bond, {@code FALSE} if it is
     * definitely not, {@code UNKNOWN} otherwise.
     */
    public TernaryBoolean isAromatic(MolBond bond) {
        return isSpecifiedBond(bond, 4);
    }

    /**
     * Returns whether the search bond definitely represents the given bond type. Only a
     * valid bond type value (single, double, triple, aromatic) can be given as argument.
     * A chemical bond represents the type only if the types are equal. An "any" query bond
     * may represent any type, except that it does not represent aromatic bonds unless
     * {@code anyIncludeAromatic} is {@code true}. Two-type query bonds may represent only
     * their two types. Some other bond types never represent any of the chemical types.
     *
     * @param bond     a bond in a molecule.
     * @param chemType the bond type to query.
     * @return {@code TernaryBoolean.TRUE} if the bond is definitely of the given type;
     * {@code TernaryBoolean.FALSE} if the bond is definitely not of the given type;
     * {@code TernaryBoolean.UNKNOWN} otherwise.
     * @throws IllegalArgumentException if the given chemical bond type is invalid.
     */
    public TernaryBoolean isSpecifiedBond(MolBond bond, int chemType) {
        // Validation comes before the bond is read, so a bad type argument throws whatever the
        // bond is.
        if (!isChemicalBond(chemType)) {
            throw new IllegalArgumentException("Illegal bond type argument: " + chemType);
        }
        int bondType = bond.getType();
        switch (bondType) {
            // Code 0 is never confirmed as any type. Only the aromatic query can become a definite
            // FALSE, and anyIncludeAromatic decides that.
            case 0:
                if (chemType == 4) {
                    return anyIncludeAromatic ? TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
                }
                return TernaryBoolean.UNKNOWN;
            case 1:
            case 2:
            case 3:
            case 4:
                return TernaryBoolean.valueOf(bondType == chemType);
            // Codes 5, 6 and 7 each allow exactly two types: 5 allows 1 and 2, 6 allows 1 and 4, 7
            // allows 2 and 4. The allowed pair gives UNKNOWN, the other two types give FALSE.
            case 5:
                return chemType == 1 || chemType == 2 ? TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
            case 6:
                return chemType == 1 || chemType == 4 ? TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
            case 7:
                return chemType == 2 || chemType == 4 ? TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
            // Codes 8 and 9 give FALSE for all four types.
            case 8:
            case 9:
                return TernaryBoolean.FALSE;
            // Unlisted codes, negative ones included, stay UNKNOWN.
            default:
                return TernaryBoolean.UNKNOWN;
        }
    }
}
