/*
 * Keeps one shared matcher object per generic query atom symbol in a static map and returns it by
 * symbol; AtomTypeClassifier.isSpecifiedAtom calls fromSymbol and uses isRepresentedAtomType to
 * choose between UNKNOWN and FALSE. Static fields initialise in textual order, so the map and the
 * named matchers must stay declared above the static block that fills the map.
 */
package com.beldetia.search.util;

import beldetia.core.ChemConst;
import beldetia.struc.PeriodicSystem;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents generic query atoms in MarvinSketch.
 * Generic query atoms of interest have symbols of the form {@code Gi}, i from [1, 18]
 * and {@code A}, {@code AH}, {@code M}, {@code MH}, {@code Q}, {@code QH},
 * {@code X}, {@code XH}.
 */
public final class GenericQueryAtomHandler {

    public static GenericQueryAtom fromSymbol(String symbol) {
        if (symbol == null) {
            return null;
        }
        // Keys are stored upper case, so lookup ignores case: "xh" finds XH and "g17" finds group
        // 17. A symbol with no entry returns null, as a null symbol does.
        return GENERIC_ATOMS.get(symbol.toUpperCase());
    }

    /**
     * After the static block this holds 44 keys: the 8 named symbols plus 2 keys for each of the
     * 18 groups.
     */
    private static final Map<String, GenericQueryAtom> GENERIC_ATOMS
            = new HashMap<String, GenericQueryAtom>(32);

    private static final GenericQueryAtom X = new GenericQueryAtom("X") {
        @Override
        public boolean isRepresentedAtomType(int atomicNumber) {
            // Atomic number 85 is excluded here even when PeriodicSystem counts it as a halogen;
            // XH applies the same exclusion.
            return PeriodicSystem.isHalogen(atomicNumber) && atomicNumber != 85;
        }
    };

    private static final GenericQueryAtom A = new GenericQueryAtom("A") {
        @Override
        public boolean isRepresentedAtomType(int atomicNumber) {
            // Any atomic number of 2 or more matches, so hydrogen is left out, as are 0 and
            // negative values.
            return atomicNumber > 1;
        }
    };

    private static final GenericQueryAtom Q = new GenericQueryAtom("Q") {
        @Override
        public boolean isRepresentedAtomType(int atomicNumber) {
            // not H and not C -> heteroatoms
            return atomicNumber > 0 && atomicNumber != 1 && atomicNumber != 6;
        }
    };

    private static final GenericQueryAtom M = new GenericQueryAtom("M") {
        @Override
        public boolean isRepresentedAtomType(int atomicNumber) {
            return PeriodicSystem.isMetal(atomicNumber);
        }
    };

    private static final GenericQueryAtom XH = new GenericQueryAtom("XH") {
        @Override
        public boolean isRepresentedAtomType(int atomicNumber) {
            return (PeriodicSystem.isHalogen(atomicNumber) && atomicNumber != 85)
                    || atomicNumber == 1;
        }
    };

    private static final GenericQueryAtom AH = new GenericQueryAtom("AH") {
        @Override
        public boolean isRepresentedAtomType(int atomicNumber) {
            return atomicNumber > 0;
        }
    };

    private static final GenericQueryAtom QH = new GenericQueryAtom("QH") {
        @Override
        public boolean isRepresentedAtomType(int atomicNumber) {
            return atomicNumber != 6 && atomicNumber > 0;
        }
    };

    private static final GenericQueryAtom MH = new GenericQueryAtom("MH") {
        @Override
        public boolean isRepresentedAtomType(int atomicNumber) {
            return PeriodicSystem.isMetal(atomicNumber) || atomicNumber == 1;
        }
    };

    static {
        GENERIC_ATOMS.put(X.getSymbol(), X);
        GENERIC_ATOMS.put(A.getSymbol(), A);
        GENERIC_ATOMS.put(Q.getSymbol(), Q);
        GENERIC_ATOMS.put(M.getSymbol(), M);
        GENERIC_ATOMS.put(XH.getSymbol(), XH);
        GENERIC_ATOMS.put(AH.getSymbol(), AH);
        GENERIC_ATOMS.put(QH.getSymbol(), QH);
        GENERIC_ATOMS.put(MH.getSymbol(), MH);
        // The same GroupQueryAtom is put under two keys, for example "G_{3}" and "G3", so both
        // spellings return one instance.
        for (int group = 1; group <= 18; group++) {
            GroupQueryAtom atom = new GroupQueryAtom(group);
            GENERIC_ATOMS.put(atom.getSymbol(), atom);
            GENERIC_ATOMS.put("G" + group, atom);
        }
    }

    static class GroupQueryAtom extends GenericQueryAtom {

        private final int group;

        GroupQueryAtom(int group) {
            super("G_{" + group + "}");
            this.group = group;
        }

        @Override
        public boolean isRepresentedAtomType(int atomicNumber) {
            // Membership depends only on ChemConst.getColumn, so the element matches when its
            // column equals the group number, 1 to 18.
            return ChemConst.getColumn(atomicNumber) == group;
        }

    }

}
