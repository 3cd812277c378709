// Stand-in for the outside toolkit (not this project's code): aromatization. generalAromatize hands the
// molecule to CDK's Daylight-like model (Molecule.aromatize; with query aromatization off, rings through a
// Markush atom are left out); isDaylightAromatic counts the pi electrons a ring's atoms donate (Hueckel 4n+2)
// and marks the atoms whose donation a Markush feature leaves open.
package beldetia.core.calculations;

import beldetia.formats.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import java.util.BitSet;

public class Aromata {
    private Molecule mol;
    private boolean queryAromatization = true;

    /** Query bonds never become aromatic here (CdkBridge.aromatize takes them as single): the model with this flag off. */
    public void setAmbiguousGeneralAromatization(boolean b) {
    }

    /** Off: rings through a Markush atom (R-atom, atom list, pseudo or any atom, link node) stay as drawn. */
    public void setQueryAromatization(boolean b) {
        queryAromatization = b;
    }

    public void setMol(Molecule m) {
        mol = m;
    }

    public void generalAromatize() {
        if (queryAromatization) {
            mol.aromatize();
        } else {
            leaveMarkushRings(mol);
        }
    }

    private static void leaveMarkushRings(Molecule m) {
        if (m instanceof RgMolecule) { // the root and each member, as RgMolecule.aromatize
            RgMolecule rg = (RgMolecule) m;
            leaveMarkushRings(rg.getRoot());
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    leaveMarkushRings(rg.getRgroupMember(i, j));
                }
            }
        } else {
            CdkBridge.aromatize(m, a -> a.getAtno() > 118 || a.isLinkNode());
        }
    }

    /**
     * Whether the ring (atom set) is aromatic: -2 aromatic (4n+2 pi electrons), -1 not aromatic, -3 unknown
     * because an atom or bond of the ring is a Markush feature (R-atom, atom list, pseudo atom, bond list);
     * those atoms get the marker property. edonation receives each ring atom's electron count (-1 unknown).
     */
    public static int isDaylightAromatic(BitSet ring, MoleculeGraph g, BitSet ringBonds, int[] edonation, String marker) {
        boolean unknown = false;
        int electrons = 0;
        for (int i = ring.nextSetBit(0); i >= 0; i = ring.nextSetBit(i + 1)) {
            MolAtom a = g.getAtom(i);
            int e = a.getAtno() > 118 || a.isLinkNode() ? -1 : a.getAtno() == 6 && a.getCharge() == 0 ? -2 : a.getAtno() == 6
                    ? (a.getCharge() < 0 ? 2 : 0) : a.getAtno() == 5 ? 0 : 2; // -2: a plain carbon needs a double bond
            if (e == 2 && !java.util.Set.of(7, 8, 15, 16, 33, 34).contains(a.getAtno())) {
                return -1; // no other element joins an aromatic ring in the Daylight model (CDK's neither)
            }
            for (MolBond b : a.getBondArray()) {
                MolAtom o = b.getOtherAtom(a);
                int oi = g.indexOf(o);
                boolean inRing = oi >= 0 && ring.get(oi);
                int t = b.getType();
                if (t == MolBond.ANY || t > MolBond.AROMATIC && t < MolBond.COORDINATION) {
                    unknown |= inRing;
                    e = inRing ? -1 : e;
                } else if (e != -1 && (t == MolBond.DOUBLE || t == MolBond.AROMATIC)) {
                    e = inRing ? 1 : o.getAtno() == 6 ? e : 0; // an exocyclic double bond to a hetero atom takes it
                }
            }
            if (e == -1) {
                a.putProperty(marker, Boolean.TRUE);
                unknown = true;
            } else if (e == -2) {
                return -1;
            }
            edonation[i] = e;
            electrons += Math.max(e, 0);
        }
        return unknown ? -3 : electrons % 4 == 2 ? -2 : -1;
    }
}
