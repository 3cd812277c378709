// Stand-in for the outside toolkit (not this project's code): parity values by their int codes
// (0 none, 1 odd, 2 even, 3 either/wiggly, 4 unspecified, 5 non-even, 6 non-odd).
package beldetia.struc;

public enum ParityValue {
    NONE, ODD, EVEN, EITHER, UNSPEC, NON_EVEN, NON_ODD;

    public int getInt() {
        return ordinal();
    }

    public static ParityValue of(int code) {
        return code >= 0 && code < values().length ? values()[code] : NONE;
    }

    public static ParityValue forInt(int code) {
        return of(code);
    }

    /** Odd and even swapped (also non-odd and non-even); other values stay. */
    public static ParityValue getOpposite(ParityValue p) {
        switch (p) {
            case ODD: return EVEN;
            case EVEN: return ODD;
            case NON_EVEN: return NON_ODD;
            case NON_ODD: return NON_EVEN;
            default: return p;
        }
    }

}
