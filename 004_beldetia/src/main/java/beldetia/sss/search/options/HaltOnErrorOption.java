/*
 * Three-valued halt-on-error setting, with each constant tied to a one-letter option string
 * returned by both toString and getOptionString.
 */
package beldetia.sss.search.options;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public enum HaltOnErrorOption implements HasOptionString {
    DEFAULT("d"),
    YES("y"),
    NO("n");
    
    String optionString;
    
    HaltOnErrorOption(String optionString) {
        this.optionString = optionString;
    }
    
    public String toString() {
        return optionString;
    }

    @Override
    public String getOptionString() {
        return optionString;
    }    
    
    /**
     * Matching ignores case, so "Y" gives YES; unknown text or null returns null instead of
     * throwing.
     */
    public static HaltOnErrorOption fromString(String s) {
        for (HaltOnErrorOption option : HaltOnErrorOption.values()) {
            if (option.optionString.equalsIgnoreCase(s)) {
                return option;
            }
        }
        return null;        
    }
}
