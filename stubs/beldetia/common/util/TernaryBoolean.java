// Stand-in for the outside toolkit (not this project's code): three-valued logic (true, false, unknown).
package beldetia.common.util;

public enum TernaryBoolean {
    FALSE, TRUE, UNKNOWN;

    public static TernaryBoolean valueOf(boolean b) {
        return b ? TRUE : FALSE;
    }

    public static TernaryBoolean not(TernaryBoolean a) {
        return a == UNKNOWN ? UNKNOWN : valueOf(a == FALSE);
    }

    public static TernaryBoolean or(TernaryBoolean a, TernaryBoolean b) {
        return a == TRUE || b == TRUE ? TRUE : a == UNKNOWN || b == UNKNOWN ? UNKNOWN : FALSE;
    }

    public boolean isTrue() {
        return this == TRUE;
    }

    public boolean canBeTrue() {
        return this != FALSE;
    }
}
