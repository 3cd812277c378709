package beldetia.markush.graph;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.markush.MarkushFeature;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * A helper class to ExpansionGraph that stores some intermediate calculation results.
 *
 */
public class ExpansionData {
    /**
     * Lookup tables filled once by the constructor. Each expandable repeating unit and each link
     * atom gets one part, and an atom can collect several features.
     */
    ExpansionGraphParameters params = null;
    RgMolecule markush = null;
    Hashtable<MarkushFeature, FeatureNode> feature2node = new Hashtable<MarkushFeature, FeatureNode>();
    Hashtable<MarkushFeature, MoleculeGraph> feature2part = new Hashtable<MarkushFeature, MoleculeGraph>();
    Hashtable<MolAtom, HashSet<MarkushFeature>> atom2features = new Hashtable<MolAtom, HashSet<MarkushFeature>>();

    /**
     * Store the associations between graph components and MarkushFeature objects.
     * The substructure belonging to each expandable repeating unit and link atom is stored
     * in {@link #feature2part feature2part}, and the features of each atom of these substructures
     * are stored in {@link #atom2features atom2features}.
     *
     * @param params    expansion parameters
     * @param markush   the internal markush structure for which the FeatureNode graph is computed
     */
    ExpansionData(RgMolecule markush, ExpansionGraphParameters params) {
        this.params = params;
        this.markush = markush;

        // storing repeating units and link parts
        int count = markush.getSgroupCount();
        for (int i = 0; i < count; i++) {
            Sgroup sgroup = markush.getSgroup(i);
            if (isExpandableRepeatingUnit(sgroup)) {
                // The feature key uses the Sgroup index, so it stays valid only while Sgroup order
                // in markush is unchanged.
                store(new MarkushFeature(5, i), sgroup.getSgroupGraph());
            }
        }

        // The count comes from the graph union, so link atoms in R-group members are also visited,
        // each keyed by its union index.
        count = markush.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = markush.getAtom(i);
            if (atom.isLinkNode()) {
                store(new MarkushFeature(3, i), getLinkPart(atom));
            }
        }
    }

    /**
     * A later part stored under an equal feature replaces the earlier one in feature2part, but the
     * atom sets keep the old feature entries.
     */
    private void store(MarkushFeature feature, MoleculeGraph part) {
        for (int i = part.getAtomCount() - 1; i >= 0; i--) {
            store(feature, part.getAtom(i));
        }
        feature2part.put(feature, part);
    }

    /**
     * Creates each atom's feature set on first use. An atom inside, for example, both a repeating
     * unit and a link part ends up with two features.
     */
    private void store(MarkushFeature feature, MolAtom atom) {
        HashSet<MarkushFeature> features = atom2features.get(atom);
        if (features == null) {
            features = new HashSet<MarkushFeature>();
            atom2features.put(atom, features);
        }
        features.add(feature);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Hashtable enumeration order is unspecified, so line order can differ between runs.
        for (Enumeration<MarkushFeature> keys = feature2part.keys(); keys.hasMoreElements();) {
            MarkushFeature key = keys.nextElement();
            MoleculeGraph part = feature2part.get(key);
            buffer.append(key + " -> " + part + " : atomCount = " + part.getAtomCount() + "\n");
        }
        return new String(buffer);
    }

    /**
     * Works on a copy fused from the parent. Removing the outer link bonds cuts the link part off,
     * so the fragment grown from the link atom holds only the atoms that stay on its side. A
     * missing outer atom (-1) leaves that side uncut.
     */
    private static MoleculeGraph getLinkPart(MolAtom atom) {
        MoleculeGraph parent = atom.getParent();
        SelectionMolecule molecule = new SelectionMolecule();
        molecule.fuse(parent);

        int idx0 = atom.getLinkNodeOuterAtom(0);
        int idx1 = atom.getLinkNodeOuterAtom(1);
        MolBond bond0 = (idx0 != -1) ? atom.getBond(idx0) : null;
        MolBond bond1 = (idx1 != -1) ? atom.getBond(idx1) : null; 
        if (bond0 != null) {
            molecule.removeBond(bond0);
        }
        if (bond1 != null) {
            molecule.removeBond(bond1);
        }

        SelectionMolecule part = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(atom), 1, part);
        return part;
    }

    /**
     * Check if the SRU is a Markush feature. A SRU is a Markush feature if it is not a polymer SRU and has at
     * least one and at most four crossing bonds.
     *
     * @param sgroup    a superatom group.
     * @return a boolean.
     */
    public static boolean isExpandableRepeatingUnit(Sgroup sgroup) {
        // Accepts from 1 to 4 crossing bonds. An SRU with none, with five or more, or one that is
        // a polymer SRU is not expandable.
        if (sgroup instanceof RepeatingUnitSgroup) {
            int crossingBondCount = sgroup.findCrossingBonds().length;
            return !PolymerUtil.isPolymerSgroup(sgroup) && crossingBondCount > 0 && crossingBondCount <= 4;
        }
        return false;
    }
}
