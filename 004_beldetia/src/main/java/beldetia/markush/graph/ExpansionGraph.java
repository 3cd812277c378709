package beldetia.markush.graph;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * A data structure representing all structures that can be derived from a Markush base element in form of a graph.
 * The nodes of the graph represent structural elements depending on some structure variability point, called features,
 * whereas the edges represent dependency relationships. If a feature A depends on B, the FeatureNode corresponding
 * to A in the ExpansionGraph is below (i.e., closer to the leaves in) the FeatureNode corresponding to B.
 * <p>
 * There are two types of features: repeating units (SRUs) that can be multiplied (contracted and repeated), and link
 * atoms connecting two sides of the structure. These cannot be contracted, since the corresponding atom/bond list
 * will vanish as well. There are other features that cannot be multiplied, but they cannot be dependent from any other
 * feature, therefore they cannot be in the dependency graph. The multiplicable features in the Markush are stored
 * as a set of link atoms and a set of repeating units.
 * <p>
 * A feature is dependent on another feature when it is displayed within a feature: e.g. the repeating units U and V
 * are both displayed within the feature LINK_ATOM1, so they depend on LINK_ATOM1. LINK_ATOM1 and LINK_ATOM2
 * belong to the SIMPLE_RGROUP1, so they depend on SIMPLE_RGROUP1.
 *
 */
public class ExpansionGraph {
    private ExpansionGraphParameters params = null;
    private Molecule markush = null;  // the Markush structure as given as the setter parameter
    private RgMolecule standardizedMarkush = null;  // an improved internal version of the same structure
    private StructureNode root = null;

    /**
     * Initializes a new ExpansionGraph object with the default parameters.
     */
    public ExpansionGraph() {
        this(new DefaultParameters());
    }

    /**
     * Initializes a new ExpansionGraph object.
     *
     * @param params    expansion parameters
     */
    public ExpansionGraph(ExpansionGraphParameters params) {
        this.params = params;
    }

    /**
     * Sets the initial Markush structure.
     *
     * @param markush   the initial Markush structure
     * @throws UnsupportedMarkushException if the given Markush structure contains unsupported features
     */
    public void setMarkush(Molecule markush) throws UnsupportedMarkushException {
        // Validation runs first, so a rejected structure throws before any field is replaced and
        // the previous state stays intact.
        ExpansionGraphUtil.checkMarkush(markush);

        // saving original:
        this.markush = markush;

        // standardizing structure:
        Molecule mol = markush.clone();
        // Indexes the clone before any attachments are added, so MARKUSH_ATOM_INDEX refers to
        // atoms that exist in the input.
        ExpansionGraphUtil.setAtomIndexProperties(mol, "MARKUSH_ATOM_INDEX");
        RgMolecule rgmol = null;
        if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
            // Attachments must exist on single-atom members before the IS_H pass, which reads them
            // with getAttachments.
            ExpansionGraphUtil.addMissingAttachments(rgmol);
            ExpansionGraphUtil.setIsHAttachmentProperties(rgmol);
        } else {
            // A plain molecule is wrapped as the root of an otherwise empty RgMolecule, so later
            // code can always work with an RgMolecule.
            rgmol = new RgMolecule();
            rgmol.setRoot(mol);
        }
        // Re-indexed after standardization so this property matches the atom order of the final
        // structure.
        ExpansionGraphUtil.setAtomIndexProperties(rgmol, "STANDARDIZED_MARKUSH_ATOM_INDEX");
        this.standardizedMarkush = rgmol;

        // creating root node:
        this.root = new StructureNode(rgmol.getRoot(), new ExpansionData(rgmol, params));
    }

    /**
     * Returns the original Markush structure as given with the setter.
     *
     * @return the original Markush structure
     */
    public Molecule getMarkush() {
        return markush;
    }

    /**
     * Returns the standardized, internally processed version of the Markush structure.
     *
     * @return the standardized, internally processed version of the Markush structure
     */
    public RgMolecule getStandardizedMarkush() {
        return standardizedMarkush;
    }

    /**
     * Returns the root node of the graph.
     */
    public StructureNode getRoot() {
        return root;
    }
}
