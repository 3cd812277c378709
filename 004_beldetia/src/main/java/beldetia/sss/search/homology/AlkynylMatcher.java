package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * This class implements a matcher that is designed to match Markush homology group atoms of type Alkynyl.
 * The Alkynyl implementation is similar to Alkenyl, but a triple bond is expected.
 *
 *
 */
class AlkynylMatcher extends AlkenylMatcher {

    /**
     * Initializing constructor.
     *
     * @param hgidx        the index of the compared homology group in the Markush
     * @param structureSearch  the query structure that shall be provided with all homology groups maped onto
     * @param isquery      indicates if the super structure is a query or target
     */
    AlkynylMatcher(int hgidx, HomologySGSearch structureSearch, boolean isquery) {
        // Keeps the alkenyl flags and critical bond bookkeeping; only the type and the recorded
        // bond kinds differ.
        super(hgidx, structureSearch, isquery);
        homologyType = HomologyGroup.ALKYNYL.ordinal();
    }

    /**
     * Checks whether the bond can be expanded. Bonds of type 0 and 3 are stored as essential bonds.
     * @param parent the parent atom
     * @param currAtom the child atom
     * @param bondType bond type.
     * @return true if the bond can be expanded.
     */
    @Override
    protected boolean checkEssentialBond(int parent, int currAtom, int bondType) {
        // Types 2, 5 and 7 are still followed but not recorded. Only types 0 and 3 count as the
        // essential bond, recorded under the same shorter-queue rule as in the alkenyl matcher.
        switch (bondType) {
        case 2:
        case 5:
        case 7:
            return true;
        case 0:
        case 3:
            // store the last triple bond atom
            if (completeHG &&
                toProcessExp.size() < lastToProcLen) {
                lastToProcLen = toProcessExp.size();
                critBondA1.add(parent);
                critBondA2.add(currAtom);
            }

            return true;
        }
        return false;
    }

    /**
     * No need to check bond orders here
     * @param atomIdx the atom index to check.
     * @return always false
     */
    @Override
    protected boolean hasIncompatibleDoubleOrTripleBond(int atomIdx) {
        // Always false, so the inherited query-side triple bond check never rejects an atom.
        return false;
    }

}
