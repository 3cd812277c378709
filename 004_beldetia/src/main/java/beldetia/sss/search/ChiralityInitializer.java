/*
 * Builds the per-atom stereo data that a search needs for one molecule, query or target, in a
 * single init() call that returns an InitResult. init walks the molecule's atoms, skips those
 * StructureSearchUtils excludes, and writes parity, atom stereo and stereo group data at compact
 * search indices, while globalParity stays indexed by molecule atom. A parity value may then be
 * replaced by correctSingleAtomEnh, which consults per-molecule-atom stereo group arrays that it
 * fills on demand. For a query, init also orders the stereo atoms by the highest index among each
 * atom and its neighbours and links atoms of the same stereo group.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.common.util.Pair;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.primitives.Ints;

import java.util.Arrays;

/**
 * class for initialising the chirality related data in the search process
 */
public class ChiralityInitializer {

    private final ReadOnlySearchData searchData;
    private final Molecule molecule;
    private final MolSearchOptions searchOptions;
    private final boolean isQuery;
    private final boolean targetChiralInitNeeded;

    /**
     * Indexed by molecule atom; -1 until correctSingleAtomEnh fills them, and only atoms with more
     * than two bonds receive real values.
     */
    int[] atomsStereoGroupType;
    int[] atomsStereoGroupNumber;
    int[] prevIndexInStereoGroup;
    /**
     * Indexed by compact search index and handed to InitResult; correctSingleAtomEnh may overwrite
     * entries.
     */
    int[] parity;

    /**
     * Carries what init produces; the constructor stores the references and the getters return
     * them as they are. chiralAtoms and chiralAtomWaitsFor are null for a target, and the three
     * stereo group arrays are null when no stereo atom was found and none were forced.
     */
    public static class InitResult {

        private final int[] parity;
        private final int[] prevIndexInStereoGroup;
        private final IntVector chiralAtoms;
        private final IntVector chiralAtomWaitsFor;
        private final int[] globalParity;
        private final int[] atomStereo;
        private final boolean hasAtomStereo;
        private final int[] stereoGroupType;
        private final int[] stereoGroupNumber;
        private final boolean hasSpecificAtomStereo;

        public InitResult(int[] parity, int[] prevIndexInStereoGroup, IntVector chiralAtoms,
                IntVector chiralAtomWaitsFor, int[] globalParity, int[] atomStereo, boolean hasAtomStereo,
                int[] stereoGroupType, int[] stereoGroupNumber, boolean hasSpecificAtomStereo) {
            this.parity = parity;
            this.prevIndexInStereoGroup = prevIndexInStereoGroup;
            this.chiralAtoms = chiralAtoms;
            this.chiralAtomWaitsFor = chiralAtomWaitsFor;
            this.globalParity = globalParity;
            this.atomStereo = atomStereo;
            this.hasAtomStereo = hasAtomStereo;
            this.stereoGroupType = stereoGroupType;
            this.stereoGroupNumber = stereoGroupNumber;
            this.hasSpecificAtomStereo = hasSpecificAtomStereo;
        }

        public int[] getParity() {
            return parity;
        }

        public int[] getPrevIndexInStereoGroup() {
            return prevIndexInStereoGroup;
        }

        public IntVector getChiralAtoms() {
            return chiralAtoms;
        }

        public IntVector getChiralAtomWaitsFor() {
            return chiralAtomWaitsFor;
        }

        public int[] getGlobalParity() {
            return globalParity;
        }

        public int[] getAtomStereo() {
            return atomStereo;
        }

        public boolean hasAtomStereo() {
            return hasAtomStereo;
        }

        public int[] getStereoGroupType() {
            return stereoGroupType;
        }

        public int[] getStereoGroupNumber() {
            return stereoGroupNumber;
        }

        public boolean hasSpecificAtomStereo() {
            return hasSpecificAtomStereo;
        }
    }

    /**
     * isChiralityNeeded matters only for a query, where it forces the stereo group arrays to
     * exist.
     */
    public ChiralityInitializer(ReadOnlySearchData searchData, MolSearchOptions localSearchOptions, boolean isQuery,
            boolean isChiralityNeeded) {
        this.searchData = searchData;
        this.molecule = searchData.getMolecule();
        this.searchOptions = localSearchOptions;
        this.isQuery = isQuery;
        this.targetChiralInitNeeded = isChiralityNeeded;
    }

    /**
     * Search-side arrays are sized by searchData's atom count and filled through nextIndex, which
     * advances only for atoms that are not skipped, so after a skipped atom the search numbering
     * and molecule numbering differ. globalParity keeps -2 for skipped atoms.
     */
    public InitResult init() throws SearchException {
        int atomLength = this.molecule.getAtomCount();
        int searchDataAtomCount = this.searchData.getAtomCount();
        int atomStereo[] = ArrayTools.createArray(searchDataAtomCount, 0);
        boolean hasAtomStereo = false;
        boolean hasSpecificAtomStereo = false;

        int[] stereoGroupType = null;
        int[] stereoGroupNumber = null;

        int[] globalParity = ArrayTools.createArray(atomLength, -2);

        this.atomsStereoGroupType = ArrayTools.createArray(atomLength, -1);
        this.atomsStereoGroupNumber = ArrayTools.createArray(atomLength, -1);

        this.parity = ArrayTools.createArray(searchDataAtomCount, 0);
        prevIndexInStereoGroup = null;

        IntVector chiralAtoms = null;
        IntVector chiralAtomWaitsFor = null;
        int nextIndex = 0;
        for (int i = 0; i < atomLength; i++) {
            if (StructureSearchUtils.skipAtom(this.searchData, i)) {
                continue;
            }
            globalParity[i] = molecule.getParity(searchData.getRearrangedToInnerMap(i));
            int newParity = StructureSearchUtils.getTetrahedralParity(molecule, i, this.searchOptions);
            this.parity[nextIndex] = newParity;
            // Must follow the parity write, because the correction reads and may replace
            // this.parity[nextIndex].
            this.correctSingleAtomEnh(nextIndex, i);

            atomStereo[nextIndex] = SearchUtil.getAtomStereo(molecule.getAtom(i), newParity);
            if (atomStereo[nextIndex] != 0) {
                // The three group arrays are allocated on the first atom with nonzero stereo and
                // otherwise stay null.
                if (!hasAtomStereo) {
                    hasAtomStereo = true;
                    stereoGroupType = ArrayTools.createArray(searchDataAtomCount, 0);
                    stereoGroupNumber = ArrayTools.createArray(searchDataAtomCount, -1);
                    prevIndexInStereoGroup = ArrayTools.createArray(searchDataAtomCount, -1);
                }
                if ((newParity & 4) == 0) {
                    hasSpecificAtomStereo = true;
                }
                Pair<Integer, Integer> groupTypeAndGroupNumber = StructureSearchUtils.getGroupTypeAndGroupNumber(molecule, i, this.searchOptions, isQuery);
                stereoGroupType[nextIndex] = groupTypeAndGroupNumber.left();
                stereoGroupNumber[nextIndex] = groupTypeAndGroupNumber.right();
            }
            ++nextIndex;
        }

        if (this.isQuery) {
            if (this.targetChiralInitNeeded && !hasAtomStereo) { // ensures the stereo arrays exist even without stereo atoms
                hasAtomStereo = true;
                stereoGroupType = ArrayTools.createArray(searchDataAtomCount, 0);
                stereoGroupNumber = ArrayTools.createArray(searchDataAtomCount, -1);
                prevIndexInStereoGroup = ArrayTools.createArray(searchDataAtomCount, -1);
            }
            if (hasAtomStereo) {
                chiralAtoms = new IntVector(searchDataAtomCount);
                chiralAtomWaitsFor = new IntVector(searchDataAtomCount);
                for (int atomInd = 0; atomInd < searchDataAtomCount; atomInd++) {
                    if (atomStereo[atomInd] != 0) {
                        // The waits-for value is the largest index among the atom and its
                        // neighbours, e.g. atom 2 with neighbours 1 and 6 gives 6; Ints.max throws
                        // IllegalArgumentException on an empty neighbour array. Both vectors
                        // receive the same insertion point, derived from a binary search of the
                        // current waits-for values, so they stay parallel.
                        int max = Math.max(atomInd, Ints.max(this.searchData.getNeighbors(atomInd)));
                        int insertionPoint = StructureSearchUtils.getInsertionPoint(Arrays.binarySearch(chiralAtomWaitsFor.toArray(), max));
                        chiralAtoms.add(insertionPoint, atomInd);
                        chiralAtomWaitsFor.add(insertionPoint, max);
                    }
                }
                if (hasAtomStereo) {
                    // Each member of a group whose type is neither 0 nor 1 is linked to the
                    // group's first member in chiralAtoms order, not to its immediate predecessor:
                    // for chiralAtoms [4, 9, 12] in one group, entries 9 and 12 both become 4. The
                    // scan always ends because chAtom itself matches, and position 0 could only
                    // find itself.
                    for (int i = 1; i < chiralAtoms.size(); i++) {
                        int chAtom = chiralAtoms.get(i);
                        int stGT = stereoGroupType[chAtom];
                        if (stGT != 0 && stGT != 1) {
                            int otherChIdx = 0;
                            int otherChAtom = chiralAtoms.get(otherChIdx);
                            while (stereoGroupType[otherChAtom] != stereoGroupType[chAtom]
                                    || stereoGroupNumber[otherChAtom] != stereoGroupNumber[chAtom]) {
                                otherChAtom = chiralAtoms.get(++otherChIdx);
                            }
                            if (otherChAtom != chAtom) {
                                prevIndexInStereoGroup[chAtom] = otherChAtom;
                            }
                        }
                    }
                }
            }
        }
        return new InitResult(this.parity, prevIndexInStereoGroup, chiralAtoms, chiralAtomWaitsFor, globalParity,
                atomStereo, hasAtomStereo, stereoGroupType, stereoGroupNumber, hasSpecificAtomStereo);
    }

    /**
     * Corrects the parity of an atom when enhanced stereo correction is needed:
     * if the atom belongs to a stereo group with no other atom in it, its
     * parity is set to 2.
     *
     * @param matomInd search atom index
     * @param atInd molecule atom index
     * @throws SearchException
     */
    private void correctSingleAtomEnh(int matomInd, int atInd) throws SearchException {
        if (this.isEnhancedCorrectionNeeded(atInd, this.parity[matomInd])) {
            // Atom 0's type serves as the fill marker; if atom 0 has two or fewer bonds it stays
            // -1, and the same fill runs again on later calls with the same result.
            if (this.atomsStereoGroupType[0] == -1) {
                //Initialize value only once!
                for (int i = 0; i < molecule.getAtomCount(); ++i) {
                    MolAtom atom = molecule.getAtom(i);
                    if (atom.getBondCount() > 2) {
                        this.atomsStereoGroupNumber[i] = atom.getStereoGroupNumber();
                        this.atomsStereoGroupType[i] = atom.getStereoGroupType();
                    }
                }
            }
            // Type 0 leaves the parity unchanged. Atoms with two or fewer bonds keep -1 for both
            // type and number, so they count as sharing one group with each other.
            if (this.atomsStereoGroupType[atInd] == 0) {
                return;
            }
            if (!this.isThereAnAotherAtomInTheSameGroup(atInd)) {
                this.parity[matomInd] = 2;
            }
        }
    }

    /**
     * Under stereo model 2 only parity 3 triggers the correction; otherwise any parity other than
     * 1 or 2 does, provided the molecule reports parity type 1 for the atom. atInd is a molecule
     * index, while atomParity comes from the search-indexed parity array.
     */
    private boolean isEnhancedCorrectionNeeded(int atInd, int atomParity) {
        if (this.searchOptions.getStereoModel() == 2) {
            return atomParity == 3;
        }
        if (atomParity != 1 && atomParity != 2
                && this.molecule.getParityType(atInd) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan over all molecule atoms for another atom with the same group number and type.
     * init creates both arrays with the molecule atom count; a length mismatch raises
     * SearchException.
     */
    private boolean isThereAnAotherAtomInTheSameGroup(int origAtomIndex) throws SearchException {
        if (atomsStereoGroupNumber.length != atomsStereoGroupType.length) {
            throw new SearchException("Array length mismatch: "
                    + atomsStereoGroupNumber.length + " !=" + atomsStereoGroupType.length);
        }
        int origGroupNumber = atomsStereoGroupNumber[origAtomIndex];
        int origGroupType = atomsStereoGroupType[origAtomIndex];
        for (int i = 0; i < atomsStereoGroupNumber.length; ++i) {
            if (i == origAtomIndex) {
                continue; //Ignore the original atom
            }
            if (atomsStereoGroupNumber[i] == origGroupNumber && atomsStereoGroupType[i] == origGroupType) {
                return true;
            }
        }
        return false;
    }
}
