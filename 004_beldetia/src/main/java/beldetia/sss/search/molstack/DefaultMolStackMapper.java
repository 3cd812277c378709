/*
 * Translates atom indexes from a source layer to a target layer by passing each index through the
 * map of every layer on the way. The constructor copies the layer list and reverses it for
 * BACKWARD, so the walk always starts at element 0 (source) and ends at the last element (target).
 * getIndexes does the walk. getAtom and getIndex build on it, and rearrange uses getIndex, so a
 * subclass overriding getIndex also changes rearrange.
 */
package beldetia.sss.search.molstack;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DefaultMolStackMapper implements MolStackMapper {

    private final List<MoleculeLayer> layers;
    private final MolStack.Direction direction;

    public DefaultMolStackMapper(List<MoleculeLayer> layers, MolStack.Direction direction) {
        this.layers = new ArrayList<>(layers);
        this.direction = direction;
        if (direction == MolStack.Direction.BACKWARD) {
            // The list arrives ordered from the lower layer up. After reversing, the source comes
            // first and each layer's backward map leads down to the next element.
            Collections.reverse(this.layers);
        }
    }

    @Override
    public MolAtom getAtom(int atomIndex) {
        int currentIdx = getIndexes(new int[] {atomIndex})[0];
        return layers.get(layers.size() - 1).getAtom(currentIdx);
    }

    @Override
    public int getIndex(int atomIndex) {
        return getIndexes(new int[] {atomIndex})[0];
    }

    @Override
    public final int[] getIndexes(int[] atomIndexes) {
        int[] transformedIndexes = atomIndexes.clone();
        // The last layer is the target and its own map points beyond it, so it is skipped. With
        // three layers, exactly two map steps are applied.
        for (int currentLayerIndex = 0; currentLayerIndex < layers.size() - 1; currentLayerIndex++) {
            MoleculeLayer currentMoleculeLayer = layers.get(currentLayerIndex);
            for (int i = 0; i < transformedIndexes.length; i++) {
                // A -1 means the atom was lost in an earlier layer, so it stays -1 rather than
                // being fed to the next map.
                if (transformedIndexes[i] != -1) {
                    transformedIndexes[i] =
                            currentMoleculeLayer.map(transformedIndexes[i], direction);
                }
            }
        }
        return transformedIndexes;
    }

    @Override
    public int[] rearrange(int[] array, int missingValue) {
        int[] rearranged = new int[getTargetLayerSize()];
        Arrays.fill(rearranged, missingValue);
        for (int i = 0; i < array.length; i++) {
            // Each source slot i is written at its target index. For example, array [7,8] with 0→1
            // and 1→-1, target size 3 and missingValue -1 gives [-1,7,-1].
            if (getIndex(i) != -1) {
                rearranged[getIndex(i)] = array[i];
            }
        }
        return rearranged;
    }

    @Override
    public int getSourceLayerSize() {
        return layers.get(0).getMolSize();
    }

    @Override
    public int getTargetLayerSize() {
        return layers.get(layers.size() - 1).getMolSize();
    }

}
