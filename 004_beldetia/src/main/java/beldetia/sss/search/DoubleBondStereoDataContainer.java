package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Cis/trans data of double bonds.
 */
public final class DoubleBondStereoDataContainer {

    private DoubleBondStereoDataContainer() {
    }

    /**
     * The cis/trans flag (MolBond.CIS, TRANS, CTUNSPEC or 0) of the double bond as seen from the two
     * ligands, one at each end. The bond's own flag refers to its reference ligands (the first ligand
     * of each end when none are set); each other ligand on an end flips it.
     */
    public static int getStereo(Molecule mol, MolBond bond, MolAtom ligand1, MolAtom ligand2,
                                boolean checkGraphInvariants) {
        int ct = bond.getFlags() & MolBond.CTUMASK;
        if (bond.getType() != MolBond.DOUBLE || (ct != MolBond.CIS && ct != MolBond.TRANS)) {
            return ct == MolBond.CTUNSPEC && bond.getType() == MolBond.DOUBLE ? MolBond.CTUNSPEC : 0;
        }
        MolAtom a1 = ligand1.isBoundTo(bond.getAtom1()) ? bond.getAtom1() : bond.getAtom2();
        MolAtom a2 = bond.getOtherAtom(a1);
        boolean straight = a1 == bond.getAtom1();
        MolAtom ref1 = reference(bond, a1, straight ? bond.getCTAtom1() : bond.getCTAtom4());
        MolAtom ref2 = reference(bond, a2, straight ? bond.getCTAtom4() : bond.getCTAtom1());
        boolean flip = (ligand1 != ref1) ^ (ligand2 != ref2);
        return flip ? (ct == MolBond.CIS ? MolBond.TRANS : MolBond.CIS) : ct;
    }

    private static MolAtom reference(MolBond bond, MolAtom end, MolAtom ctAtom) {
        if (ctAtom != null && ctAtom.isBoundTo(end)) {
            return ctAtom;
        }
        for (MolAtom ligand : end.getLigands()) {
            if (ligand != bond.getOtherAtom(end)) {
                return ligand;
            }
        }
        return null;
    }
}
