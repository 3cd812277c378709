package com.beldetia.util.search;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolBond;

/**
 *
 * Class for computing bond properties (chemical bond type, single, double, or aromatic).
 * These methods are suited for processing queries and take special atoms (e.g: alternative list,
 * any bond type) into consideration.
 *
 * The class requires a parameter called {@code anyIncludeAromatic} to determine whether
 * an aromatic bond can be represented by an 'any' bond type.
 *
 */
public final class BondTypeClassifier {

    /**
     * Used only when an any bond (type 0) is tested against AROMATIC.
     */
    private final boolean anyIncludeAromatic;

    /**
     * Check if the bond is an actual chemical bond.
     *
     * @param bond a MolBond
     * @return whether the bond has a chemical bond type specified
     */
    public static boolean isChemicalBond(final MolBond bond) {
        return isChemicalBond(bond.getType());
    }

    /**
     * Check if the bond type represents an actual chemical bond type.
     *
     * @param bondType bond type
     * @return whether the bond type represents a chemical bond type
     */
    public static boolean isChemicalBond(final int bondType) {
        // Only these four types count. Query codes such as 0 and 5 to 9 do not.
        return (bondType == MolBond.SINGLE) || (bondType == MolBond.DOUBLE)
            || (bondType == MolBond.TRIPLE) || (bondType == MolBond.AROMATIC);
    }

    /**
     * Constructor for the class.
     *
     * @param anyIncludeAromatic whether aromatic bonds should be represented by 'any' type bonds
     */
    public BondTypeClassifier(final boolean anyIncludeAromatic) {
        this.anyIncludeAromatic = anyIncludeAromatic;
    }

    /**
     * Check if the bond is definitely, possibly, or definitely not a single bond.
     *
     * @param bond a MolBond with any type
     * @return TRUE if the bond must be single, FALSE if the bond
     *         cannot be single, UNKNOWN otherwise
     */
    public TernaryBoolean isSingle(MolBond bond) {
        return isSpecifiedBond(bond, MolBond.SINGLE);
    }

    /**
     * Check if the bond is definitely, possibly, or definitely not a double bond.
     *
     * @param bond a MolBond with any type
     * @return TRUE if the bond must be double, FALSE if the bond
     *         cannot be double, UNKNOWN otherwise
     */
    public TernaryBoolean isDouble(MolBond bond) {
        return isSpecifiedBond(bond, MolBond.DOUBLE);
    }

    /**
     * Check if the bond is definitely, possibly, or definitely not a triple bond.
     *
     * @param bond a MolBond with any type
     * @return TRUE if the bond must be triple, FALSE if the bond
     *         cannot be triple, UNKNOWN otherwise
     */
    public TernaryBoolean isTriple(MolBond bond) {
        return isSpecifiedBond(bond, MolBond.TRIPLE);
    }

    /**
     * Check if the bond is definitely, possibly, or definitely not an aromatic bond.
     *
     * @param bond a MolBond with any type
     * @return TRUE if the bond must be aromatic, FALSE if the bond
     *         cannot be aromatic, UNKNOWN otherwise
     */
    public TernaryBoolean isAromatic(MolBond bond) {
        return isSpecifiedBond(bond, MolBond.AROMATIC);
    }

    /**
     * Check if given bond type definitely, possibly, or definitely not a given bond type.
     *
     * @param bond a MolBond
     * @param chemType a bond type to compare against
     * @return TRUE if the bond must has the given type, FALSE if the bond
     *         cannot has the given type, UNKNOWN otherwise
     */
    public TernaryBoolean isSpecifiedBond(MolBond bond, int chemType) {
        // chemType must be one of the four concrete types, and query codes are rejected.
        if ((chemType != MolBond.SINGLE) && (chemType != MolBond.DOUBLE)
            && (chemType != MolBond.TRIPLE) && (chemType != MolBond.AROMATIC))
        {
            throw new IllegalArgumentException("Illegal bond type argument: " + chemType);
        }
        final int bondType = bond.getType();
        switch (bondType) {
            // An any bond gives UNKNOWN for every type, except that AROMATIC becomes FALSE when
            // anyIncludeAromatic is false.
            case 0: // any bond
                if (chemType == MolBond.AROMATIC) {
                    return anyIncludeAromatic ? TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
                }
                return TernaryBoolean.UNKNOWN;
            case MolBond.SINGLE:
            case MolBond.DOUBLE:
            case MolBond.TRIPLE:
            case MolBond.AROMATIC:
                // A concrete bond type always gives a definite answer.
                return TernaryBoolean.valueOf(bondType == chemType);
            case 5: // single or double
                // Example: type 5 tested for SINGLE gives UNKNOWN, and tested for TRIPLE or
                // AROMATIC gives FALSE.
                return ((chemType == MolBond.SINGLE) || (chemType == MolBond.DOUBLE))
                    ? TernaryBoolean.UNKNOWN
                    : TernaryBoolean.FALSE;
            case 6: // single or aromatic
                return ((chemType == MolBond.SINGLE) || (chemType == MolBond.AROMATIC))
                    ? TernaryBoolean.UNKNOWN
                    : TernaryBoolean.FALSE;
            case 7: // double or aromatic
                return ((chemType == MolBond.DOUBLE) || (chemType == MolBond.AROMATIC))
                    ? TernaryBoolean.UNKNOWN
                    : TernaryBoolean.FALSE;
            // Codes 8 and 9 give FALSE for all four concrete types.
            case 8:
            case 9:
                return TernaryBoolean.FALSE;
            // Any other code cannot be ruled out, so it gives UNKNOWN.
            default:
                return TernaryBoolean.UNKNOWN;
        }
    }

}
