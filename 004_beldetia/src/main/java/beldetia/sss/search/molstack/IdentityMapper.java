package beldetia.sss.search.molstack;

import beldetia.struc.MolAtom;

/**
 * Simple MolStackMapper stub for those scenarios where the source and target layers
 * use the same molecular graph.
 *
 */
class IdentityMapper implements MolStackMapper {

    /**
     * Only getIndex and getIndexes are supported; the atom, rearrange and size methods always
     * throw.
     */
    @Override
    public MolAtom getAtom(int atomIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getIndex(int atomIndex) {
        // identity mapping, the indexes are kept as is.
        return atomIndex;
    }

    @Override
    public int[] getIndexes(int[] atomIndexes) {
        // Returns a new array, so the input is never modified.
        int[] result = new int[atomIndexes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = getIndex(atomIndexes[i]);
        }
        return result;
    }

    @Override
    public int[] rearrange(int[] array, int missingValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSourceLayerSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTargetLayerSize() {
        throw new UnsupportedOperationException();
    }

}
