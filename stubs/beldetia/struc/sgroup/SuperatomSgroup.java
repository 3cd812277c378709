// Stand-in for the outside toolkit (not this project's code): an abbreviated group (superatom S-group).
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

public class SuperatomSgroup extends Sgroup {
    private MolAtom superAtom;

    public SuperatomSgroup(Molecule parent) {
        super(parent, SgroupType.SUPERATOM);
    }

    /** The pseudo atom that stands for the contracted group (null while expanded). */
    public MolAtom getSuperAtom() {
        return superAtom;
    }
}
