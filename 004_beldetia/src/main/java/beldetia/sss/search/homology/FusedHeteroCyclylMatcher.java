package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * Class to maintain FusedPolycyclic matching
 *
 */
class FusedHeteroCyclylMatcher extends CyclylMatcher {

    /**
     * Constructor
     *
     * @param hgidx      The index of the HC in the Markush template
     * @param searchObj  The search object
     * @param searchMode Search mode.
     */
    FusedHeteroCyclylMatcher(int hgidx, HomologySGSearch searchObj, boolean searchMode) {
        // init() runs again after the type is set.
        super(hgidx, searchObj, searchMode);
        homologyType = HomologyGroup.FUSED_HETERO_CYCLYL.ordinal();
        init();
    }

    /**
     * Whether an atom can be an initial atom
     * @param atomnum the atomic number of the atom
     * @param atomIdx the atom index
     * @return True if the atom can be an initial atom
     */
    @Override
    public boolean isInitialAtom(int atomnum, int atomIdx) {
        if (!super.isInitialAtom(atomnum, atomIdx)) {
            return false;
        }
        // In a complete group, an atom without ring bonds passes only if it is carbon (6) or
        // hydrogen (1); incomplete groups accept it.
        int ringBNum = homologySGSearch.countRingBonds(atomIdx, isQuery, getHomologySgSearchData());
        return !completeHG || ringBNum != 0 || atomnum == 6 || atomnum == 1;

    }

    /**
     *
     * @param ringindex The index of the ring.
     * @return True if the ring is fused polycyclic
     */
    @Override
    public boolean isRingTypeOK(int ringindex) {
        if (!super.isRingTypeOK(ringindex)) {
            return false;
        }
        // Complete groups need a ring that is both hetero and fused. Incomplete groups accept any
        // ring passing the base test.
        return !completeHG || (getHomologySgSearchData().getHomologyRingClassifier().getHetero(ringindex) && getHomologySgSearchData().getHomologyRingClassifier().getFused(ringindex));
    }


}
