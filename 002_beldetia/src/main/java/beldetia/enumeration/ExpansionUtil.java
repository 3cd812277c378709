package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.common.util.Pair;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.BondType;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.search.util.rgmol.RgMolPartIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.ArrayUtils;

public class ExpansionUtil {

    public static final int REPEATING_UNIT_MAX_ENUM_COUNT = 10;

    /**
     * Temporary atom property set and removed inside insertRepeatingPart.
     */
    private static final String ORIGINDEX = "ORIGINDEX";

    /**
     * Temporary atom properties written by storeData and read and removed by restoreData.
     */
    private static final String LINKNODE_ALLBONDS = "LINKNODE_ALLBONDS";
    private static final String LINKNODE_OUTERBONDS = "LINKNODE_OUTERBONDS";
    private static final String LINKNODE_REPETITIONS = "LINKNODE_REPETITIONS";

    private static final String HELPER = "HELPER";

    /**
     * Marks the inner atom so its copy can be found in each clone.
     */
    private static final String INNER_ATOM = "INNER_ATOM";

    public static final int[][] BOND_TYPES = new int[16][];

    static {
        BOND_TYPES[0] = new int[] {1, 2, 3};
        BOND_TYPES[5] = new int[] {1, 2};
        BOND_TYPES[6] = new int[] {4, 1};
        BOND_TYPES[7] = new int[] {4, 2};
        // Every index not set above maps to a one-element array holding itself, so no entry for
        // 0..15 is null.
        for (int i = 0; i < 16; i++) {
            if (BOND_TYPES[i] == null) {
                BOND_TYPES[i] = new int[] {i};
            }
        }
    }

    /**
     * Returns a clone of the input molecule. It disables the valence check of
     * the cloned molecule, thus prevents the appearance of unnecessary
     * <code>ValenceErrorException</code>s.
     * 
     * @param mol input molecule
     * @return a clone of the input molecule, with valency checks disabled
     */
    public static Molecule cloneMolecule(Molecule mol) {
        Molecule cloned = mol.clone();
        cloned.setValenceCheckEnabled(false);
        return cloned;
    }

    /**
     * Clones the given bond with atom1 and atom2 replaced and copies its
     * properties.
     * 
     * @param bond a bond to clone
     * @param atom one of the atoms of the bond
     * @param newAtom the new atom that replaces this atom in the cloned bond
     * @param newOtherAtom the new atom that replaces the other atom in the
     *            cloned bond
     * @return a bond of the same class as {@code bond} that connects
     *         {@code newAtom} and {@code newOtherAtom} and has the same
     *         properties as {@code bond}
     */
    public static MolBond cloneBond(MolBond bond, MolAtom atom, MolAtom newAtom, MolAtom newOtherAtom) {
        // Orientation is kept: newAtom takes atom's slot, so if atom was atom1 of bond, newAtom is
        // atom1 of the copy.
        MolBond newBond = bond.getAtom1() == atom
                ? bond.cloneBond(newAtom, newOtherAtom)
                : bond.cloneBond(newOtherAtom, newAtom);
        // copy the properties of the original bond to the new bond
        if (bond.propertyCount() > 0) {
            for (Map.Entry<String, Object> entry : bond.propertySet()) {
                newBond.putProperty(entry.getKey(), entry.getValue());
            }
        }
        return newBond;
    }

    /**
     * Inserts a copy of the rgroup member into the molecule <code>mol</code> at
     * R-atom <code>atom</code>. <code>atom</code> is removed from the molecule and replaced by a
     * copy of the rgroup member.
     * 
     * @param mol the molecule to be extended
     * @param atom an R-atom in the molecule that is replaced by the rgroup
     *            member
     * @param rgroup an rgroup member
     * @param transform if true, the inserted member is positioned at the
     *            place of the R-atom
     */
    public static void insertRgroupMember(Molecule mol, MolAtom atom, Molecule rgroup, boolean transform)
            throws IllegalArgumentException {
        // This must run while the R-atom is still bonded, since it walks the R-atom's neighbours.
        // The ct atoms it records are compared after insertion.
        List<CTBond> possiblyChangingCTBonds = collectPossiblyChangingCTBonds(atom, mol);
        // The message gives the R-atom's 1-based position in the graph union.
        if (getMulticenterSgroups(mol, atom).length > 0) {
            throw new IllegalArgumentException("R-atom in multicenter group: " + (mol.getGraphUnion().indexOf(atom) + 1));
        }
        // Bonds and ligands are copied out before removeAtom detaches them from the R-atom.
        MolBond[] linkBonds = new MolBond[atom.getBondCount()];
        MolAtom[] outerAtoms = new MolAtom[linkBonds.length];
        MolAtom[][] outerLigands = new MolAtom[linkBonds.length][];
        for (int i = 0; i < linkBonds.length; i++) {
            linkBonds[i] = atom.getBond(i);
            outerAtoms[i] = atom.getLigand(i);
            // For ligands with atomic number 134 the ligand order is saved now. The inner method
            // restores it with the R-atom replaced by the inner atom.
            if (outerAtoms[i].getAtno() == 134) {
                outerLigands[i] = MolImportUtil.getLigandsInOrder(outerAtoms[i]);
            }
            // storeData keeps link-node data of the outer atom so restoreData can recompute its
            // outer indexes after its bond list changes.
            storeData(outerAtoms[i]);
        }
        Sgroup sgroup = mol.findSgroupOf(atom);
        // Data s-groups are not given the member atoms; any other s-group holding the R-atom is.
        if (sgroup instanceof DataSgroup) {
            sgroup = null;
        }
        mol.removeAtom(atom);
        insertRgroupMember(mol, atom, rgroup, linkBonds, outerLigands, transform, sgroup);
        correctCTFlag(possiblyChangingCTBonds, atom, rgroup); 
        for (MolAtom outerAtom : outerAtoms) {
            if (outerAtom != null) {
                restoreData(outerAtom);
            }
        }
    }

    /**
     * The bond with its ct atoms as they were before insertion, compared afterwards by
     * correctCTFlag.
     */
    public static class CTBond {

        final MolBond bond;
        final MolAtom ctAtom1;
        final MolAtom ctAtom4;

        public CTBond(MolBond bond, MolAtom ctAtom1, MolAtom ctAtom4) {
            this.bond = bond;
            this.ctAtom1 = ctAtom1;
            this.ctAtom4 = ctAtom4;
        }

    }

    /**
     * Collects those CT bonds that can alter their ctAtom1 and / or ctAtom4
     * after insertRgroupMember. The stereo parity of these bonds may become
     * inverted.
     * 
     * @param atom the R atom that is removed from mol at insertRgroupMember
     * @param mol the molecule that will be fuset with the inner molecule
     * @return the collected cis or trans double bonds with their current ctAtom1 and ctAtom4
     */
    public static List<CTBond> collectPossiblyChangingCTBonds(MolAtom atom, Molecule mol) {
        // Molecules of any other dimension give an empty list.
        if (mol.getDim() != 0) {
            // only 0D molecules are examined
            return new ArrayList<>();
        }
        List<CTBond> ret = new ArrayList<>();
        for (MolBond neighborBond : atom.getBondArray()) {
            MolAtom neighbor = neighborBond.getOtherAtom(atom);
            if (neighbor.getBondCount() > 2) {
                for (MolBond bondToExamine : neighbor.getBondArray()) {
                    if (bondToExamine.getBondType() != BondType.DOUBLE
                            || bondToExamine.getCTAtom1() == null
                            || bondToExamine.getCTAtom4() == null) {
                        continue;
                    }
                    // Only bonds whose 0x1c0 field is 64 or 128 are recorded. These are the two
                    // values flipCTFlag swaps.
                    int stereoVal = bondToExamine.getFlags() & 0x1c0;
                    if (stereoVal == 128 || stereoVal == 64) {
                        ret.add(new CTBond(
                                bondToExamine, 
                                bondToExamine.getCTAtom1(), 
                                bondToExamine.getCTAtom4()));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Inverts the CT flags of the given bonds when necessary. ctAtom1 and
     * ctAtom4 of these bonds may have changed at the intertion of the
     * insertedMember. If the ctAtoms have changed, but the change is not due to
     * being the same atom in the fused molecule, then the CT flag is wrong and
     * needs to be corrected.
     */
    public static void correctCTFlag(List<CTBond> possiblyChangingCTBonds, MolAtom ratom, Molecule insertedMember) {
        for (CTBond ctBond : possiblyChangingCTBonds) {
            boolean ctAtom1Flipped = isCtAtomFlipped(ratom, insertedMember, ctBond.ctAtom1, ctBond.bond.getCTAtom1());
            boolean ctAtom4Flipped = isCtAtomFlipped(ratom, insertedMember, ctBond.ctAtom4, ctBond.bond.getCTAtom4());
            // Exactly one changed reference atom inverts the parity. If both changed, the two
            // inversions cancel and the flag stays.
            if (ctAtom1Flipped ^ ctAtom4Flipped) {
                flipCTFlag(ctBond.bond);
            }
        }
    }

    /**
     * A changed ct atom counts as flipped unless the old one was the removed R-atom and the new
     * one belongs to the inserted member. In that case the member atom simply takes the R-atom's
     * place.
     */
    private static boolean isCtAtomFlipped(MolAtom ratom, Molecule insertedMember, MolAtom oldCtAtom, MolAtom newCtAtom) {
        boolean ctAtomChanged = oldCtAtom != newCtAtom;
        boolean ctAtomWasRatomAndBecameAMemberAtom = oldCtAtom == ratom && insertedMember.contains(newCtAtom);
        boolean ctAtomFlipped = ctAtomChanged && !ctAtomWasRatomAndBecameAMemberAtom;
        return ctAtomFlipped;
    }

    private static void flipCTFlag(final MolBond bond) {
        int stereoVal = bond.getFlags() & 0x1c0;
        // Any value other than 128 becomes 128. Bonds come here only from
        // collectPossiblyChangingCTBonds, which took those holding 64 or 128. 448 equals 0x1c0, so
        // only the field read above is written.
        int newStereoVal = (stereoVal == 128) ? 64 : 128;
        bond.setFlags(newStereoVal, 448);
    }

    /**
     * Inserts a copy of the Rgroup member into the molecule <code>mol</code> at
     * Rgroup atom <code>atom</code>. The new rgroup member is connected to each
     * atom to which <code>atom</code> was connected.
     * @param mol the molecule to be extended
     * @param atom an R-atom that is replaced by the rgroup member
     * @param rgroup an rgroup member
     * @param linkBonds the bonds that connected {@code atom} to its outer atoms
     * @param outerLigands the ligands of the outer R-atoms in their original
     *                     order, or {@code null} elements for other outer atoms
     * @param transform if true, the inserted member is positioned at the
     *            place of the R-atom
     * @param sgroup if not null, the atoms of the new member are added to this s-group
     */
    public static void insertRgroupMember(
                                final Molecule mol, final MolAtom atom,
                                final Molecule rgroup,
                                final MolBond[] linkBonds,
                                final MolAtom[][] outerLigands,
                                final boolean transform,
                                final Sgroup sgroup)
    throws IllegalArgumentException {
        MolAtom[] outerAtoms = new MolAtom[linkBonds.length];
        for (int i = 0; i < outerAtoms.length; i++) {
            outerAtoms[i] = linkBonds[i].getOtherAtom(atom);
        }
        MolAtom[] attachments = MolImportUtil.getAttachments(rgroup);
        // A member made of exactly two attachment atoms, placed on an R-atom with two bonds, acts
        // as a single bond. Its bond is cloned between the two outer atoms, with outerAtoms[0] in
        // attachments[0]'s slot, and nothing is fused.
        if (attachments.length == 2 && rgroup.getAtomCount() == 2 && linkBonds.length == 2) {
            // connecting two rgroup attachment point in rgroup
            MolBond newLinkBond = cloneBond(rgroup.getBond(0), attachments[0], outerAtoms[0], outerAtoms[1]);
            mol.add(newLinkBond);
            return;
        }
        for (MolAtom attachment : attachments) {
            if (attachment.getBondCount() != 1) {
                throw new IllegalArgumentException("R"  + atom.getRgroup() + ": R-group attachments should have exactly one ligand.");
            }
            if (attachment.getLigand(0).getAtno() == 138) {
                throw new IllegalArgumentException("Inconsistent R-group attachment data " + atom.getRgroup());
            }
        }
        MolAtom[] innerAtoms = new MolAtom[outerAtoms.length];
        // With at least as many attachments as link bonds, they pair by position and the surplus
        // attachments are removed. For example, three attachments and two link bonds keep
        // attachments 0 and 1 and remove attachment 2.
        if (attachments.length >= outerAtoms.length) {
            for (int i = 0; i < outerAtoms.length; i++) {
                innerAtoms[i] = attachments[i].getLigand(0);
            }
            for (int i = outerAtoms.length; i < attachments.length; i++) {
                rgroup.removeAtom(attachments[i]);
            }
        } else if (rgroup.getAtomCount() - attachments.length == 1) {
            for (MolAtom attachment : attachments) {
                rgroup.removeAtom(attachment);
            }
            MolAtom innerAtom = rgroup.getAtom(0);
            Arrays.fill(innerAtoms, innerAtom);
            //create new attachments
            attachments = new MolAtom[innerAtoms.length];
            for (int i = 0; i < attachments.length; i++) {
                attachments[i] = innerAtom.addRgroupAttachmentPoint(i + 1, 1);
            }
        } else {
            throw new IllegalArgumentException("Inconsistent R-group attachment data for R" + atom.getRgroup()
                    + "\nattachments.length = " + attachments.length 
                    + "\ninnerAtoms.length = " + innerAtoms.length
                    + "\nouterAtoms.length = " + outerAtoms.length);
        }
        if (transform) {
            if (innerAtoms.length > 0) {
                transformRgroupMember(mol, atom, rgroup, innerAtoms, outerAtoms);
            }
            if (rgroup.isAbsStereo()) {
                mol.setAbsStereo(true);
            }
        }
        mol.fuse(rgroup, false);
        if (sgroup != null) {
            for (int i = rgroup.getAtomCount() - 1; i >= 0; i--) {
                mol.setSgroupParent(rgroup.getAtom(i), sgroup, true);
            }
        }
        for (int i = 0; i < linkBonds.length; i++) {
            MolAtom attachmentAtom = attachments[i];
            MolAtom innerAtom = innerAtoms[i];
            MolAtom outerAtom = outerAtoms[i];
            // The inner atom's ligand order is read while the attachment atom is still among its
            // ligands.
            MolAtom[] innerLigands = innerAtom.getAtno() == 134 ? MolImportUtil.getLigandsInOrder(innerAtom) : null;
            MolBond innerBond = attachmentAtom.getBond(0);
            // Stereo is read from both ends of the attachment bond before the attachment atom is
            // removed, because the bond is gone afterwards.
            int stereoOuter = innerBond.getStereo1(innerBond.getOtherAtom(innerAtom));
            int stereoInner = innerBond.getStereo1(innerAtom);
            // Non-zero only when the attachment's ligand is a helper atom.
            int seq = getSetSeq(attachmentAtom);
            mol.removeAtom(attachmentAtom);
            MolBond linkBond = linkBonds[i];
            MolBond newLinkBond = cloneBond(linkBond, outerAtom, outerAtom, innerAtom);
            if (outerAtom.getAtno() == 138) {
                // re-adding the outer atom rearranges its bonds
                mol.removeAtom(outerAtom);
                mol.add(outerAtom);
            }
            // If the attachment bond had stereo but the cloned link bond has none at the outer
            // atom, the link bond is rebuilt in the attachment bond's orientation. The outer atom
            // takes the attachment atom's end, and the stereo saved from that end is written under
            // mask 48.
            if ((stereoOuter != 0 || stereoInner != 0) && newLinkBond.getStereo1(outerAtom) == 0) {
                if (innerBond.getAtom1() == innerAtom) {
                    newLinkBond = linkBond.cloneBond(innerAtom, outerAtom);
                } else {
                    newLinkBond = linkBond.cloneBond(outerAtom, innerAtom);
                }
                if (newLinkBond.getAtom1() == outerAtom) {
                    newLinkBond.setFlags(stereoOuter, 48);
                } else if (newLinkBond.getAtom2() == outerAtom) {
                    newLinkBond.setFlags(stereoInner, 48);
                } 
            }
            if (seq != 0) {
                newLinkBond.setSetSeq(seq);
            }
            mol.add(newLinkBond);
            // In the inner atom's order the attachment is replaced by the outer atom, and in the
            // outer atom's order the R-atom by the inner atom.
            if (innerLigands != null) {
                replace(innerLigands, attachmentAtom, outerAtom);
                boolean success = MolImportUtil.setLigandOrders(innerAtom, innerLigands);
                assert success;
            }
            if (outerLigands != null && outerLigands[i] != null) {
                replace(outerLigands[i], atom, innerAtom);
                boolean success = MolImportUtil.setLigandOrders(outerAtom, outerLigands[i]);
                assert success;
            }
        }        
        // An atom that received two link bonds and passes isSpecialAromatic loses one implicit
        // hydrogen, never going below 0.
        if (innerAtoms.length >= 2 && innerAtoms[0].equals(innerAtoms[1]) && isSpecialAromatic(innerAtoms[0])) {
            innerAtoms[0].setImplicitHcount(Math.max(innerAtoms[0].getImplicitHcount() - 1, 0));
        }
    }

    private static MolBond getAttachBond(MolAtom innerAtom) {
        for (MolBond bond : innerAtom.bonds()) {
            if (bond.getOtherAtom(innerAtom).getAtno() == 138) {
                return bond;
            }
        }
        return null;
    }

    private static int getSetSeq(MolAtom attachment) {
        MolAtom other = attachment.getLigand(0);
        return isHelperAtom(other) ? attachment.getBond(0).getSetSeq() : 0;
    }

    /**
     * Replaces the first occurrence of atom <code>from</code> in <code>atoms</code> with
     * atom <code>to</code>.
     * 
     * @return the index of the replaced element, or -1 if <code>from</code> was not found
     */
    public static int replace(MolAtom[] atoms, MolAtom from, MolAtom to) {
        for (int i = 0; i < atoms.length; i++) {
            // Comparison is by identity, not equals.
            if (atoms[i] == from) {
                atoms[i] = to;
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks if <code>atom</code> is aromatic n,p or c- atom with at least two
     * aromatic bonds.
     * @param atom an atom
     * @return <code>true</code>, if one of the Huckel conditions of pyrrole-like n,
     * pyrrole-like p and planar, negative charged carbone is met.
     */
    public static boolean isSpecialAromatic(MolAtom atom) {
        int atno = atom.getAtno();
        int arom = 0;
        if (atno == 7 || atno == 15 || (atno == 6 && atom.getCharge() == -1)) {
            for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                if (atom.getBond(j).getType() == 4) {
                    arom++;
                }
            }
        }
        return arom >= 2;
    }

    /**
     * Moves the member so its centre lands on the R-atom. For example, an R-atom at (2, 0, 0) and
     * a centre at (5, 1, 0) give the translation (-3, -1, 0).
     */
    private static void transformRgroupMember(final Molecule mol, final MolAtom atom,
                    final Molecule rgroup, final MolAtom[] innerAtoms, final MolAtom[] outerAtoms) {
        SuperatomSgroup attachSgroup = innerAtoms[0].getParent() instanceof Molecule
                ? MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule) innerAtoms[0].getParent(), innerAtoms[0])
                : null;

        // move the rgroup member to the position of the Ratom
        // If innerAtoms[0] is part of a superatom Sgroup, we position the
        // member with that superatom's position.
        Object center = attachSgroup != null ? attachSgroup.getSuperAtom() : innerAtoms[0];
        CTransform3D rgroupTransform = new CTransform3D();
        rgroupTransform.setTranslation(atom.getX() - ((MolAtom) center).getX(), atom.getY() - ((MolAtom) center).getY(),
                atom.getZ() - ((MolAtom) center).getZ());
        rgroup.transform(rgroupTransform);
        // Other outer fragments are shifted by the offset of their inner atom from the R-atom,
        // using the member's already translated coordinates.
        if (outerAtoms.length > 1) {
            // translate the outer fragments that are disconnected from the
            // first outer atom's fragment
            int[] fragIds = mol.getFragIds(1);
            int k = 0;
            while (k < outerAtoms.length) {
                if (outerAtoms[k] != null) {
                    break;
                }
                k++;
            }
            // If every outer atom is null there is no reference fragment, so nothing is moved.
            if (k == outerAtoms.length) {
                return;
            }
            int fragId0 = fragIds[mol.indexOf(outerAtoms[k])];
            for (int i = k + 1; i < outerAtoms.length; i++) {
                if (outerAtoms[i] != null) {
                    int fragId = fragIds[mol.indexOf(outerAtoms[i])];
                    if (fragId == fragId0) {
                        continue;
                    }
                    SelectionMolecule frag = new SelectionMolecule();
                    mol.findFragById(fragId, 1, frag);
                    CTransform3D fragTransform = new CTransform3D();
                    fragTransform.setTranslation(innerAtoms[i].getX() - atom.getX(), innerAtoms[i].getY()
                            - atom.getY(), innerAtoms[i].getZ() - atom.getZ());
                    frag.transform(fragTransform);
                }
            }
        }
    }
    
    /**
     * Returns {outer0Bond, outer1Bond, linkerBond}. linkerBond is the bond with the smaller type,
     * with outer0Bond winning ties; for example, types 2 and 1 give outer1Bond.
     */
    public static MolBond[] getLinkBonds(MolAtom atom) {
        MolBond outer0Bond = atom.getBond(atom.getLinkNodeOuterAtom(0));
        MolBond outer1Bond = atom.getBond(atom.getLinkNodeOuterAtom(1));
        MolBond linkerBond = outer0Bond;
        if (linkerBond.getType() > outer1Bond.getType()) {
            linkerBond = outer1Bond;
        }
        return new MolBond[] {outer0Bond, outer1Bond, linkerBond};
    }

    /**
     * Inserts chain of innermembers with endpoints at <code>outer0</code>  and
     * <code>outer1</code> of the outer bonds of link node <code>linkNode</code>.
     * The i'th new inner member is fused to the (i-1)'th.
     *
     * @param mol the molecule to be extended
     * @param linkNode a link node atom in the molecule that is replaced by a chain of
     *            inner atoms.
     * @param repetitions number of repetitions of linker.
     */
    public static void insertLinkPart(final Molecule mol, final MolAtom linkNode, final int repetitions)
            throws IllegalArgumentException {
        insertLinkPart(mol, linkNode, repetitions, null);
    }
    
    /**
     * Inserts chain of innermembers with endpoints at <code>outer0</code> and
     * <code>outer1</code> of the outer bonds of link node <code>linkNode</code>.
     * The i'th new inner member is fused to the (i-1)'th.
     *
     * @param mol the molecule to be extended
     * @param linkNode a link node atom in the molecule that is replaced by a chain of
     *            inner atoms.
     * @param intermedMol the generated intermediate part is added to this
     *            molecule, if it is not null.
     * @param repetitions number of repetitions of linker.
     */
    public static void insertLinkPart(final Molecule mol, final MolAtom linkNode,
                    final int repetitions,
                    final SelectionMolecule intermedMol)
    throws IllegalArgumentException {
        
        // This temporary property holds each non-outer ligand's position in the link node's saved
        // order. It is set and removed only when that order exists.
        final String LIGAND_INDEX = "LIGAND_INDEX";

        // get the link bonds
        MolBond[] linkBonds = getLinkBonds(linkNode);
        MolBond outer0Bond = linkBonds[0];
        MolBond outer1Bond = linkBonds[1];
        MolBond linkerBond = linkBonds[2];
        
        // get link node atoms
        MolAtom outer0Atom = outer0Bond.getOtherAtom(linkNode);
        MolAtom outer1Atom = outer1Bond.getOtherAtom(linkNode);
        // These indexes are used again on molClone, which is built from mol while the atom order
        // is unchanged.
        int index = mol.indexOf(linkNode);
        int index0 = mol.indexOf(outer0Atom);
        int index1 = mol.indexOf(outer1Atom);
        
        // store outer atom ligands, for recovering them at the end of the method
        MolAtom[] outer0Ligands = outer0Atom.getAtno() == 134 ? MolImportUtil.getLigandsInOrder(outer0Atom) : null;
        MolAtom[] outer1Ligands = outer1Atom.getAtno() == 134 ? MolImportUtil.getLigandsInOrder(outer1Atom) : null;

        MolAtom[] innerLigands = linkNode.getAtno() == 134 ? MolImportUtil.getLigandsInOrder(linkNode) : null;
        
        // Positions of the two outer atoms in the link node's ligand order. Later each chain
        // atom's order is rebuilt by writing its neighbours into these slots.
        int outer0Index = -1;
        int outer1Index = -1;
        if (innerLigands != null) {
            for (int j = 0; j < innerLigands.length; j++) {
                if (innerLigands[j] == outer0Atom) {
                    outer0Index = j;
                } else if (innerLigands[j] == outer1Atom) {
                    outer1Index = j;
                } else {
                    innerLigands[j].putProperty(LIGAND_INDEX, j);
                }
            }
        }
                        
        // remove link node data
        linkNode.setMaxRepetitions(1);
        linkNode.setMinRepetitions(1);
        linkNode.setLinkNodeOuterAtom(0, -1);
        linkNode.setLinkNodeOuterAtom(1, -1);
        
        storeData(outer0Atom);
        storeData(outer1Atom);
                
        // Removing both outer bonds cuts the link fragment off from the outer atoms. It must
        // happen before the clone and the fragment queries below.
        mol.removeBond(outer0Bond);
        mol.removeBond(outer1Bond);

        // store information on multicenter Sgroups, because linkNode could be
        // part of such Sgroups. linkNode is removed from them temporarily and
        // re-added later.
        Sgroup[] sgroups = getMulticenterSgroups(mol, linkNode);
        boolean[] isInnerGroup = new boolean[sgroups.length];
        
        // the inner fragment is taken from a clone of the molecule, in which
        // linkNode is removed from the multicenter Sgroups as well
        Molecule molClone = mol.clone();
        MolAtom atomClone = molClone.getAtom(index);
        Sgroup[] sgroupClones = getMulticenterSgroups(molClone, atomClone);
        // sgroups[i] and sgroupClones[i] are taken to be the same group in mol and its clone.
        for (int i = 0; i < sgroups.length; i++) {
            sgroups[i].removeAtom(linkNode);
            sgroupClones[i].removeAtom(atomClone);
        }
        
        // the Sgroup containing linkNode
        Sgroup sgroup = mol.findSgroupOf(linkNode);
        if (sgroup instanceof DataSgroup) {
            sgroup = null;
        }
        
        // innerAtoms and outerAtoms belongs in a same fragment?
        // It is not allowed
        int[] fragIds = mol.getFragIds(1);
        int fragId = fragIds[index];
        int fragId0 = fragIds[index0];
        int fragId1 = fragIds[index1];
        if (fragId == fragId0 || fragId == fragId1) {
            throw new IllegalArgumentException("Link-node repetition fragment is not well defined.");
        }
        
        final Molecule innerClone = new Molecule();
        molClone.findFrag(index, 1, innerClone);
        
        // restrict the interaction only to the fragment
        if (sgroup != null && containedInMolecule(sgroup, innerClone)) {
            sgroup = null;
        }
        
        // find the s-groups which contain atoms outside the 'innerclone'
        ArrayList<Sgroup> invalidSgroups = new ArrayList<>();
        for (int i = innerClone.getSgroupCount() - 1; i >= 0; i--) {
           if(!containedInMolecule(innerClone.getSgroup(i), innerClone)) {
               invalidSgroups.add(innerClone.getSgroup(i));
           } 
        }
        
        // remove s-groups which contain atoms outside the 'innerclone'
        for (Sgroup invalidSgroup : invalidSgroups) {
            innerClone.ungroupSgroup(invalidSgroup);
        }

        //make a new setseq-color for fuse
        int color = linkNode.getSetSeq();       
        for (int i = innerClone.getAtomCount() - 1; i >= 0; i--) {
            if (innerClone.getAtom(i).getSetSeq() == 0) {
                innerClone.getAtom(i).setSetSeq(color);
            }
        }        
        for (int i = innerClone.getBondCount() - 1; i >= 0; i--) {
            innerClone.getBond(i).setSetSeq(255 >> 2);
        }
        for (int i = innerClone.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = innerClone.getSgroup(i);
            if (sg instanceof SuperatomSgroup) {
                ((SuperatomSgroup) sg).getSuperAtom().setSetSeq(color);
            }
        }

       
        // A multicenter group is inner if any of its atoms lies in the copied fragment. A group
        // mixing fragment and outer atoms is rejected, and each new chain link atom is added to
        // the outer groups.
        boolean outerGroupExists = false;
        for (int i = 0; i < sgroupClones.length; i++) {
            boolean isOuterGroup = false;
            for (int j = sgroupClones[i].getAtomCount() - 1; j >= 0; j--) {
                if (innerClone.indexOf(sgroupClones[i].getAtom(j)) != -1) {
                    isInnerGroup[i] = true;
                } else {
                    isOuterGroup = true;
                }                
            }
            if (isOuterGroup && isInnerGroup[i]) {
                throw new IllegalArgumentException("Illegal multicenter sgroup: contains both link fragment atom and "
                        + "outer atom.");
            }
            if (!isInnerGroup[i]) {
                outerGroupExists = true;
            }
        }
                        
        SelectionMolecule innerPart = null;
        if (outerGroupExists || intermedMol != null) {
            innerPart = new SelectionMolecule();
            mol.findFrag(index, 1, innerPart);
        }
                
        int linkIdxInInner = innerClone.indexOf(atomClone);
        MolAtom nextToLink = linkNode;
        
        for (int j = 0; j < sgroups.length; j++) {
            sgroups[j].add(linkNode);
            sgroupClones[j].add(atomClone);
        }
        
        if (intermedMol != null) {
            intermedMol.fuse(innerPart, false);
        }
        
        // The original fragment stays the first link, so outer0Bond goes back onto linkNode.
        mol.add(outer0Bond);
        if (outer0Ligands != null) {
            MolImportUtil.setLigandOrders(outer0Atom, outer0Ligands);
        }

        // A run of n repetitions adds n - 1 copies, and the original fragment counts as the first.
        // For example, 3 gives one clone of innerClone and then innerClone itself as the last
        // copy, so innerClone must not be used after the loop. With 0 or 1 nothing is added, and
        // outer1Bond goes back to linkNode.
        for (int i = 1; i < repetitions; i++) {
            Molecule newInner;
            if (i < repetitions - 1) {
                newInner = innerClone.clone();
            } else {
                newInner = innerClone; // the last repetition uses innerClone itself
            }
            final MolAtom newLink = newInner.getAtom(linkIdxInInner);
            // The linker bond joins the new copy to the previous chain atom, with the mask-48 bits
            // cleared.
            MolBond newLinkBond = linkerBond.cloneBond(newLink, nextToLink);
            newLinkBond.setFlags(0, 48);
            if (intermedMol != null) {
                intermedMol.fuse(newInner, false);
            }
            mol.fuse(newInner, false);
            mol.add(newLinkBond);
            // This sets the ligand order of the previous chain atom, with its outer1 slot now
            // pointing at the new copy's link atom.
            if (innerLigands != null) {
                innerLigands[outer1Index] = newLink;
                MolImportUtil.setLigandOrders(nextToLink, innerLigands);
            }
            if (sgroup != null) {
                for (int j = newInner.getAtomCount() - 1; j >= 0; j--) {
                    mol.setSgroupParent(newInner.getAtom(j), sgroup, true);
                }
            }

            for (int j = 0; j < sgroups.length; j++) {
                if (!isInnerGroup[j]) {
                    sgroups[j].add(newLink);
                }
            }

            // This prepares innerLigands for the new chain atom. Its outer0 slot becomes the
            // previous chain atom, and the other slots are refilled from the copy's ligands
            // through LIGAND_INDEX. That property was set before mol was cloned, so every copy's
            // ligands carry it.
            if (innerLigands != null) {
                innerLigands[outer0Index] = nextToLink;
                for (int j = newLink.getBondCount() - 1; j >= 0; j--) {
                    MolAtom ligand = newLink.getLigand(j);
                    if (ligand != nextToLink) {
                        int ligandIndex = (Integer) ligand.getProperty(LIGAND_INDEX);
                        innerLigands[ligandIndex] = ligand;
                    }
                }
            }

            nextToLink = newLink;
        }

        // outer1 is bonded to the last chain atom, which is linkNode itself when no copies were
        // made.
        MolBond newOuter1 = cloneBond(outer1Bond, outer1Atom, outer1Atom,  nextToLink);
        mol.add(newOuter1);
        if (innerLigands != null) {
            innerLigands[outer1Index] = outer1Atom;
            MolImportUtil.setLigandOrders(nextToLink, innerLigands);
            // remove atom properties
            for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                mol.getAtom(i).removeProperty(LIGAND_INDEX);
            }
        }
        // In outer1's saved order, linkNode is replaced by the last chain atom.
        if (outer1Ligands != null) {
            replace(outer1Ligands, linkNode, nextToLink);
            MolImportUtil.setLigandOrders(outer1Atom, outer1Ligands);
        }

        restoreData(outer0Atom);        
        restoreData(outer1Atom);        
    }

    /**
     * Returns {xbonds1, xbonds2}. With no bond correspondence and a number of crossing bonds other
     * than two, both are null. Otherwise they hold two entries each, or four when a correspondence
     * exists.
     */
    public static MolBond[][] getXBonds(final RepeatingUnitSgroup repeatingUnit) {
        MolBond[] xbonds1 = null;
        MolBond[] xbonds2 = repeatingUnit.getBondCorrespondence();

        if (xbonds2 == null) {
            MolBond[] bonds = repeatingUnit.findCrossingBonds();
            if (bonds.length == 2) {
                // With connectivity 1 each side uses one crossing bond twice. Otherwise both sides
                // list the two crossing bonds in the same order.
                if (repeatingUnit.getConnectivity() == 1) {
                    xbonds1 = new MolBond[] {bonds[1], bonds[1]};
                    xbonds2 = new MolBond[] {bonds[0], bonds[0]};
                } else {
                    xbonds1 = new MolBond[] {bonds[0], bonds[1]};
                    xbonds2 = new MolBond[] {bonds[0], bonds[1]};
                }
            }
        } else {
            MolBond[] headBonds = repeatingUnit.getHeadCrossingBonds();
            MolBond[] tailBonds = repeatingUnit.getTailCrossingBonds();
            if (xbonds2[1] == headBonds[0]) {
                xbonds1 = new MolBond[] {tailBonds[0], tailBonds[0], tailBonds[1], tailBonds[1]};
            } else if (xbonds2[1] == headBonds[1]) {
                xbonds1 = new MolBond[] {tailBonds[0], tailBonds[1], tailBonds[1], tailBonds[0]};
            } else {
                xbonds1 = new MolBond[] {xbonds2[0], xbonds2[1], xbonds2[2], xbonds2[3]};
            }
        }
        
        return new MolBond[][] {xbonds1, xbonds2};
    }
    
    
    /**
     * An empty s-group counts as contained.
     */
    private static boolean containedInMolecule(final Sgroup sgroup, final Molecule mol) {
        for (int i = sgroup.getAtomCount() - 1; i >= 0; i--) {
            if (mol.indexOf(sgroup.getAtom(i)) == -1) {
                return false;
            }
        }
        return true;
    }
    

    /**
     * Inserts copies of the repeating part into the molecule <code>mol</code>.
     * Interinsert as many of the induced innermembers as given by
     * repetitions. Use the same orientation for each copy (if the mol to insert has
     * coordinates).
     * 
     * @param mol the molecule to be extended
     * @param repeatingUnit repeating unit Sgroup of mol that is expanded
     * @param repetitions number of repetitions
     */
    public static void insertRepeatingPart(final Molecule mol, final RepeatingUnitSgroup repeatingUnit,
                    final int repetitions)
    throws IllegalArgumentException {
        insertRepeatingPart(mol, repeatingUnit, repetitions, null);
    }

    /**
     * Inserts copies of the repeating part into the molecule <code>mol</code>.
     * Interinsert as many of the induced innermembers as given by repetitions. Use
     * the same orientation for each copy (if the mol to insert has
     * coordinates).
     * 
     * @param mol
     *            the molecule to be extended
     * @param repeatingUnit
     *            is inserted in mol
     * @param repetitions
     *            number of repetitions
     * @param outPart
     *            generated innermember is copied to this molecule, if
     *            outPart != null
     * @throws IllegalArgumentException
     */
    public static void insertRepeatingPart(final Molecule mol, final RepeatingUnitSgroup repeatingUnit,
                    final int repetitions, final SelectionMolecule outPart)
    throws IllegalArgumentException {
        // Crossing bonds and atoms are read from the s-group before it is ungrouped below.
        MolBond[][] xbonds = getXBonds(repeatingUnit);
        MolBond[] xbonds1 = xbonds[0];
        MolBond[] xbonds2 = xbonds[1];
                            
        MoleculeGraph repeatingGraph = repeatingUnit.getSgroupGraph();

        MolAtom[] xatoms1 = xbonds1 != null ? repeatingUnit.getCrossingAtoms(xbonds1) : null;
        MolAtom[] xatoms2 = xbonds2 != null ? repeatingUnit.getCrossingAtoms(xbonds2) : null;

        mol.ungroupSgroup(repeatingUnit, 0);

        // A null xbonds1 means no usable crossing pair, so the single connection bond is used
        // instead.
        if (xbonds1 == null) {
            MolBond connectionBond = getConnectionBond(repeatingUnit);
            insertRepeatingPart(mol, repeatingGraph, connectionBond, repetitions);
        } else {
            insertRepeatingPart(mol, repeatingGraph, repetitions, outPart, xbonds1, xatoms1, xbonds2, xatoms2);
        }
    }

    
    private static void insertRepeatingPart(Molecule mol, MoleculeGraph repeatingGraph, MolBond connectionBond,
                                            int repetitions) {
        // 0 removes the unit atoms, and 1 leaves mol unchanged. n adds n - 1 clones, each bonded
        // directly to outerAtom with the connection bond's flags. For example, 3 adds two clones
        // on outerAtom.
        switch (repetitions) {
            case 0:
                for (MolAtom atom : repeatingGraph.getAtomArray()) {
                    // 'U' positionVar-ligand can occur
                    mol.removeAtom(atom);
                    MolAtom outerAtom = connectionBond.getOtherAtom(atom);
                    // to avoid  unconnected centers at multicenter sgroups
                    if (outerAtom != null && outerAtom.getAtno() == 137) {
                        Sgroup msg = mol.findContainingMulticenterSgroup(outerAtom);
                        mol.removeAtom(outerAtom, 16);
                        mol.ungroupSgroup(msg);
                    }
                }
                break;
            case 1:
                break;
            default:
                MolAtom innerAtom = getInnerAtom(repeatingGraph, connectionBond);
                MolAtom outerAtom = connectionBond.getOtherAtom(innerAtom);

                // Clone the repeatingUnit, fuse
                // not: outerAtom, outerAtom ----X3
                // but: outerAtom, outerAtom ----repeatingUnit ----repeatingUnit ....

                // needed for identification inner atom in later molecule
                // clones
                
                innerAtom.putProperty(INNER_ATOM, 1);
                for (int i = 0; i < repetitions - 1; i++) {
                    MoleculeGraph clone = repeatingGraph.clone();
                    MolAtom clonedInnerAtom = getHelperAtom(clone);
                    clonedInnerAtom.removeProperty(INNER_ATOM);
                    mol.fuse(clone);
                    mol.add(new MolBond(outerAtom, clonedInnerAtom, connectionBond.getFlags()));
                }
                innerAtom.removeProperty(INNER_ATOM);
        }
    }


    private static MolAtom getHelperAtom(MoleculeGraph repeatingGraph) {
        // Optional.get throws NoSuchElementException if no atom carries the mark.
        return repeatingGraph.atoms().stream().filter(atom -> atom.containsPropertyKey(INNER_ATOM)).findFirst().get();
    }


    private static MolAtom getInnerAtom(MoleculeGraph repeatingGraph, MolBond connectionBond) {
        // Returns atom2 whenever atom1 is outside the graph, without checking atom2.
        if (repeatingGraph.contains(connectionBond.getAtom1())) {
            return connectionBond.getAtom1();
        } else {
            return connectionBond.getAtom2();
        }
    }


    /**
     * Returns the first bond leaving the unit, in atom and bond order, or null if there is none.
     */
    private static MolBond getConnectionBond(RepeatingUnitSgroup repeatingUnit) {
        MolAtom[] atomArray = repeatingUnit.getAtomArray();
        for (MolAtom atom : atomArray) {
            for (MolBond bond : atom.getBondArray()) {
                if (!repeatingUnit.contains(bond.getOtherAtom(atom))) {
                    return bond;
                }
            }
        }
        return null;
    }


    public static void insertRepeatingPart(final Molecule mol, final MoleculeGraph repeatingGraph, final int repetitions,
            final SelectionMolecule outPart, final MolBond[] xbonds1, final MolAtom[] xatoms1, final MolBond[] xbonds2,
            final MolAtom[] xatoms2) throws IllegalArgumentException {
        
        //precomputation for ORIGINDEX, old indexes before modification
        for (int i = repeatingGraph.getAtomCount() - 1; i >= 0; i--) {
            repeatingGraph.getAtom(i).putProperty(ORIGINDEX, i);
        }

        int[] xindexes1 = null;
        int[] xindexes2 = null;
        int[] indexes = new int[repeatingGraph.getAtomCount()];

        // moiety means no crossing bonds were found. ladder means four crossing bonds, with
        // indexes 2 and 3 forming a second pair next to 0 and 1.
        boolean moiety = (xbonds1 == null);
        boolean ladder = !moiety && xbonds1.length == 4;
        
        ArrayList<MolAtom> inners = new ArrayList<>();
        Map<Integer, MolAtom[]> ratom2rligands = new HashMap<>();
        // Link-node data and R-ligand orders of the crossing atoms are saved before any bond
        // changes. Atoms already saved are skipped.
        if (repetitions > 0) {
            if (!moiety) {
                storeRepunitData(mol, inners, ratom2rligands, xatoms2[0]);
                if (xatoms1[1] != xatoms2[0]) {
                    storeRepunitData(mol, inners, ratom2rligands, xatoms1[1]);
                }
            }
            if (ladder) {
                if (!inners.contains(xatoms2[2])) {
                    storeRepunitData(mol, inners, ratom2rligands, xatoms2[2]);
                }
                if (!inners.contains(xatoms1[3])) {
                    storeRepunitData(mol, inners, ratom2rligands, xatoms1[3]);
                }
            }
        }

        MolAtom outer1 = null;
        MolAtom[] outer1RLigands = null;
        // The bond to outer1 is removed so copies can be inserted between the unit and outer1.
        // outer1's ligand order is saved first, while that bond still exists.
        if (!moiety) {
            outer1 = xbonds1[1].getOtherAtom(xatoms1[1]);
            storeData(outer1);
            if (outer1.getAtno() == 134) {
                outer1RLigands = MolImportUtil.getLigandsInOrder(outer1);
            }
            mol.removeBond(xbonds1[1]);
        }
        MolAtom outer2 = null;
        MolAtom[] outer2RLigands = null;
        if (ladder) {
            outer2 = xbonds1[3].getOtherAtom(xatoms1[3]);
            storeData(outer2);
            if (outer2.getAtno() == 134) {
                outer2RLigands = MolImportUtil.getLigandsInOrder(outer2);
            }
            mol.removeBond(xbonds1[3]);
        }
        // outPart receives the original unit only when at least one repetition remains.
        if (repetitions > 0 && outPart != null) {
            outPart.fuse(repeatingGraph, false);
        }

        MoleculeGraph newGraph = null;
        boolean asFirst = true;
        MolAtom link1 = !moiety ? xatoms1[1] : null;
        MolAtom link2 = ladder ? xatoms1[3] : null;
        MolAtom newLink1 = null;
        MolAtom newLink2 = null;
        MolBond newLinkBond1 = null;
        MolBond newLinkBond2 = null;
        int[] old2new = null;

        // With no repetitions the unit atoms are removed, and the atoms that were outside its two
        // crossing bonds are joined directly. The joining bond is a clone of xbonds1[1] with the
        // mask-48 bits cleared.
        if (repetitions == 0) {
            //remove and recompute properties (StoreRepUnitData(repeatingUnit) not needed in this case)

            MolAtom[] link1RLigands = null;
            MolAtom[] link2RLigands = null;
            if (!moiety) {
                link1 = xbonds1[0].getOtherAtom(xatoms1[0]);
                newLink1 = outer1;
                if (link1.getAtno() == 134) {
                    link1RLigands = MolImportUtil.getLigandsInOrder(link1);
                }
                if (ladder) {
                    link2 = xbonds1[2].getOtherAtom(xatoms1[2]);
                    newLink2 = outer2;
                    if (link2.getAtno() == 134) {
                        link2RLigands = MolImportUtil.getLigandsInOrder(link2);
                    }
                }
            }
            
            for (int i = repeatingGraph.getAtomCount() - 1; i >= 0; i--) {
                mol.removeAtom(repeatingGraph.getAtom(i));
            }
            if (!moiety) {
                // No bond is made when both ends are the same atom, or, for a ladder, when the
                // second side's start is outer1.
                if (link1 != newLink1 && !(ladder && (link2 == newLink1))) {
                    newLinkBond1 = xbonds1[1].cloneBond(link1, newLink1);
                    newLinkBond1.setFlags(0, 48);
                }
                if (link2 != newLink2 && link2 != newLink1) {
                    newLinkBond2 = xbonds1[3].cloneBond(link2, newLink2);
                    newLinkBond2.setFlags(0, 48);
                }
                if (newLinkBond1 != null) {
                    mol.add(newLinkBond1);
                }
                if (ladder && newLinkBond2 != null) {
                    mol.add(newLinkBond2);
                }

                if (link1RLigands != null) {
                    restoreRLigandData(link1, link1RLigands);
                }
                if (link2RLigands != null) {
                    restoreRLigandData(link2, link2RLigands);
                }
            }
        }

        // Each pass links one instance: while i > 1 a fresh copy of the current unit atoms is
        // built and fused, and at i == 1 the chain is closed to outer1 (and outer2). For example,
        // 3 repetitions give the original unit plus two copies. asFirst alternates every pass, so
        // the copies are joined alternately through their xbonds1 and xbonds2 ends.
        for (int i = repetitions; i > 0; i--) {
            if (i > 1) {
                getAtomIndexes(indexes, repeatingGraph, mol);

                newGraph = new Molecule();
                final Molecule r = mol instanceof RgMolecule
                        ? ((RgMolecule) mol).getRoot()
                        : mol;
                r.clonecopy(indexes, newGraph);

                // old2new and the crossing indexes are computed from the first copy only and
                // reused for every later one. This relies on each clonecopy giving the atoms in
                // the same order.
                if (!moiety && xindexes1 == null) {//initialization of indexes of new graph
                    old2new = new int[newGraph.getAtomCount()];
                    for (int j = newGraph.getAtomCount() - 1; j >= 0; j--) {
                        int index = (Integer) newGraph.getAtom(j).getProperty(ORIGINDEX);
                        old2new[index] = j;
                    }
                    xindexes1 = getAtomIndexes(xatoms1, old2new);
                    xindexes2 = getAtomIndexes(xatoms2, old2new);
                }
                
                if (!moiety) {
                    newLink1 = asFirst ? newGraph.getAtom(xindexes1[0]) : newGraph.getAtom(xindexes2[0]);
                }
            } else {
                newLink1 = outer1;
            }
            if (!moiety) {
                MolBond newLinkBond1Sample = asFirst ? xbonds1[1] : xbonds2[1];
                newLinkBond1 = newLinkBond1Sample.cloneBond(link1, newLink1);
                newLinkBond1.setFlags(0, 48);
            }
            if (ladder) {
                if (i > 1) {
                    newLink2 = asFirst ? newGraph.getAtom(xindexes1[2]) : newGraph.getAtom(xindexes2[2]);
                } else {
                    newLink2 = outer2;
                }
                MolBond newLinkBond2Sample = asFirst ? xbonds1[3] : xbonds2[3];
                newLinkBond2 = newLinkBond2Sample.cloneBond(link2, newLink2);
                newLinkBond2.setFlags(0, 48);
            }

            // fuse new instance to the molecule, except of we place the last instance
            if (i > 1) {
                if (!moiety) {
                    link1 = asFirst ? newGraph.getAtom(xindexes2[1]) : newGraph.getAtom(xindexes1[1]);
                    link2 = ladder ? (asFirst ? newGraph.getAtom(xindexes2[3]) : newGraph.getAtom(xindexes1[3])) : null;
                    // Link-node data is moved onto the copy's crossing atoms. The index
                    // comparisons skip atoms already handled, because one atom can sit at several
                    // crossing positions.
                    updateData(xatoms2[0], repeatingGraph, newGraph.getAtom(xindexes2[0]), newGraph, old2new, inners);

                    if (xindexes1[1] != xindexes2[0]) {
                        updateData(xatoms1[1], repeatingGraph, newGraph.getAtom(xindexes1[1]), newGraph, old2new, inners);
                    }
                    if (ladder) {
                        if (xindexes2[2] != xindexes2[0]) {
                            updateData(xatoms2[2], repeatingGraph, newGraph.getAtom(xindexes2[2]), newGraph, old2new, inners);
                        }
                        if (xindexes1[3] != xindexes2[2] && xindexes1[3] != xindexes1[1]) {
                            updateData(xatoms1[3], repeatingGraph, newGraph.getAtom(xindexes1[3]), newGraph, old2new, inners);
                        }
                    }
                }
                
                // In 2D the copy is shifted so newLink1 lands on outer1, and everything reachable
                // from outer1 is shifted by the same vector. For example, outer1 at (4, 0) and
                // newLink1 at (1, 0) give a translation of (3, 0, 0).
                if (mol.getDim() == 2 && !moiety) {
                    CTransform3D t = new CTransform3D();
                    t.setTranslation(outer1.getX() - newLink1.getX(), outer1.getY() - newLink1.getY(), 0);
                    newGraph.transform(t);
                    //moves self-avoiding
                    for (MolAtom atom : reachedAtoms(mol, outer1)) {
                        atom.transform(t, false);
                    }
                }
                
                mol.fuse(newGraph, false);
                if (outPart != null) {
                    outPart.fuse(newGraph, false);
                }

            }
            // Link bonds are added only after the fuse, once both ends belong to mol.
            if (!moiety) {
                mol.add(newLinkBond1);
                if (ladder) {
                    mol.add(newLinkBond2);
                }
            }
            asFirst = !asFirst;
        }
        if (!moiety) {
            for (MolAtom inner : inners) {
                restoreData(inner);
            }
            //for outer atoms
            restoreData(outer1);
            if (outer2 != null) {
                restoreData(outer2);
            }
            restoreRLigandData(ratom2rligands, inners, outer1, outer1RLigands, outer2, outer2RLigands);
        }
        
        // remove ORIGINDEX
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            final MolAtom molAtom = mol.getAtom(i);
            if (molAtom != null) {
                molAtom.removeProperty(ORIGINDEX);
            }
        }
      }
    

    /**
     * This is an iterative depth-first walk, so large fragments do not deepen the call stack. The
     * result always contains startAtom.
     */
    private static Set<MolAtom> reachedAtoms(MoleculeGraph molg, MolAtom startAtom) {
        Stack<MolAtom> nextAtoms = new Stack<>();
        Set<MolAtom> reachedAtoms = new HashSet<>();
        nextAtoms.add(startAtom);
        reachedAtoms.add(startAtom);
        while (!nextAtoms.isEmpty()) {
            MolAtom current = nextAtoms.pop();
            for (MolAtom ligand : current.getLigands()) {
                if (reachedAtoms.add(ligand)) {
                    nextAtoms.push(ligand);
                }
            }
        }
        return reachedAtoms;
    }

    /**
     * Stores all necessary data of <code>atom</code> into new properties for
     * recovery, removal, or component inserting issues later.
     * 
     * @param atom an atom
     */
    private static void storeRepunitData(Molecule mol, Collection<MolAtom> inners, Map<Integer, MolAtom[]> ratom2rligands,
                    MolAtom atom) {
        storeData(atom);
        if (atom.getAtno() == 134) {
            // for preserve R-ligand order
            storeRLigandData(ratom2rligands, atom);
        }
        inners.add(atom);
    }

    private static void storeRLigandData(Map<Integer, MolAtom[]> ratom2rligands, MolAtom ratom) {
        // The key is ORIGINDEX, so the original atom and all its copies share one saved order.
        ratom2rligands.put((Integer) ratom.getProperty(ORIGINDEX), MolImportUtil.getLigandsInOrder(ratom));
    }

    /**
     * Orders are restored outward from the outer atoms. An R-atom bonded to prev1 maps outer1 to
     * prev1 and then becomes prev1, so the mapping follows the chain of copies; prev2 does the
     * same on the second side. Atoms with other atomic numbers are simply dropped.
     */
    private static void restoreRLigandData(Map<Integer, MolAtom[]> ratom2rligands, List<MolAtom> inners,
                    MolAtom outer1, MolAtom[] outer1RLigands, MolAtom outer2, MolAtom[] outer2RLigands)
    throws IllegalArgumentException {

        if (outer1RLigands != null) {
            restoreRLigandData(outer1, outer1RLigands);
        }
        if (outer2RLigands != null) {
            restoreRLigandData(outer2, outer2RLigands);
        }
        MolAtom prev1 = outer1;
        MolAtom prev2 = outer2;
        while (!inners.isEmpty()) {
            int size = inners.size();
            // The loop walks backwards so that remove(i) does not shift entries not yet visited.
            for (int i = size - 1; i >= 0; i--) {
                MolAtom atom = inners.get(i);
                if (atom.getAtno() == 134) {
                    MolAtom[] origRLigands = ratom2rligands.get(atom.getProperty(ORIGINDEX));
                    if (atom.isBoundTo(prev1)) {
                        //first  outer atom is connected
                        if (setLigandOrders(atom, origRLigands, outer1, prev1)) {
                            prev1 = atom;
                            inners.remove(i);
                        }
                    } else if (prev2 != null && atom.isBoundTo(prev2)) {
                        //second outer atom is connected
                        if (setLigandOrders(atom, origRLigands, outer2, prev2)) {
                            prev2 = atom;
                            inners.remove(i);
                        }
                    } else {
                        // we restore more inner ligandorders in the same iteration, when the
                        // prevX was changed. 
                        if (setLigandOrders(atom, origRLigands, null, null)) {
                            inners.remove(i);
                        }
                    }
                } else {
                    inners.remove(i);
                }
            }
            // A full pass that resolves nothing would repeat forever, so it throws instead.
            if (size == inners.size()) {
                throw new IllegalArgumentException("Cannot set R-ligand order! Enumeration " + "failed.");
            }
        }
    }

    /**
     * Each original ligand is matched by ORIGINDEX, and outer is mapped to prev. At most one
     * unresolved slot is filled with the single leftover ligand. If any slot is still empty it
     * returns false and sets nothing, so the caller can retry in a later pass.
     */
    private static boolean setLigandOrders(MolAtom ratom, MolAtom[] origRLigands, MolAtom outer, MolAtom prev) {
        MolAtom[] ligands = ratom.getLigands();
        MolAtom[] rligands = new MolAtom[origRLigands.length];
        for (int i = 0; i < ligands.length; i++) {
            MolAtom origRLigand = origRLigands[i];
            if (origRLigand == outer) {
                rligands[i] = prev;
            } else {
                Integer origRLigandIndex = (Integer) origRLigand.getProperty(ORIGINDEX);
                if (origRLigandIndex != null) {
                    for (MolAtom ligand : ligands) {
                        if (origRLigandIndex.equals(ligand.getProperty(ORIGINDEX))) {
                            rligands[i] = ligand;
                            break;
                        }
                    }
                }
            }
        }
        int k = indexOf(rligands, null);
        if (k != -1) {
            for (MolAtom ligand : ligands) {
                if (indexOf(rligands, ligand) == -1) {
                    rligands[k] = ligand;
                    break;
                }
            }
        }
        if (indexOf(rligands, null) != -1) {
            return false;
        }
        MolImportUtil.setLigandOrders(ratom, rligands);
        return true;
    }

    /**
     * Ligands still present keep their original positions, compared by identity. At most one new
     * ligand may appear, and it fills the single empty slot. For example, {A, B, C} with B
     * replaced by D gives {A, D, C}.
     */
    private static void restoreRLigandData(MolAtom ratom, MolAtom[] origRLigands) {
        MolAtom[] rligands = new MolAtom[origRLigands.length];
        MolAtom newLigand = null;
        for (int i = 0, count = ratom.getBondCount(); i < count; i++) {
            MolAtom ligand = ratom.getLigand(i);
            int k = indexOf(origRLigands, ligand);
            if (k != -1) {
                rligands[k] = ligand;
            } else {
                assert newLigand == null;
                newLigand = ligand;
            }
        }
        if (newLigand != null) {
            int k = indexOf(rligands, null);
            assert k != -1;
            rligands[k] = newLigand;
        }
        MolImportUtil.setLigandOrders(ratom, rligands);
    }
    
     // the old index must be saved in property ORIGINDEX of 'atoms'
    private static int[] getAtomIndexes(MolAtom[] atoms, int[] old2new) {
        int[] indexes = new int[atoms.length];
        
        for (int i = 0; i < atoms.length; i++) {
            int oldIndex = (Integer) atoms[i].getProperty(ORIGINDEX);
            indexes[i] = old2new[oldIndex];
        }
        
        return indexes;
    }
    
    /**
     * indexes must have at least graph.getAtomCount() entries.
     */
    public static void getAtomIndexes(final int[] indexes, final MoleculeGraph graph, final Molecule mol) {
        for (int i = graph.getAtomCount() - 1; i >= 0; i--) {
            indexes[i] = mol.indexOf(graph.getAtom(i));
        }
    }
    
    /**
     * Creates a helper atom, marks it with the {@link #HELPER} property and
     * sets its set sequence.
     */
    public static MolAtom createHelperAtom(int set) {
        MolAtom helper = createHelperAtom();
        helper.setSetSeq(set);
        return helper;
    }
    
    /**
     * Creates a helper atom and marks it with the {@link #HELPER} property.
     */
    public static MolAtom createHelperAtom() {
        // isHelperAtom tests only that the key is present, not its value.
        MolAtom helper = new MolAtom(131);
        helper.putProperty(HELPER, "true");
        return helper;
    }
    
    /**
     * Returns true if the given atom has the {@link #HELPER} property.
     */
    public static boolean isHelperAtom(MolAtom atom) {
        return atom.containsPropertyKey(HELPER);
    }
    
    /**
     * middle is placed at the midpoint of the bond. The halves get set sequences 1 and 2: an
     * original 2 stays on the atom1 side, and anything else gives 1 there. For example, 0 gives
     * bond1 = 1 and bond2 = 2.
     */
    public static void splitBond(Molecule mol, MolBond bond, MolAtom middle, RgMolecule rgmol) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        AromUtil.copyAmbigAromRingMarkers(middle, atom1, atom2);
        middle.setXYZ((atom1.getX() + atom2.getX()) / 2,
                      (atom1.getY() + atom2.getY()) / 2,
                      (atom1.getZ() + atom2.getZ()) / 2);
        MolBond bond1 = ExpansionUtil.cloneBond(bond, atom1, atom1, middle);
        int seq = bond1.getSetSeq();
        if (seq != 2) {
            bond1.setSetSeq(1);
            seq = 1;
        }
        MolBond bond2 = ExpansionUtil.cloneBond(bond, atom2, atom2, middle);
        bond2.setSetSeq(3 - seq);
        // Ligand orders are read before the bond is removed, and then the far end is replaced by
        // middle in each.
        MolAtom[] ligands1 = MolImportUtil.getLigandsInOrder(atom1);
        MolAtom[] ligands2 = MolImportUtil.getLigandsInOrder(atom2);
        mol.removeBond(bond);
        mol.add(bond1);
        mol.add(bond2);
        replace(ligands1, atom2, middle);
        replace(ligands2, atom1, middle);
        MolImportUtil.setLigandOrders(atom1, ligands1);
        MolImportUtil.setLigandOrders(atom2, ligands2);
    }

    /**
     * Outer atoms are kept as atoms, not indexes, because indexes shift when middle's bonds go
     * away.
     */
    private static class LinkNodeData {

        MolAtom linkNodeOuterAtom0;
        MolAtom linkNodeOuterAtom1;
        int minRepetitions;
        int maxRepetitions;

        LinkNodeData(MolAtom linkNodeOuterAtom0, MolAtom linkNodeOuterAtom1, int minRepetitions, int maxRepetitions) {
            this.linkNodeOuterAtom0 = linkNodeOuterAtom0;
            this.linkNodeOuterAtom1 = linkNodeOuterAtom1;
            this.minRepetitions = minRepetitions;
            this.maxRepetitions = maxRepetitions;
        }

    }

    /**
     * Removes <code>middle</code> atom with two bonds and adds a new bond between
     * the neighbour atoms of <code>middle</code>. The older atom-ligand order is
     * preserved of <code>middle</code>'s neighbour atoms.
     */
    public static void unsplitBond(Molecule mol, MolAtom middle) {
        // middle must have exactly two bonds. Each neighbour's ligand-order position for middle is
        // reused for the new direct bond.
        assert (middle.getBondCount() == 2);
        MolAtom atom1 = middle.getLigand(0);
        MolAtom atom2 = middle.getLigand(1);
        int order1 = atom1.getLigandOrder(middle);
        int order2 = atom2.getLigandOrder(middle);
        LinkNodeData linkNodeData1 = getLinkNodeData(atom1, middle, atom2);
        LinkNodeData linkNodeData2 = getLinkNodeData(atom2, middle, atom1);
        MolBond bond = middle.getBond(0);
        mol.removeAtom(middle);
        bond = bond.cloneBond(atom1, atom2);
        bond.setSetSeq(0);
        mol.add(bond);
        setLinkNodeData(linkNodeData1, atom1);
        setLinkNodeData(linkNodeData2, atom2);
        atom1.setLigandOrder(order1, atom2);
        atom2.setLigandOrder(order2, atom1);
    }

    private static void setLinkNodeData(LinkNodeData linkNodeData1, MolAtom atom) {
        if (linkNodeData1.linkNodeOuterAtom0 != null) {
            atom.setLinkNodeOuterAtom(0, atom.getLigandIndex(linkNodeData1.linkNodeOuterAtom0));
            atom.setLinkNodeOuterAtom(1, atom.getLigandIndex(linkNodeData1.linkNodeOuterAtom1));
            atom.setMinRepetitions(linkNodeData1.minRepetitions);
            atom.setMaxRepetitions(linkNodeData1.maxRepetitions);
        }
    }

    private static LinkNodeData getLinkNodeData(MolAtom atom, MolAtom removedNeighbour, MolAtom newNeighbour) {
        // -1 at outer slot 0 marks a plain atom; the null fields make setLinkNodeData do nothing.
        if (atom.getLinkNodeOuterAtom(0) == -1) {
            // it is not a linknode
            return new LinkNodeData(null, null, -1, -1);
        }
        MolAtom outerAtom0 = atom.getLigand(atom.getLinkNodeOuterAtom(0));
        if (outerAtom0 == removedNeighbour) {
            outerAtom0 = newNeighbour;
        }
        MolAtom outerAtom1 = atom.getLigand(atom.getLinkNodeOuterAtom(1));
        if (outerAtom1 == removedNeighbour) {
            outerAtom1 = newNeighbour;
        }
        return new LinkNodeData(outerAtom0, outerAtom1, atom.getMinRepetitions(), atom.getMaxRepetitions());
    }

	/**
	 * Puts properties into <code>atom</code>, which are necessary to rebuild the
	 * repetition information at the end of the enumeration.
	 * 
	 * @param atom an atom
	 */
    private static void storeData(MolAtom atom) {
        // Only link nodes store anything. The bond arrays hold the bond objects themselves, which
        // restoreData and transformBondData compare by identity.
        if (atom.isLinkNode()) {
            // these properties will be needed at the end
            atom.putProperty(LINKNODE_ALLBONDS, atom.getBondArray());
            atom.putProperty(LINKNODE_OUTERBONDS, new MolBond[] {
                                            atom.getBond(atom.getLinkNodeOuterAtom(0)),
                                            atom.getBond(atom.getLinkNodeOuterAtom(1))});
            atom.putProperty(LINKNODE_REPETITIONS, new int[] {atom.getMinRepetitions(), atom.getMaxRepetitions()});
        }
    }

    
    private static void updateData(MolAtom oldAtom, MoleculeGraph oldGraph, 
                                   MolAtom newAtom, MoleculeGraph newGraph, int[] old2new, Collection<MolAtom> atoms) {
         // The stored bonds of the original crossing atom are translated into the matching bonds
         // of the copy through old2new. The copy's atom is then added to atoms so restoreData
         // covers it.
         MolBond[] oldBonds = (MolBond[]) oldAtom.getProperty(LINKNODE_OUTERBONDS);
         if (oldBonds != null) {
             MolBond[] allOldBonds = (MolBond[]) oldAtom.getProperty(LINKNODE_ALLBONDS);
             MolBond[] newBonds = transformBondData(oldBonds, oldGraph, newGraph, old2new);
             MolBond[] allNewBonds = transformBondData(allOldBonds, oldGraph, newGraph, old2new);
             newAtom.putProperty(LINKNODE_OUTERBONDS, newBonds);
             newAtom.putProperty(LINKNODE_ALLBONDS, allNewBonds);
         }
         
         if (oldAtom.containsPropertyKey(LINKNODE_REPETITIONS)) {
             newAtom.putProperty(LINKNODE_REPETITIONS, oldAtom.getProperty(LINKNODE_REPETITIONS));
         } else {
             newAtom.removeProperty(LINKNODE_REPETITIONS);
         }
        
         atoms.add(newAtom);
    }
    
    /**
     * An entry stays null when either end of the old bond is outside oldGraph.
     */
    private static MolBond[] transformBondData(MolBond[] oldBonds, MoleculeGraph oldGraph, MoleculeGraph newGraph, int[] old2new) {
        MolBond[] newBonds = new MolBond[oldBonds.length];
        int index1, index2;
        
        for (int i = 0; i < newBonds.length; i++) {
            index1 = oldGraph.indexOf(oldBonds[i].getAtom1());
            if (index1 != -1) {
                index2 = oldGraph.indexOf(oldBonds[i].getAtom2());
                if (index2 != -1) {
                    newBonds[i] = newGraph.getAtom(old2new[index1]).getBondTo(newGraph.getAtom(old2new[index2]));
                }
            }
        }        
        
        return newBonds;
    }
    
    private static void restoreData(MolAtom atom) {
        MolBond[] oldBonds = (MolBond[]) atom.getProperty(LINKNODE_OUTERBONDS);
        if (oldBonds != null) {
            MolBond[] allOldBonds = (MolBond[]) atom.getProperty(LINKNODE_ALLBONDS);
            
            int newBondIndex = -1;
            atom.setLinkNodeOuterAtom(0, -1);
            atom.setLinkNodeOuterAtom(1, -1);
            // Outer indexes are recomputed from the identity of the stored bond objects at their
            // current positions. Only a bond not in the stored full list can fill an outer slot
            // that lost its bond. The loop runs downward, so with new bonds at positions 3 and 1,
            // position 1 is used.
            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                final MolBond bond = atom.getBond(i);
                if (bond == oldBonds[0]) {
                    atom.setLinkNodeOuterAtom(0, i);
                } else if (bond == oldBonds[1]) {
                    atom.setLinkNodeOuterAtom(1, i);
                } else if (indexOf(allOldBonds, bond) == -1) {
                    newBondIndex = i;
                }
            }
            
            if (newBondIndex != -1) {
                if (atom.getLinkNodeOuterAtom(0) == -1) {
                    atom.setLinkNodeOuterAtom(0, newBondIndex);
                } else if (atom.getLinkNodeOuterAtom(1) == -1) {
                    atom.setLinkNodeOuterAtom(1, newBondIndex);
                }
            }
            
            int[] repetitions = (int[]) atom.getProperty(LINKNODE_REPETITIONS);
            atom.setMinRepetitions(repetitions[0]);
            atom.setMaxRepetitions(repetitions[1]);
            
            // remove all properties
            atom.removeProperty(LINKNODE_OUTERBONDS);
            atom.removeProperty(LINKNODE_ALLBONDS);
            atom.removeProperty(LINKNODE_REPETITIONS);
        }
    }

    private static <T> int indexOf(T[] array, T element) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the necessary Rgroup definitions to the molecule. In some cases,
     * e.g. when the molecule is taken from a subpart of the rgroup recursion tree,
     * it might miss some of the Rgroup definitions. This might make an
     * expandable molecule that gives 0 products during enumeration.
     * 
     * @param rgmol the root of the rgroup recursion tree
     * @return the root of {@code rgmol} with the referenced Rgroup definitions
     */
    public static Molecule fixRgroupDefs(RgMolecule rgmol) {
        return addRgroupDefs(rgmol.getRoot(), rgmol);
    }
    
    /**
     * Adds the necessary Rgroup definitions to the {@code root} molecule.
     * In some cases, e.g. when a molecule is taken from a subpart of the rgroup
     * recursion tree {@code rgMol}, it might miss some of the Rgroup definitions.
     * This might make an expandable molecule that gives no products during enumeration.
     * 
     * @param root the root of the new Rgroup recursion tree
     * @param rgMol the original Rgroup recursion tree
     * @return {@code root} with the necessary Rgroup definitions copied from
     * {@code rgMol}, or {@code root} itself if no definitions are needed
     */
    public static Molecule addRgroupDefs(Molecule root, RgMolecule rgMol) {
        // With no Rgroup definitions, or none referenced, root is returned unchanged.
        if (rgMol.getRgroupCount() == 0) {
            return root;
        }
        Set<Integer> rgIndexes = getReferencedRgroupIndexes(root, rgMol);
        if (rgIndexes.isEmpty()) {
            return root;
        }
        RgMolecule mol = (RgMolecule) rgMol.newInstance();
        mol.setRoot(root);
        mol.setName(null);
        for (int rgindex : rgIndexes) {
            // we have to add a new RGroup with rgindex
            int rgid = rgMol.getRgroupId(rgindex);
            int count = rgMol.getRgroupMemberCount(rgindex);
            int newRgindex = -1;
            for (int j = 0; j < count; j++) {
                Molecule m = rgMol.getRgroupMember(rgindex, j);
                // Members are cloned; newRgindex keeps the index from the last addRgroup, so each
                // definition needs at least one member.
                newRgindex = mol.addRgroup(rgid, m.clone());
            }
            assert(newRgindex != -1);
            mol.setRlogic(newRgindex, rgMol.getRlogic(rgindex));
            mol.setRlogicRange(newRgindex, rgMol.getRlogicRange(rgindex));
        }
        return mol.getSimplifiedMolecule();
    }
    
    /**
     * Returns the indexes of the {@link RgroupDefinition}s that are directly or indirectly
     * referenced by the root molecule of the given {@code rgmol}.
     */
    public static Set<Integer> getReferencedRgroupIndexes(RgMolecule rgmol) {
        return getReferencedRgroupIndexes(rgmol.getRoot(), rgmol);
    }
    
    /**
     * Returns the indexes of the {@link RgroupDefinition}s that are directly or indirectly
     * referenced by the given {@code root} molecule and the {@link RgroupDefinition}s of
     * {@code rgMol}.
     */
    public static Set<Integer> getReferencedRgroupIndexes(Molecule root, RgMolecule rgMol) {
        Set<Integer> refIds = new HashSet<>();
        Map<Integer, List<Integer>> bridgeMap = createRgroupBridgeMap(rgMol);
        addReferencedRgroupIndexes(rgMol, root, bridgeMap, refIds);
        return refIds;
    }
    
    
    private static void addReferencedRgroupIndexes(RgMolecule rgMol, Molecule part,
            Map<Integer, List<Integer>> bridgeMap, Set<Integer> refIds) {
        for (int i = part.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = part.getAtom(i);
            if (atom.getAtno() == 134) {
                int rgIndex = rgMol.findRgroupIndex(atom.getRgroup());
                // refIds.add returning false stops re-expanding an index, so cyclic references
                // end.
                if (rgIndex != -1 && refIds.add(rgIndex)) {
                    addReferencedRgroupIndexesOfAllMembers(rgMol, rgIndex, bridgeMap, refIds);
                }
                List<Integer> rgIndexList = bridgeMap.get(atom.getRgroup());
                if (rgIndexList != null) {
                    for (int bridgeRgIndex : rgIndexList) {
                        if (refIds.add(bridgeRgIndex)) {
                            addReferencedRgroupIndexesOfAllMembers(rgMol, bridgeRgIndex, bridgeMap, refIds);
                        }
                    }
                }
            }
        }
    }
    
    private static void addReferencedRgroupIndexesOfAllMembers(RgMolecule rgMol, int rgIndex,
            Map<Integer, List<Integer>> bridgeMap, Set<Integer> refIds) {
        for (int i = rgMol.getRgroupMemberCount(rgIndex) - 1; i >= 0; i--) {
            Molecule member = rgMol.getRgroupMember(rgIndex, i);
            addReferencedRgroupIndexes(rgMol, member, bridgeMap, refIds);
        }
    }
    
    /**
     * Creates map the keys of which are {@link RgroupDefinition} identifiers that are used
     * in an {@link RgroupBridgeId}.
     * The values of the map are the indices of all such {@link RgroupDefinition}s
     * to which the key value is connected via {@link RgroupBridgeId}.
     */
    private static Map<Integer, List<Integer>> createRgroupBridgeMap(RgMolecule rgmol) {
        // The empty map is immutable; it is only read afterwards.
        if (rgmol.getRgroupBridgeCount() == 0) {
            return Collections.emptyMap();
        }
        Map<Integer, List<Integer>> result = new HashMap<>();
        for (RgroupBridgeId bridgeId : rgmol.getRgroupBridgeIds()) {
            int index = rgmol.getRgroupIndex(bridgeId);
            addToRgroupBridgeMap(result, bridgeId.getRgroupId1(), index);
            addToRgroupBridgeMap(result, bridgeId.getRgroupId2(), index);
        }
        return result;
    }
    
    private static void addToRgroupBridgeMap(Map<Integer, List<Integer>> map, int key, int value) {
        List<Integer> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(value);
    }
    
    /**
     * Returns an array containing the multicenter s-groups in the
     * given molecule.
     */
    public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol) {
        return getMulticenterSgroups(mol, null);
    }

    /**
     * Returns an array containing the multicenter s-groups in the
     * given molecule that contain the given atom.
     * If the atom is <code>null</code>, all multicenter s-groups are returned.
     */
    public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol, MolAtom atom) {
        ArrayList<MulticenterSgroup> sglist = new ArrayList<>(mol.getSgroupCount());
        // Groups are collected from the last s-group down, and a group also matches when the atom
        // is its central atom.
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            final Sgroup sg = mol.getSgroup(i);
            if ((sg.getSgroupType() == SgroupType.MULTICENTER) && 
                    (atom == null || sg.hasAtom(atom) || ((MulticenterSgroup)sg).getCentralAtom() == atom)) {
                sglist.add((MulticenterSgroup) sg);
            }
        }
        MulticenterSgroup[] res = new MulticenterSgroup[sglist.size()];
        sglist.toArray(res);
        return res;
    }

    
    /**
     * Replaces the bridges between Rgroups in {@code rgMol} with atom-specific
     * Rgroup defnitions.
     * 
     * If the bridges can lead to multiple expansions, the
     * method keeps only the first possibility. If the bridges cannot lead
     * to any product during expansion, the bridge is removed.
     * 
     * @throws IllegalArgumentException if a bridged R-atom has no or more than one bonds,
     * if there are multiple R-atoms with the same ID in the same Rgroup definition.
     */
    public static void transformRgroupBridges(RgMolecule rgMol) {
        transformRgroupBridges(rgMol, false);
    }
    
    /**
     * Replaces the bridges between Rgroups in {@code rgMol} with atom-specific
     * Rgroup defnitions.
     * 
     * If {@code unique = false} and the bridges can lead to multiple expansions,
     * the method keeps only the first possibility. If {@code unique = true}
     * and the bridges can lead to multiple expansions, each possibility
     * is kept in a new Rgroup definition. If the bridges cannot lead
     * to any product during expansion, the bridge is removed.
     * 
     * @throws IllegalArgumentException if a bridged R-atom has no or more than one bonds,
     * if there are multiple R-atoms with the same ID in the same Rgroup definition.
     */
    public static void transformRgroupBridges(RgMolecule rgMol, boolean unique) {
        List<RgroupBridgeId> rgroupBridgeIds = rgMol.getRgroupBridgeIds();        
        for (RgroupBridgeId bridgeId : rgroupBridgeIds) {
            transformRgroupBridge(rgMol, bridgeId, unique);
        }
    }
    
    /**
     * In each part holding both bridged R-atoms, the two are replaced by one R-atom bonded to both
     * former ligands. In unique mode each part gets its own free id starting at the bridge id;
     * otherwise all parts share the bridge id, recorded once. If no part held the pair, the bridge
     * is removed.
     */
    private static void transformRgroupBridge(RgMolecule rgMol, RgroupBridgeId bridgeId, boolean unique) {
        int bridgeRgId = rgMol.getRgroupId(bridgeId);
        int id1 = bridgeId.getRgroupId1();
        int id2 = bridgeId.getRgroupId2();
        IntVector rgroupIds = new IntVector();
        List<MolAtom> bridgedRatoms1 = new ArrayList<>();
        List<MolAtom> bridgedRatoms2 = new ArrayList<>();
        IntVector bondTypes1 = new IntVector();
        IntVector bondTypes2 = new IntVector();
        RgMolPartIterator it = new RgMolPartIterator(rgMol);
        int newRgroupId = bridgeRgId;
        while (it.hasNext()) {
            Molecule mol = it.next().getMol();
            Pair<MolAtom, MolAtom> ratoms = findBridgedRatoms(mol, bridgeId);
            if (ratoms == null) {
                continue;
            }
            MolAtom ratom1 = ratoms.left();
            MolAtom ratom2 = ratoms.right();
            // findBridgedRatoms has already required exactly one bond on each R-atom.
            MolBond bond1 = ratom1.getBond(0);
            MolBond bond2 = ratom2.getBond(0);
            MolAtom r1Ligand = ratom1.getLigand(0);
            MolAtom r2Ligand = ratom2.getLigand(0);
            if (r1Ligand == r2Ligand) {
                throw new IllegalArgumentException(
                        String.format("Bridged R-atoms (R%d and R%d) are connected to the same atom.",
                                id1, id2));
            }
            bridgedRatoms1.add(ratom1);
            bridgedRatoms2.add(ratom2);
            bondTypes1.add(bond1.getType());
            bondTypes2.add(bond2.getType());
            mol.removeAtom(ratom1);
            mol.removeAtom(ratom2);
            // create new R-atom
            MolAtom newRatom = new MolAtom(134);
            newRatom.setRgroup(newRgroupId);
            newRatom.setSetSeq(ratom1.getSetSeq());
            if (ratom1.containsPropertyKey("rootIndex")) {
                newRatom.putProperty("rootIndex", ratom1.getProperty("rootIndex"));
            }
            // create new bonds
            MolBond b1 = bond1.cloneBond(r1Ligand, newRatom);
            MolBond b2 = bond2.cloneBond(r2Ligand, newRatom);
            mol.add(newRatom);
            mol.add(b1);
            mol.add(b2);
            if (unique) {
                rgroupIds.add(newRgroupId);
                newRgroupId = findNextFreeRgroupId(rgMol, newRgroupId + 1);
            } else {
                if (newRgroupId == bridgeRgId) {
                    rgroupIds.add(newRgroupId);
                }
            }
        }
        if (!rgroupIds.isEmpty()) {
            RgMoleculeUtil.removeRgroupBridgeReference(rgMol, bridgeId);
            boolean addNewMember = unique || rgMol.findRgroupIndex(id1) != -1 || rgMol.findRgroupIndex(id2) != -1;
            int bridgeIndex = rgMol.findRgroupIndex(bridgeRgId);
            int memberCount = rgMol.getRgroupMemberCount(bridgeIndex);
            int rgroupCount = unique ? rgroupIds.size() : 1;
            for (int i = 0; i < rgroupCount; i++) {
                // The bridge id keeps its existing members; each other new id gets clones of them.
                if (rgroupIds.get(i) != bridgeRgId) {
                    for (int memberIndex = 0; memberIndex < memberCount; memberIndex++) {
                        rgMol.addRgroup(rgroupIds.get(i), rgMol.getRgroupMember(bridgeIndex, memberIndex).clone());
                    }
                }
                if (addNewMember) {
                    // The new member carries copies of the two removed R-atoms, with attachment
                    // points 1 and 2 and their original bond types.
                    Molecule newMember = createNewMember(bridgedRatoms1.get(i), bridgedRatoms2.get(i), bondTypes1.get(i), bondTypes2.get(i));
                    rgMol.addRgroup(rgroupIds.get(i), newMember);
                }
            }
        } else {
            rgMol.removeRgroupBridge(bridgeId);
        }
    }
    
    /**
     * For example, with ids 5 and 6 in use, starting at 5 gives 7.
     */
    private static int findNextFreeRgroupId(RgMolecule rgMol, int nextId) {
        int rgId = nextId;        
        while (rgMol.findRgroupIndex(rgId) != -1) {
            rgId++;
        }        
        return rgId;
    }
    
    public static Pair<MolAtom, MolAtom> findBridgedRatoms(Molecule fragment, RgroupBridgeId bridgeId) {        
        List<MolAtom> ratoms1 = findRatomsWithId(fragment, bridgeId.getRgroupId1());
        if (ratoms1.isEmpty()) {
            return null;        
        }
        List<MolAtom> ratoms2 = findRatomsWithId(fragment, bridgeId.getRgroupId2());
        if (ratoms2.isEmpty()) {
            return null;        
        }
        
        checkBridgedRatoms(ratoms1, fragment);
        checkBridgedRatoms(ratoms2, fragment);
        
        return new Pair<>(ratoms1.get(0), ratoms2.get(0));
    }
    
    private static void checkBridgedRatoms(List<MolAtom> ratoms, Molecule fragment) {
        MolAtom atom = ratoms.get(0);
        int id = atom.getRgroup();
        if (ratoms.size() > 1) {
            throw new IllegalArgumentException("Multiple bridged R-atoms (R" + id + ") in one fragment.");
        }
        if (atom.getBondCount() != 1) {
            throw new IllegalArgumentException("Bridged R-atom (R" + id + ") should have exactly one bond.");
        }
        if (atom.isLinkNode()) {
            throw new IllegalArgumentException("Bridged R-atom (R" + id + ") should not be link node.");
        }
        if (isInRepeatingUnit(atom, fragment)) {
            throw new IllegalArgumentException("Bridged R-atom (R" + id + ") in a repeating unit.");
        }
        if (atom.getLigand(0).getAtno() == 137) {
            throw new IllegalArgumentException("Bridged R-atom (R" + id + ") connected with position varation bond.");
        }
    }
    
    private static List<MolAtom> findRatomsWithId(Molecule mol, int id) {
        List<MolAtom> result = new ArrayList<>();
        int count = mol.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 134 && atom.getRgroup() == id) {
                result.add(atom);
            }
        }        
        return result;
    }
    
    private static boolean isInRepeatingUnit(MolAtom atom, Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof RepeatingUnitSgroup && ArrayUtils.contains(sg.getAtomArray(), atom)) {
                return true;
            }
        }
        return false;
    }
    
    private static Molecule createNewMember(MolAtom  ratom1, MolAtom ratom2, int bondType1, int bondType2) {
        Molecule result = new Molecule();
        // new R-atoms
        MolAtom newRatom1 = new MolAtom(134);
        newRatom1.set(ratom1);
        result.add(newRatom1);
        MolAtom newRatom2 = new MolAtom(134);
        newRatom2.set(ratom2);
        result.add(newRatom2);
        // new attachment
        newRatom1.addRgroupAttachmentPoint(1, bondType1);
        newRatom2.addRgroupAttachmentPoint(2, bondType2);        
        return result;
    }

}
