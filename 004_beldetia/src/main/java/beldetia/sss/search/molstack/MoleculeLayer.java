/*
 * Holds one layer of a molecule stack: its structure, its position id, an optional name, and two
 * index arrays linking its atom indexes to the layer above (forward) and the layer below
 * (backward). The backward map is fixed at construction, while the owning stack sets the forward
 * map when a layer is pushed on top and clears it when that layer is removed. map() moves one atom
 * index a single step in either direction.
 */
package beldetia.sss.search.molstack;

import beldetia.struc.MolAtom;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Optional;

class MoleculeLayer implements LayerReference {

    private final MolStack molStack;
    private final int id;
    /**
     * The molecule of this layer.
     */
    private final ChemicalStructure mol;

    /**
     * Maps atom indexes of this layer to those of the layer above.
     */
    private int[] forwardMap;

    /**
     * Maps atom indexes of this layer to those of the layer below.
     */
    private int[] backwardMap;

    private final MolStack.LayerName layerName;

    private final int totalAtomCount;

    public MoleculeLayer(MolStack molStack, int id, ChemicalStructure target, MolStack.LayerName levelName, int[] backwardMap) {
        this.molStack = molStack;
        this.id = id;
        this.mol = target;
        // A null structure gives a count of 0, so getAtom then returns null for every index.
        this.totalAtomCount = target != null ? target.getTotalNodeCount() : 0;
        this.backwardMap = backwardMap;
        this.layerName = levelName;
    }

    /**
     * A copy of this layer, with its maps, belonging to the given stack.
     */
    MoleculeLayer copyFor(MolStack molStack) {
        MoleculeLayer copy = new MoleculeLayer(molStack, id, mol, layerName, backwardMap);
        // Both arrays are shared with the original, so element writes show in both layers, while
        // setForwardMap or clearForwardMap reassigns only this copy's reference.
        copy.forwardMap = forwardMap;
        return copy;
    }

    public Optional<MolStack.LayerName> getLayerName() {
        return Optional.<MolStack.LayerName>fromNullable(layerName);
    }

    public void setForwardMap(int[] forwardMap) {
        this.forwardMap = forwardMap;
    }

    public int map(int atomIndex, MolStack.Direction direction) {
        int[] mapper;
        if (direction == MolStack.Direction.FORWARD) {
            mapper = forwardMap;
        } else {
            mapper = backwardMap;
        }
        // A null array means identity, so index 5 maps to 5; with an array of length 3, index 5
        // gives -1.
        if (mapper == null) {
            return atomIndex;
        } else if (atomIndex >= 0 && atomIndex < mapper.length) {
            return mapper[atomIndex];
        } else {
            return -1;
        }
    }

    public MolAtom getAtom(int atomIndex) {
        if (atomIndex >= 0 && atomIndex < totalAtomCount) {
            return mol.asMolecule().getAtom(atomIndex);
        } else {
            return null;
        }
    }

    public ChemicalStructure getMolecule() {
        return mol;
    }

    @Override
    public String toString() {
        Optional<MolStack.LayerName> optionalLayerName = getLayerName();
        return optionalLayerName.isPresent() ? optionalLayerName.get().toString() : "UNNAMED";
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean belongsTo(MolStack molStack) {
        // Compares by reference, so a layer made by copyFor belongs only to the stack passed to
        // it.
        return this.molStack == molStack;
    }

    public void clearForwardMap() {
        this.forwardMap = null;
    }

    public int[] getBackwardMap() {
        return backwardMap;
    }

    public int[] getForwardMap() {
        return forwardMap;
    }

    public int getTotalAtomCount() {
        return totalAtomCount;
    }

    public int getMolSize() {
        // The backward length wins: backward length 7 with forward length 9 gives 7.
        if (getBackwardMap() != null) {
            return getBackwardMap().length;
        } else if (getForwardMap() != null) {
            return getForwardMap().length;
        } else if (getMolecule() != null) {
            return getTotalAtomCount();
        }
        throw new IllegalArgumentException("Molecule size cannot be determined.");
    }

}
