// Stand-in for the outside toolkit (not this project's code): stereo descriptors beyond plain centres. Plain:
// it recognizes cis/trans of cumulenes with an odd number of double bonds (from 2D coordinates); axial and
// atropisomeric stereo are not recognized.
package beldetia.core.calculations.stereo;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public final class CIPStereoRecognizer {
    private CIPStereoRecognizer() {
    }

    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(Molecule mol,
            EnumSet<CIPStereoDescriptorIface.CIPType> types) {
        List<CIPStereoDescriptorIface> out = new ArrayList<>();
        if (!types.contains(CIPStereoDescriptorIface.CIPType.CISTRANS)) {
            return out;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom end = mol.getAtom(i);
            if (doubleBonds(end) != 1 || end.getBondCount() < 2) {
                continue;
            }
            // walk the cumulene chain from this end
            MolAtom prev = end;
            MolAtom cur = doubleNeighbour(end, null);
            int n = 1;
            while (cur != null && doubleBonds(cur) == 2 && cur.getBondCount() == 2) {
                MolAtom next = doubleNeighbour(cur, prev);
                prev = cur;
                cur = next;
                n++;
            }
            if (cur == null || n < 3 || n % 2 == 0 || mol.indexOf(cur) < i || cur.getBondCount() < 2) {
                continue;
            }
            int[] l1 = ligands(mol, end);
            int[] l2 = ligands(mol, cur);
            MolAtom a = mol.getAtom(l1[0]);
            MolAtom b = mol.getAtom(l2[0]);
            double dx = cur.getX() - end.getX();
            double dy = cur.getY() - end.getY();
            double s1 = dx * (a.getY() - end.getY()) - dy * (a.getX() - end.getX());
            double s2 = dx * (b.getY() - cur.getY()) - dy * (b.getX() - cur.getX());
            CIPStereoDescriptorIface.CIPValue v = s1 * s2 == 0
                    ? CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN
                    : s1 * s2 > 0 ? CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.CIS
                    : CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.TRANS;
            StereoActivePart[] parts = {new StereoActivePart(i, l1), new StereoActivePart(mol.indexOf(cur), l2)};
            out.add(new CIPStereoDescriptorIface() {
                public CIPType getType() {
                    return CIPType.CISTRANS;
                }

                public CIPValue getStereoValue() {
                    return v;
                }

                public StereoActivePart[] getStereoActiveParts() {
                    return parts;
                }
            });
        }
        return out;
    }

    private static int doubleBonds(MolAtom a) {
        int n = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            n += a.getBond(k).getType() == MolBond.DOUBLE ? 1 : 0;
        }
        return n;
    }

    private static MolAtom doubleNeighbour(MolAtom a, MolAtom not) {
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getBond(k).getType() == MolBond.DOUBLE && a.getLigand(k) != not) {
                return a.getLigand(k);
            }
        }
        return null;
    }

    private static int[] ligands(Molecule mol, MolAtom a) {
        List<Integer> l = new ArrayList<>();
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getBond(k).getType() != MolBond.DOUBLE) {
                l.add(mol.indexOf(a.getLigand(k)));
            }
        }
        return l.stream().mapToInt(Integer::intValue).toArray();
    }
}
