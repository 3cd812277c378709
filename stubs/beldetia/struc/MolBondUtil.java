// Stand-in for the outside toolkit (not this project's code): bond helpers.
package beldetia.struc;

public final class MolBondUtil {
    private MolBondUtil() {
    }

    /** Whether the molecule has a bond of the given type. */
    public static boolean hasBondWithType(Molecule m, int type) {
        for (int i = 0; i < m.getBondCount(); i++) {
            if (m.getBond(i).getType() == type) {
                return true;
            }
        }
        return false;
    }
}
