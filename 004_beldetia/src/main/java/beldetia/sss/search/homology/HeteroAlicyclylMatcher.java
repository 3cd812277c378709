package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * Class to maintain Heteroalicylic matching
 */
class HeteroAlicyclylMatcher extends CyclylMatcher {

    /**
     * Constructor
     *
     * @param hgidx      The index of the HC in the Markush template
     * @param searchObj  The search object
     * @param searchMode Search mode.
     */
    HeteroAlicyclylMatcher(int hgidx, HomologySGSearch searchObj, boolean searchMode) {
        super(hgidx, searchObj, searchMode);
        homologyType = HomologyGroup.HETERO_ALICYCLYL.ordinal();
        init();
    }

    /**
     * Initializes matching.
     */
    @Override
    protected void init() {
        // Cleared after super.init(); a subclass that calls this init() keeps it false.
        super.init();
        aromatic = false;
    }

    /**
     * Whether an atoms is an initial atom?
     * @param atomnum the atomic number of the atom
     * @param atomIdx the atom index
     * @return True if the atom is an initial atom.
     */
    @Override
    public boolean isInitialAtom(int atomnum, int atomIdx) {
        if (!isAcceptedHeteroAtomType(atomnum)) {
            return false;
        }
        if (!super.isInitialAtom(atomnum, atomIdx)) {
            return false;
        }
        int ringBNum = homologySGSearch.countRingBonds(atomIdx, isQuery, getHomologySgSearchData());
        // Complete group: an atom with no ring bonds is accepted only if it is carbon (6) or
        // hydrogen (1).
        if (completeHG && ringBNum == 0 && atomnum != 6 && atomnum != 1) {
            return false;
        }
        // Any aromatic bond rejects the atom, whether or not the group is complete.
        return !hasAromaticBond(atomIdx, false);
    }


    /**
     *
     * @param ringindex The index of the ring.
     * @return True if the ring is HeteroAlyclic
     */
    @Override
    protected boolean isRingTypeOK(int ringindex) {
        if (!super.isRingTypeOK(ringindex)) {
            return false;
        }
        // The ring must be aliphatic and hetero in every case.
        boolean res = getHomologySgSearchData().getHomologyRingClassifier().getAliphatic(ringindex) && getHomologySgSearchData().getHomologyRingClassifier().getHetero(ringindex);
        return res;
    }


}
