// Stand-in for the outside toolkit (not this project's code): a group of atoms of a molecule (S-group).
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class Sgroup implements Cloneable {
    protected Molecule parentMol;
    protected SgroupType type;
    protected List<MolAtom> atomList = new ArrayList<>();

    public Sgroup(Molecule parent, SgroupType type) {
        this.parentMol = parent;
        this.type = type;
    }

    public Molecule getParentMolecule() {
        return parentMol;
    }

    public SgroupType getSgroupType() {
        return type;
    }

    public int getType() {
        return type.ordinal();
    }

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

    /** A copy of this S-group in the new parent, whose atoms stand at the same indexes as in the old. */
    public Sgroup cloneSgroup(Molecule newParent, Molecule oldParent) {
        try {
            Sgroup c = (Sgroup) super.clone();
            c.parentMol = newParent;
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
}
