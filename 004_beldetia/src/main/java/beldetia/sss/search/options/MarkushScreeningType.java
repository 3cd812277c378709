/*
 * Two Markush screening kinds, each with a two-letter option string.
 */
package beldetia.sss.search.options;

public enum MarkushScreeningType implements HasOptionString {
    FINGERPRINT("fp"), ATOMSTAT("as");
    
    String optionString;
    
    MarkushScreeningType(String str) {
        optionString = str;
    }
    
    public String toString() {
        return optionString;
    }

    @Override
    public String getOptionString() {
        return optionString;
    }

    /**
     * Delegates to OptionUtil, so matching ignores case, and unknown or null text throws
     * IllegalArgumentException.
     */
    public static MarkushScreeningType fromString(final String s) throws IllegalArgumentException {
        return OptionUtil.fromOptionString(MarkushScreeningType.class, s);
    }    
}
