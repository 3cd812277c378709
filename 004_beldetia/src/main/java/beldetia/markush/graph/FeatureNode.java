/*
 * Expands one Markush feature into its alternative structures, building them all at construction
 * and keeping each as a StructureNode. init chooses the construction by feature type: 1 is an atom
 * list, 3 a link node repeating part, 4 an expandable multi bond, 5 a repeating S-group and 6 an
 * R-group. Each new StructureNode scans its own structure and asks StructureNode.getFeatureNode
 * for further feature nodes, so the expansion graph grows recursively. Every node shares one
 * ExpansionData, whose markush molecule, feature2part map and feature2node cache tie the two node
 * classes together.
 */
package beldetia.markush.graph;

import beldetia.markush.MarkushFeature;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;

/**
 * Graph node representing a Markush feature
 * 
 * {@link Node}
 */
public class FeatureNode extends Node {

    /**
     * The feature this node expands; init switches on its type and reads its data value, so it
     * must be set before init runs.
     */
    private MarkushFeature feature = null;

    /**
     * One node per alternative, filled once by init; a feature type with no case here leaves it
     * empty, so the count is zero.
     */
    private StructureNode[] structureNodes = null;

    /**
     * Constructor:
     * 
     * @param feature
     *            MarkushFeature
     * @param data
     *            ExpansionData
     * @param part
     *            the fixed part
     */
    FeatureNode(final MarkushFeature feature, final ExpansionData data, final SelectionMolecule part) {
        this.feature = feature;

        // Must run after the feature field is assigned.
        this.init(data, part);
    }

    /**
     * Initializes the node (structures, etc)
     * 
     * @param data
     *            shared data
     * @param part
     *            fixed part
     */
    private void init(final ExpansionData data, final SelectionMolecule part) {
        ArrayList<Node> nodes = new ArrayList<Node>();

        switch (this.feature.getType()) {
            case 1:
                /*
                 * Atom list
                 */
                int index = this.feature.getData();
                MolAtom atom = data.markush.getAtom(index);

                // Only bonds present in the fixed part are collected, so each alternative keeps
                // the atom's connections to the structure it came from.
                MolBond[] bonds = ExpansionGraphUtil.getBonds(part, atom);

                int[] atnos = atom.getList();

                // Yields one alternative per atomic number in the list; a list of three elements
                // gives three structure nodes.
                for (int atno : atnos) {
                    Molecule structure = new Molecule();
                    // Each alternative gets its own clone, so setting its atomic number leaves the
                    // Markush atom unchanged.
                    MolAtom la = atom.clone();
                    la.setAtno(atno);

                    structure.add(la);

                    for (int i = 0; i < bonds.length; i++) {
                        MolBond bond = bonds[i];
                        MolAtom refatom = bond.getOtherAtom(atom);

                        // Records the bond to the neighbour as an attachment on the cloned atom,
                        // tagged with this feature, so the alternative can be joined back later.
                        ExpansionGraphUtil.addAttachment(la, bond, structure, data.markush, this.feature, refatom);
                    }

                    StructureNode node = new StructureNode(structure, data);

                    nodes.add(node);
                }
                break;

            case 3:
                /*
                 * Link node repeating part
                 */
                MoleculeGraph linkpart = data.feature2part.get(this.feature);

                index = this.feature.getData();
                atom = data.markush.getAtom(index);

                // A link node has at most two outer atoms; an index of -1 means that side has none
                // and is skipped.
                for (int i = 0; i < 2; i++) {
                    int idx = atom.getLinkNodeOuterAtom(i);

                    if (idx != -1) {
                        MolBond bond = atom.getBond(idx);

                        ExpansionGraphUtil.addAttachment(atom, bond, linkpart, data.markush, this.feature);
                    }
                }

                StructureNode node = new StructureNode(linkpart, data);
                nodes.add(node);
                break;

            case 4:
                /*
                 * Expandable multi bond
                 */
                int d = this.feature.getData();

                int atomCount = data.markush.getGraphUnion().getAtomCount();
                // Reverses calcMultiBondData: StructureNode encodes the multicenter atom first, so
                // the variable index is the multicenter atom and the fixed index is its neighbour
                // outside the S-group.
                int variableIndex = MarkushFeature.calcVariableAtomIndex(d, atomCount);
                int fixedIndex = MarkushFeature.calcFixedAtomIndex(d, atomCount);

                MolAtom variableAtom = data.markush.getAtom(variableIndex);
                MolAtom fixedAtom = data.markush.getAtom(fixedIndex);

                // The bond that each alternative moves onto a different atom of the S-group.
                MolBond bond = variableAtom.getBondTo(fixedAtom);

                MulticenterSgroup sgroup = data.markush.findContainingMulticenterSgroup(variableAtom);

                MarkushSelectionMolecule baseStructure = new MarkushSelectionMolecule();

                MolAtom[] atoms = sgroup.getSgroupGraph().getAtomArray();

                baseStructure.fuse(sgroup.getSgroupGraph());

                // One alternative per atom of the multicenter S-group; an S-group of four atoms
                // yields four structure nodes.
                for (MolAtom a : atoms) {
                    MarkushSelectionMolecule structure = new MarkushSelectionMolecule();

                    // A fresh copy for each alternative keeps attachments from piling up across
                    // alternatives.
                    structure.fuse(baseStructure);

                    // First reattaches the bonds that leave the S-group graph, then adds the
                    // single varying bond from atom a to the fixed atom.
                    addAttachments(structure, data.markush, this.feature);

                    ExpansionGraphUtil.addAttachment(a, bond, structure, data.markush, this.feature, fixedAtom);

                    StructureNode strnode = new StructureNode(structure, data);
                    nodes.add(strnode);
                }
                break;

            case 5:
                /*
                 * Repeating part (S-group)
                 */
                MoleculeGraph reppart = data.feature2part.get(this.feature);

                index = this.feature.getData();
                Sgroup repeatingSgroup = data.markush.getSgroup(index);

                MolBond[] bonds2 = repeatingSgroup.findCrossingBonds();

                for (MolBond b : bonds2) {
                    // A crossing bond has one end inside the repeating part; the attachment goes
                    // on that end.
                    atom = reppart.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();

                    ExpansionGraphUtil.addAttachment(atom, b, reppart, data.markush, this.feature);
                }

                StructureNode n = new StructureNode(reppart, data);
                nodes.add(n);
                break;

            case 6:
                /*
                 * R-group ([RxH])
                 */
                int rgindex = this.feature.getData();

                int count = data.markush.getRgroupMemberCount(rgindex);

                for (int i = 0; i < count; i++) {
                    MoleculeGraph structure = data.markush.getRgroupMember(rgindex, i);

                    // Members come straight from the Markush molecule, and their attachments are
                    // marked with this feature before the node is built.
                    ExpansionGraphUtil.setFeatureInAttachments(structure, this.feature);

                    StructureNode strnode = new StructureNode(structure, data);
                    nodes.add(strnode);
                }
                break;
        }

        this.structureNodes = nodes.toArray(new StructureNode[nodes.size()]);
    }

    /**
     * Adds the crossing bonds as attachments into the given structure.
     * 
     * @param structure
     *            structure
     * @param markush
     *            MarkuSh
     * @param feature
     *            MarkushFeature
     */
    private static void addAttachments(final MoleculeGraph structure, final RgMolecule markush,
            final MarkushFeature feature) {
        // Adds an attachment for every bond whose ligand lies outside the structure, covering all
        // atoms and bonds, in reverse index order.
        for (int i = structure.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = structure.getAtom(i);

            for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                MolAtom ligand = atom.getLigand(j);

                if (!structure.contains(ligand)) {
                    MolBond bond = atom.getBond(j);

                    ExpansionGraphUtil.addAttachment(atom, bond, structure, markush, feature);
                }
            }
        }
    }

    /**
     * Returns the feature represented by the node
     * 
     * @return MarkushFeature
     */
    public MarkushFeature getFeature() {
        return this.feature;
    }

    /**
     * Returns the number of structure nodes.
     * 
     * @return number of structure nodes
     */
    public int getStructureNodeCount() {
        return this.structureNodes.length;
    }

    /**
     * Returns the specified structure node
     * 
     * @param i
     *            index of the structure node
     * @return StructureNode
     */
    public StructureNode getStructureNode(final int i) {
        return this.structureNodes[i];
    }

}
