package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * Class to maintain Heteromono aliphatic matching
 *
 */
class HeteroMonoAlicyclylMatcher extends HeteroAlicyclylMatcher {

    /**
     * Constructor
     *
     * @param hgidx      The index of the HC in the Markush template
     * @param searchObj  The search object
     * @param searchMode Search mode.
     */
    HeteroMonoAlicyclylMatcher(int hgidx, HomologySGSearch searchObj, boolean searchMode) {
        super(hgidx, searchObj, searchMode);
        homologyType = HomologyGroup.HETERO_MONO_ALICYCLYL.ordinal();
        init();
    }

    @Override
    protected void init() {
        super.init();
        // Set after super.init() so it overrides the fused permission granted by CyclylMatcher.
        canBeFused = false;
    }


}
