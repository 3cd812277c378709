/*
 * Splits a cloned target hit into ligand molecules, one per query atom, plus one scaffold
 * molecule. For query atoms with atomic number 134, convertToLigands tags the target atoms of each
 * matched group with that query index (FRAGID). It then cuts the bonds that join each group to its
 * attaching target atom, marks both sides in the style chosen by attachmentType, and breaks the
 * clone into fragments. Tagged fragments become ligands; untagged fragments that carry an
 * attachment marker are fused into the scaffold. setQuery and setTarget must come first;
 * getQueryToRLigand and getScaffold read the results, and reorderGroups reuses the same attachment
 * walk.
 */
package beldetia.sss.search.ratom;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntVector;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class LigandHandler {

    /**
     * Atom query property holding an IntVector of the query atom indexes whose matched group
     * contains the atom; each ligand has it removed before it is stored.
     */
    private static final String FRAGID = "FRAGID";

    /**
     * Atom query property holding the query index of the atom that the cut bond was matched to;
     * getAttachQueryIndex reads it and clearAttachQueryIndexes removes it.
     */
    private static final String ATTACH_QUERY_INDEX = "ATTACH_QUERY_INDEX";

    /**
     * Atom query property whose presence, not its value, marks an atom as an attachment point (see
     * hasAttachment).
     */
    private static final String ATTACHMENT_MARKER = "ATTACHMENT_MARKER";

    private Molecule target = null;

    private Molecule query = null;

    /**
     * Query atom indexes that processAttachments skips; null means none are skipped.
     */
    private int[] excludedQueryAtoms = null;

    /**
     * Selects how setAttachment records the fragment side of a cut bond. 1 adds an atom of number
     * 138 with an attachment point order, 2 sets the atom map, 3 and 5 set an extra label, and 4
     * adds an atom of number 131. Any other value only marks the target side.
     */
    private int attachmentType = 4;

    /**
     * Optional callback run on the original target before it is cloned, so its changes reach the
     * clone and the ligands.
     */
    private HitDecorator hitDecorator;

    /**
     * Result of convertToLigands, indexed like groupHit; an entry stays null when its query atom
     * gets no ligand.
     */
    private Molecule[] queryToRLigand = null;

    /**
     * Result of convertToLigands: every attachment-marked fragment that no group claimed, fused
     * into one molecule.
     */
    private Molecule scaffold = null;

    private static final int ACTION_BREAK_BONDS = 0;

    private static final int ACTION_REORDER_GROUPS = 1;

    public LigandHandler() {
        super();
    }

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public Molecule getQuery() {
        return query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public Molecule getTarget() {
        return target;
    }

    public void setExcludedQueryAtoms(int[] excludedQueryAtoms) {
        this.excludedQueryAtoms = excludedQueryAtoms;
    }

    public void setAttachmentType(int attachmentType) {
        this.attachmentType = attachmentType;
    }

    public int getAttachmentType() {
        return attachmentType;
    }

    public void setHitDecorator(HitDecorator hitDecorator) {
        this.hitDecorator = hitDecorator;
    }

    public Molecule[] getQueryToRLigand() {
        return queryToRLigand;
    }

    public Molecule getScaffold() {
        return scaffold;
    }

    /**
     * @return  FALSE if there is a ligand not connected to the scaffold
     *    during a full search
     */
    public boolean convertToLigands(final int[][] groupHit, final boolean fullSearch) {
        // Both results are reset first; an early false return leaves them partly filled.
        queryToRLigand = null;

        scaffold = null;

        if (hitDecorator != null) {
            hitDecorator.decorateTarget(query, target, groupHit);
        }

        // The cutting and marking below act on the atoms of this clone, which shares its document
        // setup with the target.
        final Molecule mol = target.cloneMoleculeWithDocument();

        queryToRLigand = new Molecule[groupHit.length];
        // Starts as an empty molecule of the clone's own class.
        scaffold = (Molecule) mol.newInstance();

        // set queryToRLigand for the query R atoms
        for (int i = 0; i < queryToRLigand.length; i++) {
            // groupHit and the query atoms are indexed in parallel, so groupHit may not be longer
            // than the query's atom count.
            final MolAtom queryAtom = query.getAtom(i);

            if (queryAtom.getAtno() == 134) {
                if (groupHit[i].length == 0) {      // R does not require any atom: empty ligand
                    queryToRLigand[i] = new Molecule();
                } else {
                    // A one-element group may encode the index of a heavy atom that carries a
                    // hydrogen ligand; otherwise the result is -1 and the entry is left for the
                    // fragment step below.
                    final int heavyAtomIndex = getHeavyAtomIndex(groupHit[i]);
                    if (heavyAtomIndex != -1) {
                        assert queryAtom.getBondCount() == 1;

                        // Builds a one-hydrogen ligand in its own document. The hydrogen is the
                        // fragment side of the attachment and the clone's target atom is the
                        // marked side. No bond is passed, so an added attachment atom gets a new
                        // single bond.
                        final Molecule rligand = new Molecule();
                        new MDocument(rligand);
                        final MolAtom targetAtom = mol.getAtom(heavyAtomIndex);
                        final MolAtom ligand = queryAtom.getLigand(0);
                        final MolAtom hydrogen = new MolAtom(1);
                        rligand.add(hydrogen);
                        setAttachment(targetAtom, hydrogen, null, queryAtom, query.indexOf(ligand));

                        Cleaner.clean(rligand, 2, null);

                        queryToRLigand[i] = rligand;
                    }
                }
            }
        }

        // Order matters: the FRAGID tags must be present before breakBonds, which cuts only bonds
        // to atoms tagged with the group's index.
        setFragIds(mol, groupHit);
        breakBonds(mol, groupHit);

        final Molecule[] frags = mol.convertToFrags();

        for (Molecule frag : frags) {
            new MDocument(frag);
            // Only the fragment's first atom is checked. An atom that lies in several groups
            // carries several indexes, and the fragment is stored under each of them.
            final int[] fragIds = getFragIds(frag.getAtom(0));

            if (fragIds != null) {
                clearFragIds(frag);

                for (int fragId : fragIds) {
                    queryToRLigand[fragId] = frag;
                }

            } else if (hasAttachment(frag)) {
                // Untagged fragments holding an attachment marker belong to the scaffold; several
                // such fragments are fused into the one scaffold molecule.
                scaffold.fuse(frag, false);
            } else if (fullSearch) {
                // An untagged, unmarked fragment is not connected to any group; in a full search
                // this ends the conversion with false, otherwise the fragment is dropped.
                return false;
            }
        }

        return true;
    }

    /**
     * Tags every non-negative target index in each group of a 134 query atom with that atom's
     * query index; negative entries are encoded values and are skipped.
     */
    private void setFragIds(final Molecule mol, final int[][] groupHit) {
        for (int i = 0; i < groupHit.length; i++) {
            final MolAtom queryRAtom = query.getAtom(i);

            if (queryRAtom.getAtno() == 134) {
                for (int atomIndex : groupHit[i]) {
                    if (atomIndex >= 0) {
                        setFragId(mol.getAtom(atomIndex), i);
                    }
                }
            }
        }
    }

    /**
     * Appends rather than replaces, so an atom that lies in two groups keeps both indexes.
     */
    private void setFragId(final MolAtom atom, final int fragId) {
        IntVector fragIds = (IntVector) atom.getQProp(FRAGID);
        if (fragIds == null) {
            fragIds = new IntVector();
            atom.setQProp(FRAGID, fragIds);
        }
        fragIds.add(fragId);
    }

    /** @return the heavy atom index encoded in a hydrogen ligand group, or -1 */
    private int getHeavyAtomIndex(final int[] group) {
        if (group.length != 1) {
            return -1;
        }
        final int x = group[0];
        // Integer.MIN_VALUE yields index 0, which has no negative form. Any other x with
        // -atomCount < x < 0 yields -x; for example, -5 gives 5 in a target of more than 5 atoms.
        if (x == Integer.MIN_VALUE) {
            return 0;
        }
        if (x < 0 && x > -target.getAtomCount()) {
            return -x;
        }
        return -1;
    }

    private void breakBonds(final Molecule mol, final int[][] groupHit) {
        processAttachments(mol, groupHit, ACTION_BREAK_BONDS);
    }

    /**
     * Package-visible entry point that, for each qualifying group, moves the member bonded to the
     * attaching atom to position 0; the groupHit arrays are changed in place.
     */
    void reorderGroups(final Molecule mol, final int[][] groupHit) {
        processAttachments(mol, groupHit, ACTION_REORDER_GROUPS);
    }

    /**
     * Walks the query atoms, and each one's neighbours, from the last index down. The attaching
     * target atom is the neighbour's mapped atom when the neighbour maps to exactly one target
     * atom. When the neighbour maps to several atoms or to -2147483645, it is any atom bonded to
     * the 134 atom's own group.
     */
    private void processAttachments(final Molecule mol, final int[][] groupHit, final int action) {
        for (int i = query.getAtomCount() - 1; i >= 0; i--) {
            final MolAtom queryRAtom = query.getAtom(i);

            if (queryRAtom.getAtno() != 134 || isExcludedQueryAtomIndex(i)) {
                continue;
            }

            ligands:
            for (int j = queryRAtom.getBondCount() - 1; j >= 0; j--) {
                final MolAtom queryLigand = queryRAtom.getLigand(j);
                final int queryIndex = query.indexOf(queryLigand);
                // Reads the neighbour's first mapped entry, so every neighbour group reached here
                // needs at least one entry.
                final int targetIndex = groupHit[queryIndex][0];

                // only ligands mapped to target atoms or to a molecule fragment
                if (targetIndex < 0 && targetIndex != -2147483645) {
                    continue;
                }

                int attachingTargetAtomIndex;

                if (targetIndex == -2147483645 || groupHit[queryIndex].length > 1) {
                    attachingTargetAtomIndex = determineNeighbourIndexOfGroup(mol, groupHit[i]);
                } else {
                    attachingTargetAtomIndex = targetIndex;
                }

                final MolAtom targetLigand = mol.getAtom(attachingTargetAtomIndex);

                switch (action) {
                case ACTION_BREAK_BONDS:
                    breakBonds(mol, targetLigand, i, queryRAtom, queryIndex);
                   break;
                case ACTION_REORDER_GROUPS:
                    if (reorderGroup(groupHit[i], mol, targetLigand)) {
                        // After one successful move, the remaining neighbours of this query atom
                        // are not examined.
                        break ligands;
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Returns the first atom found outside the group that is bonded to a member, in HashSet
     * iteration order, so with several candidates the choice is not fixed. For example, group
     * {4,5} with atom 5 bonded to 6 returns 6. Throws when no member has an outside neighbour.
     */
    private int determineNeighbourIndexOfGroup(final Molecule mol, final int[] group) {
        final Set<Integer> groupSet = Sets.newHashSet(Ints.asList(group));
        for (Integer currentMember : groupSet) {
            for (MolAtom molAtom : mol.getAtom(currentMember).ligands()) {
                final int neighbour = mol.indexOf(molAtom);
                if (!groupSet.contains(neighbour)) {
                    return neighbour;
                }
            }
        }
        throw new IllegalStateException("The hit seems to contain a whole fragment.");
    }

    /**
     * Moves the group member bonded to the given atom to the first place of the group.
     *
     * @param group the current group
     * @param mol the full hit molecule
     * @param atom given neighbour of the current group
     *
     * @return true if a group member bonded to the given atom is now at the first place
     */
    private boolean reorderGroup(final int[] group, final Molecule mol, final MolAtom atom) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            final MolAtom ligand = atom.getLigand(i);
            final int ligandIndex = mol.indexOf(ligand);
            // binarySearch needs the group sorted in ascending order. Example: group {3,7,9} with
            // a neighbour at 9 finds index 2, and the shift turns the group into {9,3,7}, which is
            // no longer sorted.
            final int groupIndex = Arrays.binarySearch(group, ligandIndex);
            if (groupIndex >= 0) {
                for (int j = groupIndex; j >= 1; j--) {
                    group[j] = group[j - 1];
                }
                group[0] = ligandIndex;
                return true;
            }
        }
       return false;
    }

    private void breakBonds(final Molecule mol, final MolAtom attachingTargetAtom,
                                        final int fragId, final MolAtom ratom, final int attachQueryIndex) {
        // For each bond whose far end is tagged with fragId, the attachment is recorded before the
        // bond is removed, because setAttachment may clone that bond.
        for (int i = attachingTargetAtom.getBondCount() - 1; i >= 0; i--) {
            final MolBond attachingBond = attachingTargetAtom.getBond(i);
            final MolAtom attachingFragmentAtom = attachingBond.getOtherAtom(attachingTargetAtom);
            if (containedInFrag(attachingFragmentAtom, fragId)) {
                setAttachment(attachingTargetAtom, attachingFragmentAtom, attachingBond, ratom, attachQueryIndex);
                mol.removeBond(attachingBond);
            }
        }
    }

    /**
     * Always marks the target side with the query index first. Cases 1 and 4 add a new atom at the
     * target atom's coordinates to the fragment atom's molecule, copy its FRAGID value and bond it
     * like the cut bond. This lets a fragment whose first atom is the new atom still be recognised
     * as tagged. Cases 2, 3 and 5 mark the fragment atom itself.
     */
    private void setAttachment(MolAtom attachingTargetAtom, MolAtom attachingFragmentAtom, MolBond bond, MolAtom ratom, int attachQueryIndex) {
        setAttachmentAtom(attachingTargetAtom, attachQueryIndex);
        int rid = ratom.getRgroup();
        switch (attachmentType) {
        case 1:
            // The 134 atom's ligand order for its neighbour with query index attachQueryIndex, or
            // 0 if there is no such neighbour.
            int order = getAttachmentOrder(ratom, attachQueryIndex);
            MolAtom attachment = new MolAtom(138,
                                             attachingTargetAtom.getX(),
                                             attachingTargetAtom.getY(),
                                             attachingTargetAtom.getZ());
            attachment.setRgroupAttachmentPointOrder(order);
            setAttachmentAtom(attachment, attachQueryIndex);
            attachment.setQProp(FRAGID,
                                attachingFragmentAtom.getQProp(FRAGID));
            attachingFragmentAtom.getParent().add(attachment);
            addAttachmentBond(bond, attachingFragmentAtom, attachment);
            break;

        case 2:
            setAttachmentAtom(attachingFragmentAtom, attachQueryIndex);
            attachingFragmentAtom.setAtomMap(rid);
            break;

        case 3:
            setAttachmentAtom(attachingFragmentAtom, attachQueryIndex);
            attachingFragmentAtom.setExtraLabel(String.valueOf(rid));
            break;

        case 4:
            MolAtom anyAtom = new MolAtom(131,
                                          attachingTargetAtom.getX(),
                                          attachingTargetAtom.getY(),
                                          attachingTargetAtom.getZ());
            setAttachmentAtom(anyAtom, attachQueryIndex);
            anyAtom.setQProp(FRAGID,
                             attachingFragmentAtom.getQProp(FRAGID));
            // Labelled only for a positive R-group number; otherwise the label is empty.
            anyAtom.setExtraLabel(rid > 0 ? String.valueOf(rid) : "");
            attachingFragmentAtom.getParent().add(anyAtom);
            addAttachmentBond(bond, attachingFragmentAtom, anyAtom);
            break;

        case 5:
            setAttachmentAtom(attachingFragmentAtom, attachQueryIndex);
            // For example, rid 3 gives "R3" and rid 0 gives "R".
            attachingFragmentAtom.setExtraLabel(rid > 0 ? "R" + rid : "R");
            break;

        default:
            break;
        }
    }

    /**
     * With no original bond, a single bond is made. Otherwise the cut bond is cloned with origAtom
     * kept at the same end (atom1 or atom2) and the new atom placed at the other end.
     */
    private void addAttachmentBond(MolBond origBond, MolAtom origAtom, MolAtom newAtom) {
        if (origBond == null) {
            origAtom.getParent().add(new MolBond(origAtom, newAtom, 1));
        } else {
            MolBond attachmentBond;
            if (origBond.getAtom1() == origAtom) {
                attachmentBond = origBond.cloneBond(origAtom, newAtom);
            } else {
                attachmentBond = origBond.cloneBond(newAtom, origAtom);
            }
            origAtom.getParent().add(attachmentBond);
        }
    }

    static int getAttachQueryIndex(final MolAtom atom) {
        return atom.getQPropAsInt(ATTACH_QUERY_INDEX);
    }

    /**
     * True for molecules of at most two atoms, all of which are hydrogens or attachment atoms; an
     * empty molecule also passes.
     */
    public static boolean isHLigand(final Molecule mol) {
        final int count = mol.getAtomCount();
        if (count > 2) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            final MolAtom atom = mol.getAtom(i);
            if (!QueryModifierUtil.isH(atom) && !isAttachmentAtom(atom)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return NULL if no group atom maps to a query R atom
     */
    private int[] getFragIds(final MolAtom atom) {
        final IntVector fragIds = (IntVector) atom.getQProp(FRAGID);
        return fragIds != null ? fragIds.toArray() : null;
    }
    /**
     * An untagged atom is never in any fragment.
     */
    private boolean containedInFrag(final MolAtom atom, final int fragId) {
        final IntVector fragIds = (IntVector) atom.getQProp(FRAGID);
        return fragIds != null ? fragIds.contains(fragId) : false;
    }

    private static void clearFragIds(final Molecule mol) {
        clearQProp(FRAGID, mol);
    }

    public static void clearAttachQueryIndexes(final Molecule mol) {
        clearQProp(ATTACH_QUERY_INDEX, mol);
    }

    /**
     * Clears the list first, then adds attachment atoms from the last index down.
     */
    static void getAttachmentAtoms(final ArrayList<MolAtom> attachmentAtoms, final Molecule mol) {
        attachmentAtoms.clear();
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            final MolAtom atom = mol.getAtom(i);
            if (isAttachmentAtom(atom)) {
                attachmentAtoms.add(atom);
            }
        }
    }

    /**
     * Stores the marker and the index together; isAttachmentAtom and hasAttachment test only the
     * marker's presence.
     */
    private static void setAttachmentAtom(MolAtom attachAtom, int attachQueryIndex) {
        attachAtom.setQProp(ATTACHMENT_MARKER, "true");
        attachAtom.setQProp(ATTACH_QUERY_INDEX, attachQueryIndex);
    }

    /**
     * @see #hasAttachment(Molecule)
     */
    public static boolean isAttachmentAtom(MolAtom atom) {
        // Atoms of number 138 count whether marked or not, and atoms of number 131 only when
        // marked. A marked fragment atom from types 2, 3 or 5 does not count here, although
        // hasAttachment(Molecule) finds it.
        return atom.getAtno() == 138
                || atom.getAtno() == 131 && hasAttachment(atom);
    }

    private static boolean hasAttachment(MolAtom atom) {
        return atom.getQProp(ATTACHMENT_MARKER) != null;
    }

    /** @see #isAttachmentAtom(MolAtom) */
    private static boolean hasAttachment(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (hasAttachment(mol.getAtom(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Neighbours are matched by their index in query, so ratom must belong to query.
     */
    private int getAttachmentOrder(MolAtom ratom, int attachQueryIndex) {
        MolAtom[] rligands = ratom.getLigands();
        for (int i = 0; i < rligands.length; i++) {
            if (query.indexOf(rligands[i]) == attachQueryIndex) {
                return ratom.getLigandOrder(rligands[i]);
            }
        }
        return 0;
    }

    boolean isExcludedQueryAtomIndex(final int i) {
        return contains(excludedQueryAtoms, i);
    }

    /**
     * Sets the property to null on every atom of the molecule.
     */
    private static void clearQProp(final String prop, final Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            mol.getAtom(i).setQProp(prop, null);
        }
    }

    private static boolean contains(final int[] indexes, final int index) {
        if (indexes == null) {
            return false;
        }
        for (int x : indexes) {
            if (x == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback run at the start of convertToLigands with the query, the original target and the
     * group hit.
     */
    public static interface HitDecorator {

        void decorateTarget(Molecule query, Molecule target, int[][] groupHit);

    }

}
