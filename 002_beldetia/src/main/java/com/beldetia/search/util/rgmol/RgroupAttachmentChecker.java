package com.beldetia.search.util.rgmol;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Class for finding R-atom / R-group fragment / R-group bridge bond
 * inconsistencies and for checking illegal attachment atoms on the
 * scaffold structure of a Markush structure.</p>
 */
public class RgroupAttachmentChecker {

    /**
     * Checking modes.
     */
    public enum CheckingMode {
        /**
         * Everything is checked.
         */
        STRICT,
        /**
         * The order of the attachments is ignored for simple (rgroup-style) R-groups and fragments.
         */
        PERMISSIVE,
        /**
         * Bond types are not checked.
         */
        IGNORE_BOND_TYPES
    }

    /**
     * Shared with every check method; it is never reset, so one checker instance collects results
     * across all the checks run on it.
     */
    private final Molecule mol;
    private final Collection<RgroupInfo> groups;
    private final Set<MolAtom> atoms;
    private final Set<MolBond> bonds;
    /**
     * Only ever set to false after construction, so once any check fails, every later check on
     * this instance throws too.
     */
    private boolean valid;


    public RgroupAttachmentChecker(Molecule mol) {
        this.mol = mol;
        groups = RgroupInfo.collectRgroups(mol);
        atoms = new HashSet<MolAtom>();
        bonds = new HashSet<MolBond>();
        valid = true;
    }

    /**
     * Gets R-group infos.
     *
     * @return the R-group infos.
     */
    public Collection<RgroupInfo> getRgroupInfos() {
        return groups;
    }

    /**
     * @return the atoms with inconsistent attachments.
     * @see #checkIllegalAttachmentPoints()
     * @see #checkInconsistentAttachmentBonds(CheckingMode)
     * @see #checkAttachmentAtomsOnScaffold()
     */
    public Collection<MolAtom> getAtoms() {
        return atoms;
    }

    /**
     * @return the bonds with inconsistent attachments.
     * @see #checkInconsistentAttachmentBonds(CheckingMode)
     */
    public Collection<MolBond> getBonds() {
        return bonds;
    }

    /**
     * <p>Checks that the scaffold of the Markush structure contains no attachment atoms.
     * The attachment atoms found are returned by {@link #getAtoms()}.</p>
     *
     * @throws RgroupAttachmentException if the scaffold contains attachment points (attachment atoms).
     */
    public void checkAttachmentAtomsOnScaffold() throws RgroupAttachmentException {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Atoms with atno 138 are the ones collectAttachmentAtoms gathers. The whole molecule
            // is scanned, and each such atom is recorded without a group.
            if (mol.getAtom(i).getAtno() == 138) {
                addAtom(mol.getAtom(i), null);
            }
        }
        if (!valid) {
            throw new RgroupAttachmentException("Attachment points are not allowed in the scaffold " +
                    "of a Markush structure.");
        }
    }

    /**
     * Checks whether the attachment points of the R-group fragments satisfy the following requirements:
     * <ul>
     * <li>each attachment atom has exactly one bond,</li>
     * <li>
     * each attachment atom has its own valid attachment point order in the fragment,
     * </li>
     * <li>no attachment atom is bonded to another attachment atom.</li>
     * </ul>
     */
    public void checkIllegalAttachmentPoints() throws RgroupAttachmentException {
        checkIllegalAttachmentPoints(false);
    }

    /**
     * <p>
     * Checks whether the attachment points of the R-group fragments satisfy the following requirements:
     * </p>
     * <ul>
     * <li>each attachment atom has exactly one bond,</li>
     * <li>
     * each attachment atom has its own valid attachment point order in the fragment,
     * </li>
     * <li>no attachment atom is bonded to another attachment atom.</li>
     * </ul>
     *
     * @param allowBondFragments When <tt>true,</tt> then bond fragments are allowed (both attachment atoms
     *                           are linked with a single bond). Otherwise, such fragments are considered
     *                           to be illegal.
     */
    public void checkIllegalAttachmentPoints(boolean allowBondFragments) throws RgroupAttachmentException {
        for (RgroupInfo group : groups) {
            for (Molecule fragment : group.getMembers()) {
                // The three checks below only record failures, so all problems of every fragment
                // are gathered before the single throw.
                List<MolAtom> attAtoms = collectAttachmentAtoms(fragment);
                checkBondCountOfAttachmentAtoms(group, attAtoms);
                checkAttachmentOrders(group, attAtoms);
                checkAdjacentAttachmentAtoms(group, fragment, attAtoms, allowBondFragments);
            }
        }
        if (!valid) {
            throw new RgroupAttachmentException("Markush structure contains illegal attachment points.");
        }
    }

    // Each attachment atom has exactly one bond.
    private void checkBondCountOfAttachmentAtoms(RgroupInfo group, List<MolAtom> attAtoms) {
        for (MolAtom atom : attAtoms) {
            if (atom.getBondCount() != 1) {
                addAtom(atom, group);
            }
        }
    }

    // An attachment atom must not be bonded to another attachment atom, except in allowed bond fragments.
    private void checkAdjacentAttachmentAtoms(RgroupInfo group, Molecule fragment, List<MolAtom> attAtoms,
                                              boolean allowBondFragments) {
        for (MolAtom atom : attAtoms) {
            for (int i = 0; i < atom.getBondCount(); i++) {
                if (atom.getLigand(i).getAtno() == 138) {
                    // The only accepted case is a fragment of exactly two attachment atoms joined
                    // by one bond. Each atom of a rejected pair sees the other as a ligand, so
                    // both are flagged.
                    boolean accepted = allowBondFragments && attAtoms.size() == 2 && fragment.getAtomCount() == 2
                            && fragment.getBondCount() == 1;
                    if (!accepted) {
                        addAtom(atom, group);
                    }
                }
            }
        }
    }

    // Check attachment point order.
    private void checkAttachmentOrders(RgroupInfo group, List<MolAtom> attAtoms) {
        // Slot 0 stays unused, so valid orders are 1..n for n attachment atoms. For example, two
        // atoms with orders 1 and 3 flag the second, because 3 >= length 3.
        MolAtom[] attAtomsInOrder = new MolAtom[attAtoms.size() + 1];
        for (MolAtom atom : attAtoms) {
            int order = atom.getRgroupAttachmentPointOrder();
            if (order <= 0 || order >= attAtomsInOrder.length) {
                addAtom(atom, group);
            } else if (attAtomsInOrder[order] != null) {
                addAtom(attAtomsInOrder[order], group);
                addAtom(atom, group);
            } else {
                attAtomsInOrder[order] = atom;
            }
        }
    }

    /**
     * <p>Looks for inconsistent attachment bonds between the corresponding R-atoms and R-group fragments of
     * the same R-group.</p>
     * <p>When this check fails, then the {@link #getAtoms()} method returns the inconsistent R-atoms or fragment
     * atoms, and the {@link #getBonds()} method returns the bonds of the inconsistent fragments.</p>
     *
     * @param checkingMode To specify whether bond types are considered in the checking or not.
     */
    public void checkInconsistentAttachmentBonds(CheckingMode checkingMode) throws RgroupAttachmentException {
        boolean checkBondTypes = checkingMode != CheckingMode.IGNORE_BOND_TYPES;
        for (RgroupInfo group : groups) {
            if (!group.isBridge()) {
                // Order is ignored only if every fragment of the group is simple, because the
                // R-atoms are compared against each other for the whole group.
                boolean ignoreOrder = checkingMode == CheckingMode.PERMISSIVE && isSimpleRgroup(group.getMembers());
                boolean validRatoms = checkInconsistentAttachmentBondsOfRatoms(group, checkBondTypes, ignoreOrder);
                // Fragments are compared with the first R-atom, so they are checked only once the
                // R-atoms agree. Otherwise every mismatch would point at a wrong reference.
                if (validRatoms) {
                    checkInconsistentAttachmentBondsOfFragments(group, checkingMode);
                }
            }
        }
        if (!valid) {
            throw new RgroupAttachmentException("Inconsistent attachments of corresponding R-atoms and " +
                    "R-group fragments");
        }
    }

    // The attachment bonds of all the R-atoms in the given group are tested.
    private boolean checkInconsistentAttachmentBondsOfRatoms(RgroupInfo group, boolean checkBondTypes,
                                                             boolean ignoreOrder) {
        int[] bondTypes = null;
        for (MolAtom atom : group.getAtoms()) {
            if (bondTypes == null) {
                bondTypes = collectAttachmentBondTypes(atom, ignoreOrder);
            } else if (!compareAttachments(bondTypes, collectAttachmentBondTypes(atom, ignoreOrder),
                    checkBondTypes)) {
                addAllRatoms(group);
                return false;
            }
        }
        return true;
    }

    // The attachment bonds of all the fragments in the given group are compared with the first R-atom (if any)
    // or the first fragment.
    private void checkInconsistentAttachmentBondsOfFragments(RgroupInfo group, CheckingMode checkingMode) {
        if (group.getMembers().isEmpty()) {
            return;
        }
        boolean hasRatoms = !group.getAtoms().isEmpty();
        // The R-atom reference keeps the atom's own bond order. Fragment types are ordered by
        // attachment point order.
        int[] refBondTypes = hasRatoms
                ? collectAttachmentBondTypes(group.getAtoms().get(0), false)
                : collectAttachmentBondTypes(group.getMembers().get(0), false);
        // A sorted copy is needed for PERMISSIVE simple fragments, whose types also come back
        // sorted. The unsorted reference stays for all other fragments.
        int[] refBondTypesSorted = refBondTypes.clone();
        Arrays.sort(refBondTypesSorted);
        boolean checkBondTypes = checkingMode != CheckingMode.IGNORE_BOND_TYPES;
        for (Molecule fragment : group.getMembers()) {
            boolean ignoreOrder = checkingMode == CheckingMode.PERMISSIVE && isSimpleFragment(fragment);
            int[] bondTypes = collectAttachmentBondTypes(fragment, ignoreOrder);
            int[] refTypes = ignoreOrder ? refBondTypesSorted : refBondTypes;
            if (!compareAttachments(refTypes, bondTypes, checkBondTypes)) {
                // Without R-atoms the reference is the first fragment, so a mismatch cannot single
                // out the wrong one. The whole group is flagged and the loop stops.
                if (!hasRatoms) {
                    group.getMembers().forEach(m -> addAllAtomsAndBonds(m, group));
                    break;
                } else {
                    addAllAtomsAndBonds(fragment, group);
                }
            }
        }
    }

    /**
     * <p>Looks for inconsistent attachment bonds between the bridged R-atoms and the fragments of the same
     * R-group bridge.</p>
     * <p>When this check fails, then the {@link #getAtoms()} method returns the inconsistent bridged R-atoms or
     * fragment atoms, and the {@link #getBonds()} method returns the bonds of the inconsistent fragments.</p>
     *
     * @param checkingMode To specify whether bond types are considered in the checking or not.
     */
    public void checkInconsistentAttachmentBondsOfBridges(CheckingMode checkingMode)
            throws RgroupAttachmentException {
        boolean checkBondTypes = checkingMode != CheckingMode.IGNORE_BOND_TYPES;
        for (RgroupInfo group : groups) {
            if (group.isBridge()) {
                checkInconsistentAttachmentBondsOfBridge(group, checkBondTypes);
            }
        }
        if (!valid) {
            throw new RgroupAttachmentException("Inconsistent attachments of corresponding R-atoms and " +
                    "R-group fragments");
        }
    }

    // The fragments of a bridge are compared with the concatenated attachment bonds of the two bridged R-groups.
    private void checkInconsistentAttachmentBondsOfBridge(RgroupInfo group, boolean checkBondTypes) {
        int[] bondTypes1 = checkBondTypesOfBridgedRatoms(group, group.getBridgedRgroup1(), checkBondTypes);
        int[] bondTypes2 = checkBondTypesOfBridgedRatoms(group, group.getBridgedRgroup2(), checkBondTypes);
        // A null means a bridged R-group failed, and that failure is already recorded, so its
        // fragments are not compared against a partial reference.
        if (bondTypes1 != null && bondTypes2 != null) {
            // The reference is one bond type from the first bridged R-group followed by one from
            // the second, for example [1, 2].
            int[] bondTypes = Ints.concat(bondTypes1, bondTypes2);
            for (Molecule fragment : group.getMembers()) {
                if (!compareAttachments(bondTypes, collectAttachmentBondTypes(fragment, false), checkBondTypes)) {
                    addAllAtomsAndBonds(fragment, group);
                }
            }
        }
    }

    // The attachment bonds of all the bridged R-atoms in the given bridged R-group are tested.
    private int[] checkBondTypesOfBridgedRatoms(RgroupInfo group, RgroupInfo bridgedRgroup, boolean checkBondTypes) {
        int[] bondTypes = null;
        // When the bridged R-group has no R-atoms, null is returned without recording anything, so
        // this bridge's fragments go unchecked.
        for (MolAtom atom : bridgedRgroup.getAtoms()) {
            int[] bt = collectAttachmentBondTypes(atom, false);
            if (bondTypes == null) {
                bondTypes = bt;
            }
            // The first atom is compared with itself, which still applies the exactly-one-bond
            // rule to it.
            if (bt.length != 1 || !compareAttachments(bondTypes, bt, checkBondTypes)) {
                // The bridge group is marked invalid, but the atoms reported are those of the
                // bridged R-group.
                group.setValid(false);
                atoms.addAll(bridgedRgroup.getAtoms());
                valid = false;
                return null;
            }
        }
        return bondTypes;
    }

    private boolean compareAttachments(int[] bondTypes1, int[] bondTypes2, boolean checkBondTypes) {
        // In IGNORE_BOND_TYPES mode only the number of attachments has to match.
        return checkBondTypes ? Arrays.equals(bondTypes1, bondTypes2) : bondTypes1.length == bondTypes2.length;
    }

    private void addAtom(MolAtom atom, RgroupInfo group) {
        atoms.add(atom);
        if (group != null) {
            group.setValid(false);
        }
        valid = false;
    }

    private void addAllRatoms(RgroupInfo group) {
        atoms.addAll(group.getAtoms());
        group.setValid(false);
        valid = false;
    }

    private void addAllAtomsAndBonds(Molecule mol, RgroupInfo group) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            atoms.add(mol.getAtom(i));
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            bonds.add(mol.getBond(i));
        }
        group.setValid(false);
        valid = false;
    }

    private static List<MolAtom> collectAttachmentAtoms(MoleculeGraph mol) {
        List<MolAtom> result = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 138) {
                result.add(mol.getAtom(i));
            }
        }
        return result;
    }

    static int[] collectAttachmentBondTypes(MolAtom atom, boolean ignoreOrder) {
        int[] bondTypes = new int[atom.getBondCount()];
        for (int i = 0; i < bondTypes.length; i++) {
            bondTypes[i] = atom.getBond(i).getType();
        }
        if (ignoreOrder) {
            Arrays.sort(bondTypes);
        }
        return bondTypes;
    }

    static int[] collectAttachmentBondTypes(Molecule fragment, boolean ignoreOrder) {
        List<MolAtom> attAtoms = collectAttachmentAtoms(fragment);
        IntVector vector = new IntVector();
        for (MolAtom atom : attAtoms) {
            // The attachment point order goes in the high 16 bits, so sorting the packed values
            // sorts by order. The low 16 bits hold the bond type, or 0 if the atom does not have
            // exactly one bond. For example, order 2 with type 1 packs to 131073 and order 1 with
            // type 2 to 65538. Sorting gives [65538, 131073], and masking gives [2, 1].
            int value = atom.getRgroupAttachmentPointOrder() << 16;
            if (atom.getBondCount() == 1) {
                value |= atom.getBond(0).getType();
            }
            vector.add(value);
        }
        vector.sort();
        int[] bondTypes = new int[vector.size()];
        for (int i = 0; i < bondTypes.length; i++) {
            bondTypes[i] = vector.get(i) & 0xFFFF;
        }
        // When order is ignored, the result sorts again by type only, so [2, 1] becomes [1, 2].
        if (ignoreOrder) {
            Arrays.sort(bondTypes);
        }
        return bondTypes;
    }

    /**
     * <p>
     * A fragment is <em>simple</em> if it has at most two atoms, or if all of its attachment atoms
     * have exactly one bond to the same neighbor atom.
     * </p>
     *
     * @param fragments R-group fragments.
     * @return <tt>true</tt> only if all the R-group fragments are simple.
     */
    public static boolean isSimpleRgroup(Collection<Molecule> fragments) {
        return fragments.stream().allMatch(RgroupAttachmentChecker::isSimpleFragment);
    }

    /**
     * <p>
     * A fragment is <em>simple</em> if it has at most two atoms, or if all of its attachment atoms
     * have exactly one bond to the same neighbor atom.
     * </p>
     *
     * @param fragment An R-group fragment.
     * @return <tt>true</tt> if the R-group fragment is simple.
     */
    public static boolean isSimpleFragment(Molecule fragment) {
        return isSimpleFragment(fragment.atoms());
    }

    /**
     * <p>
     * A fragment is <em>simple</em> if it has at most two atoms, or if all of its attachment atoms
     * have exactly one bond to the same neighbor atom.
     * </p>
     *
     * @param atoms Atoms of an R-group fragment.
     * @return <tt>true</tt> if the fragment determined by the given atoms is simple.
     */
    public static boolean isSimpleFragment(Collection<MolAtom> atoms) {
        // Small collections are simple without inspection, even if their attachment atoms have
        // more than one bond.
        if (atoms.size() <= 2) {
            return true;
        }
        MolAtom neighbor = null;
        for (MolAtom atom : atoms) {
            if (atom.getAtno() == 138) {
                if (atom.getBondCount() != 1) {
                    return false;
                } else if (neighbor == null) {
                    neighbor = atom.getLigand(0);
                } else if (neighbor != atom.getLigand(0)) {
                    return false;
                }
            }
        }
        return true;
    }

}
