/*
 * Rewrites each polymerizable sgroup of a molecule (a monomer, or an ANY or SRU group with no
 * crossing bonds) as a repeating-unit sgroup with subscript "n". It first tries to open a terminal
 * C=C double bond. If there is none, it removes a terminal chlorine or oxygen and pairs that
 * atom's neighbour with a donor atom. Each of the two open ends then gets a newly added, bonded
 * atom. polymerize snapshots the atom array before any change, and afterwards builds tr2Or, which
 * maps each atom index of the transformed molecule back to its index in that snapshot; getMap
 * caches it until the next polymerize call.
 */
package beldetia.sss.search.bracket;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.google.common.primitives.Ints;

public class PolymerizationUtil {
    /**
     * Index in the transformed molecule to index in the snapshot; null means not yet computed for
     * the current molecule state.
     */
    private int[] tr2Or;
    /**
     * Atom array taken before any transformation; the map is built against it, and getOrigAtomNum
     * reports its length.
     */
    MolAtom[] atoms;

    public PolymerizationUtil() {
        this.tr2Or = null;
        this.atoms = null;
    }

    public void polymerize(Molecule mol) {
        // Clears the cache so the map is rebuilt for this run rather than reused from an earlier
        // molecule.
        this.tr2Or = null;
        this.storeOrigAtoms(mol);

        // The index only advances when nothing changed, because a successful transform ungroups
        // the sgroup at i and appends its replacement at the end, so the sgroup that shifts into
        // slot i is examined next.
        for (int i = 0; i < mol.getSgroupCount(); ) {
            boolean changed = this.tryToTransformSgroup(mol, i);
            if (!changed) {
                i++;
            }
        }

        this.getMap(mol);
    }

    private boolean tryToTransformSgroup(Molecule mol, int sgroupIndex) {
        if (!this.isSgroupPolimerizable(mol.getSgroup(sgroupIndex))) {
            return false;
        }

        return this.transform(mol, sgroupIndex);
    }

    private boolean isSgroupPolimerizable(Sgroup sg) {
        if (sg.getSgroupType() == SgroupType.MONOMER) {
            return true;
        }

        SgroupType type = sg.getSgroupType();
        return (type == SgroupType.ANY || type == SgroupType.SRU) && sg.findCrossingBonds().length == 0;
    }

    public int[] getMap(Molecule mol) {
        if (this.tr2Or != null) {
            return this.tr2Or;
        }

        this.calculateMap(mol);
        return this.tr2Or;
    }

    private void calculateMap(Molecule mol) {
        // Every slot starts at this fill value, so atoms with no counterpart in the snapshot keep
        // it.
        this.tr2Or = ArrayTools.createArray(mol.getAtomArray().length, -2147483645);
        if (this.atoms != null) {
            this.mapTransformedAtomIndicesToOriginal(mol);
        }
    }

    private void mapTransformedAtomIndicesToOriginal(Molecule mol) {
        for (int i = 0; i < this.atoms.length; ++i) {
            // Atoms removed during the transform return -1 and are skipped. For example, 5
            // original atoms with index 4 removed and two atoms added give 6 slots: slots 0 to 3
            // map to 0 to 3, and slots 4 and 5 keep the fill value.
            int trIdx = mol.indexOf(this.atoms[i]);
            if (trIdx != -1) {
                this.tr2Or[trIdx] = i;
            }
        }
    }

    private void storeOrigAtoms(Molecule mol) {
        this.atoms = mol.getAtomArray();
    }

    private boolean transform(Molecule mol, int sgroupIndex) {
        boolean classChanged = false;
        Sgroup sg = mol.getSgroup(sgroupIndex);
        // The double-bond route takes priority; the exit route is tried only when no terminal C=C
        // is found.
        MolAtom[] borderAtoms = this.transformDoubleBond(sg);
        if (borderAtoms == null) {
            borderAtoms = this.transformExit(mol, sg);
            // transformExit removes an atom, so the sgroup's index is looked up again before
            // changeClass uses it.
            sgroupIndex = mol.indexOf(sg);
        }

        if (borderAtoms != null) {
            this.changeClass(mol, sgroupIndex);
            classChanged = true;
            // the new repeating unit sgroup is appended as the last one
            sgroupIndex = mol.getSgroupCount() - 1;
            this.addStarAtoms(mol, sgroupIndex, borderAtoms);
        }

        return classChanged;
    }

    private void changeClass(Molecule mol, int sgInd) {
        Sgroup sg = mol.getSgroup(sgInd);
        RepeatingUnitSgroup rsg = new RepeatingUnitSgroup(mol, 2);
        rsg.setConnectivity(sg.getConnectivity());
        rsg.setSubscript("n");

        int i;
        for (i = 0; i < sg.getAtomCount(); ++i) {
            rsg.add(sg.getAtom(i));
        }

        // Attaching the new group to the old group's parent keeps it in the same place in the
        // sgroup hierarchy after the old group is ungrouped.
        if (sg.getParentSgroup() != null) {
            Sgroup parentSg = sg.getParentSgroup();
            parentSg.addChildSgroup(rsg);
        }

        mol.addSgroup(rsg, true);
        mol.ungroupSgroup(sg);
    }

    private void addStarAtoms(Molecule mol, int sgInd, MolAtom[] borderAtoms) {
        Sgroup sg = mol.getSgroup(sgInd);
        Sgroup pSg = null;
        if (sg.getParentSgroup() != null) {
            pSg = sg.getParentSgroup();
        }

        // Adds one new atom per open end, bonded to that end. Both atoms are re-checked for
        // valence after the bond exists. The new atoms join the parent group when there is one,
        // but never the repeating unit itself.
        for (int i = 0; i < borderAtoms.length; ++i) {
            MolAtom starA = new MolAtom(133);
            MolBond bond = new MolBond(starA, borderAtoms[i]);
            mol.add(starA);
            mol.add(bond);
            starA.valenceCheck();
            borderAtoms[i].valenceCheck();
            if (pSg != null) {
                pSg.add(starA);
            }
        }

    }

    private MolAtom[] transformExit(Molecule mol, Sgroup sg) {
        MolAtom donorA = null;
        MolAtom acceptorA = null;
        // The acceptor is found first so the donor search can exclude it.
        acceptorA = this.findTerminal(sg, true, null);
        MolAtom[] ret;
        if (acceptorA == null) {
            ret = null;
            return ret;
        } else {
            donorA = this.findTerminal(sg, false, acceptorA);
            if (donorA == null) {
                // With no terminal nitrogen, sulfur or oxygen, it falls back to any nitrogen in
                // the group with at least one implicit hydrogen.
                donorA = this.findInnerDonor(sg, acceptorA);
                if (donorA == null || donorA == acceptorA) {
                    ret = null;
                    return ret;
                }
            }

            // findTerminal only returns atoms with exactly one bond, so bond 0 leads to the
            // acceptor's sole neighbour; it must be read before the acceptor is removed. The donor
            // stays in place and becomes the other open end.
            MolAtom acceptorNeigh = acceptorA.getBond(0).getOtherAtom(acceptorA);
            mol.removeAtom(acceptorA);
            ret = new MolAtom[]{donorA, acceptorNeigh};
            return ret;
        }
    }

    private MolAtom findInnerDonor(Sgroup sg, MolAtom acceptorA) {
        int[] donorTypes = new int[]{7};

        for (int i = 0; i < sg.getAtomCount(); ++i) {
            MolAtom atom = sg.getAtom(i);
            int atNo = atom.getAtno();
            if (Ints.contains(donorTypes, atNo) && atom.getImplicitHcount() >= 1 && atom != acceptorA) {
                return atom;
            }
        }

        return null;
    }

    /**
     * Searches in two passes: first for the requested elements (chlorine for an acceptor; nitrogen
     * or sulfur for a donor), then for oxygen in either mode. In both passes the atom must have a
     * single bond of type 1 and must not be acceptorA.
     */
    private MolAtom findTerminal(Sgroup sg, boolean acceptor, MolAtom acceptorA) {
        int[] acceptorTypes = new int[]{17};
        int[] donorTypes = new int[]{7, 16};
        int[] neededTypes = acceptor ? acceptorTypes : donorTypes;

        int i;
        MolAtom atom;
        int atNo;
        for (i = 0; i < sg.getAtomCount(); ++i) {
            atom = sg.getAtom(i);
            atNo = atom.getAtno();
            if (Ints.contains(neededTypes, atNo) && atom.getBondCount() == 1 && atom.getBond(0).getType() == 1 && atom != acceptorA) {
                return atom;
            }
        }

        // fall back to a terminal single-bonded oxygen
        for (i = 0; i < sg.getAtomCount(); ++i) {
            atom = sg.getAtom(i);
            atNo = atom.getAtno();
            if (atNo == 8 && atom.getBondCount() == 1 && atom.getBond(0).getType() == 1 && atom != acceptorA) {
                return atom;
            }
        }

        return null;
    }

    private MolAtom[] transformDoubleBond(Sgroup rsg) {
        for (int i = 0; i < rsg.getAtomCount(); ++i) {
            MolAtom atom = rsg.getAtom(i);
            // Looks for a carbon whose only bond is a double bond to another carbon. For CH2=CH-R,
            // that bond becomes single and both carbons are returned as the two open ends.
            if (atom.getAtno() == 6 && atom.getBondCount() == 1) {
                MolBond bond = atom.getBond(0);
                if (bond.getType() == 2 && bond.getOtherAtom(atom).getAtno() == 6) {
                    bond.setType(1);
                    bond.getAtom1().valenceCheck();
                    bond.getAtom2().valenceCheck();
                    return new MolAtom[]{bond.getAtom1(), bond.getAtom2()};
                }
            }
        }

        return null;
    }

    public int getOrigAtomNum() {
        // Returns 0 before polymerize has run.
        return this.atoms == null ? 0 : this.atoms.length;
    }
}
