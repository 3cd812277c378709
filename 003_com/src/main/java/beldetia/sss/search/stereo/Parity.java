/*
 * Lists the stereo parity states, each with a code below SIZE. It converts raw local parity
 * numbers into states, swaps a state for its opposite, and reports which states depend on
 * numbering.
 */
package beldetia.sss.search.stereo;

public enum Parity {

    ODD(0),
    EVEN(1),
    WIGGLY(2),
    UNSPEC(3),
    NON_ODD(4),
    NON_EVEN(5),
    NONE(6);

    private final int code;
    
    /**
     * Codes 0 to 6 must stay below this, because ParityMatchTable sizes its boolean matrices with
     * it and indexes them by code.
     */
    public static final int SIZE = 7;

    private Parity(int code) {
        this.code = code;
        assert code < SIZE;
        if (code >= SIZE) {
            throw new IllegalArgumentException("code: " + code + " is not less than SIZE: " + SIZE);
        }
    }

    public int getCode() {
        return code;
    }

    public boolean isLigandNumberingDependent() {
        // These four are exactly the states that getOpposite swaps; every other state maps to
        // itself.
        return this == ODD || this == EVEN || this == NON_ODD || this == NON_EVEN;
    }
    
    public Parity getOpposite() {
        switch (this) {
            case  NON_ODD: return NON_EVEN;
            case  NON_EVEN: return NON_ODD;  
            case  EVEN: return ODD;
            case  ODD: return EVEN;
            default: return this;
        }
    }
    
    public static Parity fromParityInfo(int localParity, boolean hasSuitableBonds) {
        // A zero parity becomes NONE only when there are no suitable bonds. When there are, it
        // falls through to UNSPEC, the same result as 4.
        if (!hasSuitableBonds && localParity == 0) {
            return Parity.NONE;
        }
        
        switch (localParity) {
            case 1:
                return Parity.ODD;
            case 2:
                return Parity.EVEN;
            case 0:
            case 4:
                return Parity.UNSPEC;
            case 6:
                return Parity.NON_ODD;
            case 5:
                return Parity.NON_EVEN;
            case 3:
                return Parity.WIGGLY;
            default:
                // Values outside 0 to 6 are rejected; for example, 7 throws whatever
                // hasSuitableBonds is.
                throw new IllegalArgumentException("Bad input: local parity-" + localParity + " hasSuitableBonds-" + hasSuitableBonds);
        }   
    }
}
