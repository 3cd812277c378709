/*
 * A matcher that acts only when the target molecule is a Supergraph. When all atoms are compared,
 * it clears the search-map entries for each target atom that the supergraph marks as a homology
 * conversion result. Its other matcher hooks do nothing and always return false.
 */
package beldetia.sss.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;

class ConvertibleHomologyEqualTranslationMatcher implements MoleculeMatcher {

    private Supergraph target = null;
    private ReadOnlySearchData targetSearchData;

    @Override
    public void setTarget(ReadOnlySearchData targetSearchData, MolStack targetMolStack) {
        if (targetSearchData.getMolecule() instanceof Supergraph) {
            target = (Supergraph) targetSearchData.getMolecule();
            this.targetSearchData = targetSearchData;
        } else {
            // With assertions disabled, a non-Supergraph target leaves target null, so
            // compareAllAtoms returns without touching the map.
            assert false : getClass().getName() + " wasn't set a Supergraph target.";
        }
    }

    @Override
    public void setQuery(ReadOnlySearchData querySearchData, MolStack queryMolStack) {
    }

    @Override
    public void setSearchOptions(MolSearchOptions searchOptions) {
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
    }

    @Override
    public void compareAllAtoms(SearchMap map) {
        if (target == null) { // not a Supergraph target
            return;
        }

        for (int matomInd = 0; matomInd < targetSearchData.getAtomCount(); matomInd++) {
            // A negative index means the atom has no supergraph counterpart, so it is skipped.
            int sgInd = targetSearchData.getInnerToRearrangedMap(matomInd);
            if (sgInd >= 0 && target.isHomologyConversionResult(sgInd, false)) {
                // The two calls run in this order for every marked atom, and together they remove
                // that target atom's entries from the search map.
                map.clearColumnExcept(0, matomInd);
                map.clearMap(0, matomInd);
            }
        }
    }
}
