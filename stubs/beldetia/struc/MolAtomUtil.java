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

    /** Lowest usual valence of the atom's element (1 for query atoms). */
    public static int getValenceMin(MolAtom a) {
        int[] v = valences(a.getAtno());
        return v.length == 0 ? 1 : v[0];
    }

    /** Highest usual valence of the atom's element (8 for query atoms). */
    public static int getValenceMax(MolAtom a) {
        int[] v = valences(a.getAtno());
        return v.length == 0 ? 8 : v[v.length - 1];
    }

    private static int[] valences(int atno) {
        switch (atno) {
            case 1: case 3: case 9: case 11: case 19: return new int[] {1};
            case 4: case 12: case 20: return new int[] {2};
            case 5: case 13: return new int[] {3};
            case 6: case 14: return new int[] {4};
            case 7: return new int[] {3, 5};
            case 8: return new int[] {2};
            case 15: return new int[] {3, 5};
            case 16: case 34: return new int[] {2, 4, 6};
            case 17: case 35: case 53: return new int[] {1, 3, 5, 7};
            default: return new int[0];
        }
    }

    /** Whether any of the atoms has query properties. */
    public static boolean hasAnyOfAtomsQProps(java.util.Set<MolAtom> atoms) {
        for (MolAtom a : atoms) {
            if (a.hasQProps()) {
                return true;
            }
        }
        return false;
    }

    /** The atoms of the molecule with the given atomic number. */
    public static java.util.List<MolAtom> getAtomsWithAtno(Molecule m, int atno) {
        java.util.List<MolAtom> l = new java.util.ArrayList<>();
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtno() == atno) {
                l.add(a);
            }
        }
        return l;
    }

}
