package beldetia.sss.search.molstack;

import beldetia.struc.MolAtom;

/**
 * Translates source layer atom indexes into target layer indexes; DefaultMolStackMapper returns -1
 * where there is no counterpart.
 */
public interface MolStackMapper {

    /**
     * Only available through DefaultMolStackMapper.
     *
     * @param atomIndex
     * @return the atom in the target layer
     */
    MolAtom getAtom(int atomIndex);

    int getIndex(int atomIndex);

    int[] getIndexes(int[] atomIndexes);


    /**
     * Rearranges the array to the target layer order. Returns an array of target layer
     * size with missingValue denoting atoms not mapped there.
     *
     * @param array
     * @param missingValue
     * @return the rearranged array
     */
    int[] rearrange(int[] array, int missingValue);

    int getSourceLayerSize();

    int getTargetLayerSize();

}
