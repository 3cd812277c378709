// Stand-in for the outside toolkit (not this project's code): kind of an atom parity (0 none, 1 tetrahedral).
package beldetia.struc;

public enum ParityType {
    NONE, TETRAHEDRAL;

    public static ParityType of(int code) {
        return code == 1 ? TETRAHEDRAL : NONE;
    }
}
