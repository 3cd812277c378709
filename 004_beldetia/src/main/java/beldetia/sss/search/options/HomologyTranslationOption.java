package beldetia.sss.search.options;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public enum HomologyTranslationOption implements HasOptionString {
	/** Every target atom is checked if it can be homologous with any query atom */
    ALL("a"),
    /** Only marked target atoms are checked if they can be homologous with any query atom. */
    MARKED("m"),
    /** No homology is taken into account on the target side during substructure search. */
    NONE("n");
    
    String optionString;
    
    HomologyTranslationOption(String optionString) {
        this.optionString = optionString;
    }
    
    /**
     * Returns the option string, not the constant name, so valueOf(toString()) fails. Use
     * fromString to go back from the string.
     */
    public String toString() {
        return optionString;
    }
    
    /**
     * Unknown or null input throws IllegalArgumentException rather than returning null.
     */
    public static HomologyTranslationOption fromString(String s) {
        return OptionUtil.fromOptionString(HomologyTranslationOption.class, s);
    }

    @Override
    public String getOptionString() {
        return optionString;
    }    
}
