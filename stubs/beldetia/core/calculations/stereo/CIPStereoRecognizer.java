// Stand-in for the outside toolkit (not this project's code): stereo descriptors beyond plain centres: cis/trans
// of cumulenes with an odd number of double bonds (from 2D coordinates), and the allene (axial) and atropisomeric
// stereo that CDK perceives (from SMILES or wedges) and the conversion keeps on the molecule (keep).
package beldetia.core.calculations.stereo;

import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.stereo.Atropisomeric;
import org.openscience.cdk.stereo.ExtendedTetrahedral;

public final class CIPStereoRecognizer {
    /** Atom property: the kept configuration, 1 (odd) or 2 (even) over the ligands of both ends (see keep). */
    private static final String AXIAL = "cipAxialParity";

    private CIPStereoRecognizer() {
    }

    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(Molecule mol,
            EnumSet<CIPStereoDescriptorIface.CIPType> types) {
        List<CIPStereoDescriptorIface> out = new ArrayList<>();
        for (int i = 0; i < mol.getAtomCount(); i++) { // kept on an allene's central atom, on both atropisomeric axis atoms
            MolAtom c = mol.getAtom(i);
            Object p = c.getProperty(AXIAL);
            boolean allene = doubleBonds(c) == 2;
            for (int k = 0; p != null && k < c.getBondCount(); k++) {
                MolAtom o = c.getLigand(k);
                if (allene ? k == 1 && types.contains(CIPType.AXIAL)
                        : mol.indexOf(o) > i && p.equals(o.getProperty(AXIAL)) && types.contains(CIPType.ATROP)) {
                    MolAtom x = allene ? c.getLigand(0) : c;
                    StereoActivePart[] parts = {new StereoActivePart(mol.indexOf(x), ligands(mol, x, allene ? c : o)),
                            new StereoActivePart(mol.indexOf(o), ligands(mol, o, c))};
                    boolean odd = (int) p == 1;
                    out.add(allene ? new AxialStereoDescriptor(odd ? AxialStereoValue.ODD : AxialStereoValue.EVEN, parts, i)
                            : descriptor(CIPType.ATROP, odd ? AtropStereoValue.ODD : AtropStereoValue.EVEN, parts));
                }
            }
        }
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
            out.add(descriptor(CIPStereoDescriptorIface.CIPType.CISTRANS, v, parts));
        }
        return out;
    }

    private static CIPStereoDescriptorIface descriptor(CIPType t, CIPStereoDescriptorIface.CIPValue v, StereoActivePart[] parts) {
        return new CIPStereoDescriptorIface() {
            public CIPType getType() {
                return t;
            }

            public CIPValue getStereoValue() {
                return v;
            }

            public StereoActivePart[] getStereoActiveParts() {
                return parts;
            }
        };
    }

    /**
     * Keeps CDK's allene (extended tetrahedral) or atropisomeric configuration on the molecule made from its container:
     * the parity of CDK's four carriers against the ligands of both axis ends (by index, an end in place of its implicit H).
     */
    public static void keep(Molecule m, IStereoElement<?, ?> se, Map<IAtom, MolAtom> map) {
        MolAtom[] e; // an end, the axis atom next to it, the other end, the axis atom next to that
        if (se instanceof ExtendedTetrahedral) {
            MolAtom c = map.get(se.getFocus());
            e = new MolAtom[] {c.getLigand(0), c, c.getLigand(1), c};
        } else if (se instanceof Atropisomeric) {
            IBond b = (IBond) se.getFocus();
            e = new MolAtom[] {map.get(b.getBegin()), map.get(b.getEnd()), map.get(b.getEnd()), map.get(b.getBegin())};
        } else {
            return;
        }
        List<Integer> order = new ArrayList<>();
        for (int k = 0; k < 4; k += 2) {
            Arrays.stream(ligands(m, e[k], e[k + 1])).forEach(order::add);
            if (order.size() % 2 == 1) {
                order.add(m.indexOf(e[k]));
            }
        }
        int[] pos = se.getCarriers().stream().mapToInt(a -> order.indexOf(m.indexOf(map.get((IAtom) a)))).toArray();
        boolean odd = (se.getConfigOrder() == IStereoElement.LEFT) == MolAtom.isSameParityClass(pos[0], pos[1], pos[2], pos[3], 0, 1, 2, 3);
        if (order.size() == 4 && Arrays.stream(pos).noneMatch(x -> x < 0)) {
            e[1].putProperty(AXIAL, odd ? 1 : 2);
            e[3].putProperty(AXIAL, odd ? 1 : 2);
        }
    }

    /** The ligands of an axis end but the axis atom next to it, by index. */
    private static int[] ligands(Molecule mol, MolAtom a, MolAtom axis) {
        return IntStream.range(0, a.getBondCount()).filter(k -> a.getLigand(k) != axis).map(k -> mol.indexOf(a.getLigand(k)))
                .sorted().toArray();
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
