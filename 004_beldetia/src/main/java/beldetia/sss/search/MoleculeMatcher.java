package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;

/**
 * An extra atom-level matching condition plugged into the search: it narrows the query-target
 * search map before (compareAllAtoms) and during (refine) the search.
 */
public interface MoleculeMatcher {

    void setQuery(ReadOnlySearchData searchData, MolStack molStack);

    void setTarget(ReadOnlySearchData searchData, MolStack molStack);

    void setSearchOptions(MolSearchOptions searchOptions);

    void compareAllAtoms(SearchMap currentResult);

    /**
     * Narrows the search map after query atom {@code depth} has been matched to {@code hit[depth]}.
     */
    void refine(int depth, SearchMap currentResult, int[] hit);

    /** @return true if the query hydrogen must be kept as an atom for this matcher */
    boolean isSpecialQueryH(int atomIndex, MolStack molStack);

    /** @return true if the target hydrogen must be kept as an atom for this matcher */
    boolean isSpecialTargetH(int atomIndex, MolStack molStack);
}
