/*
 * Rejects a partial mapping when a query double bond has both ends and one heavy ligand on each
 * end mapped, and its local double-bond stereo cannot match the target bond under the configured
 * match table. Each new pair is checked from the newly matched atom and from its single- or
 * aromatic-bonded neighbours, since the new atom may be either a double-bond end or a ligand of
 * one. Cases that cannot yet be decided, because some needed atom is still unmapped, pass.
 */
package com.beldetia.search.sss.stereo;

import beldetia.common.util.IntVector;
import beldetia.sss.search.stereo.DoubleBondStereo;
import beldetia.sss.search.stereo.DoubleBondStereoMatchTable;
import beldetia.sss.search.stereo.LigandStructure;
import beldetia.struc.BondType;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.sss.CustomPartialMappingMatcher;

import java.util.Optional;

public class DoubleBondStereoMatcher implements CustomPartialMappingMatcher {

    /**
     * Table selector passed to DoubleBondStereoMatchTable.get for every comparison.
     */
    private final int stereoMatchType;

    public DoubleBondStereoMatcher(int stereoMatchType) {
        this.stereoMatchType = stereoMatchType;
    }

    /**
     * A double bond with a bare end, meaning no other bond on that atom, yields false before any
     * stereo lookup.
     */
    public static boolean isStereoBond(Molecule mol, MolBond bond) {
        if (bond.getBondType() != BondType.DOUBLE) {
            return false;
        }
        Optional<MolBond> atom1LigandBond = bond.getAtom1().bonds().stream().filter(b -> b != bond).findAny();
        Optional<MolBond> atom2LigandBond = bond.getAtom2().bonds().stream().filter(b -> b != bond).findAny();
        if (atom1LigandBond.isEmpty() || atom2LigandBond.isEmpty()) {
            return false;
        } else {
            int stereoVal = mol.getStereo2(bond, atom1LigandBond.get().getOtherAtom(bond.getAtom1()), atom2LigandBond.get().getOtherAtom(bond.getAtom2()));
            //NONE, UNSPEC both means that we cannot decide anything about the double bond stereo
            DoubleBondStereo doubleBondStereo = DoubleBondStereo.fromStereoConstants(stereoVal);
            return doubleBondStereo != DoubleBondStereo.NONE && doubleBondStereo != DoubleBondStereo.UNSPEC;
        }
    }

    @Override
    public boolean checkMapping(Molecule queryMol, Molecule targetMol, int[] currentMapping, int latestMatchedQueryAtom, int latestMatchedTargetAtom) {
        int[] updatedMapping = currentMapping.clone();
        updatedMapping[latestMatchedQueryAtom] = latestMatchedTargetAtom;
        MolAtom qAtom = queryMol.getAtom(latestMatchedQueryAtom);
        // A newly matched hydrogen query atom passes without any check.
        if (qAtom.getAtno() == 1) {
            return true;
        }
        if (!checkAsPillar(queryMol, targetMol, updatedMapping, latestMatchedQueryAtom)) {
            return false;
        }
        // Each single or aromatic neighbour may itself be a double-bond end whose ligand is the
        // new atom, so it is checked as an end too.
        for (MolBond bond : qAtom.bonds()) {
            if (bond.getBondType() == BondType.SINGLE || bond.getBondType() == BondType.AROMATIC) {
                MolAtom neighbour = bond.getOtherAtom(qAtom);
                if (!checkAsPillar(queryMol, targetMol, updatedMapping, queryMol.indexOf(neighbour))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Treats queryAtom as one double-bond end. It picks its first mapped heavy single or aromatic
     * ligand, then its first mapped heavy double-bond partner, then that partner's first such
     * ligand, and returns true if any of these is missing. For a chain 0-1=2-3 checked at atom 1
     * with atom 3 still unmapped, for example, ligand2 is empty and the check passes.
     */
    private boolean checkAsPillar(Molecule queryMol, Molecule targetMol, int[] currentMapping, int queryAtom) {
        if (!isMapped(currentMapping, queryAtom)) {
            return true;
        }
        MolAtom pillar1Atom = queryMol.getAtom(queryAtom);
        Optional<MolAtom> ligand1 = getMatchedHeavyNeighbour(queryMol, currentMapping, true, pillar1Atom);
        if (ligand1.isEmpty()) {
            return true;
        }
        Optional<MolAtom> pillar2 = getMatchedHeavyNeighbour(queryMol, currentMapping, false, pillar1Atom);
        if (pillar2.isEmpty()) {
            return true;
        }
        Optional<MolAtom> ligand2 = getMatchedHeavyNeighbour(queryMol, currentMapping, true, pillar2.get());
        if (ligand2.isEmpty()) {
            return true;
        }
        DoubleBondStereoMatchTable matchTable = DoubleBondStereoMatchTable.get(stereoMatchType);
        DoubleBondStereo qStereo = DoubleBondStereo
                .fromStereoConstants(queryMol.getStereo2(pillar1Atom.getBondTo(pillar2.get()),
                        ligand1.get(),
                        ligand2.get(), false)); //matching uses the local stereo
        // The four query atoms are carried to the target through the mapping, so the target stereo
        // is read for the corresponding ligand pair.
        MolAtom targetPillar1 = targetMol.getAtom(currentMapping[queryMol.indexOf(pillar1Atom)]);
        MolAtom targetPillar2 = targetMol.getAtom(currentMapping[queryMol.indexOf(pillar2.get())]);
        MolAtom targetLigand1 = targetMol.getAtom(currentMapping[queryMol.indexOf(ligand1.get())]);
        MolAtom targetLigand2 = targetMol.getAtom(currentMapping[queryMol.indexOf(ligand2.get())]);
        MolBond bond = targetPillar1.getBondTo(targetPillar2);
        DoubleBondStereo tStereo = DoubleBondStereo
                .fromStereoConstants(targetMol.getStereo2(bond, targetLigand1, targetLigand2, false));
        // Accepts if the stereos match when treated as asymmetric, or when treated with the target
        // bond's actual ligand symmetry.
        return matchTable.getComprehensiveMatching(qStereo, tStereo, LigandStructure.ASYMMETRIC)
                || matchTable.getComprehensiveMatching(qStereo, tStereo, getSymmetry(targetMol, bond, targetLigand1, targetLigand2));
    }

    /**
     * When the cached stereoData property is present, this uses its second row, where a listed
     * bond index means symmetric. Otherwise a global stereo value of zero counts as symmetric.
     */
    private LigandStructure getSymmetry(Molecule targetMol, MolBond bond, MolAtom targetLigand1, MolAtom targetLigand2) {
        MPropertyContainer properties = targetMol.properties();
        if (properties != null && properties.getObject("stereoData") != null) {
            int[][] cachedStereoData = (int[][]) properties.getObject("stereoData");
            IntVector doubleBondStereoData = new IntVector(cachedStereoData[1]);
            if (doubleBondStereoData.contains(targetMol.indexOf(bond))) {
                return LigandStructure.SYMMETRIC;
            } else {
                return LigandStructure.ASYMMETRIC;
            }
        } else {
            int tStereoGlobal = targetMol.getStereo2(bond, targetLigand1, targetLigand2, true); //here needs global stereo
            return (tStereoGlobal == 0) ? LigandStructure.SYMMETRIC : LigandStructure.ASYMMETRIC;
        }
    }

    /**
     * Returns the first bond in qAtom.bonds() order of the requested kind (single or aromatic for
     * a ligand, double for the partner) whose other atom is non-hydrogen and already mapped, or
     * empty if there is none.
     */
    Optional<MolAtom> getMatchedHeavyNeighbour(Molecule queryMol, int[] currentMapping, boolean isBondToLigand,
                                               MolAtom qAtom) {
        for (MolBond b : qAtom.bonds()) {
            if (isBondToLigand && (b.getBondType() == BondType.SINGLE || b.getBondType() == BondType.AROMATIC)
                    || !isBondToLigand && b.getBondType() == BondType.DOUBLE) {
                MolAtom ligand = b.getOtherAtom(qAtom);
                if (ligand.getAtno() != 1 && currentMapping[queryMol.indexOf(ligand)] != -1) {
                    return Optional.of(ligand);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A value of -1 in the mapping marks an unmapped query atom, as elsewhere in this class.
     */
    boolean isMapped(int[] currentMapping, int queryAtom) {
        return currentMapping[queryAtom] != -1;
    }

}
