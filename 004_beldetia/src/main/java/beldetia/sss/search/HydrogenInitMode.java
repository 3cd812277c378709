/*
 * Hydrogen initialisation modes, ordered by ordinal from narrowest to broadest.
 */
package beldetia.sss.search;

public enum HydrogenInitMode {
    INITMODE_SPECIAL_HYDROGENS_ONLY,
    INITMODE_EXPLICIT,
    INITMODE_ALL;
    
    public static HydrogenInitMode getBroader(final HydrogenInitMode mode1, final HydrogenInitMode mode2) {
        // When both modes are equal, neither is broader, so mode2 is returned.
        return mode1.isBroader(mode2) ? mode1 : mode2; 
    }

    /**
     * Later constants are broader.
     */
    public boolean isBroader(final HydrogenInitMode other) {
        return this.ordinal() > other.ordinal();
    }
}
