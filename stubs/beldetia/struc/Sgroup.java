// Stand-in for the outside toolkit (not this project's code): a group of atoms of a molecule (S-group).
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class Sgroup implements Cloneable {
    protected Molecule parentMol;
    protected SgroupType type;
    protected List<MolAtom> atomList = new ArrayList<>();
    private String subscript = "";
    private Sgroup parentSgroup;

    public Sgroup(Molecule parent, SgroupType type) {
        this.parentMol = parent;
        this.type = type;
        this.subType = type.name().startsWith("COPOLYMER_") ? type.ordinal() - SgroupType.COPOLYMER.ordinal() : 0; // alt 1, blk 2, ran 3
    }

    public Molecule getParentMolecule() {
        return parentMol;
    }

    public SgroupType getSgroupType() {
        return type;
    }

    /** The toolkit's numeric type code (superatom 0, SRU 2, monomer 3, copolymer 5, crosslink 6, modification 7,
     * data 10, any polymer 11, multicenter 14, graft 15), which the serialized form keeps. */
    public int getType() {
        return TYPE_CODES[type.ordinal()];
    }

    private static final int[] TYPE_CODES = {11, 0, 1, 2, 3, 4, 5, 5, 5, 5, 6, 15, 7, 8, 9, 12, 10, 13, 16, 14};

    public int getAtomCount() {
        return atomList.size();
    }

    public MolAtom getAtom(int i) {
        return atomList.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atomList.toArray(new MolAtom[0]);
    }

    public void add(MolAtom a) {
        if (!atomList.contains(a)) {
            atomList.add(a);
        }
    }

    public void removeAtom(MolAtom a) {
        atomList.remove(a);
    }

    public boolean contains(MolAtom a) {
        return atomList.contains(a);
    }

    public boolean hasAtom(MolAtom a) {
        return contains(a);
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String s) {
        subscript = s == null ? "" : s;
    }

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public void setParentSgroup(Sgroup sg) {
        parentSgroup = sg;
    }

    private int connectivity;

    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int c) {
        connectivity = c;
    }

    public int indexOf(MolAtom a) {
        return atomList.indexOf(a);
    }

    /** Bonds with both atoms in the group. */
    public MolBond[] getBondArray() {
        List<MolBond> l = new ArrayList<>();
        for (MolBond b : parentMol.getBondArray()) {
            if (b != null && atomList.contains(b.getAtom1()) && atomList.contains(b.getAtom2())) { // null: isolated
                l.add(b);
            }
        }
        return l.toArray(new MolBond[0]);
    }

    /** Bonds with one atom in the group and one outside, in the parent's bond order. */
    public MolBond[] findCrossingBonds() {
        List<MolBond> l = new ArrayList<>();
        for (MolBond b : parentMol.getBondArray()) {
            if (b != null && atomList.contains(b.getAtom1()) != atomList.contains(b.getAtom2())) {
                l.add(b);
            }
        }
        return l.toArray(new MolBond[0]);
    }

    /** The group's atoms and the bonds among them, as a selection of the parent's graph. */
    public SelectionMolecule getSgroupGraph() {
        SelectionMolecule s = new SelectionMolecule();
        for (MolAtom a : atomList) {
            s.add(a);
        }
        for (MolBond b : getBondArray()) {
            s.add(b);
        }
        return s;
    }

    public void removeBonds() {
        for (MolBond b : getBondArray()) {
            parentMol.removeBond(b);
        }
    }

    protected static MolBond[] mapBonds(MolBond[] bonds, Molecule newParent, Molecule oldParent) {
        if (bonds == null || oldParent == null) {
            return bonds;
        }
        MolBond[] r = new MolBond[bonds.length];
        for (int i = 0; i < r.length; i++) {
            int k = oldParent.indexOf(bonds[i]);
            r[i] = k >= 0 ? newParent.getBond(k) : bonds[i];
        }
        return r;
    }

    /** A copy of this S-group in the new parent, whose atoms stand at the same indexes as in the old. */
    public Sgroup cloneSgroup(Molecule newParent, Molecule oldParent) {
        try {
            Sgroup c = (Sgroup) super.clone();
            c.parentMol = newParent;
            c.parentSgroup = null; // Molecule.clonecopy links the copies' parents and children
            c.childSgroups = new ArrayList<>();
            c.atomList = new ArrayList<>();
            for (MolAtom a : atomList) {
                int i = oldParent == null ? -1 : oldParent.indexOf(a);
                c.atomList.add(i >= 0 ? newParent.getAtom(i) : a);
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private List<Sgroup> childSgroups = new ArrayList<>();

    public int getChildSgroupCount() {
        return childSgroups.size();
    }

    public Sgroup getChildSgroup(int i) {
        return childSgroups.get(i);
    }

    public void addChildSgroup(Sgroup child) {
        childSgroups.add(child);
        child.setParentSgroup(this);
    }

    private int subType;

    /** Sub-type code of the S-group (e.g. copolymer kind), 0 when none. */
    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    private int xState = 1;

    /** Expansion state: 0 none, 1 expanded (a new group), 2 contracted. */
    public int getXState() {
        return xState;
    }

    public void setXState(int xState) {
        this.xState = xState;
    }

}
