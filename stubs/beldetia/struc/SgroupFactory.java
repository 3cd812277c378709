// Stand-in for the outside toolkit (not this project's code): creates an S-group of the given type.
package beldetia.struc;

import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

public final class SgroupFactory {
    private SgroupFactory() {
    }

    public static Sgroup createSgroup(Molecule parent, SgroupType type) {
        switch (type) {
            case SRU: return new RepeatingUnitSgroup(parent);
            case SUPERATOM: return new SuperatomSgroup(parent);
            case DATA: return new DataSgroup(parent);
            case MULTICENTER: return new MulticenterSgroup(parent);
            default: return new Sgroup(parent, type);
        }
    }
}
