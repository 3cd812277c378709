package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * Class to maintain CarboAlicylic matching
 *
 */
class CarboAlicyclylMatcher extends CyclylMatcher {

    /**
     * Constructor
     *
     * @param hgidx      The index of the HC in the Markush template
     * @param searchObj  The search object
     * @param searchMode Search mode.
     */
    CarboAlicyclylMatcher(int hgidx, HomologySGSearch searchObj, boolean searchMode) {
        // init() runs again after the type is set.
        super(hgidx, searchObj, searchMode);
        homologyType = HomologyGroup.CARBO_ALICYCLYL.ordinal();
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
        // Carbon-type atoms only. The Cyclyl rules still apply, and any aromatic bond rejects the
        // atom.
        if (!isAcceptedCarbonicAtomType(atomnum)) {
            return false;
        }
        if (!super.isInitialAtom(atomnum, atomIdx)) {
            return false;
        }
        return !hasAromaticBond(atomIdx, false);
    }

    /**
     * @param ringindex The index of the ring.
     * @return True if the ring is A CarboAlyclic
     */
    @Override
    protected boolean isRingTypeOK(int ringindex) {
        if (!super.isRingTypeOK(ringindex)) {
            return false;
        }
        // The ring must be aliphatic and getCarboHydro, whether or not the group is complete.
        boolean res = getHomologySgSearchData().getHomologyRingClassifier().getAliphatic(ringindex) && getHomologySgSearchData().getHomologyRingClassifier().getCarboHydro(ringindex);
        return res;
    }


}
