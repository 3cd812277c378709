package beldetia.markush.graph;

import beldetia.markush.MarkushFeature;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Graph node representing a {@code MoleculeGraph} expandable structure.
 */
public class StructureNode extends Node {

    private MoleculeGraph structure = null;

    private MarkushSelectionMolecule fixedPart = null;

    private FeatureNode[] featureNodes = null;
    
    private MarkushSelectionMolecule originalFixedPart = null;
    private Map<MolAtom, MolAtom> originalToCurrentMap = null; 

    /**
     * Constructor:
     * 
     * @param structure
     *            the structure represented by the node
     * @param data
     *            shared information of the expansion
     */
    StructureNode(final MoleculeGraph structure, final ExpansionData data) {
        this.structure = structure;
        // The fixed part starts as a copy of the whole structure's selection. It shrinks as the
        // features are taken out of it.
        this.fixedPart = new MarkushSelectionMolecule();
        this.fixedPart.fuse(this.structure);

        this.init(data);
    }

    /**
     * Initializes the node's fixed part and feature nodes.
     * 
     * @param data
     *            shared information of the expansion
     */
    private void init(final ExpansionData data) {
        ArrayList<FeatureNode> nodes = new ArrayList<FeatureNode>();

        // Order matters. Multi bonds are handled first, then atoms, then repeating parts, and each
        // step works on the fixed part left by the one before. Feature nodes are stored in the
        // same order.
        this.processMultiBonds(nodes, data);

        this.processAtoms(nodes, data);

        this.processRepeatingParts(nodes, data);

        this.featureNodes = nodes.toArray(new FeatureNode[nodes.size()]);
    }

    /**
     * Creates {@link FeatureNode}s for atoms (atom list, R-group).
     * 
     * @param nodes
     *            collection of {@link FeatureNode}s which the function adds nodes
     * @param data
     *            shared information of the expansion
     */
    private void processAtoms(final ArrayList<FeatureNode> nodes, final ExpansionData data) {
        int count = this.structure.getAtomCount();

        for (int i = 0; i < count; i++) {
            MolAtom atom = this.structure.getAtom(i);
            MarkushFeature feature = null;

            // Atoms covered by a repeating part are left to processRepeatingParts.
            if (data.atom2features.containsKey(atom)) {
                continue;
            }

            // This skips atoms already removed from the fixed part by the multi bond step.
            if (!this.fixedPart.contains(atom)) {
                continue;
            }

            switch (atom.getAtno()) {
                case 134:
                    // R-group atom
                    int rgindex = data.markush.findRgroupIndex(atom.getRgroup());

                    // An R-group atom whose R-group is not found gets no feature node and stays in
                    // the fixed part.
                    if (rgindex != -1) {
                        feature = new MarkushFeature(6, rgindex);
                    }
                    break;

                case 128:
                    // atom list
                    feature = new MarkushFeature(1, data.markush.indexOf(atom));
                    break;
            }

            if (feature != null) {
                nodes.add(getFeatureNode(feature, data, this.fixedPart));
                // The atom is removed only after the feature node is created, because the node is
                // built from the fixed part as it is at that moment.
                this.updateFixedPart(atom, data.markush);
            }
        }
    }

    /**
     * Creates {@link FeatureNode}s for multi bonds.
     * 
     * @param nodes
     *            collection of {@link FeatureNode}s which the function adds nodes
     * @param data
     *            shared information of the expansion
     */
    private void processMultiBonds(final ArrayList<FeatureNode> nodes, final ExpansionData data) {
        // This must be the same count that FeatureNode uses to decode the feature data.
        int atomCount = data.markush.getGraphUnion().getAtomCount();
        int count = this.structure.getBondCount();

        for (int i = 0; i < count; i++) {
            MolBond bond = this.structure.getBond(i);

            // Bonds touching atoms of a repeating part are skipped here.
            if (data.atom2features.containsKey(bond.getAtom1()) || data.atom2features.containsKey(bond.getAtom2())) {
                continue;
            }

            if (isExpandableMultiBond(bond)) {
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();

                int index1 = data.markush.indexOf(atom1);
                int index2 = data.markush.indexOf(atom2);

                // Both atoms must belong to the markush molecule, because their indices are
                // encoded into the feature data.
                assert index1 != -1;
                assert index2 != -1;

                MarkushFeature feature = null;
                // 137: multicenter atom
                if (atom1.getAtno() == 137) {
                    feature =
                            new MarkushFeature(4, MarkushFeature.calcMultiBondData(index1, index2,
                                    atomCount));

                    nodes.add(getFeatureNode(feature, data, this.fixedPart));
                    this.updateFixedPartMulticenter(atom1, data.markush);
                }

                // Both ends are checked, so a bond between two multicenter atoms yields two
                // features.
                if (atom2.getAtno() == 137) {
                    feature =
                            new MarkushFeature(4, MarkushFeature.calcMultiBondData(index2, index1,
                                    atomCount));

                    nodes.add(getFeatureNode(feature, data, this.fixedPart));
                    this.updateFixedPartMulticenter(atom2, data.markush);
                }
            }
        }
    }

    /**
     * Removes the given atom from the fixed part of the node, and updates bonds (attach crossing bonds)
     * 
     * @param atom
     *            MolAtom
     * @param markush
     *            originating MarkuSh molecule the node was created from
     */
    private void updateFixedPart(final MolAtom atom, final RgMolecule markush) {
        // Bonds are scanned backwards because removing a bond shifts the later ones down. Each
        // removed bond leaves an attachment on its other atom.
        for (int i = this.fixedPart.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = this.fixedPart.getBond(i);

            if (atom == bond.getAtom1()) {
                ExpansionGraphUtil.addAttachment(bond.getAtom2(), bond, this.fixedPart, markush);
                this.fixedPart.removeBond(bond);
            } else if (atom == bond.getAtom2()) {
                ExpansionGraphUtil.addAttachment(bond.getAtom1(), bond, this.fixedPart, markush);
                this.fixedPart.removeBond(bond);
            }
        }

        this.fixedPart.removeAtom(atom);
    }

    /**
     * Removes the given multicenter atom and the connected multicenter S-group from the fixed part of the node, and updates
     * bonds.
     * 
     * @param multicenter
     *            MolAtom
     * @param markush
     *            originating MarkuSh molecule the node was created from
     */
    private void updateFixedPartMulticenter(final MolAtom multicenter, final RgMolecule markush) {
        MarkushSelectionMolecule variablePart = new MarkushSelectionMolecule();

        variablePart.add(multicenter);

        Sgroup sgroup = markush.findContainingMulticenterSgroup(multicenter);

        if (sgroup != null) {
            variablePart.fuse(sgroup.getSgroupGraph());
        }

        this.updateFixedPart(variablePart, markush);
    }

    /**
     * Update the fixed part of the structure. It removes the given variable part from the fixed part.
     * 
     * @param variablePart
     *            variable part
     * @param markush
     *            originating MarkuSh molecule the node was created from
     */
    private void updateFixedPart(final MoleculeGraph variablePart, final RgMolecule markush) {
        // The scan runs backwards for the same reason. A bond with exactly one end in the variable
        // part leaves an attachment on its fixed end. A bond with both ends in the variable part
        // is dropped without one.
        for (int i = this.fixedPart.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = this.fixedPart.getBond(i);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();

            boolean atom1InVariable = variablePart.contains(atom1);
            boolean atom2InVariable = variablePart.contains(atom2);

            if (atom1InVariable && !atom2InVariable) {
                ExpansionGraphUtil.addAttachment(atom2, bond, this.fixedPart, markush);
            } else if (!atom1InVariable && atom2InVariable) {
                ExpansionGraphUtil.addAttachment(atom1, bond, this.fixedPart, markush);
            }

            if (atom1InVariable || atom2InVariable) {
                this.fixedPart.removeBond(bond);
            }
        }

        for (int i = variablePart.getAtomCount() - 1; i >= 0; i--) {
            this.fixedPart.removeAtom(variablePart.getAtom(i));
        }
    }

    /**
     * Indicates if the multi bond is expandable as a multicenter attachment point.
     * 
     * @param bond
     *            MolBond
     * @return true if the multi bond is expandable
     */
    private static boolean isExpandableMultiBond(final MolBond bond) {
        return ((bond.getType() != 9) && ((bond.getAtom1().getAtno() == 137) || (bond.getAtom2()
                .getAtno() == 137)));
    }

    /**
     * Creates {@link FeatureNode}s for repeating parts.
     * 
     * @param nodes
     *            collection of {@link FeatureNode}s which the function adds nodes
     * @param data
     *            shared information of the expansion
     */
    private void processRepeatingParts(final ArrayList<FeatureNode> nodes, final ExpansionData data) {
        MarkushFeature feature = null;

        // Each round removes the chosen feature from the shared atom2features map, so the loop
        // ends once no fixed-part atom is covered. Other structure nodes see these removals.
        while ((feature = this.getNextCoveringFeature(data)) != null) {
            this.removeCoveringFeature(feature, data);

            nodes.add(StructureNode.getFeatureNode(feature, data, this.fixedPart));
        }
    }

    /**
     * Returns a feature covering an atom of the fixed part, preferring atoms covered by the fewest features.
     * 
     * @param data
     *            shared information of the expansion between {@link Node}-s
     * @return MarkushFeature
     */
    private MarkushFeature getNextCoveringFeature(final ExpansionData data) {
        // The atom covered by the fewest features wins. A size of 1 is the lowest possible, so the
        // search stops there. For example, sizes 3, 2, 1 return at the third atom. On equal sizes
        // the first atom wins, and the feature taken from its set is whichever the HashSet yields
        // first.
        int coverage = Integer.MAX_VALUE;
        MarkushFeature feature = null;

        int count = this.fixedPart.getAtomCount();

        for (int i = 0; i < count; i++) {
            MolAtom atom = this.fixedPart.getAtom(i);

            if (data.atom2features.containsKey(atom)) {
                HashSet<MarkushFeature> features = data.atom2features.get(atom);
                int size = features.size();

                if (size < coverage) {
                    feature = features.iterator().next();
                    coverage = size;

                    if (size == 1) {
                        return feature;
                    }
                }
            }
        }

        return feature;
    }

    /**
     * Removes all atoms of the covering part the feature represents from the structure.
     * 
     * @param feature
     *            the feature which covers the atoms
     * @param data
     *            shared information of the expansion between {@link Node}-s
     */
    private void removeCoveringFeature(final MarkushFeature feature, final ExpansionData data) {
        // The feature must be present in feature2part. Each of its atoms loses the feature, and an
        // atom with no features left is dropped from the map.
        MoleculeGraph part = data.feature2part.get(feature);

        for (int i = part.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = part.getAtom(i);

            data.atom2features.get(atom).remove(feature);

            if (data.atom2features.get(atom).isEmpty()) {
                data.atom2features.remove(atom);
            }
        }

        this.updateFixedPart(part, data.markush);
    }

    /**
     * Returns the referenced feature node. If it is not found, it is created.
     * 
     * @param feature
     *            MarkushFeature
     * @param data
     *            shared information of the expansion between {@link Node}-s
     * @param part
     *            the partial molecule based on which the feature node is created
     * @return FeatureNode
     */
    private static FeatureNode getFeatureNode(final MarkushFeature feature, final ExpansionData data,
            final SelectionMolecule part) {
        // Features other than atom lists map to one shared node. An atom list gets a new node on
        // every call, because its structures are built from the bonds of the current fixed part.
        FeatureNode node = data.feature2node.get(feature);

        if (node == null) {
            node = new FeatureNode(feature, data, part);

            // atom list nodes are not shared
            if (feature.getType() != 1) {
                data.feature2node.put(feature, node);
            }
        }

        return node;
    }

    /**
     * Returns the fixed part of the structure represented by the node.
     * 
     * @return SelectionMolecule
     */
    public SelectionMolecule getFixedPart() {
        return this.fixedPart;
    }

    /**
     * Returns the structure represented by the node.
     * 
     * @return MoleculeGraph
     */
    public MoleculeGraph getStructure() {
        return this.structure;
    }

    /**
     * Returns the number of feature nodes.
     * 
     * @return number of feature nodes
     */
    public int getFeatureNodeCount() {
        return this.featureNodes.length;
    }

    /**
     * Returns the specified feature node
     * 
     * @param i
     *            index of the feature node
     * @return FeatureNode
     */
    public FeatureNode getFeatureNode(final int i) {
        return this.featureNodes[i];
    }

    /**
     * Deletes the given atom from the fixed part.
     *
     * @param atom
     *            atom of the original fixed part
     */
    public void deleteAtomFromFixedPart(MolAtom atom) {
        // The first deletion keeps the fixed part as a backup and works on a clone. Atoms are
        // mapped by index, which relies on the clone keeping the atom order. Later deletions
        // accumulate on the same clone until revertAtomToFixedPart is called.
        if (originalFixedPart == null) {
            originalFixedPart = fixedPart;
            fixedPart = fixedPart.clone();
            
            // build map
            originalToCurrentMap = new HashMap<>();
            
            for (int i = 0; i < originalFixedPart.getAtomCount(); ++i) {
                originalToCurrentMap.put(originalFixedPart.getAtom(i), fixedPart.getAtom(i));
            }
        }
        
        // The atom must come from the original fixed part. Any other atom maps to null.
        MolAtom mappedAtom = originalToCurrentMap.get(atom);
        
        fixedPart.removeAtom(mappedAtom, 0);
    }
    
    /**
     * Restores the fixed part from the backed one.
     */
    public void revertAtomToFixedPart() {
        // Without a prior deletion this does nothing. Otherwise it restores the fixed part as it
        // was before the first deletion.
        if (originalFixedPart != null) {
            fixedPart = originalFixedPart;
            originalFixedPart = null;
            originalToCurrentMap = null;
        }
    }

}
