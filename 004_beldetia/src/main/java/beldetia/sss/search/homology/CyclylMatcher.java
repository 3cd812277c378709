package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * Class to maintain Cyclyl matching
 *
 */
public class CyclylMatcher extends HomologyRingMatcher {


    /**
     * Constructor
     *
     * @param hgidx      The index of the HC in the Markush template
     * @param searchObj  The search object
     * @param searchMode The search mode
     */
    CyclylMatcher(int hgidx, HomologySGSearch searchObj, boolean searchMode) {
        super(hgidx, searchObj, searchMode);
        homologyType = HomologyGroup.CYCLYL.ordinal();
        init();
    }

    /**
     * Initializes matching
     */
    @Override
    protected void init() {
        // Subclass constructors call init() again and subclass overrides run after super.init(),
        // so these values are only the base.
        canBeFused = true;
        ligandOnOptional = false;
        multiOptional = false;
        // An incomplete group expands lazily and allows ligands on optional atoms; a complete
        // group initialises eagerly.
        if (!completeHG) {
            ligandOnOptional = true;
            lazyInit = true;
        } else {
            lazyInit = false;
        }
        canAlkylSubstitute = false;
    }


    /**
     * Check of an atom type. Every ring atom of a Cyclic could be matched on a simple atom.
     *
     * @param atomnum The atom type in query.
     * @param atomIdx The atom index of the the target.
     * @return True if the atom types allows the matching to continue.
     */
    @Override
    public boolean isInitialAtom(int atomnum, int atomIdx) {
        // Incomplete group: an atom with no ring bonds is kept only if it is carbon (6), hydrogen
        // (1) or accepted by isPossibleRingAtom.
        if (!completeHG) {
            int ringBNum = homologySGSearch.countRingBonds(atomIdx, isQuery, getHomologySgSearchData());
            if (ringBNum == 0 && atomnum != 6 && atomnum != 1 && !isPossibleRingAtom(atomIdx, atomnum)) {
                return false;
            }
        }
        return isAcceptedHeteroAtomType(atomnum) && super.isInitialAtom(atomnum, atomIdx);
    }

}
