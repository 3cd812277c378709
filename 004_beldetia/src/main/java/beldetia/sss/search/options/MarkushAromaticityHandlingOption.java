/*
 * Beta choices for handling aromaticity in Markush matching, each keyed by a lowercase option
 * string; OPTION_NAME_STRING names the option these values belong to.
 */
package beldetia.sss.search.options;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.annotations.Beta;

@PublicAPI
@Beta
public enum MarkushAromaticityHandlingOption implements HasOptionString {
    
    /**
     * No parser is declared here; OptionUtil.fromOptionString can resolve these strings because
     * the enum implements HasOptionString.
     */
    MATCH_AMBIG_IF_POSSIBLE("ifpossible"),
    KEKULE_MATCH_AMBIG("kekule"),
    ALL_MATCH_AMBIG("all");
    
    public static final String OPTION_NAME_STRING = "markushAromHandling"; 
    
    private String optionString;
    
    private MarkushAromaticityHandlingOption(String optstr) {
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
