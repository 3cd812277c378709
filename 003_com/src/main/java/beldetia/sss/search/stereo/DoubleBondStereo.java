/*
 * Enumerates double bond stereo states, each with a fixed int code below SIZE, and translates raw
 * bond stereo flag values into those states.
 */
package beldetia.sss.search.stereo;

public enum DoubleBondStereo {
    NONE(0),
    CIS(1),
    TRANS(2),
    NON_CIS(3),
    NON_TRANS(4),
    UNSPEC(5);
    
    private final int code;
    
    /**
     * Counts the constants; the codes 0 to 5 must each stay below it.
     */
    public static final int SIZE = 6; 
   
    private DoubleBondStereo(int code) {
        this.code = code;
        assert code < SIZE;
        // This check still rejects a code of SIZE or more when assertions are disabled.
        if (code >= SIZE)
            throw new IllegalArgumentException(
                            "code: " + code + " is not less than SIZE: " + SIZE);
    }
    
    public int getCode() {
        return code;
    }

    /**
     * Maps a bond stereo flag value to the corresponding double bond stereo,
     * or returns null for unknown values.
     */
    public static DoubleBondStereo fromStereoConstants(int stereoInfo) {
        // Two different flag values both yield UNSPEC, and any value not listed returns null, so
        // callers must handle null.
        switch(stereoInfo) {
            case 192:
                return UNSPEC;
            case 448:
                return UNSPEC;
            case 64:
                return TRANS;
            case 128:
                return CIS;
            case 384:
                return NON_TRANS;
            case 320:
                return NON_CIS;
            case 0:
                return NONE;
            default:
                return null;
        }
    }
}
