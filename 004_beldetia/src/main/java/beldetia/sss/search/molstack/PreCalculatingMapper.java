package beldetia.sss.search.molstack;

import java.util.Arrays;
import java.util.List;

/**
 * An implementation of DefaultMolStackMapper, which does not follow indexes
 * in the map chains for every getIndex(), instead maps all indexes in the
 * source and stores the result in an array.
 *
 */
class PreCalculatingMapper extends DefaultMolStackMapper {

    private int[] sourceToTargetMap;

    public PreCalculatingMapper(List<MoleculeLayer> layers, MolStack.Direction direction) {
        super(layers, direction);

        // Read after the superclass reversed the layers, so this is the size of the actual source
        // end.
        int sourceMolSize = getSourceLayerSize();

        int[] nodeIndexes = new int[sourceMolSize];

        for (int i = 0; i < sourceMolSize; i++) {
            nodeIndexes[i] = i;
        }

        // getIndexes is final, so this uses the chained walk; later changes to the layers' maps
        // are not seen.
        sourceToTargetMap = getIndexes(nodeIndexes);

    }

    /**
     * This is just an indexed array lookup. Indexes outside the
     * source layer are mapped to -1.
     *
     * @param atomIndex
     * @return the precalculated target index
     */
    @Override
    public int getIndex(int atomIndex) {
        return (atomIndex >= 0 && atomIndex < sourceToTargetMap.length) ? sourceToTargetMap[atomIndex] : -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(sourceToTargetMap);
    }

}
