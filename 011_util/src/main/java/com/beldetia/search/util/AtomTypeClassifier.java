package com.beldetia.search.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Provides methods for classifying atom types.
 */
public final class AtomTypeClassifier {

    /**
     * Group aliases checked in isHalogen for atom types 131, 132 and 136. G17 gives TRUE, and
     * every other group from G1 to G18 gives FALSE.
     */
    private static final String[] HALOGEN_GROUPS = {"G17"};
    private static final String[] NON_HALOGEN_GROUPS = {"G1", "G2", "G3", "G4",
            "G5", "G6", "G7", "G8", "G9", "G10", "G11", "G12", "G13",
            "G14", "G15", "G16", "G18"};
    /**
     * Group aliases that make isMetal return TRUE. A group in neither this list nor
     * NON_METAL_GROUPS, such as G1 or G13, leaves the answer UNKNOWN.
     */
    private static final String[] METAL_GROUPS = {"G2", "G3", "G4", "G5", "G6",
            "G7", "G8", "G9", "G10", "G11", "G12"};
    private static final String[] NON_METAL_GROUPS = {"G16", "G17", "G18"};

    /**
     * Tells whether the specified atom is a chemical atom.
     *
     * @param atom query atom (not null)
     * @return true if the specified atom is a chemical atom
     */
    public static boolean isChemicalAtom(MolAtom atom) {
        return isChemicalAtom(atom.getAtno());
    }

    /**
     * Tells whether the specified atom type is a chemical atom type.
     *
     * @param atno atom type
     * @return true if the specified atom type is a chemical atom type
     */
    public static boolean isChemicalAtom(int atno) {
        // Only atomic numbers 1 to 109 count. Every other value, including the codes 128 and 129
        // handled below, is not a chemical atom.
        return atno >= 1 && atno <= 109;
    }

    /**
     * Tells whether a given atom may be matched with a specified atom type.
     *
     * @param atom query atom (not null)
     * @param atomType atom type from [1, 109]
     * @return
     * <ul><li>{@code TernaryBoolean.TRUE} if the atom may be matched only with
     * the specified atom type</li>
     * <li>{@code TernaryBoolean.FALSE} if the atom may not be matched with
     * the specified atom type</li>
     * <li>{@code TernaryBoolean.UNKNOWN} if the atom may be matched with the
     * specified atom type, but it may also be matched with another atom type
     * </li></ul>
     * @throws IllegalArgumentException in case of invalid argument value
     */
    public static TernaryBoolean isSpecifiedAtom(MolAtom atom, int atomType) {
        // The argument is checked before the atom is read, so an out-of-range type throws even for
        // an atom that would match.
        if (atomType < 1 || atomType > 109) {
            throw new IllegalArgumentException(
                    "Illegal atom type argument: " + atomType);
        }

        final int atno = atom.getAtno();
        // A plain element matches exactly one type, so the answer here is never UNKNOWN.
        if (atno >= 1 && atno <= 109) {
            return TernaryBoolean.valueOf(atno == atomType);
        }
        switch (atno) {
            case 128: {
                // atom list
                int[] list = atom.getList();
                boolean isSubset = false;
                boolean isSuperset = true;
                // Example for atomType 6: the list {6} gives TRUE, {6, 7} gives UNKNOWN and {7, 8}
                // gives FALSE. An empty list gives FALSE, and a duplicate such as {6, 6} still
                // gives TRUE.
                for (int element : list) {
                    if (element == atomType) {
                        isSubset = true;
                    } else {
                        isSuperset = false;
                    }
                }
                return isSubset
                        ? (isSuperset ? TernaryBoolean.TRUE : TernaryBoolean.UNKNOWN)
                        : TernaryBoolean.FALSE;
            }
            case 129: {
                // excluded atom list
                int[] list = atom.getList();
                // An excluded type gives FALSE. Otherwise the atom still matches other types too,
                // so the answer is never TRUE, even for an empty list.
                for (int element : list) {
                    if (element == atomType) {
                        return TernaryBoolean.FALSE;
                    }
                }
                return TernaryBoolean.UNKNOWN;
            }
            case 131:
            case 132:
            case 136: {
                String symbol = atom.getSymbol();
                // A generic atom covers more than one type, so it yields UNKNOWN or FALSE but
                // never TRUE. A null or unrecognised symbol returns null here and falls through to
                // UNKNOWN.
                GenericQueryAtom genericAtom = GenericQueryAtomHandler.fromSymbol(symbol);
                if (genericAtom != null) {
                    return genericAtom.isRepresentedAtomType(atomType)
                            ? TernaryBoolean.UNKNOWN
                            : TernaryBoolean.FALSE;
                }
                //TODO: handle non-generic pseudo atoms?
                return TernaryBoolean.UNKNOWN;
            }
            default: {
                return TernaryBoolean.UNKNOWN;
            }
        }
    }

    /**
     * Tells whether a given atom may be matched with atom type hydrogen.
     * This method subsumes {@code isSpecifiedAtom(atom, 1)}
     *
     * @param atom query atom (not null)
     * @return
     * <ul><li>{@code TernaryBoolean.TRUE} if the atom may be matched only with
     * hydrogen atom type</li>
     * <li>{@code TernaryBoolean.FALSE} if the atom may not be matched with
     * hydrogen atom type</li>
     * <li>{@code TernaryBoolean.UNKNOWN} if the atom may be matched with
     * hydrogen atom type, but it may also be matched with another atom type
     * </li></ul>
     * @see AtomTypeClassifier#isSpecifiedAtom
     */
    public static TernaryBoolean isHydrogen(MolAtom atom) {
        return isSpecifiedAtom(atom, 1);
    }

    /**
     * Tells whether a given atom may be matched with atom type carbon.
     * This method subsumes {@code isSpecifiedAtom(atom, 6)}
     *
     * @param atom query atom (not null)
     * @return
     * <ul><li>{@code TernaryBoolean.TRUE} if the atom may be matched only with
     * carbon atom type</li>
     * <li>{@code TernaryBoolean.FALSE} if the atom may not be matched with
     * carbon atom type</li>
     * <li>{@code TernaryBoolean.UNKNOWN} if the atom may be matched with
     * carbon atom type, but it may also be matched with another atom type
     * </li></ul>
     * @see AtomTypeClassifier#isSpecifiedAtom
     */
    public static TernaryBoolean isCarbon(MolAtom atom) {
        return isSpecifiedAtom(atom, 6);
    }

    /**
     * Tells whether a given atom may be matched with any hetero atom type.
     *
     * @param atom query atom (not null)
     * @return
     * <ul><li>{@code TernaryBoolean.TRUE} if the atom may be matched only with
     * hetero atom types</li>
     * <li>{@code TernaryBoolean.FALSE} if the atom may not be matched with
     * any hetero atom type</li>
     * <li>{@code TernaryBoolean.UNKNOWN} if the atom may be matched with
     * hetero atom type, but it may also be matched with a non-hetero atom
     * type</li></ul>
     * @see AtomTypeClassifier#isCarbon
     * @see AtomTypeClassifier#isHydrogen
     */
    public static TernaryBoolean isHetero(MolAtom atom) {
        // An atom is hetero exactly when it is neither carbon nor hydrogen. For a plain nitrogen
        // both checks are FALSE, so the result is TRUE; for a plain carbon the result is FALSE.
        return TernaryBoolean.not(TernaryBoolean.or(
                isCarbon(atom), isHydrogen(atom)));
    }

    /**
     * Tells whether a given atom may be matched with any halogen atom type.
     *
     * @param atom query atom (not null)
     * @return
     * <ul><li>{@code TernaryBoolean.TRUE} if the atom may be matched only with
     * halogen atom types</li>
     * <li>{@code TernaryBoolean.FALSE} if the atom may not be matched with
     * any halogen atom type</li>
     * <li>{@code TernaryBoolean.UNKNOWN} if the atom may be matched with
     * halogen atom type, but it may also be matched with a non-halogen atom
     * type</li></ul>
     * @see PeriodicSystem#isHalogen
     */
    public static TernaryBoolean isHalogen(MolAtom atom) {
        final int atno = atom.getAtno();
        if (atno >= 1 && atno <= 109) {
            return TernaryBoolean.valueOf(PeriodicSystem.isHalogen(atno));
        }
        switch (atno) {
            // Same subset and superset logic as isSpecifiedAtom, with the halogen test in place of
            // equality. {9, 17} gives TRUE, {6, 17} gives UNKNOWN, and {6, 7} or an empty list
            // gives FALSE.
            case 128: {
                int[] list = atom.getList();
                boolean isSubset = false;
                boolean isSuperset = true;
                for (int element : list) {
                    if (PeriodicSystem.isHalogen(element)) {
                        isSubset = true;
                    } else {
                        isSuperset = false;
                    }
                }
                return isSubset
                        ? (isSuperset ? TernaryBoolean.TRUE : TernaryBoolean.UNKNOWN)
                        : TernaryBoolean.FALSE;
            }
            // The contents of an excluded list are not inspected here, so the answer is always
            // UNKNOWN.
            case 129: {
                return TernaryBoolean.UNKNOWN;
            }
            case 131:
            case 132:
            case 136: {
                String symbol = atom.getSymbol();
                // The symbol is tested before the alias, so a symbol of X, M or MH decides the
                // answer whatever the alias holds.
                if ("X".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.TRUE;
                }
                if ("M".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }
                if ("MH".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }
                // A null alias matches no group, because equalsIgnoreCase returns false for null,
                // so the answer is UNKNOWN.
                String aliasstr = atom.getAliasstr();
                for (String group : HALOGEN_GROUPS) {
                    if (group.equalsIgnoreCase(aliasstr)) {
                        return TernaryBoolean.TRUE;
                    }
                }
                for (String group : NON_HALOGEN_GROUPS) {
                    if (group.equalsIgnoreCase(aliasstr)) {
                        return TernaryBoolean.FALSE;
                    }
                }
                return TernaryBoolean.UNKNOWN;
            }
            default: {
                return TernaryBoolean.UNKNOWN;
            }
        }
    }

    /**
     * Tells whether a given atom may be matched with any metal atom type.
     *
     * @param atom query atom (not null)
     * @return
     * <ul><li>{@code TernaryBoolean.TRUE} if the atom may be matched only with
     * metal atom types</li>
     * <li>{@code TernaryBoolean.FALSE} if the atom may not be matched with
     * any metal atom type</li>
     * <li>{@code TernaryBoolean.UNKNOWN} if the atom may be matched with
     * metal atom type, but it may also be matched with a non-metal atom
     * type</li></ul>
     * @see PeriodicSystem#isMetal
     */
    public static TernaryBoolean isMetal(MolAtom atom) {
        final int atno = atom.getAtno();
        if (atno >= 1 && atno <= 109) {
            return TernaryBoolean.valueOf(PeriodicSystem.isMetal(atno));
        }
        switch (atno) {
            // Same subset and superset logic as in isHalogen, with the metal test. For example, an
            // empty list gives FALSE.
            case 128: {
                int[] list = atom.getList();
                boolean isSubset = false;
                boolean isSuperset = true;
                for (int element : list) {
                    if (PeriodicSystem.isMetal(element)) {
                        isSubset = true;
                    } else {
                        isSuperset = false;
                    }
                }
                return isSubset
                        ? (isSuperset ? TernaryBoolean.TRUE : TernaryBoolean.UNKNOWN)
                        : TernaryBoolean.FALSE;
            }
            case 129: {
                return TernaryBoolean.UNKNOWN;
            }
            case 131:
            case 132:
            case 136: {
                String symbol = atom.getSymbol();
                // The symbol is checked first. M gives TRUE, while X and XH give FALSE whatever
                // the alias holds.
                if ("M".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.TRUE;
                }
                if ("X".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }
                if ("XH".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }
                // Reached only when the symbol is not M, X or XH. An alias outside both group
                // lists, or a null alias, gives UNKNOWN.
                String aliasstr = atom.getAliasstr();
                for (String group : METAL_GROUPS) {
                    if (group.equalsIgnoreCase(aliasstr)) {
                        return TernaryBoolean.TRUE;
                    }
                }
                for (String group : NON_METAL_GROUPS) {
                    if (group.equalsIgnoreCase(aliasstr)) {
                        return TernaryBoolean.FALSE;
                    }
                }
                return TernaryBoolean.UNKNOWN;
            }
            default: {
                return TernaryBoolean.UNKNOWN;
            }
        }
    }

}
