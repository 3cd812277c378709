/*
 * Grows the tautomer regions of a generic tautomer by using bond aromaticity read from a parallel
 * original structure. Bonds of the two molecules are matched by index. One public step spreads a
 * region across every aromatic bond reachable from it. A second step pulls in a double-bonded
 * neighbour of an aromatic region when that neighbour is neither hydrogen nor carbon. A third step
 * merges regions that share an atom. The steps share no state besides the two molecules, so the
 * caller chooses their order.
 */
package beldetia.sss.search.tautomer;

import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AromaticTautomerExtender {
    private Molecule genericTautomer;
    /**
     * Read only through bond indices of the generic tautomer, so both molecules must list their
     * bonds in the same order.
     */
    private Molecule originalStructure;

    public AromaticTautomerExtender(Molecule genericTautomer, Molecule originalStructure) {
        this.genericTautomer = genericTautomer;
        this.originalStructure = originalStructure;
    }

    /**
     * Runs a worklist per region. Each bond that is aromatic in the original extends the region
     * over neighbouring aromatic bonds, and those bonds are queued in turn, so a whole connected
     * aromatic system is absorbed. Only atoms are added to the Sgroup; the bonds are tracked in
     * local sets.
     */
    public void fuseIntersectingAromaticRegionsToTautomerRegion() {
        for (Sgroup tautomerSgroup : TautomerUtil.getTautomerSgroups(genericTautomer, TautomerTransformationMode.GENERIC)) {
            Set<MolBond> bondsToProcess = new HashSet<MolBond>(Arrays.asList(tautomerSgroup.getBondArray()));
            Set<MolBond> sgroupBonds = new HashSet<>(bondsToProcess);
            Set<MolAtom> sgroupAtoms = new HashSet<>(Arrays.asList(tautomerSgroup.getAtomArray()));
            while (!bondsToProcess.isEmpty()) {
                // Bonds are taken in arbitrary order. The loop ends because a bond is queued only
                // if it is not yet in sgroupBonds, and that set never shrinks.
                MolBond bond = bondsToProcess.iterator().next();
                if (isOriginalBondAromatic(bond)) {
                    checkNeighbourBonds(tautomerSgroup, bondsToProcess, sgroupBonds, sgroupAtoms, bond, bond.getAtom1());
                    checkNeighbourBonds(tautomerSgroup, bondsToProcess, sgroupBonds, sgroupAtoms, bond, bond.getAtom2());
                }
                bondsToProcess.remove(bond);
            }
        }
    }

    private void checkNeighbourBonds(final Sgroup tautomerSgroup, final Set<MolBond> bondsToProcess, final Set<MolBond> sgroupBonds, final Set<MolAtom> sgroupAtoms, final MolBond bond, final MolAtom bondEndPoint) {
        for (MolBond neighbourBond : bondEndPoint.getBondArray()) {
            // Skips the bond being processed, bonds already typed any in the generic tautomer,
            // bonds not aromatic in the original, and bonds already seen.
            if (neighbourBond != bond
                    && neighbourBond.getBondType() != BondType.ANY
                    && isOriginalBondAromatic(neighbourBond)
                    && !sgroupBonds.contains(neighbourBond)) {
                addNewNeighbourToSgroup(tautomerSgroup, bondsToProcess, sgroupBonds, sgroupAtoms, bondEndPoint, neighbourBond);
            }
        }
    }

    private static void addNewNeighbourToSgroup(final Sgroup tautomerSgroup, final Set<MolBond> bondsToProcess, final Set<MolBond> sgroupBonds, final Set<MolAtom> sgroupAtoms, final MolAtom bondEndPoint, final MolBond neighbourBond) {
        bondsToProcess.add(neighbourBond);
        sgroupBonds.add(neighbourBond);
        MolAtom otherAtom = neighbourBond.getOtherAtom(bondEndPoint);
        // sgroupAtoms mirrors the Sgroup so that an atom reached through several bonds is added
        // only once.
        if (!sgroupAtoms.contains(otherAtom)) {
            tautomerSgroup.add(otherAtom);
            sgroupAtoms.add(otherAtom);
        }
    }

    private boolean isOriginalBondAromatic(final MolBond bondInGenericTautomer) {
        MolBond bondInOriginalStructure = originalStructure.getBond(genericTautomer.indexOf(bondInGenericTautomer));
        return bondInOriginalStructure.getBondType() == BondType.AROMATIC;
    }

    public void fuseDoubleBondsNextToAromaticTautomerRegion() {
        for (Sgroup tautomerSgroup : TautomerUtil.getTautomerSgroups(genericTautomer, TautomerTransformationMode.GENERIC)) {
            // This set never grows, so the loop is a single pass over the region's starting bonds.
            Set<MolBond> bondsToProcess = new HashSet<MolBond>(Arrays.asList(tautomerSgroup.getBondArray()));
            while (!bondsToProcess.isEmpty()) {
                MolBond bond = bondsToProcess.iterator().next();
                if (isOriginalBondAromatic(bond)) {
                    addOutwardDoubleBondToTautomerRegion(bond.getAtom1(), tautomerSgroup);
                    addOutwardDoubleBondToTautomerRegion(bond.getAtom2(), tautomerSgroup);
                }
                bondsToProcess.remove(bond);
            }
        }
    }

    private void addOutwardDoubleBondToTautomerRegion(final MolAtom molAtom, final Sgroup tautomerSgroup) {
        for (MolBond bond : molAtom.getBondArray()) {
            MolAtom neighbour = bond.getOtherAtom(molAtom);
            // The double-bond test reads the generic tautomer's current type, not the original's.
            if (bond.getBondType() == BondType.DOUBLE && !tautomerSgroup.contains(neighbour)) {
                int neighbourAtno = neighbour.getAtno();
                // Atomic numbers 1 and 6 are hydrogen and carbon, so only hetero atoms and other
                // elements join the region.
                if (neighbourAtno != 1 && neighbourAtno != 6) {
                    tautomerSgroup.add(neighbour);
                    bond.setType(0);
                }
            }
        }
    }

    /**
     * For each ordered pair of regions that share an atom, all of sg2's atoms move into sg1 and
     * are removed from sg2. For example, A{1,2}, B{2,3}, C{3,4}: A absorbs B to give {1,2,3},
     * leaving B empty, then A meets C at atom 3 and becomes {1,2,3,4}. Emptied regions remain in
     * the collection but share no atoms with anything afterwards.
     */
    public void fuseIntersectingTautomerRegions() {
        Collection<DataSgroup> tautomerSgroups = TautomerUtil.getTautomerSgroups(genericTautomer, TautomerTransformationMode.GENERIC);
        for (Sgroup sg1 : tautomerSgroups) {
            for (Sgroup sg2 : tautomerSgroups) {
                if (sg1 == sg2) {
                    continue;
                }
                boolean areIntersecting = areSgroupsintersecting(sg1, sg2);
                if (areIntersecting) {
                    MolAtom[] sg2AtomArray = sg2.getAtomArray();
                    for (MolAtom atom2 : sg2AtomArray) {
                        if (!sg1.contains(atom2)) {
                            sg1.add(atom2);
                        }
                        sg2.removeAtom(atom2);
                    }

                }
            }
        }
    }

    /**
     * Compares atoms by identity in a nested loop, so its cost is the product of the two atom
     * counts.
     */
    private boolean areSgroupsintersecting(final Sgroup sg1, final Sgroup sg2) {
        for (MolAtom sg1Atom : sg1.getAtomArray()) {
            for (MolAtom sg2Atom : sg2.getAtomArray()) {
                if (sg1Atom == sg2Atom) {
                    return true;
                }
            }
        }
        return false;
    }

}
