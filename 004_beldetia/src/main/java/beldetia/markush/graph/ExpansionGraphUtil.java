/*
 * Static helpers that check a Markush structure before expansion and prepare or cut its parts.
 * checkMarkush runs the rejection checks and throws UnsupportedMarkushException at the first
 * unsupported pattern. ExpansionGraph.setMarkush calls it first. On a clone it then calls
 * setAtomIndexProperties, and for an RgMolecule addMissingAttachments and
 * setIsHAttachmentProperties, in that order. The MARKUSH_ATOM_INDEX property written in that first
 * pass is what addAttachment later reads to map a cut-off atom back to an atom of the given
 * Markush, so it can copy the IS_H state onto the new attachment point. isHAtom classifies an atom
 * as YES, NO or MAYBE hydrogen, recursing through R-group members.
 */
package beldetia.markush.graph;

import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.markush.MarkushDataProvider;
import beldetia.markush.MarkushFeature;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class ExpansionGraphUtil {

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private ExpansionGraphUtil() {}

    /**
     * Returns {@code true} if the bond is a list bond, but not atom list.
     *
     * @param bond  a bond
     * @return {@code true} if the bond is a list bond, but not atom list; {@code false} otherwise
     */
    public static boolean isBondList(MolBond bond) {
        // Only type codes 0, 5, 6 and 7 count as list bonds; any other type falls through to
        // false.
        switch (bond.getType()) {
            case 0:
            case 5:
            case 6:
            case 7:
                return true;
        }
        return false;
    }

    /**
     * Adds an attachment point to <code>part</code>.
     * The attachment point order is set to the number of attachment points already in
     * <code>part</code> plus one. The position of the attachment point is the position of the atom
     * on the other end of <code>bond</code>.
     * The atom property MARKUSH_ATOM_INDEX of the attachment point is set to -1.
     *
     * @param atom  a Markush atom referring to <code>part</code>
     * @param bond  bond in <code>markush</code> that is to be cut
     * @param part  substructure to which an attachment point is to be attached
     * @param markush   the input Markush structure
     */
    public static void addAttachment(MolAtom atom, MolBond bond, MoleculeGraph part, RgMolecule markush) {
        // Delegates with no feature, so the new attachment gets no MARKUSH_FEATURE property.
        addAttachment(atom, bond, part, markush, null);
    }

    /**
     * The reference atom is the other end of bond; if atom is at neither end, refatom stays null
     * and the attachment keeps default coordinates and gets no IS_H.
     */
    public static void addAttachment(MolAtom atom, MolBond bond, MoleculeGraph part, RgMolecule markush, MarkushFeature feature) {
        MolAtom refatom = null;
        if (bond.getAtom1() == atom) {
            refatom = bond.getAtom2();
        } else if (bond.getAtom2() == atom) {
            refatom = bond.getAtom1();
        }
        addAttachment(atom, bond, part, markush, feature, refatom);
    }

    public static void addAttachment(MolAtom atom, MolBond bond, MoleculeGraph part, RgMolecule markush, MarkushFeature feature, MolAtom refatom) {
        // Counting first fixes the new order, e.g. a part already holding two attachment points
        // gives the new one order 3.
        int count = MolImportUtil.countAttachments(part);
        // Atom number 138 is what the rest of this class treats as an attachment point
        // (setAtomIndexProperties, setFeatureInAttachments).
        MolAtom attachment = new MolAtom(138);
        attachment.putProperty("MARKUSH_ATOM_INDEX", Integer.valueOf(-1)); // own attachment
        if (refatom != null) {
            // Placing the attachment at the cut-off neighbour's coordinates keeps the geometry of
            // the removed side.
            attachment.setXYZ(refatom.getX(), refatom.getY(), refatom.getZ());
            // the same information must be set here for an attachment as for attachment points
            Integer refindex = (Integer)refatom.getProperty("MARKUSH_ATOM_INDEX");
            // A reference index of -1 means the neighbour is itself an attachment point, so there
            // is no Markush atom to look up and no IS_H is copied.
            if (refindex.intValue() != -1) {
                // The lookup goes through the given markush rather than refatom, so a neighbouring
                // R-atom is judged by its R-group members in isHAtom.
                MarkushDataProvider.IsHAtom isH = isHAtom(markush.getAtom(refindex.intValue()), markush);
                // NO is not stored; only YES or MAYBE become IS_H, the same rule
                // setIsHAttachmentProperties follows.
                if (isH != MarkushDataProvider.IsHAtom.NO) {
                    attachment.putProperty("IS_H", isH);
                }
            }
        }
        if (feature != null) {
            attachment.putProperty("MARKUSH_FEATURE", feature);
        }
        attachment.setRgroupAttachmentPointOrder(count + 1);
        part.add(attachment);
        // The attachment is added to part before the bond cloned from the cut bond, which now
        // joins atom to the new attachment inside part.
        MolBond attachBond = bond.cloneBond(atom, attachment);
        part.add(attachBond);
    }

    /**
     * Tags every attachment-point atom (atno 138) of m with feature, overwriting any
     * MARKUSH_FEATURE already set there.
     */
    public static void setFeatureInAttachments(MoleculeGraph m, MarkushFeature feature) {
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            if (m.getAtom(i).getAtno() == 138) {
                m.getAtom(i).putProperty("MARKUSH_FEATURE", feature);
            }
        }
    }

    /**
     * Stops at the first exception; the R-atom ligand and R-group checks apply only to RgMolecule
     * input, so a plain Molecule is checked only for crossing bonds and multicenters.
     */
    public static void checkMarkush(Molecule mol) throws UnsupportedMarkushException {
        checkCrossingBonds(mol);
        checkMulticenters(mol);
        if (mol instanceof RgMolecule) {
            checkMultipleRAtomLigands((RgMolecule)mol);
            checkRgroups(mol);
        }
    }

    /*
     * Check for link atoms with link bond lists or different bond types and for
     * repeating units with bond list crossing bonds or different types of crossing bonds.
     */
    private static void checkCrossingBonds(Molecule mol) throws UnsupportedMarkushException {
        for (int i = mol.getGraphUnion().getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.isLinkNode()) {
                // A type of -1 means no link bond seen yet; the first bond sets it and the second
                // must match, e.g. link bonds of types 1 and 2 are rejected.
                int type = -1;
                for (int j = 0; j < 2; j++) {
                    // An outer-atom index of -1 means that side has no link bond and is skipped.
                    int idx = atom.getLinkNodeOuterAtom(j);
                    if (idx != -1) {
                        MolBond bond = atom.getBond(idx);
                        if (isBondList(bond)) {
                            // Messages report 1-based atom numbers, hence i + 1.
                            throw new UnsupportedMarkushException("Link atom with bond list link bond is not supported (atom " + (i + 1) + ").");
                        }
                        if (type == -1) {
                            type = bond.getType();
                        } else if (type != bond.getType()) {
                            throw new UnsupportedMarkushException("Link atom with different link bond types is not supported (atom " + (i + 1) + ").");
                        }
                    }
                }
            }
        }
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sgroup = mol.getSgroup(i);
            // Every SRU group is checked here, not only the expandable ones that ExpansionData
            // later picks (one to four crossing bonds, not a polymer).
            if (sgroup.getSgroupType() == SgroupType.SRU) {
                int type = -1;
                MolBond[] xbonds = sgroup.findCrossingBonds();
                for (MolBond xbond : xbonds) {
                    if (isBondList(xbond)) {
                        throw new UnsupportedMarkushException("Repeating unit with bond list crossing bond is not supported.");
                    }
                    if (type == -1) {
                        type = xbond.getType();
                    } else if (type != xbond.getType()) {
                        throw new UnsupportedMarkushException("Repeating unit with different crossing bond types is not supported.");
                    }
                }
            }
        }
    }

    private static void checkMulticenters(Molecule mol) throws UnsupportedMarkushException {
        // Maps each atom of a multicenter group to the central-atom ligands already paired with
        // it; meeting the same atom and ligand pair a second time means two multicenter groups
        // overlap.
        HashMap<MolAtom, List<MolAtom>> multicenterAtoms = new HashMap<MolAtom, List<MolAtom>>();
        RgMolecule rgmol = (mol instanceof RgMolecule) ? (RgMolecule)mol : null;  // null if mol is not an RgMolecule
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            if (mol.getSgroup(i).getSgroupType() == SgroupType.MULTICENTER) {
                MulticenterSgroup sgroup = (MulticenterSgroup)mol.getSgroup(i);
                for (int j = sgroup.getAtomCount() - 1; j >= 0; j--) {
                    MolAtom atom = sgroup.getAtom(j);
                    for (MolAtom ligand : sgroup.getCentralAtom().ligands()) {
                        if (multicenterAtoms.containsKey(atom)) {
                            if (multicenterAtoms.get(atom).contains(ligand)) {
                                throw new UnsupportedMarkushException("Overlapping multicenters are not supported.");
                            }
                            multicenterAtoms.get(atom).add(ligand);
                        } else {
                            multicenterAtoms.put(atom, new ArrayList<MolAtom>());
                            multicenterAtoms.get(atom).add(ligand);
                        }
                    }
                    // An R-atom (atno 134) only counts if its R-group is defined in rgmol; for a
                    // plain Molecule, rgmol is null and this check is skipped.
                    if (rgmol != null && atom.getAtno() == 134 && rgmol.findRgroupIndex(atom.getRgroup()) != -1) {
                        throw new UnsupportedMarkushException("R-group within multicenter is not supported.");
                    }
                    if (atom.isLinkNode()) {
                        int idx0 = atom.getLinkNodeOuterAtom(0);
                        int idx1 = atom.getLinkNodeOuterAtom(1);
                        // A link atom is rejected only when one of its outer neighbours lies
                        // inside the same multicenter group; indexOf gives -1 for atoms outside
                        // it.
                        if (( idx0 != -1 && sgroup.indexOf(atom.getLigand(idx0)) != -1 ) ||
                                ( idx1 != -1 && sgroup.indexOf(atom.getLigand(idx1)) != -1 ) ) {
                            throw new UnsupportedMarkushException("Link atom within multicenter is not supported.");
                        }
                    }
                }
            }
        }
    }

    private static void checkMultipleRAtomLigands(RgMolecule mol) throws UnsupportedMarkushException {
        Hashtable<Integer, int[]> rid2bondtypes = new Hashtable<Integer, int[]>(); // containing each R-ligand bond types by the R-atom numbers
        // The first R-atom of each R-group id stores its ligand bond types; every later R-atom
        // with that id must give an equal array, e.g. {1, 2} against {2, 1} fails because slot
        // order matters.
        for (int i = mol.getGraphUnion().getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 134 && mol.findRgroupIndex(atom.getRgroup()) != -1) {
                int rid = atom.getRgroup();
                int[] bondtypes = rid2bondtypes.get(rid);
                if (bondtypes == null) {
                    rid2bondtypes.put(rid, getBondTypesInOrder(atom));
                } else {
                    if (!Arrays.equals(bondtypes, getBondTypesInOrder(atom))) {
                        throw new UnsupportedMarkushException("Multiple R-atoms: R" + rid + " with different R-ligand bond types are not supported.");
                    }
                }
            }
        }
    }

    private static int[] getBondTypesInOrder(MolAtom atom) {
        // Each bond type goes to the slot given by its ligand's 1-based order, so the array is
        // indexed by ligand order, not bond index; e.g. bond 0 to the ligand of order 2 fills slot
        // 1. Orders must run from 1 to the bond count.
        int[] bondtypes = new int[atom.getBondCount()];
        for (int i = 0; i < bondtypes.length; i++) {
            MolAtom ligand = atom.getLigand(i);
            MolBond bond = atom.getBond(i);
            bondtypes[atom.getLigandOrder(ligand) - 1] = bond.getType();
        }
        return bondtypes;
    }

    private static void checkRgroups(Molecule mol) throws UnsupportedMarkushException {
        // ExpansionException is wrapped so callers see only UnsupportedMarkushException, with the
        // original kept as cause.
        try {
            ExpansionCounter.checkMarkushStructure(mol);
        } catch (ExpansionException e) {
            throw new UnsupportedMarkushException("Markush validation failed", e);
        }
    }

    /**
     * Sets the index of each atom in the graph union of the structure as the given atom property.
     * Attachment points will contain <code>-1</code>.
     *
     * @param mol   a molecule
     * @param prop  property (atom property to set)
     */
    public static void setAtomIndexProperties(Molecule mol, String prop) {
        // Values are positions in the graph union, written from last to first; attachment points
        // get -1, so a three-atom union whose middle atom is an attachment point gets 0, -1 and 2.
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = union.getAtom(i);
            atom.putProperty(prop, atom.getAtno() == 138 ? -1 : i);
        }
    }

    /**
     * Gives each single-atom R-group member one attachment point per bond of an R-atom of its
     * group; members with more atoms, or with no such R-atom, are left unchanged.
     */
    public static void addMissingAttachments(RgMolecule mol) {
        for (int i = mol.getRgroupCount() - 1; i >= 0; i--) {
            for (int j = mol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                Molecule m = mol.getRgroupMember(i, j);
                // single atom R-group members get attachment points
                if (m.getAtomCount() == 1) {
                    MolAtom atom = m.getAtom(0);
                    // The R-atom with the most bonds is used, so the member gets as many
                    // attachment points as the most-connected R-atom of its group has bonds.
                    MolAtom ratom = getRAtom(mol, atom);
                    if (ratom != null) {
                        for (int k = ratom.getBondCount() - 1; k >= 0; k--) {
                            // we have to reconstruct the structure, so we add the R atom ligand as an attachment point:
                            MolAtom rligand = ratom.getLigand(k);
                            MolBond rbond = ratom.getBond(k);
                            // Order and bond type come from the R-atom's k-th bond, so each new
                            // attachment point mirrors one R-atom ligand.
                            int order = ratom.getLigandOrder(rligand);
                            int type = rbond.getType();
                            MolAtom attachment = MolImportUtil.addCleanedRgroupAttachmentPoint(atom, order, type);
                            // Set explicitly because setMarkush writes MARKUSH_ATOM_INDEX before
                            // this method runs, so these new atoms would otherwise have no such
                            // property.
                            attachment.putProperty("MARKUSH_ATOM_INDEX", Integer.valueOf(-1));
                        }
                        // a plain hydrogen member loses its charge:
                        if (atom.getAtno() == 1 && atom.getMassno() == 0) {
                            // This happens only when an R-atom was found; a hydrogen with a
                            // non-zero mass number keeps its charge.
                            atom.setCharge(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Visits every R-atom in the graph union; when one R-group has several R-atoms, a later one
     * overwrites the IS_H values set by an earlier one wherever it finds YES or MAYBE.
     */
    public static void setIsHAttachmentProperties(RgMolecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        int count = union.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = union.getAtom(i);
            if (atom.getAtno() == 134) {
                setIsHAttachmentProperties(mol, atom);
            }
        }
    }

    private static void setIsHAttachmentProperties(RgMolecule mol, MolAtom ratom) {
        int i = mol.findRgroupIndex(ratom.getRgroup());
        if (i == -1) {
            // undefined R
            return;
        }

        // We iterate through the R-ligands and check if they may be implicit H atoms.
        MarkushDataProvider.IsHAtom[] isHStates = new MarkushDataProvider.IsHAtom[ratom.getBondCount()];
        boolean found = false;
        for (int k = 0; k < isHStates.length; k++) {
            MolAtom ligand = ratom.getLigand(k);
            MarkushDataProvider.IsHAtom isH = isHAtom(ligand, mol);
            // States are stored by 1-based ligand order, so slot k - 1 holds the ligand of order
            // k.
            isHStates[ratom.getLigandOrder(ligand) - 1] = isH;
            if (isH != MarkushDataProvider.IsHAtom.NO) {
                found = true;
            }
        }
        // If no ligand can be hydrogen, the members are left untouched.
        if (!found) {
            // no implicit atoms among R-ligands
            return;
        }

        int memberCount = mol.getRgroupMemberCount(i);
        for (int j = 0; j < memberCount; j++) {
            Molecule m = mol.getRgroupMember(i, j);
            MolAtom[] attachments = MolImportUtil.getAttachments(m);
            // Attachment k of each member gets the state of the R-atom ligand whose order is k +
            // 1.
            for (int k = 0; k < attachments.length; k++) {
                if (isHStates[k] != MarkushDataProvider.IsHAtom.NO) {
                    attachments[k].putProperty("IS_H", isHStates[k]);
                }
            }
        }
    }

    /**
     * An R-atom is YES only if every member is one YES atom plus an attachment; it is MAYBE if
     * members mix YES and NO or any member is MAYBE, and NO otherwise. Any other atom is handed to
     * MarkushDataProvider. E.g. members H and CH3, each with an attachment, give MAYBE.
     */
    private static MarkushDataProvider.IsHAtom isHAtom(MolAtom atom, RgMolecule mol) {
        switch (atom.getAtno()) {
            case 134:
                int i = mol.findRgroupIndex(atom.getRgroup());
                if (i == -1) {
                    // undefined R - treat as non H atom
                    return MarkushDataProvider.IsHAtom.NO;
                }
                boolean foundNo = false;
                boolean foundYes = false;
                int memberCount = mol.getRgroupMemberCount(i);
                for (int j = 0; j < memberCount; j++) {
                    Molecule m = mol.getRgroupMember(i, j);
                    if (m.getAtomCount() == 2) {
                        MolAtom atom1 = m.getAtom(0);
                        MolAtom atom2 = m.getAtom(1);

                        // A two-atom member is taken as one real atom plus its attachment point;
                        // the atom that is not atno 138 is classified, with recursion if it is
                        // itself an R-atom.
                        MolAtom realAtom = atom1.getAtno() != 138 ? atom1 : atom2;
                        switch (isHAtom(realAtom, mol)) {
                            case NO:
                                foundNo = true;
                                break;
                            case YES:
                                foundYes = true;
                                break;
                            case MAYBE:
                                // MAYBE ends the scan at once, since no later member can change
                                // the result.
                                return MarkushDataProvider.IsHAtom.MAYBE;
                            default:
                                break;
                        }
                    } else {
                        // Any member that does not have exactly two atoms counts as non-hydrogen.
                        foundNo = true;
                    }
                }
                // An R-group with no members sets neither flag and yields NO.
                if (foundYes) {
                    return foundNo ? MarkushDataProvider.IsHAtom.MAYBE : MarkushDataProvider.IsHAtom.YES;
                }
                return MarkushDataProvider.IsHAtom.NO;

            default:
                return MarkushDataProvider.isHAtom(atom);
        }
    }

    private static MolAtom getRAtom(RgMolecule mol, MolAtom atom) {
        // A value of -1 means atom is not in any R-group member, so no R-atom is searched for.
        int rid = mol.rgroupIdOf(atom);
        if (rid == -1) {
            return null;
        }
        MoleculeGraph union = mol.getGraphUnion();
        int count = union.getAtomCount();
        int max = -1;
        MolAtom maxa = null;
        for (int i = 0; i < count; i++) {
            MolAtom candidate = union.getAtom(i);
            // Among R-atoms with this R-group id, the one with the most bonds wins; the strict >
            // keeps the first one on ties, and because max starts at -1 even an R-atom with no
            // bonds can be chosen.
            if (candidate.getAtno() == 134 &&
                    candidate.getRgroup() == rid &&
                    candidate.getBondCount() > max) {
                max = candidate.getBondCount();
                maxa = candidate;
            }
        }
        return maxa;
    }

    /**
     * Scans every bond of part and keeps those with atom at either end, in part's bond order;
     * returns an empty array when none match.
     */
    public static MolBond[] getBonds(SelectionMolecule part, MolAtom atom) {
        ArrayList<MolBond> list = new ArrayList<MolBond>();
        int count = part.getBondCount();
        for (int i = 0; i < count; i++) {
            MolBond bond = part.getBond(i);
            if (bond.getAtom1() == atom || bond.getAtom2() == atom) {
                list.add(bond);
            }
        }
        return list.toArray(new MolBond[list.size()]);
    }

}
