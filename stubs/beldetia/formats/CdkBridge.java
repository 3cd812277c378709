// Stand-in for the outside toolkit (not this project's code): the one place that converts between
// CDK's model and ours, and hands chemistry (rings, aromaticity, Kekule forms) on to CDK.
package beldetia.formats;

import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IRing;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.TetrahedralChirality;

public final class CdkBridge {
    public static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();
    /** Atom flag bits of the tetrahedral parity: 1 odd, 2 even, 3 either. */
    public static final int PARITY_MASK = 7;
    /** Added to an H ligand's index for its parity rank: H above the other ligands (implicit H highest), as the matchers rank it. */
    private static final int H_RANK = 1 << 30;

    private CdkBridge() {
    }

    /** Our graph as a CDK container with the same atom and bond order. */
    public static IAtomContainer toCdk(MoleculeGraph g) {
        IAtomContainer ac = BUILDER.newAtomContainer();
        int n = g.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = g.getAtom(i);
            int z = a.getAtno();
            IAtom ca;
            if (z >= 1 && z <= 118) {
                ca = BUILDER.newAtom();
                ca.setSymbol(Elements.ofNumber(z).symbol());
                ca.setAtomicNumber(z);
                if (a.getMassno() > 0) {
                    ca.setMassNumber(a.getMassno());
                }
            } else {
                String label = z == MolAtom.RGROUP ? "R" + a.getRgroup() : a.getSymbol();
                ca = BUILDER.newInstance(IPseudoAtom.class, label == null ? "*" : label);
                ca.setAtomicNumber(0);
            }
            ca.setFormalCharge(a.getCharge());
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            if (a.getAtomMap() != 0) {
                ca.setMapIdx(a.getAtomMap());
            }
            if (a.getX() != 0 || a.getY() != 0 || a.getZ() != 0) {
                ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            }
            ac.addAtom(ca);
            for (int e = a.getRadicalValue().getElectrons(); e > 0; e--) {
                ac.addSingleElectron(i);
            }
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            IBond cb = BUILDER.newBond();
            cb.setAtoms(new IAtom[] {ac.getAtom(g.indexOf(b.getAtom1())), ac.getAtom(g.indexOf(b.getAtom2()))});
            int t = b.getType();
            if (t >= 1 && t <= 3) {
                cb.setOrder(IBond.Order.values()[t - 1]);
            } else if (t == MolBond.AROMATIC) {
                cb.setOrder(IBond.Order.UNSET);
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            } else if (t == MolBond.COORDINATION) {
                cb.setOrder(IBond.Order.SINGLE);
            } else {
                cb.setOrder(IBond.Order.UNSET);
            }
            ac.addBond(cb);
        }
        addStereo(g, ac);
        return ac;
    }

    private static void addStereo(MoleculeGraph g, IAtomContainer ac) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            int parity = a.getFlags() & PARITY_MASK;
            int nb = a.getBondCount();
            if ((parity == 1 || parity == 2) && (nb == 4 || nb == 3 && a.getImplicitHcount() == 1)) {
                int[] idx = new int[4];
                for (int k = 0; k < nb; k++) {
                    idx[k] = g.indexOf(a.getLigand(k)) + (a.getLigand(k).getAtno() == MolAtom.HYDROGEN ? H_RANK : 0);
                }
                if (nb == 3) {
                    idx[3] = i;
                }
                Arrays.sort(idx, 0, nb);
                IAtom[] lig = new IAtom[4];
                for (int k = 0; k < 4; k++) {
                    lig[k] = ac.getAtom(idx[k] % H_RANK);
                }
                ac.addStereoElement(new TetrahedralChirality(ac.getAtom(i), lig,
                        parity == 1 ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
            }
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            int ct = b.getFlags() & MolBond.CTUMASK;
            if (b.getType() != MolBond.DOUBLE || (ct != MolBond.CIS && ct != MolBond.TRANS)
                    || b.getCTAtom1() == null || b.getCTAtom4() == null) {
                continue;
            }
            IBond cb = ac.getBond(i);
            IBond l1 = ac.getBond(ac.getAtom(g.indexOf(b.getAtom1())), ac.getAtom(g.indexOf(b.getCTAtom1())));
            IBond l2 = ac.getBond(ac.getAtom(g.indexOf(b.getAtom2())), ac.getAtom(g.indexOf(b.getCTAtom4())));
            if (l1 != null && l2 != null) {
                ac.addStereoElement(new DoubleBondStereochemistry(cb, new IBond[] {l1, l2},
                        ct == MolBond.CIS ? IDoubleBondStereochemistry.Conformation.TOGETHER
                                : IDoubleBondStereochemistry.Conformation.OPPOSITE));
            }
        }
    }

    /** A molecule of ours made from a CDK container; aromatic bonds stay aromatic when asked. */
    public static Molecule fromCdk(IAtomContainer ac, boolean keepAromatic) {
        Molecule m = new Molecule();
        Map<IAtom, MolAtom> map = new HashMap<>();
        int dim = 0;
        for (IAtom ca : ac.atoms()) {
            MolAtom a;
            IAtom qa = org.openscience.cdk.AtomRef.deref(ca);
            if (qa instanceof QueryAtom) { // a molfile query atom (atom list, A, Q, ...)
                a = SmartsReader.atomOf(((QueryAtom) qa).getExpression());
            } else if (ca instanceof IPseudoAtom && ((IPseudoAtom) ca).getAttachPointNum() > 0) { // an R-group member's "M  APO"
                a = new MolAtom(MolAtom.ATTACHMENT);
                a.setRgroupAttachmentPointOrder(((IPseudoAtom) ca).getAttachPointNum());
            } else if (ca instanceof IPseudoAtom || ca.getAtomicNumber() == null || ca.getAtomicNumber() == 0) {
                String label = ca instanceof IPseudoAtom ? ((IPseudoAtom) ca).getLabel() : ca.getSymbol();
                a = pseudoAtom(label == null ? "*" : label);
            } else {
                a = new MolAtom(ca.getAtomicNumber());
                if (ca.getMassNumber() != null) {
                    a.setMassno(ca.getMassNumber());
                }
            }
            if (ca.getFormalCharge() != null) {
                a.setCharge(ca.getFormalCharge());
            }
            if (ca.getMapIdx() != 0) {
                a.setAtomMap(ca.getMapIdx());
            }
            if (ca.getPoint3d() != null) {
                Point3d p = ca.getPoint3d();
                a.setX(p.x);
                a.setY(p.y);
                a.setZ(p.z);
                dim = 3;
            } else if (ca.getPoint2d() != null) {
                a.setXY(ca.getPoint2d().x, ca.getPoint2d().y);
                dim = Math.max(dim, 2);
            }
            int electrons = ac.getConnectedSingleElectronsCount(ca);
            if (electrons > 0) {
                a.setRadicalValue(electrons == 1 ? AtomProperty.Radical.MONOVALENT : AtomProperty.Radical.DIVALENT);
            }
            map.put(ca, a);
            m.add(a);
        }
        Map<IBond, MolBond> bmap = new HashMap<>();
        for (IBond cb : ac.bonds()) {
            int type;
            IBond qb = org.openscience.cdk.BondRef.deref(cb);
            if (qb instanceof QueryBond) { // a molfile query bond (S/D, S/A, D/A, any)
                type = SmartsReader.bondType(((QueryBond) qb).getExpression());
            } else if (keepAromatic && cb.isAromatic()) {
                type = MolBond.AROMATIC;
            } else if (cb.getOrder() == null || cb.getOrder() == IBond.Order.UNSET) {
                type = cb.isAromatic() ? MolBond.AROMATIC : MolBond.ANY;
            } else {
                type = Math.min(cb.getOrder().numeric(), 3);
            }
            MolBond b = new MolBond(map.get(cb.getBegin()), map.get(cb.getEnd()), type);
            if (cb.getStereo() == IBond.Stereo.UP) {
                b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
            } else if (cb.getStereo() == IBond.Stereo.DOWN) {
                b.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
            } else if (cb.getStereo() == IBond.Stereo.UP_OR_DOWN) {
                b.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
            } else if (cb.getStereo() == IBond.Stereo.E_OR_Z) {
                b.setFlags(MolBond.CTUNSPEC, MolBond.CTUMASK);
            }
            bmap.put(cb, b);
            m.add(b);
        }
        for (IAtom ca : ac.atoms()) {
            MolAtom a = map.get(ca);
            Integer h = ca.getImplicitHydrogenCount();
            if (h != null && a.getAtno() <= 118 && h != a.getImplicitHcount()) {
                a.setImplicitHcount(h);
            }
        }
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                IAtom focus = tc.getChiralAtom();
                IAtom[] lig = tc.getLigands();
                int[] idx = new int[4];
                for (int k = 0; k < 4; k++) {
                    idx[k] = lig[k] == focus ? Integer.MAX_VALUE : ac.indexOf(lig[k]) + (Integer.valueOf(1).equals(lig[k].getAtomicNumber()) ? H_RANK : 0);
                }
                boolean clockwise = tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE;
                for (int x = 0; x < 4; x++) {
                    for (int y = 0; y < 3 - x; y++) {
                        if (idx[y] > idx[y + 1]) {
                            int t = idx[y];
                            idx[y] = idx[y + 1];
                            idx[y + 1] = t;
                            clockwise = !clockwise;
                        }
                    }
                }
                map.get(focus).setFlags(clockwise ? 1 : 2, PARITY_MASK);
                int grp = tc.getGroupInfo() & IStereoElement.GRP_TYPE_MASK; // CXSMILES &n (AND) / on (OR) groups
                if (grp == IStereoElement.GRP_RAC || grp == IStereoElement.GRP_REL) {
                    map.get(focus).setStereoGroupType(grp == IStereoElement.GRP_RAC ? 3 : 2);
                    map.get(focus).setStereoGroupNumber((tc.getGroupInfo() & IStereoElement.GRP_NUM_MASK) >> IStereoElement.GRP_NUM_SHIFT);
                }
            } else if (se instanceof IDoubleBondStereochemistry) {
                IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                IBond sb = db.getStereoBond();
                IBond[] lig = db.getBonds();
                MolBond b = bmap.get(sb);
                IAtom begin = sb.getBegin();
                IBond l1 = lig[0].contains(begin) ? lig[0] : lig[1];
                IBond l2 = l1 == lig[0] ? lig[1] : lig[0];
                b.setCTAtoms(map.get(l1.getOther(begin)), map.get(l2.getOther(sb.getEnd())));
                b.setFlags(db.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER ? MolBond.CIS : MolBond.TRANS,
                        MolBond.CTUMASK);
            }
        }
        List<org.openscience.cdk.sgroup.Sgroup> sgroups = ac.getProperty(org.openscience.cdk.CDKConstants.CTAB_SGROUPS);
        Map<org.openscience.cdk.sgroup.Sgroup, beldetia.struc.Sgroup> ours = new java.util.LinkedHashMap<>();
        for (org.openscience.cdk.sgroup.Sgroup s : sgroups == null ? List.<org.openscience.cdk.sgroup.Sgroup>of() : sgroups) {
            if (s.getType() == org.openscience.cdk.sgroup.SgroupType.CtabStructureRepeatUnit) { // a repeating unit, its range as subscript
                RepeatingUnitSgroup ru = new RepeatingUnitSgroup(m);
                ru.setSubscript(s.getSubscript() == null ? "n" : s.getSubscript());
                String con = s.getValue(org.openscience.cdk.sgroup.SgroupKey.CtabConnectivity);
                ru.setConnectivity(Math.max(0, Arrays.asList("ht", "hh", "eu").indexOf(con == null ? "ht" : con.toLowerCase())));
                s.getAtoms().forEach(x -> ru.add(map.get(x)));
                m.addSgroup(ru, false);
                starEnds(ru);
                ours.put(s, ru);
            } else if (SGROUP_TYPES.containsKey(s.getType().name())) { // copolymers (by sub type), mixtures, components, formulations
                String st = String.valueOf((Object) s.getValue(org.openscience.cdk.sgroup.SgroupKey.CtabSubType)).replace("BLO", "BLK");
                beldetia.struc.Sgroup sg = new beldetia.struc.Sgroup(m, SgroupType.valueOf(SGROUP_TYPES.get(s.getType().name())
                        + (st.matches("ALT|RAN|BLK") ? "_" + st : "")));
                Object num = s.getValue(org.openscience.cdk.sgroup.SgroupKey.CtabComponentNumber);
                sg.setSubscript(num != null ? "c" + num : s.getSubscript());
                s.getAtoms().forEach(x -> sg.add(map.get(x)));
                m.addSgroup(sg, false);
                ours.put(s, sg);
            } else if (s.getType() == org.openscience.cdk.sgroup.SgroupType.ExtMulticenter) { // CXSMILES m: its centre, then the atoms
                beldetia.struc.sgroup.MulticenterSgroup mc = new beldetia.struc.sgroup.MulticenterSgroup(m);
                List<IAtom> at = new ArrayList<>(s.getAtoms());
                mc.setCentralAtom(map.get(at.get(0)));
                mc.getCentralAtom().setAtno(MolAtom.MULTICENTER);
                at.subList(1, at.size()).forEach(x -> mc.add(map.get(x)));
                m.addSgroup(mc, false);
            }
        }
        ours.forEach((s, sg) -> s.getParents().stream().filter(ours::containsKey).forEach(p -> ours.get(p).addChildSgroup(sg)));
        ac.stereoElements().forEach(se -> beldetia.core.calculations.stereo.CIPStereoRecognizer.keep(m, se, map)); // allene, atropisomer
        m.setDim(dim);
        if (ac.getTitle() != null) {
            m.setName(ac.getTitle());
        }
        return m;
    }

    private static final Map<String, String> SGROUP_TYPES = Map.of("CtabCopolymer", "COPOLYMER", "CtabComponent", "COMPONENT",
            "CtabMixture", "MIXTURE", "CtabFormulation", "FORMULATION");

    /** The "*" ends of a polymer unit (not a Markush range) are star atoms (133). */
    public static void starEnds(RepeatingUnitSgroup ru) {
        for (MolBond b : ru.getSubscript().matches("\\d+(-\\d+)?") ? new MolBond[0] : ru.findCrossingBonds()) {
            MolAtom out = ru.contains(b.getAtom1()) ? b.getAtom2() : b.getAtom1();
            if (out.getAtno() == MolAtom.ANY) {
                out.setAtno(MolAtom.GENERIC);
            }
        }
    }

    /** A special atom from a pseudo atom label (R-group, any, hetero, lone pair, alias). */
    public static MolAtom pseudoAtom(String label) {
        MolAtom a;
        if (label.matches("R#?\\d*")) {
            a = new MolAtom(MolAtom.RGROUP);
            String num = label.replaceAll("\\D", "");
            a.setRgroup(num.isEmpty() ? 0 : Integer.parseInt(num));
        } else if (label.equals("*") || label.equals("A")) {
            a = new MolAtom(MolAtom.ANY);
        } else if (label.equals("Q")) {
            a = new MolAtom(MolAtom.HETERO);
        } else if (label.equals("LP")) {
            a = new MolAtom(MolAtom.LP);
        } else {
            a = new MolAtom(MolAtom.PSEUDO);
            a.setAliasstr(label);
        }
        return a;
    }

    /** Smallest set of smallest rings, as atom index arrays in ring order. */
    public static int[][] sssr(MoleculeGraph g) {
        IAtomContainer ac = toCdk(g);
        List<int[]> rings = new ArrayList<>();
        for (IAtomContainer r : Cycles.sssr(ac).toRingSet().atomContainers()) {
            IRing ring = (IRing) r;
            int[] idx = new int[ring.getAtomCount()];
            IAtom prev = null;
            IAtom cur = ring.getAtom(0);
            for (int k = 0; k < idx.length; k++) {
                idx[k] = ac.indexOf(cur);
                IAtom next = null;
                for (IAtom nb : ring.getConnectedAtomsList(cur)) {
                    if (nb != prev && (k < idx.length - 1 || nb == ring.getAtom(0))) {
                        next = nb;
                        break;
                    }
                }
                prev = cur;
                cur = next;
            }
            rings.add(idx);
        }
        return rings.toArray(new int[0][]);
    }

    /** Marks aromatic bonds (Daylight model) as type 4. */
    public static void aromatize(Molecule m) {
        aromatize(m, a -> false);
    }

    /** Marks aromatic bonds (Daylight model) as type 4, but no ring through an atom that {@code left} accepts. */
    public static void aromatize(Molecule m, Predicate<MolAtom> left) {
        IAtomContainer ac = toCdk(m);
        for (IBond b : ac.bonds()) {
            if (b.getOrder() == IBond.Order.UNSET && !b.isAromatic()) {
                b.setOrder(IBond.Order.SINGLE); // a query bond: taken as single and never made aromatic
            }
        }
        try {
            if (hasUnsetOrders(ac)) {
                Kekulization.kekulize(ac);
            }
            for (int i = 0; i < ac.getAtomCount(); i++) {
                if (left.test(m.getAtom(i))) {
                    ac.getAtom(i).setAtomicNumber(-1); // no element: CDK lets a pseudo atom (0) join aromatic rings
                }
            }
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.relevant())).apply(ac);
        } catch (CDKException | IllegalArgumentException e) { // e.g. a query bond of unknown order
            return;
        }
        for (int i = 0; i < ac.getBondCount(); i++) {
            int t = m.getBond(i).getType();
            if (ac.getBond(i).isAromatic() && t != MolBond.ANY && (t < MolBond.SINGLE_OR_DOUBLE || t > MolBond.CONJUGATED)) {
                m.getBond(i).setType(MolBond.AROMATIC);
            }
        }
        for (int i = 0; i < ac.getAtomCount(); i++) { // each atom keeps its H count (pyrrole-type [nH])
            if (m.getAtom(i).getImplicitHcount() != ac.getAtom(i).getImplicitHydrogenCount()) {
                m.getAtom(i).setImplicitHcount(ac.getAtom(i).getImplicitHydrogenCount());
            }
        }
    }

    /** Whether all the given atoms are stereo centres (tetrahedral or double bond ends) by the graph, as CDK finds them. */
    public static boolean isStereocenter(MoleculeGraph g, int... atoms) {
        org.openscience.cdk.stereo.Stereocenters centres = org.openscience.cdk.stereo.Stereocenters.of(toCdk(g));
        return Arrays.stream(atoms).allMatch(centres::isStereocenter);
    }

    /** Replaces aromatic bonds by a Kekule form. */
    public static void dearomatize(Molecule m) {
        IAtomContainer ac = toCdk(m);
        try {
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            return;
        }
        for (int i = 0; i < ac.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (b.getType() == MolBond.AROMATIC) {
                b.setType(ac.getBond(i).getOrder().numeric());
            }
        }
    }

    private static boolean hasUnsetOrders(IAtomContainer ac) {
        for (IBond b : ac.bonds()) {
            if (b.getOrder() == IBond.Order.UNSET && b.isAromatic()) {
                return true;
            }
        }
        return false;
    }
}
