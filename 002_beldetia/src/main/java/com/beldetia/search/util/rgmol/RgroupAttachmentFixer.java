package com.beldetia.search.util.rgmol;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.sgroup.NoFreeAttachmentPointException;

import com.beldetia.search.util.rgmol.RgroupAttachmentChecker.CheckingMode;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Utility class for fixing R-group fragments of Markush structures with incorrect attachment points.
 */
public final class RgroupAttachmentFixer {

    private static final Logger logger = Logger.getLogger(RgroupAttachmentFixer.class.getName());
    /**
     * Passed unchanged to getGrinv in haveSameGraphInvariants.
     */
    private static final int GRINV_OPTIONS = 35;

    private RgroupAttachmentFixer() {
    }

    /**
     * <p>
     * Fixes the attachment points of the R-group fragments in the given R-group if this is possible. Superfluous
     * attachment points are removed. If the number of attachment points in a fragment is smaller than that of the
     * corresponding R-atoms, then this method adds missing attachment points to atoms with free valences such that
     * the candidate atoms have the same graph invariants.
     * </p>
     * <p>
     * A valid Markush structure has the same attachment bond types on all the corresponding R-atoms and R-group
     * fragments. If this condition does not hold, then the method adapts the attachment bond of the R-group fragment
     * to the corresponding attachment bond of the R-atoms, but only if the modified bond order is allowed by
     * the free valence of the other atom of the bond.
     *
     * @param markush          A Markush structure.
     * @param rgroupId         The id of the R-group.
     * @param fragments        The R-group fragments.
     * @param strictValenceCheck Whether kind of atoms is to be checked in valence calculation.
     * @param checkingMode     The checking mode. The {@link CheckingMode#IGNORE_BOND_TYPES} mode must not be used.
     * @return <tt>true</tt> only if the attachment points of all the R-group fragments of the R-group were
     * fixed successfully.
     * @throws IllegalArgumentException When the {@link CheckingMode#IGNORE_BOND_TYPES} mode is used.
     */
    public static boolean fix(Molecule markush, int rgroupId, List<Molecule> fragments, CheckingMode checkingMode,
                              boolean strictValenceCheck) {
        if (checkingMode == CheckingMode.IGNORE_BOND_TYPES) {
            throw new IllegalArgumentException("Illegal checking mode for attachment fixer.");
        }
        if (fragments.isEmpty()) {
            return true;
        }
        // Null means the R-atoms disagree, are missing, or carry a non-chemical bond type, so
        // nothing can be fixed.
        int[] refBondTypes = getReferenceBondTypes(markush, rgroupId, checkingMode);
        if (refBondTypes == null) {
            return false;
        }
        boolean allFixed = true;
        for (Molecule fragment : fragments) {
            // The &= does not short-circuit, so every fragment is fixed even after an earlier one
            // fails.
            allFixed &= fixFragment(fragment, refBondTypes, strictValenceCheck);
        }
        return allFixed;
    }

    /**
     * <p>
     * Adds missing attachment points to the R-group fragments in the given R-group if this is possible.
     * Unlike the fix() method this method:
     * <ul>
     *     <li>Will not modify the attachment bonds of the attachment atoms.</li>
     *     <li>Will not remove superfluous attachment points.</li>
     * </ul>
     *
     *
     * @param markush          A Markush structure.
     * @param rgroupId         The id of the R-group.
     * @param fragments        The R-group fragments.
     * @param checkingMode     The checking mode. The {@link CheckingMode#IGNORE_BOND_TYPES} mode must not be used.
     * @throws IllegalArgumentException When the {@link CheckingMode#IGNORE_BOND_TYPES} mode is used.
     */
    public static void addAttachmentPoints(Molecule markush, int rgroupId, List<Molecule> fragments,
                                           CheckingMode checkingMode) {
        if (checkingMode == CheckingMode.IGNORE_BOND_TYPES) {
            throw new IllegalArgumentException("Illegal checking mode for attachment fixer.");
        }
        if (fragments.isEmpty()) {
            return;
        }
        int[] refBondTypes = getReferenceBondTypes(markush, rgroupId, checkingMode);
        if (refBondTypes == null) {
            return;
        }
        for (Molecule fragment : fragments) {
            MolAtom[] attachmentAtoms = collectAttachmentAtoms(fragment);
            if (attachmentAtoms != null) {
                // Passes true for the valence check and skips bond adjustment and removal, unlike
                // fix.
                addMissingAttachmentPoints(fragment, refBondTypes, true, attachmentAtoms);
            }
        }
    }


    // If the R-group is a bridge, then the attachment bond types of the two bridged R-groups
    // (one bond each) are concatenated.
    private static int[] getReferenceBondTypes(Molecule mol, int rgroupId, CheckingMode checkingMode) {
        RgroupBridgeId bridgeId = findRgroupBridgeId(mol, rgroupId);
        if (bridgeId != null) {
            int[] bt1 = getReferenceBondTypes1(mol, bridgeId.getRgroupId1(), checkingMode);
            int[] bt2 = getReferenceBondTypes1(mol, bridgeId.getRgroupId2(), checkingMode);
            // Each bridged R-group must supply exactly one attachment bond. Otherwise there is no
            // reference.
            return bt1 != null && bt1.length == 1 && bt2 != null && bt2.length == 1
                    ? Ints.concat(bt1, bt2) : null;
        }
        return getReferenceBondTypes1(mol, rgroupId, checkingMode);
    }

    private static int[] getReferenceBondTypes1(Molecule mol, int rgroupId, CheckingMode checkingMode) {
        int[] refBondTypes = null;
        for (MolAtom atom : mol.atoms()) {
            if (atom.getAtno() == 134 && atom.getRgroup() == rgroupId) {
                if (refBondTypes == null) {
                    refBondTypes = RgroupAttachmentChecker.collectAttachmentBondTypes(atom, false);
                } else {
                    int[] bondTypes = RgroupAttachmentChecker.collectAttachmentBondTypes(atom, false);
                    // PERMISSIVE compares sorted copies, so the stored reference keeps the first
                    // R-atom's bond order.
                    if (!areArraysEqual(refBondTypes, bondTypes, checkingMode == CheckingMode.PERMISSIVE)) {
                        return null;
                    }
                }
            }
        }
        if (refBondTypes != null) {
            for (int bt : refBondTypes) {
                // Types other than 1–4 cannot be copied onto a fragment bond, so such a reference
                // is rejected.
                if (!isChemicalBond(bt)) {
                    return null;
                }
            }
        }
        return refBondTypes;
    }

    private static boolean areArraysEqual(int[] array1, int[] array2, boolean sorted) {
        if (!sorted) {
            return Arrays.equals(array1, array2);
        }
        int[] x = array1.clone(), y = array2.clone();
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }

    private static RgroupBridgeId findRgroupBridgeId(Molecule mol, int rgroupId) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) mol;
            return rgMol.findRgroupBridgeId(rgMol.findRgroupIndex(rgroupId));
        }
        return null;
    }

    private static boolean fixFragment(Molecule fragment, int[] refBondTypes, boolean strictValenceCheck) {
        MolAtom[] attachmentAtoms = collectAttachmentAtoms(fragment);
        if (attachmentAtoms == null) {
            return false;
        }
        // Removal comes first, so that only the first refBondTypes.length entries are adjusted and
        // compared.
        attachmentAtoms = removeSuperfluousAttachmentAtoms(fragment, attachmentAtoms, refBondTypes.length);
        if (!adjustBondTypes(refBondTypes, strictValenceCheck, attachmentAtoms)) {
            return false;
        }
        return addMissingAttachmentPoints(fragment, refBondTypes, strictValenceCheck, attachmentAtoms);
    }

    private static MolAtom[] collectAttachmentAtoms(Molecule fragment) {
        try {
            // An IllegalArgumentException from getAttachments is logged at finest level and makes
            // the fragment count as unfixable.
            return MolImportUtil.getAttachments(fragment);
        } catch (IllegalArgumentException e) {
            logger.finest(e.getMessage());
            return null;
        }
    }

    private static MolAtom[] removeSuperfluousAttachmentAtoms(Molecule fragment, MolAtom[] attachmentAtoms,
                                                              int refAttachmentCount) {
        if (attachmentAtoms.length > refAttachmentCount) {
            // Drops the trailing entries of the array as returned, keeping the first
            // refAttachmentCount.
            for (int i = refAttachmentCount; i < attachmentAtoms.length; i++) {
                fragment.removeAtom(attachmentAtoms[i]);
            }
            attachmentAtoms = Arrays.copyOf(attachmentAtoms, refAttachmentCount);
        }
        return attachmentAtoms;
    }

    private static boolean adjustBondTypes(int[] refBondTypes, boolean strictValenceCheck, MolAtom[] attachmentAtoms) {
        int commonAttachmentCount = Math.min(refBondTypes.length, attachmentAtoms.length);
        for (int i = 0; i < commonAttachmentCount; i++) {
            MolAtom atom = attachmentAtoms[i];
            if (atom.getBondCount() != 1) {
                return false;
            } else {
                MolBond bond = atom.getBond(0);
                int bondType = bond.getType();
                // Attachment i is matched to reference i by position in the array.
                if (bondType != refBondTypes[i]) {
                    double freeValence = getFreeValence(bond.getOtherAtom(atom), strictValenceCheck);
                    // A type change is allowed only if the old type is chemical and the extra
                    // order fits the neighbor's free valence. For example, single to double needs
                    // 2 <= 1 + free valence, meaning at least one implicit H under the strict
                    // check.
                    if (isChemicalBond(bondType) && getBondOrder(refBondTypes[i]) <= getBondOrder(bondType) + freeValence) {
                        bond.setType(refBondTypes[i]);
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean addMissingAttachmentPoints(Molecule fragment, int[] refBondTypes, boolean strictValenceCheck,
                                                      MolAtom[] attachmentAtoms) {
        if (attachmentAtoms.length >= refBondTypes.length) {
            return true;
        }
        List<MolAtom> newAttachmentPoints = addMissingAttachmentPoints1(fragment, refBondTypes, strictValenceCheck,
                attachmentAtoms);
        // If too few points could be added, the ones just added are removed, leaving the
        // fragment's atom set as before.
        if (attachmentAtoms.length + newAttachmentPoints.size() >= refBondTypes.length) {
            return true;
        }
        newAttachmentPoints.forEach(fragment::removeAtom);
        return false;
    }

    private static List<MolAtom> addMissingAttachmentPoints1(Molecule fragment, int[] refBondTypes,
                                                             boolean strictValenceCheck, MolAtom[] attachmentAtoms) {
        int commonAttachmentCount = Math.min(refBondTypes.length, attachmentAtoms.length);
        int refAttachmentCount = refBondTypes.length;
        boolean clean2D = fragment.getDim() > 0;
        List<MolAtom> atoms = collectNonAttachmentAtoms(fragment);
        List<MolAtom> newAttachmentPoints = new ArrayList<MolAtom>();
        // Triple, double, aromatic, single.
        int bondTypesWithDecreasingOrder[] = {3, 2, 4, 1};
        // Higher-order bonds are placed first, while atoms still have the most free valence.
        for (int bondType : bondTypesWithDecreasingOrder) {
            // Only positions past the existing attachment atoms are missing.
            for (int i = commonAttachmentCount; i < refAttachmentCount; i++) {
                if (refBondTypes[i] == bondType) {
                    // Candidates are collected again for every missing point instead of once.
                    List<MolAtom> candidates = collectAttachmentCandidates(atoms, bondType, strictValenceCheck);
                    // Adding stops unless all candidates are equivalent by graph invariant, so
                    // taking the first one is not an arbitrary choice.
                    if (candidates.isEmpty() || !haveSameGraphInvariants(candidates, fragment)) {
                        return newAttachmentPoints;
                    }
                    // Attachment point orders are 1-based, so position i gets order i + 1.
                    MolAtom newAttachmentPoint = addMissingAttachmentPoint(candidates.get(0), i + 1, bondType, clean2D);
                    if (newAttachmentPoint == null) {
                        return newAttachmentPoints;
                    } else {
                        newAttachmentPoints.add(newAttachmentPoint);
                    }
                }
            }
        }
        return newAttachmentPoints;
    }

    private static MolAtom addMissingAttachmentPoint(MolAtom atom, int order, int bondType, boolean clean2D) {
        try {
            // A fragment with dimension greater than 0 gets the new point placed with cleaned
            // coordinates.
            if (clean2D) {
              return MolImportUtil.addCleanedRgroupAttachmentPoint(atom, order, bondType);
            } else {
              return atom.addRgroupAttachmentPoint(order, bondType);
            }
        } catch (NoFreeAttachmentPointException e) {
            logger.finest(e.getMessage());
            return null;
        }
    }

    private static boolean isChemicalBond(int bondType) {
        return bondType == 1 || bondType == 2
                || bondType == 3 || bondType == 4;
    }

    private static double getBondOrder(int bondType) {
        // Type 4 counts as order 1.5, and types 1–3 count as their own value.
        return bondType >= 1 && bondType <= 3 ? bondType : 1.5;
    }

    private static boolean isChemicalAtom(MolAtom atom) {
        return atom.getAtno() >= 1 && atom.getAtno() <= 118;
    }

    // Returns the free valence (unsaturation) of the given atom. Without valence check, or for
    // non-chemical atoms, the free valence is practically unlimited.
    private static double getFreeValence(MolAtom atom, boolean valenceCheck) {
        if (valenceCheck && isChemicalAtom(atom)) {
            if (atom.getAtno() == 1) {
                // Hydrogen takes one bond only while it is unbonded.
                return atom.getBondCount() == 0 ? 1 : 0;
            } else {
                // The extra 0.5 lets a single bond become aromatic on an atom with no implicit H,
                // since 1.5 <= 1 + 0.5.
                return atom.getImplicitHcount() + 0.5;
            }
        } else {
            // 100 is large enough that no bond order is ever refused.
            return 100;
        }
    }

    private static List<MolAtom> collectNonAttachmentAtoms(Molecule fragment) {
        List<MolAtom> result = new ArrayList<MolAtom>();
        for (int i = 0; i < fragment.getAtomCount(); i++) {
            MolAtom atom = fragment.getAtom(i);
            if (atom.getAtno() != 138) {
                result.add(atom);
            }
        }
        return result;
    }

    private static List<MolAtom> collectAttachmentCandidates(List<MolAtom> atoms, int bondType,
                                                             boolean strictValenceCheck) {
        // A lone non-attachment atom follows strictValenceCheck. With several atoms the valence
        // check is always applied.
        if (atoms.size() == 1) {
            MolAtom atom = atoms.get(0);
            return getBondOrder(bondType) <= getFreeValence(atom, strictValenceCheck) ? atoms : Collections.emptyList();
        } else {
            List<MolAtom> candidates = new ArrayList<MolAtom>();
            for (MolAtom atom : atoms) {
                if (getBondOrder(bondType) <= getFreeValence(atom, true)) {
                    candidates.add(atom);
                }
            }
            return candidates;
        }
    }

    private static boolean haveSameGraphInvariants(List<MolAtom> candidates, Molecule fragment) {
        // One candidate needs no invariant calculation.
        if (candidates.size() == 1) {
            return true;
        }
        int[] grInv = new int[fragment.getAtomCount()];
        fragment.getGrinv(grInv, GRINV_OPTIONS);
        // The invariants are indexed by the atom's position in the fragment, and all candidates
        // must share the first candidate's value.
        int gi = grInv[fragment.indexOf(candidates.get(0))];
        for (MolAtom atom : candidates) {
            if (grInv[fragment.indexOf(atom)] != gi) {
                return false;
            }
        }
        return true;
    }
}
