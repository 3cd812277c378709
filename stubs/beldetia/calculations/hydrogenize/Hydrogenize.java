// Stand-in for the outside toolkit (not this project's code): turns explicit hydrogen atoms into implicit ones.
package beldetia.calculations.hydrogenize;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public final class Hydrogenize {
    private Hydrogenize() {
    }

    /**
     * Removes plain H atoms (no isotope, charge or map, one single bond to a non-H atom); the other atoms keep
     * their objects and order. Tetrahedral parities stay valid as they are (an H ranks highest, explicit or
     * implicit) and cis/trans references are kept valid.
     */
    public static void convertExplicitHToImplicit(Molecule m) {
        for (MolAtom h : m.getAtomArray()) {
            if (h.getAtno() != MolAtom.HYDROGEN || h.getMassno() != 0 || h.getCharge() != 0 || h.getAtomMap() != 0
                    || h.getBondCount() != 1 || h.getBond(0).getType() != MolBond.SINGLE) {
                continue;
            }
            MolAtom a = h.getLigand(0);
            if (a.getAtno() == MolAtom.HYDROGEN) {
                continue;
            }
            for (MolBond b : a.getBondArray()) {
                if (b.getCTAtom1() == h || b.getCTAtom4() == h) {
                    moveCTReference(b, h);
                }
            }
            int implicitH = a.getImplicitHcount();
            boolean fixed = a.isImplicitHFixed();
            m.removeAtom(h);
            if (fixed) {
                a.setImplicitHcount(implicitH + 1);
            }
        }
    }

    /** Points the cis/trans reference from the removed H to the other ligand at that end (flipping cis/trans). */
    private static void moveCTReference(MolBond b, MolAtom h) {
        MolAtom end = h.getLigand(0);
        MolAtom other = null;
        for (MolAtom l : end.getLigands()) {
            if (l != h && l != b.getOtherAtom(end)) {
                other = l;
            }
        }
        int ct = b.getFlags() & MolBond.CTUMASK;
        if (other == null) {
            b.setFlags(0, MolBond.CTUMASK);
            b.setCTAtoms(null, null);
            return;
        }
        b.setCTAtoms(b.getCTAtom1() == h ? other : b.getCTAtom1(), b.getCTAtom4() == h ? other : b.getCTAtom4());
        if (ct == MolBond.CIS || ct == MolBond.TRANS) {
            b.setFlags(ct ^ MolBond.CTUMASK, MolBond.CTUMASK);
        }
    }

    /**
     * Adds the implicit hydrogens of the given atoms (all atoms when null) as explicit H atoms bonded to them,
     * appended after the existing atoms (the flags select nothing more here).
     */
    public static void convertImplicitHToExplicit(Molecule m, MolAtom[] atoms, int flags) {
        MolAtom[] targets = atoms != null ? atoms : m.getAtomArray();
        for (MolAtom a : targets) {
            int n = a.getAtno() >= 1 && a.getAtno() <= 118 ? a.getImplicitHcount() : 0;
            for (int k = 0; k < n; k++) {
                MolAtom h = new MolAtom(MolAtom.HYDROGEN, a.getX(), a.getY());
                m.add(h);
                m.add(new MolBond(a, h, MolBond.SINGLE));
            }
            if (n > 0) {
                a.setImplicitHcount(0);
            }
        }
    }

}
