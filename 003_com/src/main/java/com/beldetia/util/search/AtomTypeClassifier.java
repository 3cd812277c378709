package com.beldetia.util.search;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 *
 * Static class for computing atom properties (chemical atom type, metal, halogen, non-metal, etc.)
 * These methods are suited for processing queries and take special atoms (e.g: alternative list,
 * any element) into consideration.
 *
 */
public final class AtomTypeClassifier {

    /**
     * Alias labels that force TRUE in isHalogen. They are compared case-insensitively with the
     * atom's alias string.
     */
    private static final String[] HALOGEN_GROUPS = new String[]{ "G17" };

    /**
     * Every label from G1 to G18 except G17. A match forces FALSE in isHalogen.
     */
    private static final String[] NON_HALOGEN_GROUPS = new String[]{
        "G1", "G2", "G3", "G4", "G5", "G6", "G7", "G8", "G9", "G10",
        "G11", "G12", "G13", "G14", "G15", "G16", "G18",
    };

    /**
     * G1 and G13 to G15 appear in neither this list nor NON_METAL_GROUPS. Aliases with those
     * labels make isMetal return UNKNOWN.
     */
    private static final String[] METAL_GROUPS = new String[]{
        "G2", "G3", "G4", "G5", "G6", "G7", "G8", "G9", "G10", "G11", "G12",
    };

    private static final String[] NON_METAL_GROUPS = new String[]{
        "G16", "G17", "G18",
    };

    /**
     * Check if the atom is an actual chemical atom with defined atomic number.
     *
     * @param atom a MolAtom with any atomic number
     * @return whether the atom has defined symbol, verifiable atomic number 
     */
    public static boolean isChemicalAtom(final MolAtom atom) {
        // Only the atomic number decides, so symbol and list are ignored.
        return isChemicalAtom(atom.getAtno());
    }

    /**
     * Check if atom number represents an actual chemical atom.
     *
     * @param atno atomic number
     * @return whether the atomic number represents an actual chemical atom
     */
    public static boolean isChemicalAtom(final int atno) {
        // Valid range is H through 118 inclusive. Query codes such as 128, 129, 131, 132 and 136,
        // handled below, fall outside it.
        return (atno >= PeriodicSystem.H && atno <= 118);
    }

    /**
     * Check if the atom is definitely, possibly, or definitely not a chemical element of given
     * atomic number.
     *
     * @param atom a MolAtom with any atomic number
     * @param chemType atomic number to compare against
     * @return TRUE if the atom must be the element in question, FALSE if the atom
     *         cannot be the element in question, UNKNOWN otherwise
     */
    public static TernaryBoolean isSpecifiedAtom(final MolAtom atom, final int chemType) {
        // chemType must be a real element, so query codes are rejected here.
        if (chemType < PeriodicSystem.H || chemType > 118) {
            throw new IllegalArgumentException("Illegal atom type argument: " + chemType);
        }
        final int atno = atom.getAtno();
        // A plain element always gives a definite TRUE or FALSE.
        if (isChemicalAtom(atno)) {
            return TernaryBoolean.valueOf(atno == chemType);
        }
        switch (atno) {
            // FALSE if chemType is absent, which includes an empty list. TRUE only if every entry
            // equals it. For chemType 6, {6,6} gives TRUE and {6,7} gives UNKNOWN.
            case 128: // atom list
                final int[] list = atom.getList();
                boolean found = false;
                boolean all = true;
                for (int t : list) {
                    if (t == chemType) {
                        found = true;
                    } else {
                        all = false;
                    }
                }
                if (!found) {
                    return TernaryBoolean.FALSE;
                }
                return all ? TernaryBoolean.TRUE : TernaryBoolean.UNKNOWN;
            // An excluded element gives FALSE. Otherwise other elements are still allowed, so the
            // answer stays UNKNOWN.
            case 129: // not-list
                final int[] notList = atom.getList();
                for (int t : notList) {
                    if (t == chemType) {
                        return TernaryBoolean.FALSE;
                    }
                }
                return TernaryBoolean.UNKNOWN;
            // FALSE only if the symbol resolves to a generic atom that cannot stand for chemType.
            // In all other cases execution falls through to the default UNKNOWN.
            case 131:
            case 132:
            case 136:
                final GenericQueryAtom qa = GenericQueryAtomHandler.fromSymbol(atom.getSymbol());
                if (qa != null && !qa.isRepresentedAtomType(chemType)) {
                    return TernaryBoolean.FALSE;
                }
            default:
                return TernaryBoolean.UNKNOWN;
        }
    }

    /**
     * Check if the atom is definitely, possibly, or definitely not a hydrogen atom.
     *
     * @param atom a MolAtom with any atomic number
     * @return TRUE if the atom must be hydrogen, FALSE if the atom
     *         cannot be hydrogen, UNKNOWN otherwise
     */
    public static TernaryBoolean isHydrogen(final MolAtom atom) {
        return isSpecifiedAtom(atom, PeriodicSystem.H);
    }

    /**
     * Check if the atom is definitely, possibly, or definitely not a carbon atom.
     *
     * @param atom a MolAtom with any atomic number
     * @return TRUE if the atom must be carbon, FALSE if the atom
     *         cannot be carbon, UNKNOWN otherwise
     */
    public static TernaryBoolean isCarbon(final MolAtom atom) {
        return isSpecifiedAtom(atom, PeriodicSystem.C);
    }

    /**
     * Check if the atom is definitely, possibly, or definitely not a hetero atom.
     *
     * @param atom a MolAtom with any atomic number
     * @return TRUE if the atom must be hetero, FALSE if the atom
     *         cannot be hetero, UNKNOWN otherwise
     */
    public static TernaryBoolean isHetero(final MolAtom atom) {
        final int atno = atom.getAtno();
        if (isChemicalAtom(atno)) {
            return TernaryBoolean.valueOf((atno != PeriodicSystem.C) && (atno != PeriodicSystem.H));
        }
        // For query atoms, hetero is derived as the negation of (carbon or hydrogen), using
        // TernaryBoolean operations.
        return TernaryBoolean.not(TernaryBoolean.or(isCarbon(atom), isHydrogen(atom)));
    }

    /**
     * Check if the atom is definitely, possibly, or definitely not a halogen atom.
     *
     * @param atom a MolAtom with any atomic number
     * @return TRUE if the atom must be halogen, FALSE if the atom
     *         cannot be halogen, UNKNOWN otherwise
     */
    public static TernaryBoolean isHalogen(final MolAtom atom) {
        final int atno = atom.getAtno();
        if (isChemicalAtom(atno)) {
            return TernaryBoolean.valueOf(PeriodicSystem.isHalogen(atno));
        }
        switch (atno) {
            case 128: // atom list
                // Same list rule as isSpecifiedAtom, with the halogen test in place of equality.
                // An empty list gives FALSE.
                final int[] list = atom.getList();
                boolean found = false;
                boolean all = true;
                for (int t : list) {
                    if (PeriodicSystem.isHalogen(t)) {
                        found = true;
                    } else {
                        all = false;
                    }
                }
                if (!found) {
                    return TernaryBoolean.FALSE;
                }
                return all ? TernaryBoolean.TRUE : TernaryBoolean.UNKNOWN;
            case 129: // not-list
                // Not-lists give UNKNOWN regardless of their contents.
                return TernaryBoolean.UNKNOWN;
            case 131:
            case 132:
            case 136:
                // Symbols are checked before alias groups. An atom matching neither falls through
                // to UNKNOWN.
                final String symbol = atom.getSymbol();
                if ("X".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.TRUE;
                }
                if ("M".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }
                if ("MH".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }
                final String aliasStr = atom.getAliasstr();
                for (final String groupStr : HALOGEN_GROUPS) {
                    // The constant is the receiver, so a null alias string just fails to match and
                    // never throws.
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.TRUE;
                    }
                }
                for (final String groupStr : NON_HALOGEN_GROUPS) {
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.FALSE;
                    }
                }
            default:
                return TernaryBoolean.UNKNOWN;
        }
    }

    /**
     * Check if the atom is definitely, possibly, or definitely not a metal.
     *
     * @param atom a MolAtom with any atomic number
     * @return TRUE if the atom must be a metal, FALSE if the atom
     *         cannot be a metal, UNKNOWN otherwise
     */
    public static TernaryBoolean isMetal(final MolAtom atom) {
        final int atno = atom.getAtno();
        if (isChemicalAtom(atno)) {
            return TernaryBoolean.valueOf(PeriodicSystem.isMetal(atno));
        }
        switch (atno) {
            case 128: // atom list
                // Same list rule as for halogens, with PeriodicSystem.isMetal as the test.
                final int[] list = atom.getList();
                boolean found = false;
                boolean all = true;
                for (int t : list) {
                    if (PeriodicSystem.isMetal(t)) {
                        found = true;
                    } else {
                        all = false;
                    }
                }
                if (!found) {
                    return TernaryBoolean.FALSE;
                }
                return all ? TernaryBoolean.TRUE : TernaryBoolean.UNKNOWN;
            case 129: // not-list
                return TernaryBoolean.UNKNOWN;
            case 131:
            case 132:
            case 136:
                // Symbol checks come first, then alias groups. Anything unmatched falls through to
                // UNKNOWN.
                final String symbol = atom.getSymbol();
                if ("M".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.TRUE;
                }
                if ("X".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }
                if ("XH".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }
                final String aliasStr = atom.getAliasstr();
                for (final String groupStr : METAL_GROUPS) {
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.TRUE;
                    }
                }
                for (final String groupStr : NON_METAL_GROUPS) {
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.FALSE;
                    }
                }
            default:
                return TernaryBoolean.UNKNOWN;
        }
    }

}
