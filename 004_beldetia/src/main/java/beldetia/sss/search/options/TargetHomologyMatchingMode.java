/*
 * Target homology matching modes keyed by the strings "all" and "excludeXX"; OPTION_NAME_STRING
 * names the option they belong to.
 */
package beldetia.sss.search.options;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public enum TargetHomologyMatchingMode implements HasOptionString {

    ALL("all"),
    EXCLUDE_XX("excludeXX");
    
    public static final String OPTION_NAME_STRING = "targetHomologyMatchingMode";
    
    /**
     * No parser is declared here; OptionUtil.fromOptionString resolves these strings ignoring
     * case.
     */
    private String optionString;
    
    private TargetHomologyMatchingMode(String optstr) {
        this.optionString = optstr;
    }

    @Override
    public String toString() {
        return optionString;
    }
    
    @Override
    public String getOptionString() {
        return optionString;
    }

}
