/*
 * Two ring-set choices with one-letter option strings, returned by both toString and
 * getOptionString.
 */
package beldetia.sss.search.options;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public enum SetOfSmallestRingsOption  implements HasOptionString {
    SSSR("s"),
    CSSR("c");
    
    String optionString;
    
    SetOfSmallestRingsOption(String optionString) {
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
     * Uses the same case-insensitive scan as OptionUtil, but unmatched or null text yields null
     * instead of an exception, so callers must check the result.
     */
    public static SetOfSmallestRingsOption fromString(String s) {
        for (SetOfSmallestRingsOption option : SetOfSmallestRingsOption.values()) {
            if (option.optionString.equalsIgnoreCase(s)) {
               return option; 
            }
        }
        return null;
    }    
}
