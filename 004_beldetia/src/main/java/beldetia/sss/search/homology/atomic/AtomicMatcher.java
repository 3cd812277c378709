package beldetia.sss.search.homology.atomic;

import beldetia.common.util.IntVector;
import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.HomologyMatcher;

/**
 * Base class for matching atoms.
 */
public abstract class AtomicMatcher extends HomologyMatcher {

    /**
     * Constructor
     * @param hgIdx <code>int</code>
     * @param searchObj <code>HomologySGSearch</code>
     * @param isQuery <code>boolean</code>
     */
    public AtomicMatcher(int hgIdx, HomologySGSearch searchObj, boolean isQuery) {
        super(hgIdx, searchObj, isQuery);
        // Atomic matchers switch off all four HomologyMatcher options, because findCriticals
        // yields single-atom parts and expandCritical has nothing to expand.
        lazyInit = false;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = false;
    }

    /**
     * Collects those atoms of the molecule which are mappable to this homology type, each of them as a separate
     * single-atom critical part.
     */
    @Override
    protected void findCriticals() {
        IntVector atoms = new IntVector();
        // Atoms are taken from the side selected by !isQuery. getNeighbours below uses the same
        // flag, so all indices refer to one molecule.
        for (int i = 0; i < homologySGSearch.getAtomCount(!isQuery); i++) {
            if (isHgMappable(i)) {
                atoms.add(i);
            }
        }
        // One row of length one per mappable atom, so atoms 2 and 5 give {{2},{5}}. With no
        // mappable atoms this is an empty array, not null.
        criticalParts = new int[atoms.size()][1];
        for (int i = 0; i < criticalParts.length; i++) {
            criticalParts[i][0] = atoms.get(i);
        }
    }

    /**
     * Nothing to do
     * @param i <code>int</code>
     */
    @Override
    protected void expandCritical(int i) { }


    /**
     * Returns the neighbours of the atom of the requested critical part, each paired with that atom, or null if the
     * critical part is missing or not mappable
     * @param critInd <code>int</code>
     * @return int[][]
     */
    @Override
    public int[][] getPossibleBorderAtoms(int critInd) {
        // Returns null when the index is past the end, the part is empty, or its atom is no longer
        // mappable.
        if (criticalParts == null || criticalParts.length <= critInd || 
                criticalParts[critInd].length == 0 || !isHgMappable(criticalParts[critInd][0])) {
            return null;
        }
        int critAtom = criticalParts[critInd][0];
        int[] neighbours = this.homologySGSearch.getNeighbours(critAtom, !isQuery);
        // Row 0 repeats the critical atom and row 1 holds its neighbours. For example, atom 4 with
        // neighbours 3 and 7 gives {{4,4},{3,7}}. An atom with no neighbours gives two empty rows.
        int[][] ret = new int[2][neighbours.length];
        for (int i = 0; i < neighbours.length; i++) {
            ret[0][i] = critAtom;
            ret[1][i] = neighbours[i];
        }
        return ret;
    }

    

}
