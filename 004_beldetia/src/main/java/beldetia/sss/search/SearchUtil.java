package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Search helpers.
 */
public final class SearchUtil {

    /** The plain bond types (single, double, triple, aromatic, coordination, hydrogen) each bond type stands for, as bits. */
    private static final int[] BOND_TYPE_SETS = {
        0b11110, 0b10, 0b100, 0b1000, 0b10000, 0b110, 0b10010, 0b10100, 0b10110, 1 << 9, 1 << 10
    };

    private SearchUtil() {
    }

    /** True when the two bond types (plain or query) can stand for the same plain bond type. */
    public static boolean areMatchingBondTypes(int type1, int type2) {
        return areMatchingBondTypes(type1, type2, false);
    }

    /** As above; with exact set, only equal types match. */
    public static boolean areMatchingBondTypes(int type1, int type2, boolean exact) {
        if (exact || type1 < 0 || type2 < 0 || type1 >= BOND_TYPE_SETS.length || type2 >= BOND_TYPE_SETS.length) {
            return type1 == type2;
        }
        return (BOND_TYPE_SETS[type1] & BOND_TYPE_SETS[type2]) != 0;
    }

    /**
     * The stereo of an atom with the given parity: the parity (1 odd, 2 even) when defined; for
     * parity 3 (either) 3 when a wavy bond starts at the atom, else 0 (not given).
     */
    public static int getAtomStereo(MolAtom atom, int parity) {
        if (parity == 1 || parity == 2) {
            return parity;
        }
        for (MolBond bond : atom.getBondArray()) {
            if (bond.getAtom1() == atom && (bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY) {
                return 3;
            }
        }
        return 0;
    }
}
