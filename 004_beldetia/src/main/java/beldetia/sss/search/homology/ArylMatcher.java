package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * Class to maintain Arylic matching
 *
 */
class ArylMatcher extends CyclylMatcher {

    /**
     * Constructor
     *
     * @param hgidx      The index of the HC in the Markush template
     * @param searchObj  The search object
     * @param searchMode Search mode.
     */
    ArylMatcher(int hgidx, HomologySGSearch searchObj, boolean searchMode) {
        // init() runs again after the type is set, so the aromatic flag below overrides the
        // CyclylMatcher settings.
        super(hgidx, searchObj, searchMode);
        homologyType = HomologyGroup.ARYL.ordinal();
        init();
    }

    /**
     * Initializes the properties of matching
     */
    @Override
    protected void init() {
        super.init();
        aromatic = true;
    }

    /**
     * @param ringindex The index of the ring.
     * @return True if the ring is an arylic ring
     */
    @Override
    protected boolean isRingTypeOK(int ringindex) {
        // Aromaticity is demanded only for a complete group; otherwise the base ring test alone
        // decides.
        return super.isRingTypeOK(ringindex) && (!completeHG || getHomologySgSearchData().getHomologyRingClassifier().getAromatic(ringindex));
    }


}
