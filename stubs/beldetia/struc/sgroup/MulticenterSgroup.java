// Stand-in for the outside toolkit (not this project's code): a position-variation group: a
// central atom (atno 137) bonded to a substituent stands for one bond to any of the group's atoms.
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

public class MulticenterSgroup extends Sgroup {
    private MolAtom center;

    public MulticenterSgroup(Molecule parent) {
        super(parent, SgroupType.MULTICENTER);
    }

    public MolAtom getCentralAtom() {
        return center;
    }

    public void setCentralAtom(MolAtom a) {
        center = a;
    }

    public SelectionMolecule cloneStructure() {
        return getSgroupGraph().clone();
    }

    public void setSgroupGraph(SelectionMolecule g) {
        atomList.clear();
        for (MolAtom a : g.getAtomArray()) {
            add(a);
        }
    }

    /** True when the central atom has a bond that is not a coordination bond. */
    public boolean hasNonCoordinateBond() {
        if (center != null) {
            for (MolBond b : center.getBondArray()) {
                if (b.getType() != MolBond.COORDINATION) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Sgroup cloneSgroup(Molecule newParent, Molecule oldParent) {
        MulticenterSgroup c = (MulticenterSgroup) super.cloneSgroup(newParent, oldParent);
        int i = oldParent == null || center == null ? -1 : oldParent.indexOf(center);
        c.center = i >= 0 ? newParent.getAtom(i) : center;
        return c;
    }
}
