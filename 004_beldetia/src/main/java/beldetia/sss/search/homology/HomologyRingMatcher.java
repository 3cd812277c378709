package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyRingClassifier;
import beldetia.sss.search.HomologySGSearch;

/**
 * Base of the ring homology groups (cyclyl, aryl, alicyclyl...): the critical parts are the rings of
 * the other side whose type the group accepts ({@link #isRingTypeOK(int)}) and whose atoms may all
 * still map onto the group.
 */
public abstract class HomologyRingMatcher extends HomologyMatcher {

    protected boolean canBeFused = false;
    protected boolean canAlkylSubstitute = true;
    protected boolean aromatic = false;

    protected HomologyRingMatcher(int hgIdx, HomologySGSearch homologySGSearch, boolean isQuery) {
        super(hgIdx, homologySGSearch, isQuery);
    }

    @Override
    protected void findCriticals() {
        HomologyRingClassifier rc = getOtherHomologySgSearchData().getHomologyRingClassifier();
        int[][] rings = rc.getRings();
        for (int r = 0; rings != null && r < rings.length; r++) {
            boolean mappable = isRingTypeOK(r);
            int[] ring = new int[rings[r].length];
            for (int i = 0; i < ring.length; i++) {
                ring[i] = homologySGSearch.getInnerIndexOfMatched(rings[r][i]);
                mappable &= isHgMappable(ring[i]);
            }
            if (mappable) {
                addNewCritical(ring);
            }
        }
    }

    /** Whether the group accepts the given ring (system) of the other side. */
    protected boolean isRingTypeOK(int ringIndex) {
        HomologyRingClassifier rc = getOtherHomologySgSearchData().getHomologyRingClassifier();
        return (canBeFused || !rc.getFused(ringIndex)) && (!aromatic || rc.getAromatic(ringIndex));
    }

    /** Whether an atom not (yet) known to be in a ring could be a ring atom: it has room for two ring bonds. */
    boolean isPossibleRingAtom(int atomIdx, int atno) {
        return isAcceptedHeteroAtomType(atno) && homologySGSearch.getBondCount(atomIdx, !isQuery) >= 2;
    }
}
