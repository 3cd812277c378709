package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * This class implements a matcher that is designed to match Markush homology group atoms of type Alkylic.
 *
 *
 */
class AlkylMatcher extends HomologyMatcher {

    /**
     * Same expansion flags as the alkenyl and carbon tree matchers.
     */
    AlkylMatcher(int hgidx, HomologySGSearch structureSearch, boolean isquery) {
        super(hgidx, structureSearch, isquery);
        lazyInit = true;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = true;
        homologyType = HomologyGroup.ALKYL.ordinal();
    }

    /**
     * Prefilter on atom. Containing aromatic bonds means rejection (aromatic atoms are also rejected in the template method)
     * Ring atoms are rejected too.
     *
     * @param atomnum the atomic number of the current atom to check.
     * @param atomIdx the atom index to check.
     * @return true if the atom may be matched with the Markush atom.
     */
    @Override
    public boolean isInitialAtom(int atomnum, int atomIdx) {
        if (!isAcceptedCarbonicAtomType(atomnum)) {
            return false;
        }
        // Any ring bond excludes the atom from an alkyl chain.
        if (homologySGSearch.countRingBonds(atomIdx, isQuery, getHomologySgSearchData()) > 0) {
            return false;
        }
        if (hasAromaticBond(atomIdx, false)) {
            return false;
        }
        if (!checkHMatching(atomIdx, false)) {
            return false;
        }
        // Query mode only: a double or triple bond on the atom is accepted only when the Markush
        // homology atom carries the same bond kind.
        if (isQuery) { // target can have any bond orders.
            if (hasDoubleBond(atomIdx, !isQuery) && !hasDoubleBond(hgIndex, isQuery)) {
                return false;
            }
            if (hasTripleBond(atomIdx, !isQuery) && !hasTripleBond(hgIndex, isQuery)) {
                return false;
            }
        }
        return super.isInitialAtom(atomnum, atomIdx);
    }

}
