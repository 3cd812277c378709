// Stand-in for the outside toolkit (not this project's code): R-group attachment points and ligand
// order. An attachment point of an R-group member is an atom of atno 138 bonded to the member atom,
// numbered by its attachment order; the ligand order of an atom is the order of its bonds.
package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class MolImportUtil {
    private MolImportUtil() {
    }

    public static MolAtom addCleanedRgroupAttachmentPoint(MolAtom a, int order, int bondType) {
        MolAtom p = a.addRgroupAttachmentPoint(order, bondType);
        p.setXYZ(a.getX() + 1.54 * Math.cos(order), a.getY() + 1.54 * Math.sin(order), a.getZ());
        return p;
    }

    public static int countAttachments(MoleculeGraph g) {
        int n = 0;
        for (int i = 0; i < g.getAtomCount(); i++) {
            n += g.getAtom(i).getAtno() == MolAtom.ATTACHMENT ? 1 : 0;
        }
        return n;
    }

    public static int countAttachments(MolAtom a) {
        int n = 0;
        for (MolAtom l : a.getLigands()) {
            n += l.getAtno() == MolAtom.ATTACHMENT ? 1 : 0;
        }
        return n;
    }

    public static int countBondsAndAttachments(MolAtom a) {
        return a.getBondCount();
    }

    /** The attachment point atoms of a member, by attachment order. */
    public static MolAtom[] getAttachments(Molecule m) {
        List<MolAtom> l = new ArrayList<>();
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtno() == MolAtom.ATTACHMENT) {
                l.add(a);
            }
        }
        l.sort(Comparator.comparingInt(MolAtom::getRgroupAttachmentPointOrder));
        return l.toArray(new MolAtom[0]);
    }

    public static MolAtom[] getAtomsWithAttachments(Molecule m) {
        List<MolAtom> l = new ArrayList<>();
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtno() != MolAtom.ATTACHMENT && countAttachments(a) > 0) {
                l.add(a);
            }
        }
        return l.toArray(new MolAtom[0]);
    }

    public static void clearAttachments(MolAtom a) {
        for (MolAtom l : a.getLigands()) {
            if (l.getAtno() == MolAtom.ATTACHMENT && a.getParent() != null) {
                a.getParent().removeAtom(l);
            }
        }
    }

    public static int[] getAttachmentOrders(MolAtom a) {
        List<Integer> l = new ArrayList<>();
        for (MolAtom x : a.getLigands()) {
            if (x.getAtno() == MolAtom.ATTACHMENT) {
                l.add(x.getRgroupAttachmentPointOrder());
            }
        }
        return l.stream().mapToInt(Integer::intValue).toArray();
    }

    public static MolAtom[] getLigandsInOrder(MolAtom a) {
        return a.getLigands();
    }

    /** Puts the atom's bonds in the order of the given ligands; false if one is not a ligand. */
    public static boolean setLigandOrders(MolAtom a, MolAtom[] ligands) {
        for (MolAtom l : ligands) {
            if (l == null || !a.isBoundTo(l)) {
                return false;
            }
        }
        for (int i = 0; i < ligands.length; i++) {
            a.setLigandOrder(i + 1, ligands[i]);
        }
        return true;
    }

    /** Turns R-group attachment data into attachment point atoms; here attachment points already are atoms (138), so nothing is left to convert. */
    public static void convertRgroupAttachments(Molecule m) {
    }

    /** Attachment points of a single (bondless) atom. */
    public static int countSingleAtomAttachments(MolAtom a) {
        return countAttachments(a);
    }

}
