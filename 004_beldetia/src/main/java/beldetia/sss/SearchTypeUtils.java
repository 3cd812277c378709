package beldetia.sss;

/**
 * Questions on search types (2 substructure, 4 full, 5 duplicate, 7 full fragment, ...).
 */
public enum SearchTypeUtils {
    INSTANCE;

    /** Full, duplicate and full fragment search: the query must equal the (fragment of the) target. */
    public boolean isEqualitySearch(int searchType) {
        return searchType == 4 || searchType == 5 || searchType == 7;
    }

    /** Full and duplicate search: every heavy atom of the target must be matched. */
    public boolean isFullOrDuplicateSearch(int searchType) {
        return searchType == 4 || searchType == 5;
    }
}
