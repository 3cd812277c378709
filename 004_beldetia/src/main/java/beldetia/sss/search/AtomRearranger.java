package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Reorders the query atoms so that rare atom types come first and each next atom is, where
 * possible, bound to one already placed. The search then fails early on unlikely matches.
 */
public class AtomRearranger {

    private final Molecule rearranged;
    private final int[] oldToNew;
    private final int[] newToOld;

    public AtomRearranger(Molecule mol) {
        int n = mol.getAtomCount();
        newToOld = new int[n];
        oldToNew = new int[n];
        java.util.Arrays.fill(oldToNew, -1);
        double[] prob = new double[n];
        for (int i = 0; i < n; i++) {
            prob[i] = getAtomTypeProb(mol.getAtom(i).getAtno(), mol.getAtom(i));
        }
        boolean identity = true;
        for (int k = 0; k < n; k++) {
            int best = -1;
            boolean bestBound = false;
            for (int i = 0; i < n; i++) {
                if (oldToNew[i] >= 0) {
                    continue;
                }
                boolean bound = false;
                for (MolAtom l : mol.getAtom(i).getLigands()) {
                    int li = mol.indexOf(l);
                    bound |= li >= 0 && oldToNew[li] >= 0;
                }
                if (best < 0 || (bound && !bestBound) || (bound == bestBound && prob[i] < prob[best])) {
                    best = i;
                    bestBound = bound;
                }
            }
            oldToNew[best] = k;
            newToOld[k] = best;
            identity &= best == k;
        }
        // only plain molecules are reordered: R-group, reaction and Markush graphs keep their order, and so do
        // polymers, whose PolymerMatcher takes the comparator's atom indexes for those of the molecule it transformed
        rearranged = identity || mol.getClass() != Molecule.class
                || beldetia.enumeration.bracket.PolymerUtil.hasPolymerSgroup(mol) ? mol : reorder(mol);
        if (rearranged == mol) {
            for (int i = 0; i < n; i++) {
                oldToNew[i] = i;
                newToOld[i] = i;
            }
        }
    }

    private Molecule reorder(Molecule mol) {
        Molecule m = mol.clone();
        MolAtom[] atoms = m.getAtomArray();
        MolBond[] bonds = m.getBondArray();
        m.removeAll();
        for (int k = 0; k < atoms.length; k++) {
            m.add(atoms[newToOld[k]]);
        }
        for (MolBond b : bonds) {
            m.add(b);
        }
        return m;
    }

    /** The rearranged molecule; the same instance if the order did not change. */
    public Molecule getRearrangedMolecule() {
        return rearranged;
    }

    public int[] getOldToNew() {
        return oldToNew;
    }

    public int[] getNewToOld() {
        return newToOld;
    }

    /**
     * Rough chance that a target atom is of the given type (for a list atom: of one list member),
     * from element frequencies in organic compounds.
     */
    public double getAtomTypeProb(int atno, MolAtom atom) {
        switch (atno) {
            case 1: return 0.9;
            case 6: return 0.7;
            case 8: return 0.1;
            case 7: return 0.08;
            case 16: return 0.02;
            case 9: case 17: return 0.015;
            case 35: return 0.005;
            case 15: return 0.003;
            case 53: return 0.002;
            case MolAtom.LIST: return 0.1;
            case MolAtom.HETERO: return 0.25;
            default: return atno >= MolAtom.LIST ? 1.0 : 0.001;
        }
    }
}
