package beldetia.sss.search.homology;

import beldetia.common.util.IntRange;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

public class HeteroSubstitutedAlkyl extends AlkylMatcher {

    HeteroSubstitutedAlkyl(int hgidx, HomologySGSearch structureSearch, boolean isquery) {
        super(hgidx, structureSearch, isquery);
        homologyType = HomologyGroup.HETERO_SUBSTITUTED_ALKYL.ordinal();
    }

    @Override
    protected void clearAtomsBasedOnSizePropertyAtExpansionStage(int crit, IntVector liggroup, IntRange size) {
        // no need; filter at compare time
    }


    /**
     * A non-carbon atom with a single heavy neighbour is checked through that neighbour.
     * @param atomnum the atomic number of the atom
     * @param atomIdx the atom index
     * @return True if the atom can be an initial atom
     */
    @Override
    public boolean isInitialAtom(int atomnum, int atomIdx) {
        if (!isAtomTypeConsistentWithProperties(atomnum)) {
            return false;
        }
        int[] neighbours = getHeavyNeighbours(atomIdx);

        // A non-carbon atom with exactly one heavy neighbour is judged by that neighbour's type
        // and index. A terminal hetero atom bonded to one carbon therefore passes the carbon-only
        // alkyl checks.
        if (!isAcceptedCarbonicAtomType(atomnum) && neighbours.length == 1) {
            atomIdx = neighbours[0];
            atomnum = homologySGSearch.getAtomTypeMatched(atomIdx, !isQuery);
            return super.isInitialAtom(atomnum, atomIdx);
        }
        return super.isInitialAtom(atomnum, atomIdx);
    }

    private int[] getHeavyNeighbours(int atomIdx) {
        // Atoms of type 1 are skipped. For example, an atom bonded to one carbon and two hydrogens
        // yields a single heavy neighbour.
        int[] neighbours = homologySGSearch.getNeighbours(atomIdx, !isQuery);
        IntVector heavyNeighbours = new IntVector(neighbours.length);
        for (int neighbour : neighbours) {
            int atomType = homologySGSearch.getAtomTypeMatched(neighbour, !isQuery);
            if (atomType != 1) {
                heavyNeighbours.add(neighbour);
            }
        }
        return heavyNeighbours.toArray();
    }


    /**
     *
     * @return false if atoms are matched but none of them is a hetero atom
     */
    @Override
    public boolean finalCheck() {
        // The hetero test runs before the inherited final checks.
        if (!isNotMatchOrContainsHeteroAtom()) {
            return false;
        }
        return super.finalCheck();
    }

    /**
     * Returns true on the first mapped atom that is neither carbon (6) nor hydrogen (1). It also
     * returns true when nothing is mapped, so an empty match is not rejected here.
     */
    private boolean isNotMatchOrContainsHeteroAtom() {
        boolean foundMatchingAtom = false;
        for (int i = 0; i < homologySGSearch.getAtomCount(!isQuery); i++) {
            if (homologySGSearch.getMapToHomology(i, hgIndex, isQuery)) {
                foundMatchingAtom = true;
                int atomType = homologySGSearch.getAtomTypeMatched(i, !isQuery);
                if (atomType != 6 && atomType != 1) {
                    return true;
                }
            }
        }
        return !foundMatchingAtom;
    }
}
