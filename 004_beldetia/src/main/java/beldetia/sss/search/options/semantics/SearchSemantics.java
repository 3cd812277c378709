package beldetia.sss.search.options.semantics;

/**
 * Hydrogen-matching rules that differ between MDL and Daylight query conventions.
 */
public interface SearchSemantics {

    /**
     * true - MDL
     * false - Daylight
     */
    boolean notListContainsHImplicitly();


    /**
     * Whether hydrogen related properties are compared with equality.
     */
    boolean isHPropCompareWithEquals();


    /**
     * true - MDL
     * false - Daylight
     */
    boolean canAnyMatchToSpecialH();
}
