package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * Ring segment homology group: any part of a ring, fused or not, aromatic or not.
 */
class RingSegmentMatcher extends HomologyRingMatcher {

    RingSegmentMatcher(int hgIdx, HomologySGSearch searchObj, boolean isQuery) {
        super(hgIdx, searchObj, isQuery);
        homologyType = HomologyGroup.RING_SEGMENT.ordinal();
        init();
    }

    @Override
    protected void init() {
        canBeFused = true;
        ligandOnOptional = true;
        lazyInit = !completeHG;
    }
}
