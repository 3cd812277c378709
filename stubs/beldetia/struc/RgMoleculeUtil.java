// Stand-in for the outside toolkit (not this project's code): R-logic helpers. The R-logic int of an
// R-group holds the id of the R-group it depends on ("if this then that") in its low 16 bits and
// the rest-H flag in RLOGIC_RESTH.
package beldetia.struc;

public final class RgMoleculeUtil {
    public static final int RLOGIC_RESTH = 0x10000;

    private RgMoleculeUtil() {
    }

    public static boolean isRestH(RgMolecule m, int rgIndex) {
        return (m.getRlogic(rgIndex) & RLOGIC_RESTH) != 0;
    }

    public static int getDependency(RgMolecule m, int rgIndex) {
        return m.getRlogic(rgIndex) & 0xFFFF;
    }

    /** True when the R-group has R-logic beyond the default "at least once, no condition". */
    public static boolean hasRlogic(RgMolecule m, int rgIndex) {
        String r = m.getRlogicRange(rgIndex);
        return m.getRlogic(rgIndex) != 0 || !(r.isEmpty() || r.equals(">0"));
    }

    public static void removeRgroupBridgeReference(RgMolecule m, RgroupBridgeId id) {
        m.removeRgroupBridge(id);
    }

    /** Whether any R-group of the molecule has R-logic (occurrence range, rest-H or dependency). */
    public static boolean hasRlogic(RgMolecule m) {
        for (int i = 0; i < m.getRgroupCount(); i++) {
            if (hasRlogic(m, i)) {
                return true;
            }
        }
        return false;
    }

}
