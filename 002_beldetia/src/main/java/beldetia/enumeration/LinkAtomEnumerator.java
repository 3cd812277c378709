/*
 * Expands one link node at a time, replacing it in a clone of the input by each repetition count
 * from its minimum to its maximum, or in random mode by counts drawn with weights. setMol rebuilds
 * the dependency marks and then init picks the link node and its repetition range. With several
 * free selected link nodes, atoms on side branches of branched link nodes are marked dependent
 * first and the last free one is taken. The element and branch-index methods share
 * nextRepetitions, with the minimum count as offset.
 */
package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Enumerates the repetitions of a link node, from the minimal to the
 * maximal repetition count.
 */
public class LinkAtomEnumerator extends MolEnumerator {

    private final ExpansionCounter ec = new ExpansionCounter();

    protected Molecule mol = null;
    /**
     * -1 when no free selected link node exists, which makes hasMoreElements0 false.
     */
    private int linkNode = -1;
    private int nextRepetitions, maxRepetitions, enumLabel;
    /**
     * Per-atom marks: 0 free, 1 dependent, -1 a link node blocked during marking; values passed to
     * setMol are copied in, and any nonzero value also stops the marking walk.
     */
    private int[] dep_array = null;

    /**
     * Finds the last selected link node that is not marked as dependent.
     * If more than one such link node exists, the atoms depending on
     * generic link nodes are marked first.
     */
    private int findLinkNode(final Molecule molP) {
        if (molP == null) {
            return -1;
        }
        final int[] linkIndexes = getLinkNodes(molP);
        // Scans backwards, so index ends as -1 for no free node, the single free index, or -2 once
        // a second is seen; free nodes at 2 and 7 give 7, then -2.
        int index = -1;
        for (int i = linkIndexes.length - 1; i >= 0; --i) {
            if (dep_array[linkIndexes[i]] == 0) {
                if (index != -1) {
                    index = -2; // more index found
                    break;
                }
                index = linkIndexes[i];
            }
        }
        if (index == -1) {
            return -1;
        }
        if (index != -2) {
            return index;
        }

        // Marking runs only with two or more candidates; if it reaches node 7 from a side branch
        // of node 2, the loop below returns 2.
        getDependentAtomsFromLinkNodes(molP, linkIndexes);

        for (int i = linkIndexes.length - 1; i >= 0; --i) {
            if (dep_array[linkIndexes[i]] == 0) {
                return linkIndexes[i];
            }
        }
        return -1;
    }

    /**
     * Collects the indexes of the selected link nodes.
     *
     * @param molP molecule to be processed.
     */
    private static int[] getLinkNodes(final Molecule molP) {
        final IntVector v = new IntVector();
        final int count = molP.getAtomCount();
        for (int i = 0; i < count; i++) {
            final MolAtom atom = molP.getAtom(i);
            if (atom.isLinkNode() && SelectionUtil.isSelected(atom)) {
                v.add(i);
            }
        }
        return v.toArray();
    }

    /**
     * For every selected link node with more than two bonds, marks the
     * atoms reachable from its non-outer neighbors as dependent (value 1),
     * following both ordinary and multicenter bonds.
     *
     * @param molP            Molecule to be processed.
     * @param linkIndexes link node indexes.
     */
    private void getDependentAtomsFromLinkNodes(final Molecule molP,
                                                final int[] linkIndexes) {
        for (int index = 0; index < linkIndexes.length; index++) {

            final MolAtom ma = molP.getAtom(linkIndexes[index]);
            final int bCount = ma.getBondCount();

            // With at most two bonds a link node has only its outer neighbours and no side branch
            // to mark.
            if (!SelectionUtil.isSelected(ma)
                || bCount <= 2) {
                continue;
            }

            // to-be ignored outerAtoms' indexes
            final MolAtom idx0 = ma.getLigand(ma.getLinkNodeOuterAtom(0));
            final MolAtom idx1 = ma.getLigand(ma.getLinkNodeOuterAtom(1));

            for (int j = 0; j < bCount; ++j) {
                final MolAtom root = ma.getLigand(j);
                if (root != idx0 && root != idx1) {

                    // Blocking the link node with -1 keeps the walk from each side neighbour from
                    // passing through it; restoring the saved state means its own branches never
                    // mark it.
                    final int state = dep_array[linkIndexes[index]];
                    // block the link node so the traversal does not pass through it
                    dep_array[linkIndexes[index]] = -1;

                    getDependentAtomsFromLinkNodes(molP, root);

                    // restore linkatom state
                    dep_array[linkIndexes[index]] = state;
                }
            }
        }
    }

    /**
     * does the marking of atoms recursively.
     */
    private void getDependentAtomsFromLinkNodes(final Molecule molP,
                                                final MolAtom ma) {
        final int d = molP.indexOf(ma);
        // Marked, blocked or preset atoms end the walk, so each atom is visited once and rings
        // terminate.
        if (dep_array[d] != 0) {
            return;
        }
        dep_array[d] = 1;

        for (int i = ma.getBondCount() - 1; i >= 0; --i) {
            getDependentAtomsFromLinkNodes(molP, ma.getLigand(i));
        }

        // Dependency also spreads across multicenter Sgroups containing this atom, including their
        // central atom.
        final MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(
                molP, ma);

        for (int i = 0; i < sgroups.length; i++) {
            final MulticenterSgroup sg = sgroups[i];

            getDependentAtomsFromLinkNodes(molP, sg.getCentralAtom());

            for (int j = sg.getAtomCount() - 1; j >= 0; --j) {
                getDependentAtomsFromLinkNodes(molP, sg.getAtom(j));
            }
        }
    }


    /**
     * Creates a new unfinished enumerator
     */
    public LinkAtomEnumerator() {}

    /**
     * Creates a new enumerator for the molecule
     */
    public LinkAtomEnumerator(final Molecule molP) {
        setMol(molP);
    }

    @Override
    public void setMolInternal(final Molecule molP) {
        setMol(molP, (int[]) null);
    }

    public void setMol(final Molecule molP, final int[] dependencies) {
        // A dependencies array longer than the atom count makes arraycopy throw; shorter ones
        // leave the remaining atoms at 0.
        dep_array = new int[molP.getAtomCount()]; // not marked atoms are zeros
        if (dependencies != null) {
            System.arraycopy(dependencies, 0, dep_array, 0, dependencies.length);
        }
        mol = molP;
        init();
    }

    private Molecule assembleMol(final int repetitions) {
        final Molecule outMol = mol.clone();
        // The stored linkNode index is applied to the clone, so the clone has to keep the source
        // atom order.
        outMol.setValenceCheckEnabled(false);
        final MolAtom linkAtom = outMol.getAtom(linkNode);
        ExpansionUtil.insertLinkPart(outMol, linkAtom, repetitions);
        return outMol;
    }

    @Override
    public Object clone() {
        final LinkAtomEnumerator lae = (LinkAtomEnumerator) super.clone();
        lae.mol = mol;
        lae.linkNode = linkNode;
        lae.nextRepetitions = nextRepetitions;
        lae.maxRepetitions = maxRepetitions;
        lae.enumLabel = enumLabel;
        return lae;
    }

    private void init() {
        linkNode = findLinkNode(mol);
        if (linkNode != -1) {
            nextRepetitions = mol.getAtom(linkNode).getMinRepetitions();
            maxRepetitions = mol.getAtom(linkNode).getMaxRepetitions();
        }
        // Label from the link atom's randomlabel Integer property, or -1 without a link node or
        // that property.
        enumLabel = (linkNode == -1) ? -1 : (mol.getAtom(linkNode).containsPropertyKey(
                "randomlabel") ? (Integer) mol.getAtom(linkNode).
                getProperty("randomlabel") : -1);
    }

    @Override
	protected boolean hasMoreElements0() {
        boolean retVal =  linkNode != -1 && nextRepetitions <= maxRepetitions;
        // Random mode never advances nextRepetitions, so this quota alone ends it.
        if (random && (numOfEnums - numOfGeneratedEnumerates) <= 0) {
            retVal = false;
        }


        return retVal;
    }

    @Override
	protected Molecule nextElement0() {
        if (hasMoreElements0()) {
            final Molecule mol1 = generateOutMol(random);
            return mol1;
        }
        return null;
    }

    /**
     * Equals to the minimal number of repetitions
     */
    private int offset() {
        return mol.getAtom(linkNode).getMinRepetitions();
    }

    @Override
    protected int getBranchIndex() {
        // Branch 0 is the minimal count; with minimum 1 and maximum 3 there are 3 branches and
        // nextRepetitions 2 is branch 1.
        return nextRepetitions - offset();
    }

    @Override
    protected int getBranchCount() {
        return maxRepetitions - offset() + 1;
    }

    @Override
    protected int getRandomBranchIndex() {
        return randomGenerator.generate(randomPossibilities);
    }

    @Override
    protected int incrementAndGetBranchIndex() {
        return ++nextRepetitions - offset();
    }

    private Molecule generateOutMol(final boolean random) {
        int select = 0;
        if (!random) {
            select = nextRepetitions++;
        } else {
            final int min_rep = mol.getAtom(linkNode).getMinRepetitions();
            final int repeat = maxRepetitions - min_rep + 1;
            // Weights are built once, one per count: multi to the power of the minimum (1 when
            // multi is not above 1.5), each next one times multi. Minimum 1, maximum 3 and 2 child
            // expansions give 2, 4, 8; a failed count gives equal weights.
            if (randomPossibilities == null) {
                ec.setEnumerateHomology(isHomologyEnumerated());
                ec.setMolecule(mol);
                randomPossibilities = new double[repeat];
                double multi;
                try {
                    multi = ec.countChildrenExpansionsLarge(linkNode).doubleValue();
                } catch (final ExpansionException e) {
                    multi = 1;
                }
                randomPossibilities[0] = (multi > 1.5) ? Math.pow(multi, min_rep) : 1;
                for (int i = 1; i < randomPossibilities.length; i++) {
                    randomPossibilities[i] = randomPossibilities[i - 1] * multi;
                }
            }
            if (numOfEnumsFromBranch == null) {
                initNumOfEnumsFromBranch();
            }
            // Adding the minimum turns the drawn branch index back into a repetition count.
            select = getIndexOfBranchToEnumerateFrom() + offset();
        }
        final Molecule outmol = assembleMol(select);
        if (getEnumCodeNeeded()) {
            // EnumIndex 0 and 3 repetitions give the code L1:3.
            addMarkushCodeToMolecule(outmol, "L" + (((Integer) mol.getAtom(linkNode)
                    .getProperty("EnumIndex")).intValue() + 1) + ":" + select);
        }
        return outmol;
    }

    @Override
    protected int getEnumeratorLabel() {
        return enumLabel;
    }
}
