package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * Class to maintain HeteroAryl matching
 */
class HeteroArylMatcher extends ArylMatcher {

    /**
     * Constructor
     *
     * @param hgidx      The index of the HC in the Markush template
     * @param searchObj  The search object
     * @param searchMode Search mode.
     */
    HeteroArylMatcher(int hgidx, HomologySGSearch searchObj, boolean searchMode) {
        super(hgidx, searchObj, searchMode);
        homologyType = HomologyGroup.HETERO_ARYL.ordinal();
        init();
    }

    /**
     * @param ringindex The Id of the ring.
     * @return True if the ring is HeteroAromatic
     */
    @Override
    protected boolean isRingTypeOK(int ringindex) {
        if (!super.isRingTypeOK(ringindex)) {
            return false;
        }
        // On top of the aryl test, which demands aromaticity only for a complete group, the ring
        // must be heteroaromatic in every case.
        return getHomologySgSearchData().getHomologyRingClassifier().getHeteroAromatic(ringindex);
    }


}
