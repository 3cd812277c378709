// Stand-in for the outside toolkit (not this project's code): atom helpers.
package beldetia.struc;

public final class MolAtomUtil {
    private MolAtomUtil() {
    }

    public static boolean hasAtomWithType(Molecule m, int atno) {
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtno() == atno) {
                return true;
            }
        }
        return false;
    }
}
