package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * Class to maintain CarboAylic matching
 *
 */
class CarboArylMatcher extends ArylMatcher {

    /**
     * Constructor
     *
     * @param hgidx      The index of the HC in the Markush template
     * @param searchObj  The search object
     * @param searchMode Search mode.
     */
    CarboArylMatcher(int hgidx, HomologySGSearch searchObj, boolean searchMode) {
        // init() runs again after the type is set.
        super(hgidx, searchObj, searchMode);
        homologyType = HomologyGroup.CARBO_ARYL.ordinal();
        init();
    }

    /**
     * Whether the atom could be expanded
     * @param atomnum the atomic number of the atom
     * @param atomIdx the atom index
     * @return True if the atom could be expanded
     */
    @Override
    public boolean isInitialAtom(int atomnum, int atomIdx) {
        return isAcceptedCarbonicAtomType(atomnum) && super.isInitialAtom(atomnum, atomIdx);
    }

    /**
     *
     * @param ringindex The index of the ring.
     * @return True if the ring is A CarboAyclic
     */
    @Override
    protected boolean isRingTypeOK(int ringindex) {
        if (!super.isRingTypeOK(ringindex)) {
            return false;
        }
        // A complete group needs an aromatic getCarboHydro ring. An incomplete one needs only the
        // getCarboHydro flag, since the aryl parent skips its aromatic test then.
        if (completeHG) {
            return getHomologySgSearchData().getHomologyRingClassifier().getAromatic(ringindex) && getHomologySgSearchData().getHomologyRingClassifier().getCarboHydro(ringindex);
        }
        return getHomologySgSearchData().getHomologyRingClassifier().getCarboHydro(ringindex);
    }


}
