/*
 * Maps special query atom symbols to objects that test whether an atomic number is covered by that
 * symbol. A static table, filled once at class load, holds eight fixed symbols plus periodic
 * groups 1 to 18. Each group is stored under two keys that share one object. Callers pass a symbol
 * to fromSymbol and then query isRepresentedAtomType on the result.
 */
package com.beldetia.util.search;

import beldetia.core.ChemConst;
import beldetia.struc.PeriodicSystem;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides static methods for conversion of special generic query atom symbols
 * to {@link GenericQueryAtom}s.
 *
 */
public final class GenericQueryAtomHandler {
    private static final Map<String, GenericQueryAtom> GENERIC_ATOMS;

    /**
     * Returns the generic query atom object associated with the given symbol
     * or {@code null} if no generic query atom is associated with the symbol.
     *
     * @param symbol the special atom symbol string.
     * @return the object of corresponding generic query atom.
     */
    public static GenericQueryAtom fromSymbol(String symbol) {
        // A null symbol yields null, the same result as an unknown symbol.
        if (symbol == null) {
            return null;
        }
        // Upper-casing lets lowercase input match, e.g. "qh" finds QH and "g17" finds the "G17"
        // entry.
        return GENERIC_ATOMS.get(symbol.toUpperCase());
    }

    private static final GenericQueryAtom X
            = new GenericQueryAtom("X") {
        public boolean isRepresentedAtomType(int t) {
            // Matches exactly four atomic numbers; XH below adds 1 to this set.
            return t == 9 || t == 17 || t == 35 || t == 53;
        }
    };

    private static final GenericQueryAtom A
            = new GenericQueryAtom("A") {
        public boolean isRepresentedAtomType(int t) {
            // With inputs in 1..118, only atomic number 1 is excluded.
            return t > 1;
        }
    };

    private static final GenericQueryAtom Q
            = new GenericQueryAtom("Q") {
        public boolean isRepresentedAtomType(int t) {
            // Excludes 1 and 6, so asking for 6 with "Q" gives false.
            return t > 1 && t != 6;
        }
    };

    private static final GenericQueryAtom M
            = new GenericQueryAtom("M") {
        public boolean isRepresentedAtomType(int t) {
            return PeriodicSystem.isMetal(t);
        }
    };

    private static final GenericQueryAtom XH
            = new GenericQueryAtom("XH") {
        public boolean isRepresentedAtomType(int t) {
            return t == 9 || t == 17 || t == 35 || t == 53 || t == 1;
        }
    };

    private static final GenericQueryAtom AH
            = new GenericQueryAtom("AH") {
        public boolean isRepresentedAtomType(int t) {
            // Every positive atomic number matches, so 1 is included, unlike A.
            return t > 0;
        }
    };

    private static final GenericQueryAtom QH
            = new GenericQueryAtom("QH") {
        public boolean isRepresentedAtomType(int t) {
            return t > 0 && t != 6;
        }
    };

    private static final GenericQueryAtom MH
            = new GenericQueryAtom("MH") {
        public boolean isRepresentedAtomType(int t) {
            return PeriodicSystem.isMetal(t) || t == 1;
        }
    };

    /**
     * Implementation of periodic system element groups.
     *
     */
    static class GroupQueryAtom extends GenericQueryAtom {
        private final int groupId;

        GroupQueryAtom(int groupId) {
            // Produces symbols such as "G_{17}"; the static block also registers the plain "G17"
            // key.
            super("G_{" + groupId + "}");
            this.groupId = groupId;
        }

        @Override
        public boolean isRepresentedAtomType(int t) {
            return ChemConst.getColumn(t) == groupId;
        }
    }

    static {
        // This block must come after the constant declarations, because static initialisers run in
        // textual order and earlier constants would still be null here.
        GENERIC_ATOMS = new HashMap<>(32);
        GENERIC_ATOMS.put(X.getSymbol(), X);
        GENERIC_ATOMS.put(A.getSymbol(), A);
        GENERIC_ATOMS.put(Q.getSymbol(), Q);
        GENERIC_ATOMS.put(M.getSymbol(), M);
        GENERIC_ATOMS.put(XH.getSymbol(), XH);
        GENERIC_ATOMS.put(AH.getSymbol(), AH);
        GENERIC_ATOMS.put(QH.getSymbol(), QH);
        GENERIC_ATOMS.put(MH.getSymbol(), MH);
        for (int groupId = 1; groupId <= 18; groupId++) {
            GroupQueryAtom gqa = new GroupQueryAtom(groupId);
            GENERIC_ATOMS.put(gqa.getSymbol(), gqa);
            // Both keys point to the same object, so "G_{5}" and "G5" behave identically.
            GENERIC_ATOMS.put("G" + groupId, gqa);
        }
    }
}
