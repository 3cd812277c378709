/*
 * Tautomerizes a molecule or a reaction one fragment at a time and keeps atom maps back to the
 * input. For a reaction, the reactants, products and agents form three groups, and each
 * tautomerized fragment becomes a component of a cleared reaction clone. Otherwise, the fragments
 * found for fragmentationType form one group and are fused into one molecule. For each fragment, a
 * map from fragment atoms to input indices is composed with the Tautomerizer's own backward map
 * and appended, in group and fragment order, to backwardMap, which is then trimmed and inverted
 * into forwardMap. All of this work happens in the constructor.
 */
package beldetia.sss.search.tautomer;

import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.security.InvalidParameterException;
import java.util.Arrays;

public class FragmentAwareTautomerizator {
    private final int pathLength;
    private final TautomerTransformationMode tautomerizatonMethodType;
    /**
     * Indexed as [group][fragment]: one group for a plain molecule, three for a reaction.
     */
    private MoleculeGraph[][] fragMols;
    /**
     * Holds only the current group's per-fragment maps and is replaced on each pass of the group
     * loop.
     */
    private int[][] fragmentwiseBwdMap;
    /**
     * backwardMap[resultIndex] is the input atom index. It is sized to the input atom count, then
     * trimmed to the filled length.
     */
    private int[] backwardMap;
    /**
     * forwardMap[inputIndex] is the result atom index, or -1 when the input atom has no match in
     * the result.
     */
    private int[] forwardMap;
    private Molecule resultMol;

    public FragmentAwareTautomerizator(final Molecule mol, final int fragmentationType, final int pathLength,
                                       final TautomerTransformationMode tautomerizatonMethodType) {
        this.tautomerizatonMethodType = tautomerizatonMethodType;
        this.pathLength = pathLength;

        final int atomCount = mol.atoms().size();
        this.backwardMap = new int[atomCount];
        this.forwardMap = new int[atomCount];
        final boolean isReaction = mol instanceof RxnMolecule;
        if (isReaction) {
            final RxnMolecule rxnm = (RxnMolecule) mol;
            this.fragMols = new MoleculeGraph[3][];
            this.fragMols[0] = rxnm.getReactants();
            this.fragMols[1] = rxnm.getProducts();
            this.fragMols[2] = rxnm.getAgents();
            // Cloning and then clearing keeps a reaction object with no components, so the
            // tautomerized components are added in group order.
            this.resultMol = (Molecule) rxnm.clone();
            this.resultMol.removeAll();
        } else {
            this.fragMols = new MoleculeGraph[1][];
            this.fragMols[0] = mol.findFrags(SelectionMolecule.class, fragmentationType);
            MoleculeGraph[] fragMolsCopy = new MoleculeGraph[this.fragMols[0].length];
            System.arraycopy(this.fragMols[0], 0, fragMolsCopy, 0, this.fragMols[0].length);
            this.fragMols[0] = fragMolsCopy;
        }
        int backwardMapActualLength = 0;
        for (int i = 0; i < this.fragMols.length; i++) {
            //map the atoms of every fragment back to their indices in the original molecule
            this.fragmentwiseBwdMap = this.calculateInitialBwdMap(mol, this.fragMols[i]);
            // The initial map must be taken from the untautomerized fragments before fragMols[i]
            // is overwritten.
            this.fragMols[i] = this.calculateTautomersAndModifyBwdMap(this.fragMols[i], this.fragmentwiseBwdMap);
            if (isReaction) {
                int compType = getComponentType(i);
                for (int j = 0; j < this.fragMols[i].length; j++) {
                    ((RxnMolecule) this.resultMol).addComponent(convertToMolecule(this.fragMols[i][j]), compType);
                }
            }
            else {
                // Runs only for the single non-reaction group, so resultMol is set once.
                this.resultMol = this.getFusedParts(this.fragMols[i]);
            }
            // Appends this group's maps at the current offset. This assumes result atoms follow
            // the same group and fragment order.
            backwardMapActualLength = this.fuseWorkingBackwardMap(this.backwardMap, this.fragmentwiseBwdMap, backwardMapActualLength);
        }
        // Trims the array when the concatenated maps cover fewer atoms than the input had.
        if (backwardMapActualLength < this.backwardMap.length) {
            int[] backwardMapNew = new int[backwardMapActualLength];
            System.arraycopy(this.backwardMap, 0, backwardMapNew, 0, backwardMapNew.length);
            this.backwardMap = backwardMapNew;
        }
        this.calculateFwdMap();
    }

    private final Molecule convertToMolecule(MoleculeGraph graph) {
        Molecule molecule = new Molecule();
        molecule.fuse(graph);
        return molecule;
    }

    /**
     * Group indices 0, 1 and 2 correspond to the reactants, products and agents as loaded in the
     * constructor.
     */
    private int getComponentType(final int i) {
        switch (i) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                throw new InvalidParameterException("Parameter must be between 0 and 2.");
        }
    }

    private int[][] calculateInitialBwdMap(final Molecule mol, final MoleculeGraph[] fragMols) {
        final int[][] initialBwdMap = new int[fragMols.length][];
        for (int fragIndex = 0; fragIndex < fragMols.length; fragIndex++) {
            initialBwdMap[fragIndex] = this.calculateFragmentBwdMap(mol, fragMols[fragIndex]);
        }
        return initialBwdMap;
    }

    private int[] calculateFragmentBwdMap(final Molecule mol, final MoleculeGraph fragment) {
        final int fragLength = fragment.getAtomCount();
        final int[] fragMap = new int[fragLength];
        for (int i = 0; i < fragLength; i++) {
            // Assumes the fragment holds the input molecule's own atom objects, so indexOf finds
            // each of them in mol.
            fragMap[i] = mol.indexOf(fragment.getAtom(i));
        }
        return fragMap;
    }

    private MoleculeGraph[] calculateTautomersAndModifyBwdMap(final MoleculeGraph[] fragMols, final int[][] workingBwdMap) {
        final MoleculeGraph[] tautFrags = new MoleculeGraph[fragMols.length];
        for (int fragIndex = 0; fragIndex < fragMols.length; fragIndex++) {
            final Molecule fragMol;
            if (fragMols[fragIndex] instanceof Molecule) {
                fragMol = (Molecule) fragMols[fragIndex];
            } else {
                // A fragment that is not already a Molecule is fused into a fresh one, because the
                // Tautomerizer takes a Molecule.
                fragMol = new Molecule();
                fragMol.fuse(fragMols[fragIndex]);
            }
            final TautomerUtil.Tautomerizer tautomerizer = new TautomerUtil.Tautomerizer(fragMol, this.pathLength, tautomerizatonMethodType);
            tautFrags[fragIndex] = tautomerizer.getTautomer();
            workingBwdMap[fragIndex] = this.modifyBwdMap(workingBwdMap[fragIndex], tautomerizer.getBwdMap());
        }
        return tautFrags;
    }

    /**
     * Composes the maps: newMap[i] = workMap[modifierMap[i]]. For example, workMap {7,8,9} with
     * modifierMap {2,0} gives {9,7}. A null modifier leaves the map unchanged.
     */
    private int[] modifyBwdMap(final int[] workMap, final int[] modifierMap) {
        if (modifierMap == null) {
            return workMap;
        }
        final int[] newMap = new int[modifierMap.length];
        for (int i = 0; i < modifierMap.length; i++) {
            newMap[i] = workMap[modifierMap[i]];
        }
        return newMap;
    }

    private Molecule getFusedParts(final MoleculeGraph[] fragMols) {
        final Molecule fusedMol = new Molecule();
        for (int i = 0; i < fragMols.length; i++) {
            MoleculeGraph frag = fragMols[i];
            fusedMol.fuse(frag);
        }
        return fusedMol;
    }

    /**
     * Returns the new filled length, which the caller passes back as the offset for the next
     * group.
     */
    private int fuseWorkingBackwardMap(final int[] backwardMap, final int[][] workingBwdMap, final int initialFilledLength) {
        int totalLength = initialFilledLength;
        for (int i = 0; i < workingBwdMap.length; i++) {
            this.addBwdMapPart(backwardMap, workingBwdMap[i], totalLength);
            totalLength += workingBwdMap[i].length;
        }
        return totalLength;
    }

    private void addBwdMapPart(final int[] backwardMap, final int[] workingBwdMap, final int totalFilledInBwdMap) {
        System.arraycopy(workingBwdMap, 0, backwardMap, totalFilledInBwdMap, workingBwdMap.length);
    }

    /**
     * Inverts backwardMap, so {9,7} sets forwardMap[9]=0 and forwardMap[7]=1. Input atoms not
     * listed keep -1, and if an index is repeated, the later position wins.
     */
    private void calculateFwdMap() {
        Arrays.fill(this.forwardMap, -1);
        for (int i = 0; i < this.backwardMap.length; i++) {
            this.forwardMap[this.backwardMap[i]] = i;
        }
    }

    public Molecule getTautomer() {
        return this.resultMol;
    }

    public int[] getFwdMap() {
        return this.forwardMap;
    }

    public int[] getBwdMap() {
        return this.backwardMap;
    }


}
