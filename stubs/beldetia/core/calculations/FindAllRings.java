// Stand-in for the outside toolkit (not this project's code): ring helpers.
package beldetia.core.calculations;

public final class FindAllRings {
    private FindAllRings() {
    }

    /** True for the elements that can be members of an aromatic ring (B, C, N, O, P, S, As, Se, Te). */
    public static boolean aromElements(int atno) {
        switch (atno) {
            case 5: case 6: case 7: case 8: case 15: case 16: case 33: case 34: case 52:
                return true;
            default:
                return false;
        }
    }
}
