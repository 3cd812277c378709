package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * This class implements a matcher that is designed to match Markush homology group atoms of type Carbon tree.
 *
 *
 */
public class CarbonTreeMatcher extends HomologyMatcher {


	/**
	 * Same expansion flags as the alkyl and alkenyl matchers.
	 */
	protected CarbonTreeMatcher(int hgidx, HomologySGSearch searchObj, boolean isQuery) {
		super(hgidx, searchObj, isQuery);
        homologyType = HomologyGroup.CARBON_TREE.ordinal();
        lazyInit = true;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = true;
    }

    @Override
    public boolean isInitialAtom(int atomnum, int atomIdx) {
        // Unlike the alkyl matcher, there is no bond order test: only ring, atom type, aromatic
        // bond and H checks.
        if (homologySGSearch.countRingBonds(atomIdx, isQuery, getHomologySgSearchData()) > 0) return false;
        if (!isAcceptedCarbonicAtomType(atomnum)) return false;
        if (hasAromaticBond(atomIdx, false)) return false;
        if (!checkHMatching(atomIdx, false)) return false;
        return super.isInitialAtom(atomnum, atomIdx);
    }

    /**
     * Every bond is expanded.
     *
     * @param parent   the parent atom. A negative sign means the atom was already processed.
     * @param currAtom the child atom.
     * @return true if the bond can be expanded
     */
    @Override
    protected boolean isExpansionBond(int parent, int currAtom) {
        // Every bond is followed whatever its order, so the tree may hold double and triple bonds.
        return true;
    }


}
