// Stand-in for the outside toolkit (not this project's code): multicenter (coordination) bond helpers.
package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public final class MulticenterTransform {
    private MulticenterTransform() {
    }

    /** Whether the (multicenter) atom has a coordination bond. */
    public static boolean hasCoordinateBond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getType() == MolBond.COORDINATION) {
                return true;
            }
        }
        return false;
    }
}
