/*
 * Makes the listed target atoms unavailable to the query in a substructure search. Only the target
 * MolStack is needed; setTarget stores it and must be called before compareAllAtoms, and the other
 * matcher callbacks do nothing or return false.
 */
package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.searchmap.SearchMap;

public class ExcludedAtomsMatcher implements MoleculeMatcher {
    // these atomindices refer to the target atoms
    private final int[] excludedTargetAtoms;

    private MolStack targetMolStack;

    @Override
    public void setTarget(ReadOnlySearchData targetSearchData, MolStack molStack) {
        this.targetMolStack = molStack;
    }

    /**
     *
     * @param excludedTargetAtoms the indices of excluded target atoms in the BASEMOLSEARCH_INPUT layer.
     *
     */
    public ExcludedAtomsMatcher(int[] excludedTargetAtoms) {
        this.excludedTargetAtoms = excludedTargetAtoms;
    }

    @Override
    public void setQuery(ReadOnlySearchData querySearchData, MolStack molStack) {
    }

    @Override
    public void setSearchOptions(MolSearchOptions searchOptions) {
    }

    @Override
    public void compareAllAtoms(SearchMap map) {
        int queryAtomCount = map.getQueryAtomCount();
        // With no query atoms there is nothing to restrict, and the mapper is not even looked up.
        if (queryAtomCount == 0) {
            return;
        }
        // Converts the excluded indices from the input layer into the search-internal indices the
        // SearchMap uses.
        MolStackMapper mapper = targetMolStack.getMapper(MolStack.LayerName.BASEMOLSEARCH_INPUT, MolStack.LayerName.SEARCH_INTERNAL);
        for (int i = 0; i < excludedTargetAtoms.length; i++) {
            int idx = mapper.getIndex(excludedTargetAtoms[i]);
            // A result of -1 means the excluded atom has no internal counterpart, so it is
            // skipped.
            if (idx != -1) {
                // Applied once per mapped excluded atom; a duplicate in excludedTargetAtoms just
                // repeats the same two calls.
                map.clearColumnExcept(0, idx);
                map.clearMapWithoutStack(0, idx);
            }
        }
    }

    @Override
    public boolean isSpecialQueryH(int atomInd, MolStack molStack) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(int atomInd, MolStack molStack) {
        return false;
    }

    @Override
    public void refine(int depth, SearchMap map, int[] idxAlgOnly) {
        //nothing to do
    }
    
}
