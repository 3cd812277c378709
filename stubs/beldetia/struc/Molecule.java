// Stand-in for the outside toolkit (not this project's code): a molecule with name, properties,
// S-groups and stereo data; chemistry (aromaticity) is handed on to CDK through beldetia.formats.CdkBridge.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class Molecule extends MoleculeGraph {
    private String name = "";
    private String comment;
    private int dim;
    private boolean absStereo;
    private boolean valenceCheckEnabled = true;
    private String inputFormat;
    private MPropertyContainer props = new MPropertyContainer();
    protected List<Sgroup> sgroups = new ArrayList<>();

    public Molecule() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean b) {
        absStereo = b;
    }

    public boolean isValenceCheckEnabled() {
        return valenceCheckEnabled;
    }

    public void setValenceCheckEnabled(boolean b) {
        valenceCheckEnabled = b;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String f) {
        inputFormat = f;
    }

    public MPropertyContainer properties() {
        return props;
    }

    public Object getPropertyObject(String key) {
        return props.getObject(key);
    }

    public void setPropertyObject(String key, Object value) {
        props.setObject(key, value);
    }

    public boolean isReaction() {
        return false;
    }

    public void valenceCheck() {
    }

    // ---- S-groups ----

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[0]);
    }

    public int indexOf(Sgroup sg) {
        return sgroups.indexOf(sg);
    }

    public void addSgroup(Sgroup sg, boolean check) {
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
    }

    @Override
    public void removeAtom(MolAtom a) {
        super.removeAtom(a);
        for (Sgroup sg : sgroups) {
            sg.removeAtom(a);
        }
    }

    // ---- stereo ----

    /** Parity type of the atom: 1 (tetrahedral) for an element with 3 or 4 neighbours counting implicit H, else 0. */
    public int getParityType(int i) {
        MolAtom a = getAtom(i);
        int n = a.getBondCount() + a.getImplicitHcount();
        return a.getAtno() >= 1 && a.getAtno() <= 118 && (n == 3 || n == 4) ? 1 : 0;
    }

    /** Parity from the atom flags (1 odd, 2 even; ligands by atom index, implicit H last), 3 at a wavy bond, else 0. */
    public int getLocalParity(int i) {
        MolAtom a = getAtom(i);
        int p = a.getFlags() & beldetia.formats.CdkBridge.PARITY_MASK;
        for (MolBond b : a.bonds()) {
            if (p == 0 && b.getStereo1(a) == MolBond.WAVY) {
                p = 3;
            }
        }
        return p;
    }

    /** The local parity of an atom that is a stereo centre by its graph (CDK), else 0. */
    public int getParity(int i) {
        int p = getLocalParity(i);
        return p != 0 && beldetia.formats.CdkBridge.isStereocenter(this, i) ? p : 0;
    }

    /** Cis/trans of the double bond relative to ligand a1 of one end and a4 of the other (local). */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        return getStereo2(b, a1, a4, false);
    }

    /**
     * Cis/trans of the double bond relative to the ligands: MolBond.CIS, TRANS, CTUNSPEC (no data), or 0 when the
     * bond cannot be a stereo bond; with grcheck also 0 when an end has two equivalent ligands.
     */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
        MolAtom x = b.getAtom1();
        MolAtom y = b.getAtom2();
        if (a1.isBoundTo(y) && !a1.isBoundTo(x)) {
            MolAtom t = a1;
            a1 = a4;
            a4 = t;
        }
        if (b.getType() != MolBond.DOUBLE || !a1.isBoundTo(x) || !a4.isBoundTo(y)
                || x.getBondCount() + x.getImplicitHcount() > 3 || y.getBondCount() + y.getImplicitHcount() > 3) {
            return 0;
        }
        if (grcheck && !(beldetia.formats.CdkBridge.isStereocenter(this, indexOf(x))
                && beldetia.formats.CdkBridge.isStereocenter(this, indexOf(y)))) {
            return 0;
        }
        int ct = b.getFlags() & MolBond.CTUMASK;
        if (ct == MolBond.CIS || ct == MolBond.TRANS) {
            return (b.getCTAtom1() != a1) != (b.getCTAtom4() != a4) ? ct ^ MolBond.CTUMASK : ct;
        }
        return MolBond.CTUNSPEC;
    }

    // ---- chemistry ----

    /** Aromatizes the molecule (Daylight-like model); the method code is accepted for all methods. */
    public void aromatize() {
        aromatize(1);
    }

    public void aromatize(int method) {
        beldetia.formats.CdkBridge.aromatize(this);
    }

    /** Turns aromatic bonds into alternating single and double bonds. */
    public void dearomatize() {
        beldetia.formats.CdkBridge.dearomatize(this);
    }

    // ---- copies ----

    public Molecule newInstance() {
        return new Molecule();
    }

    /** Copies this molecule's atoms, bonds, S-groups and data into the given molecule. */
    public void clonecopy(Molecule m) {
        super.clonecopy(m);
        m.name = name;
        m.comment = comment;
        m.dim = dim;
        m.absStereo = absStereo;
        m.valenceCheckEnabled = valenceCheckEnabled;
        m.inputFormat = inputFormat;
        m.props = props.clone();
        m.sgroups = new ArrayList<>();
        for (Sgroup sg : sgroups) {
            m.sgroups.add(sg.cloneSgroup(m, this));
        }
    }

    @Override
    public Molecule clone() {
        Molecule m = newInstance();
        clonecopy(m);
        return m;
    }

    public Molecule cloneMolecule() {
        return clone();
    }

    public Molecule cloneMoleculeWithDocument() {
        return clone();
    }

    @Override
    public String toString() {
        try {
            return beldetia.formats.MolExporter.exportToFormat(this, "smiles");
        } catch (java.io.IOException e) {
            return super.toString();
        }
    }

    // ---- used by the Markush enumeration ----

    private boolean guiContracted;

    public boolean isGUIContracted() {
        return guiContracted;
    }

    public void setGUIContracted(boolean b) {
        guiContracted = b;
    }

    public void setProperty(String key, String value) {
        props.setObject(key, value);
    }

    public boolean isQuery() {
        for (MolAtom a : atomList) {
            if (a.getAtno() > 118 || a.hasQProps()) {
                return true;
            }
        }
        for (MolBond b : bondList) {
            if (b.getType() == MolBond.ANY || b.getType() > MolBond.AROMATIC && b.getType() < MolBond.COORDINATION) {
                return true;
            }
        }
        return false;
    }

    /** True when an atom has more bonds than its element allows (valence checked by the atom). */
    public boolean hasValenceError() {
        for (MolAtom a : atomList) {
            if (a.hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    public int getAtomicNumber(MolAtom a) {
        return a.getAtno();
    }

    public beldetia.struc.sgroup.MulticenterSgroup findContainingMulticenterSgroup(MolAtom a) {
        for (Sgroup sg : sgroups) {
            if (sg instanceof beldetia.struc.sgroup.MulticenterSgroup
                    && (((beldetia.struc.sgroup.MulticenterSgroup) sg).getCentralAtom() == a || sg.hasAtom(a))) {
                return (beldetia.struc.sgroup.MulticenterSgroup) sg;
            }
        }
        return null;
    }

    /** The smallest S-group that holds the atom, or null. */
    public Sgroup findSgroupOf(MolAtom a) {
        Sgroup best = null;
        for (Sgroup sg : sgroups) {
            if (sg.hasAtom(a) && (best == null || sg.getAtomCount() < best.getAtomCount())) {
                best = sg;
            }
        }
        return best;
    }

    /** Puts the atom into the S-group (and, when add is set, into its parent groups too). */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean add) {
        for (Sgroup s = sg; s != null; s = add ? s.getParentSgroup() : null) {
            s.add(a);
        }
    }

    /** Removes the S-group; its atoms stay in the molecule. */
    public void ungroupSgroup(Sgroup sg) {
        sgroups.remove(sg);
    }

    public void ungroupSgroup(Sgroup sg, int flags) {
        ungroupSgroup(sg);
    }

    public void ungroupSgroups(java.util.EnumSet<SgroupType> types) {
        sgroups.removeIf(sg -> types.contains(sg.getSgroupType()));
    }

    /** A copy without S-groups and R-group definitions. */
    public Molecule getSimplifiedMolecule() {
        Molecule m = new Molecule();
        MoleculeGraph g = this;
        g.clonecopy((MoleculeGraph) m);
        m.setName(name);
        return m;
    }

    /** The fragments as new graphs of the given class; the fragmentation type is not needed here. */
    public MoleculeGraph[] findFrags(Class<? extends MoleculeGraph> cls, int type) {
        return findBasicFrags(cls);
    }
}
