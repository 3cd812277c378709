package com.beldetia.util.search;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Provides methods for determining the exact properties of search query atoms.
 *
 */
public final class AtomTypeClassifier {
    /**
     * Alias strings are matched against the atom's alias ignoring case. Only G17 counts as
     * halogen; every other group from G1 to G18 definitely excludes halogens.
     */
    private static final String[] HALOGEN_GROUPS = {"G17"};
    private static final String[] NON_HALOGEN_GROUPS = {"G1", "G2", "G3", "G4", "G5", "G6", "G7", "G8", "G9", "G10", "G11", "G12", "G13", "G14", "G15", "G16", "G18"};
    /**
     * G1 and G13 to G15 are in neither metal list, so those aliases leave isMetal at UNKNOWN.
     */
    private static final String[] METAL_GROUPS = {"G2", "G3", "G4", "G5", "G6", "G7", "G8", "G9", "G10", "G11", "G12"};
    private static final String[] NON_METAL_GROUPS = {"G16", "G17", "G18"};

    /**
     * Returns {@code true} if the given atom has a valid chemical type (its atomic number
     * is in the range 1..118).
     *
     * @param atom the search query atom to check.
     * @return {@code true} if the atom has a valid chemical type, {@code false} otherwise.
     */
    public static boolean isChemicalAtom(MolAtom atom) {
        return isChemicalAtom(atom.getAtno());
    }

    /**
     * Returns {@code true} if the given atomic number represents a chemical atom type.
     *
     * @param atno an atomic number.
     * @return {@code true} if the atomic number represents a valid chemical atom type, {@code false} otherwise.
     */
    public static boolean isChemicalAtom(int atno) {
        // Both bounds are inclusive: 1 and 118 are chemical, 0 and 119 are not.
        return 1 <= atno && atno <= 118;
    }

    /**
     * Returns whether the search atom definitely represents the given atom type. An atom
     * with a valid chemical atomic number represents the type only if the numbers are equal.
     * An atom list represents the type definitely if all of its entries are of that type,
     * and definitely not if none of them is. A negated atom list definitely excludes the
     * types it contains. A special query atom whose symbol denotes a known generic query
     * atom definitely excludes the types that the generic query atom does not represent.
     * Any other case results in {@code UNKNOWN}.
     *
     * @param atom     the search atom to check.
     * @param chemType the atom type to query.
     * @return {@code TRUE} if the search atom definitely represents the given atom type,
     * {@code FALSE} if it definitely does not, {@code UNKNOWN} otherwise.
     * @throws IllegalArgumentException if the given chemical atom type is invalid.
     */
    public static TernaryBoolean isSpecifiedAtom(MolAtom atom, int chemType) {
        // The argument is checked first, so an invalid type throws even for an atom whose answer
        // would otherwise be known.
        if (!isChemicalAtom(chemType)) {
            throw new IllegalArgumentException("Illegal atom type argument: " + chemType);
        }
        int atNo = atom.getAtno();
        if (isChemicalAtom(atNo)) {
            return TernaryBoolean.valueOf(atNo == chemType);
        }
        // Any other atomic number goes to the rules below; values not listed give UNKNOWN.
        switch (atNo) {
            case 128: {
                int[] list = atom.getList();
                // found records whether any entry equals the type, all whether every entry does.
                // An empty list leaves found false and gives FALSE, and duplicate entries don't
                // change the outcome. Example, querying 6: {6, 6} gives TRUE, {6, 7} UNKNOWN, {7,
                // 8} FALSE.
                boolean found = false, all = true;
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
            }
            case 129: {
                int[] notList = atom.getList();
                // A listed type is excluded. An unlisted type may still match, hence UNKNOWN, and
                // an empty list gives UNKNOWN for every type.
                for (int t : notList) {
                    if (t == chemType) {
                        return TernaryBoolean.FALSE;
                    }
                }
                return TernaryBoolean.UNKNOWN;
            }
            case 131:
            case 132:
            case 136: {
                // The symbol is looked up ignoring case, and an unknown or null symbol gives
                // UNKNOWN. This branch can rule a type out but never returns TRUE.
                GenericQueryAtom qa = GenericQueryAtomHandler.fromSymbol(atom.getSymbol());
                if (qa == null || qa.isRepresentedAtomType(chemType)) {
                    return TernaryBoolean.UNKNOWN;
                }
                return TernaryBoolean.FALSE;
            }
            default:
                return TernaryBoolean.UNKNOWN;
        }
    }

    /**
     * Determines whether the given search atom definitely represents a hydrogen atom. This method
     * is a shortcut for calling {@code isSpecifiedAtom(atom, 1)}.
     *
     * @param atom the search query atom to check.
     * @return {@code TRUE} if the given search atom definitely represents a hydrogen atom,
     * {@code FALSE} if it definitely does not represent a hydrogen atom, {@code UNKNOWN}
     * otherwise.
     * @see #isSpecifiedAtom(MolAtom, int)
     */
    public static TernaryBoolean isHydrogen(MolAtom atom) {
        return isSpecifiedAtom(atom, 1);
    }

    /**
     * Determines whether the given search atom definitely represents a carbon atom. This method
     * is a shortcut for calling {@code isSpecifiedAtom(atom, 6)}.
     *
     * @param atom the search query atom to check.
     * @return {@code TRUE} if the given search atom definitely represents a carbon atom,
     * {@code FALSE} if it definitely does not represent a carbon atom, {@code UNKNOWN} otherwise.
     * @see #isSpecifiedAtom(MolAtom, int)
     */
    public static TernaryBoolean isCarbon(MolAtom atom) {
        return isSpecifiedAtom(atom, 6);
    }

    /**
     * Determines whether the given search atom definitely represents a heteroatom. Note that
     * this method only determines, whether the given search atom certainly does not represent
     * a hydrogen or a carbon atom.
     *
     * @param atom the search query atom to check.
     * @return {@code TRUE} if the given search atom definitely does not represent a hydrogen or carbon atom,
     * {@code FALSE} if it definitely represents a hydrogen or carbon atom, {@code UNKNOWN} otherwise.
     */
    public static TernaryBoolean isHetero(MolAtom atom) {
        return TernaryBoolean.not(TernaryBoolean.or(AtomTypeClassifier.isCarbon(atom), AtomTypeClassifier.isHydrogen(atom)));
    }

    /**
     * Determines whether the given search atom definitely represents a halogen atom. An atom
     * list is a halogen if all of its entries are halogens, and not a halogen if none of them
     * is. For special query atoms, the symbol "X" is regarded as a halogen, the symbols "M"
     * and "MH" as non-halogens, and periodic group aliases ("G1".."G18") are also respected.
     *
     * @param atom the search query atom to check.
     * @return {@code TRUE} if the given search atom definitely represents a halogen atom,
     * {@code FALSE} if it definitely does not represent a halogen atom, {@code UNKNOWN} otherwise.
     */
    public static TernaryBoolean isHalogen(MolAtom atom) {
        int atNo = atom.getAtno();
        if (isChemicalAtom(atNo)) {
            return TernaryBoolean.valueOf(PeriodicSystem.isHalogen(atNo));
        }
        switch (atNo) {
            case 128: {
                int[] list = atom.getList();
                // Same found/all rule as in isSpecifiedAtom, applied to halogen membership; an
                // empty list gives FALSE.
                boolean found = false, all = true;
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
            }
            // The list entries are not examined here, so the result is UNKNOWN even when every
            // entry is a halogen.
            case 129:
                return TernaryBoolean.UNKNOWN;
            case 131:
            case 132:
            case 136: {
                String symbol = atom.getSymbol();
                // Symbol checks take precedence over the alias, so "X" returns TRUE whatever the
                // alias is. "XH" is not tested here and is decided by the alias alone.
                if ("X".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.TRUE;
                } else if ("M".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                } else if ("MH".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }
                // equalsIgnoreCase on a constant receiver returns false for a null alias, so an
                // atom without an alias ends at UNKNOWN.
                String aliasStr = atom.getAliasstr();
                for (String groupStr : HALOGEN_GROUPS) {
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.TRUE;
                    }
                }
                for (String groupStr : NON_HALOGEN_GROUPS) {
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.FALSE;
                    }
                }
                return TernaryBoolean.UNKNOWN;
            }
            default:
                return TernaryBoolean.UNKNOWN;
        }
    }

    /**
     * Determines whether the given search atom definitely represents a metal atom. An atom
     * list is a metal if all of its entries are metals, and not a metal if none of them
     * is. For special query atoms, the symbol "M" is regarded as a metal, the symbols "X"
     * and "XH" as non-metals, and periodic group aliases ("G2".."G12", "G16".."G18") are
     * also respected.
     *
     * @param atom the search query atom to check.
     * @return {@code TRUE} if the given search atom definitely represents a metal atom,
     * {@code FALSE} if it definitely does not represent a metal atom, {@code UNKNOWN} otherwise.
     */
    public static TernaryBoolean isMetal(MolAtom atom) {
        int atNo = atom.getAtno();
        if (isChemicalAtom(atNo)) {
            return TernaryBoolean.valueOf(PeriodicSystem.isMetal(atNo));
        }
        switch (atNo) {
            case 128: {
                int[] list = atom.getList();
                // Same found/all rule applied to metal membership; an empty list gives FALSE.
                boolean found = false, all = true;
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
            }
            // The list entries are not examined, so the result stays UNKNOWN even when every entry
            // is a metal.
            case 129:
                return TernaryBoolean.UNKNOWN;
            case 131:
            case 132:
            case 136: {
                String symbol = atom.getSymbol();
                // "M" wins over any alias. "MH" is not tested here and is decided by the alias
                // alone.
                if ("M".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.TRUE;
                } else if ("X".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                } else if ("XH".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }
                String aliasStr = atom.getAliasstr();
                for (String groupStr : METAL_GROUPS) {
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.TRUE;
                    }
                }
                for (String groupStr : NON_METAL_GROUPS) {
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.FALSE;
                    }
                }
                return TernaryBoolean.UNKNOWN;
            }
            default:
                return TernaryBoolean.UNKNOWN;
        }
    }

}
