package beldetia.enumeration.supergraph.util;

import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.util.BackTrack;

import com.beldetia.search.util.rgmol.RgMolRingClassifier;
import com.beldetia.search.util.rgmol.RgMolRingClassifierFactory;

/**
 * A RingClassifier for finding ring atoms and ring bonds in Supergraphs. The same bond in the
 * Supergraph may map onto different Markush bonds, so when finding the ring membership of a bond,
 * the possible origins of its two atoms are back tracked until a bond of the Markush graph union
 * is found.
 */
public class SupergraphBondClassifier implements RingClassifier {

    /**
     * Null until classify is called, so isRingAtom and isRingBond fail before that.
     */
    private Supergraph sg = null;
    private MoleculeGraph markushUnion;
    private RgMolRingClassifier markushClassifier = null;

    /**
     * Classifies the given graph, must be called before isRingBond or isRingAtom.
     *
     * @param s Supergraph to be classified
     */
    @Override
    public void classify(MoleculeGraph s) {
        this.sg = (Supergraph) s;
        this.markushUnion = sg.getConvertedMarkush().getGraphUnion();
        // The classifier is built from the converted Markush itself, while bond lookups use its
        // graph union, so both must come from the same converted Markush.
        markushClassifier = RgMolRingClassifierFactory.createClassifierAndClassify(sg.getConvertedMarkush());
    }

    /**
     * Says whether a given atom is a ring atom or not, based on the ring membership of the Markush
     * atom it originates from, along its graph union walk.
     */
    @Override
    public boolean isRingAtom(int i) {
        // The origin atom index and its graph union walk are passed together; the classifier needs
        // the walk to resolve the atom.
        int oi = sg.getConvertedAtomIndex(i);
        int[] walk = sg.getGraphUnionWalk(i);
        return markushClassifier.getRingMembershipOfAtom(oi, walk).isTrue();
    }

    /**
     * Says whether the bond between atoms i and j is a ring bond or not. The first pair of origin
     * atoms that are bound in the Markush graph union decides the ring membership.
     */
    @Override
    public boolean isRingBond(int i, int j) {
        // Row 0 holds the candidate origin atoms of i, row 1 those of j; BackTrack yields index
        // pairs into these two rows.
        int[][] origatoms = new int[2][];
        origatoms[0] = sg.getGraphUnionWalk(i);
        origatoms[1] = sg.getGraphUnionWalk(j);

        BackTrack bt = new BackTrack(origatoms);
        while (bt.hasMoreElements()) {
            int[] oi = bt.nextElement();
            // The first bonded pair found decides the answer; any later pairs are never examined.
            if (isConnectedInUnion(origatoms[0][oi[0]], origatoms[1][oi[1]])) {
                int atom1 = origatoms[0][oi[0]];
                int atom2 = origatoms[1][oi[1]];
                // Only the prefix of i's walk up to and including the matched atom is passed, e.g.
                // a match at position 2 gives a walk of length 3.
                int[] atom1Walk = new int[oi[0] + 1];
                System.arraycopy(origatoms[0], 0, atom1Walk, 0, oi[0] + 1);
                return markushClassifier.getRingMembershipOfBond(atom1, atom2, atom1Walk).isTrue();
            }
        }
        // When no pair of origin atoms is bonded in the union, the bond counts as a chain bond.
        return false;
    }

    private boolean isConnectedInUnion(final int i, final int j) {
        MolAtom ma1 = markushUnion.getAtom(i);
        MolAtom ma2 = markushUnion.getAtom(j);
        return ma1.isBoundTo(ma2);
    }

}
