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

    /** Valences are computed when asked for, so there is nothing to check ahead for the given atoms. */
    public void valenceCheck(java.util.List<MolAtom> atoms) {
    }

    /** Query properties are read when matched, so there is nothing to check ahead for the given atoms. */
    public void qpropCheck(java.util.List<MolAtom> atoms) {
    }

    private beldetia.core.calculations.valencecheck.ValenceCheckOptions valenceCheckOptions =
            new beldetia.core.calculations.valencecheck.ValenceCheckOptions();

    public beldetia.core.calculations.valencecheck.ValenceCheckOptions getValenceCheckOptions() {
        return valenceCheckOptions;
    }

    public void setValenceCheckOptions(beldetia.core.calculations.valencecheck.ValenceCheckOptions o) {
        valenceCheckOptions = o;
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

    public MoleculeGraph newInstance() {
        Molecule m = new Molecule();
        makeItSimilar(m);
        return m;
    }

    /** Gives the new graph this molecule's dimension and valence check settings. */
    public void makeItSimilar(MoleculeGraph g) {
        if (g instanceof Molecule) {
            ((Molecule) g).dim = dim;
            ((Molecule) g).valenceCheckEnabled = valenceCheckEnabled;
        }
    }

    /** Copies this molecule's atoms, bonds, S-groups and data into the given molecule. */
    public void clonecopy(Molecule m) {
        clonecopy((MoleculeGraph) m);
    }

    @Override
    public void clonecopy(MoleculeGraph g) {
        super.clonecopy(g);
        if (!(g instanceof Molecule)) {
            return;
        }
        Molecule m = (Molecule) g;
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
        for (int i = 0; i < sgroups.size(); i++) { // the copies' children are the copies of the children
            for (int k = 0; k < sgroups.get(i).getChildSgroupCount(); k++) {
                int j = sgroups.indexOf(sgroups.get(i).getChildSgroup(k));
                if (j >= 0) {
                    m.sgroups.get(i).addChildSgroup(m.sgroups.get(j));
                }
            }
        }
    }

    @Override
    public Molecule clone() {
        Molecule m = (Molecule) newInstance();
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

    /** Adds the other graph's atoms and bonds and, from a molecule, its S-groups, which now belong here. */
    @Override
    public void fuse(MoleculeGraph g, boolean check) {
        super.fuse(g, check);
        if (g instanceof Molecule && g != this) {
            for (Sgroup sg : ((Molecule) g).getSgroupArray()) {
                sg.parentMol = this;
                addSgroup(sg, false);
            }
        }
    }

    /** Removes the S-group; its atoms stay in the molecule, except a position-variation centre left without bonds. */
    public void ungroupSgroup(Sgroup sg) {
        sgroups.remove(sg);
        MolAtom c = sg instanceof beldetia.struc.sgroup.MulticenterSgroup
                ? ((beldetia.struc.sgroup.MulticenterSgroup) sg).getCentralAtom() : null;
        if (c != null && c.getBondCount() == 0 && indexOf(c) >= 0) {
            removeAtom(c);
        }
    }

    public void ungroupSgroup(Sgroup sg, int flags) {
        ungroupSgroup(sg);
    }

    public void ungroupSgroups(java.util.EnumSet<SgroupType> types) {
        sgroups.removeIf(sg -> types.contains(sg.getSgroupType()));
    }

    /** A plain Molecule copy (atoms, bonds, S-groups and data) without R-group definitions. */
    public Molecule getSimplifiedMolecule() {
        Molecule m = new Molecule();
        clonecopy((MoleculeGraph) m);
        m.setName(name);
        return m;
    }

    /** The fragments as new graphs of the given class; the fragmentation type is not needed here. */
    public MoleculeGraph[] findFrags(Class<? extends MoleculeGraph> cls, int type) {
        return findBasicFrags(cls);
    }

    /** Sets each atom's hybridization from its bonds: sp at a triple bond or two double bonds, sp2 at a double or aromatic bond, else sp3 (s for H). */
    public void calcHybridization() {
        for (MolAtom a : getAtomArray()) {
            int dbl = 0;
            int h = a.getAtno() == MolAtom.HYDROGEN ? 1 : 4;
            for (MolBond b : a.getBondArray()) {
                int t = b.getType();
                dbl += t == MolBond.DOUBLE ? 1 : 0;
                if (t == MolBond.TRIPLE) {
                    h = 2;
                } else if ((t == MolBond.DOUBLE || t == MolBond.AROMATIC) && h > 3) {
                    h = 3;
                }
            }
            a.setHybridizationState(a.getAtno() > 118 ? 0 : dbl > 1 ? 2 : h);
        }
    }

    /** Lone pairs of the atom: explicit lone-pair atoms, or the free valence electron pairs of a main group element. */
    public int getLonePairCount(int i) {
        MolAtom a = getAtom(i);
        int explicit = 0;
        for (MolAtom l : a.getLigands()) {
            explicit += l.getAtno() == MolAtom.LP ? 1 : 0;
        }
        if (explicit > 0 || a.getAtno() < 5 || a.getAtno() > 118) {
            return explicit;
        }
        String s = PeriodicSystem.symbol(a.getAtno());
        Integer group = org.openscience.cdk.tools.periodictable.PeriodicTable.getGroup(s);
        if (group == null || group < 13) {
            return 0;
        }
        int electrons = group - 10 - a.getCharge() - a.getBondOrderSum() - Math.max(0, a.getImplicitHcount());
        return Math.max(0, electrons / 2);
    }

    /** The S-groups that contain the atom. */
    public Sgroup[] findAllSgroupContaining(MolAtom a) {
        java.util.List<Sgroup> l = new java.util.ArrayList<>();
        for (Sgroup sg : getSgroupArray()) {
            if (sg.contains(a)) {
                l.add(sg);
            }
        }
        return l.toArray(new Sgroup[0]);
    }

    /** The connected component (fragment) id of each given atom. */
    public int[] findComponentIds(int[] atoms) {
        int[] frag = getFragIds(0);
        int[] ids = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            ids[i] = frag[atoms[i]];
        }
        return ids;
    }

    /** The connected fragments as separate molecules (clones). */
    public Molecule[] convertToFrags() {
        int[] frag = getFragIds(0);
        int n = 0;
        for (int f : frag) {
            n = Math.max(n, f + 1);
        }
        Molecule[] out = new Molecule[n];
        for (int f = 0; f < n; f++) {
            java.util.List<Integer> atoms = new java.util.ArrayList<>();
            for (int i = 0; i < frag.length; i++) {
                if (frag[i] == f) {
                    atoms.add(i);
                }
            }
            out[f] = new Molecule();
            clonecopy(atoms.stream().mapToInt(Integer::intValue).toArray(), out[f]);
        }
        return out;
    }

    /** Expands the contracted S-groups (expansion state 1); true if any was contracted. */
    public boolean expandSgroups() {
        boolean any = false;
        for (Sgroup sg : getSgroupArray()) {
            if (sg.getXState() == 2) {
                sg.setXState(1);
                any = true;
            }
        }
        return any;
    }

    /** Sets the local parity (1 odd, 2 even, 0 none) of atom i in its flags. */
    public void setParity(int i, int parity) {
        MolAtom a = getAtom(i);
        a.setFlags(parity & beldetia.formats.CdkBridge.PARITY_MASK, beldetia.formats.CdkBridge.PARITY_MASK);
    }

}
