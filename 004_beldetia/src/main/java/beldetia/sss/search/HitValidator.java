package beldetia.sss.search;

import beldetia.sss.SearchTypeUtils;
import beldetia.sss.search.model.ReadOnlySearchData;

import com.google.common.primitives.Ints;

/**
 * Class for validating whether the atom hit satisfies the search constraints. 
 */
public class HitValidator {
    
    private ReadOnlySearchData querySearchData;
    
    private ReadOnlySearchData targetSearchData;
    
    private MolSearchOptions searchOptions;
    
    public HitValidator(ReadOnlySearchData querySearchData, ReadOnlySearchData targetSearchData, MolSearchOptions searchOptionsAlgOnly) {
        this.searchOptions = searchOptionsAlgOnly;
        this.targetSearchData = targetSearchData;
        this.querySearchData = querySearchData;
    }
    
    /**
     * Validates the single atom hit.
     * 
     * @param searchHit the atom hit
     * @return true, if hit is valid.
     */
    public boolean isValidHitInner(final SearchHit searchHit) throws SearchException {
        final int[] hit = searchHit.getSingleHit();
        
        //completeness check
        if (SearchTypeUtils.INSTANCE.isFullOrDuplicateSearch(searchOptions.getSearchType())) {
            // Completeness is checked only for full or duplicate searches.
            if (!checkHeavyAtomCompleteness(hit)) { 
                return false;
            }
        }
        
        return checkSProp(searchHit, hit);
    }
    
    /**
     * Checks the as-drawn substitution property of every query atom against
     * the target neighbours of its hit atom.
     * 
     * @param searchHit the atom hit
     * @param hit the single hit indexes
     * @return true, if no query atom fails the check
     */
    private boolean checkSProp(final SearchHit searchHit, final int[] hit) {
        int[] potentialHixs;
        for (int i = 0; i < querySearchData.getAtomCount(); i++) {
            // hit is indexed by query atom and holds target atoms, so it needs an entry for every
            // query atom.
            potentialHixs = targetSearchData.getNeighbors(hit[i]);
            if (!lazyCheckSAsDrawnQProp(i, potentialHixs, searchHit)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks that every target atom which requires a hit is contained in the hit.
     * 
     * @param hit the single hit indexes
     * @return true, if no required target atom is missing
     */
    private boolean checkHeavyAtomCompleteness(final int[] hit) {
        for (int i = 0; i < targetSearchData.getAtomCount(); i++) {
            if(StructureSearchUtils.isHitRequiredOnAtom(targetSearchData, searchOptions, i)) {
                // Linear scan for each required target atom, so the cost is the target atom count
                // times the hit length.
                if (!Ints.contains(hit, i)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Runs the as-drawn check only when the query has substitution count property and the query atom has a nonzero can-be-H count.
     * 
     * @return True if the check is skipped or passes.
     */
    private boolean lazyCheckSAsDrawnQProp(final int q, final int[] tNeigh, final SearchHit searchHit) {
        // Skipped when the query lacks the property or the atom's can-be-H count is zero.
        if (querySearchData.hasSubstitutionCountProperty() && querySearchData.getCanBeHCount(q) != 0) {
            return checkSAsDrawnQProp(querySearchData, targetSearchData, q, tNeigh, searchHit);
        }
        return true;
    }
    
    /**
     * Checks the as-drawn property of a mapped query atom: every rearranged target
     * neighbour that is not a plain hydrogen must be part of the group hit.
     * 
     * @return True if the query atom has no such property or the check passes.
     */
    static boolean checkSAsDrawnQProp(final ReadOnlySearchData querySearchData, final ReadOnlySearchData targetSearchData, final int q, final int[] tNeigh, final SearchHit searchHit) {
        // Checked again here because this static method does not rely on the caller's check.
        if (!querySearchData.hasSubstitutionCountProperty() || !querySearchData.hasAsDrawnProperty(q)) {
            return true;
        }

        // Neighbours are looked up in the hits of all groups at once.
        final int[] allHitIndexes = Ints.concat(searchHit.getGroupHit());
        
        for (int tn: tNeigh) {
            // Neighbours without a rearranged index are ignored, as are plain hydrogens (atomic
            // number 1, mass number 0). Any other neighbour outside the group hit fails the query
            // atom.
            if (targetSearchData.getInnerToRearrangedMap(tn) >= 0 && (targetSearchData.getAtno(tn) != 1 || targetSearchData.getMassno(tn) != 0) && !Ints.contains(allHitIndexes, tn)) {
                return false;
            }
        }
        return true;
    }
}
