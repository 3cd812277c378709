package beldetia.sss.search;

import com.google.common.annotations.Beta;

/**
 * A static forwarder that holds no state and does not check searchType.
 */
@Beta
public class LegacySearchOptionsModifier {

    /**
     * Sets the search type through the options' legacy setter.
     */
    static public void setSearchType0(SearchOptions searchOptions, int searchType) {
        searchOptions.setSearchType0(searchType);
    }
}
