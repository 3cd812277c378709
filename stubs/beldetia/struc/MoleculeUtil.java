// Stand-in for the outside toolkit (not this project's code): molecule helpers.
package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

public final class MoleculeUtil {
    private MoleculeUtil() {
    }

    /** The superatom S-group with the fewest atoms that holds the atom, or null. */
    public static SuperatomSgroup getSmallestParentSuperatomSgroupOfAtom(Molecule m, MolAtom a) {
        SuperatomSgroup best = null;
        for (Sgroup sg : m.getSgroupArray()) {
            if (sg instanceof SuperatomSgroup && sg.hasAtom(a) && (best == null || sg.getAtomCount() < best.getAtomCount())) {
                best = (SuperatomSgroup) sg;
            }
        }
        return best;
    }
}
