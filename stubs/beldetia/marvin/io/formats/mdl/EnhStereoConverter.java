// Stand-in for the outside toolkit (not this project's code): turns the MDL chiral flag into enhanced stereo
// groups: without absolute stereo (flag off), the stereo centres that have no group form one AND group.
package beldetia.marvin.io.formats.mdl;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public final class EnhStereoConverter {
    private EnhStereoConverter() {
    }

    public static void convert(Molecule mol, boolean absStereo) {
        boolean abs = absStereo || mol.isAbsStereo();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int p = mol.getLocalParity(i);
            if ((p == 1 || p == 2) && a.getStereoGroupType() == 0) {
                a.setStereoGroupType(abs ? 1 : 3);
                a.setStereoGroupNumber(abs ? 0 : 1);
            }
        }
    }
}
