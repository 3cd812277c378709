package beldetia.sss.search;

/**
 * Represents one of 6 possible global representations of local atom parities. <br><br>
 * 
 * <B>Design note:</B><br>
 * Local parity info is different from global parity info in that global must capture geometric aspects
 * as well (i.e. neighbor order, neighbor precedence for "pseudo" chirality etc.
 */
public enum Parity {
    // order is significant: representing permutations from the fixed local representation
    ODD(0), EVEN(1), WIGGLY(2), UNSPEC(3), 
    NON_ODD(4), NON_EVEN(5), 
    NONE(6);   // NONE means no stereo search
    
    private final int code;
    /**
     * Must equal the number of constants, because ParityMatchTable sizes its matrices from it.
     */
    public static final int SIZE = 7;
    
    private Parity(final int code) {
        this.code = code;
        assert code < SIZE;
        // The assert runs only with -ea, so this check keeps the limit in force either way.
        // ParityMatchTable indexes 7x7 arrays by code.
        if (code >= SIZE) {
            throw new IllegalArgumentException("code: " + code + " is not less than SIZE: " + SIZE);
        }
    }
    public int getCode() {
        return this.code;
    }
    // is this parity representation dependent on the atom numbering of the stereo center
    public boolean isLigandNumberingDependent() {
        return this == ODD || this == EVEN || this == NON_ODD || this == NON_EVEN; 
    }
    // this parity representation when the atom numbering of the stereo center is reversed. 
    public Parity getOpposite() {
        switch(this) {
        case ODD:
            return EVEN;
        case EVEN:
            return ODD;
        case NON_ODD:
            return NON_EVEN;
        case NON_EVEN:
            return NON_ODD;
        default:
            // other parities representation are numbering independent. 
            return this;
        }
    }
    /**
     * Maps local parity codes to global ones. Code 0 gives NONE when there are no suitable bonds;
     * otherwise it falls through to UNSPEC. Codes 5 and 6 map to NON_EVEN and NON_ODD, the reverse
     * of their enum order. Any other code throws.
     */
    public static Parity fromParityInfo(int localParity, boolean hasSuitableBonds) {
        if (!hasSuitableBonds && localParity == 0) { 
            return NONE;
        }
        switch(localParity) {
        case 0:
            // invalid stereo nodes found by search yield parity none. 
            // these nodes are handled as unspec nodes. 
        case 4: return UNSPEC;
        case 1: return ODD;
        case 2: return EVEN;
        case 3: return WIGGLY;
        case 5: return NON_EVEN;
        case 6: return NON_ODD;
        default:
            throw new IllegalArgumentException("Bad input: local parity-" + localParity + " hasSuitableBonds-"
                    + hasSuitableBonds);
        }
    }
}
