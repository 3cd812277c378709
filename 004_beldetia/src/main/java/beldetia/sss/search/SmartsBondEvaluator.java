package beldetia.sss.search;

import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.search.model.DirectedEdge;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Evaluates a SMARTS bond tree made by {@link SmartsBondMatcher} against a target edge of a search.
 */
class SmartsBondEvaluator {

    private final ReadOnlySearchData target;

    SmartsBondEvaluator(StructureSearch search) {
        this.target = search.targetSearchData;
    }

    boolean evaluateSmartsBondTree(SimpleNode node, DirectedEdge queryBond, DirectedEdge targetBond) {
        switch (node.getId()) {
            case 1:
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    if (!evaluateSmartsBondTree(node.jjtGetChild(i), queryBond, targetBond)) {
                        return false;
                    }
                }
                return true;
            case 2:
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    if (evaluateSmartsBondTree(node.jjtGetChild(i), queryBond, targetBond)) {
                        return true;
                    }
                }
                return false;
            case 4:
                return !evaluateSmartsBondTree(node.jjtGetChild(0), queryBond, targetBond);
            default:
                return evaluatePrimitive(node.getValue().charAt(0), targetBond);
        }
    }

    private boolean evaluatePrimitive(char c, DirectedEdge t) {
        int type = t.getType();
        switch (c) {
            case '~':
                return true;
            case '-':
            case '/':
            case '\\':
                return type == MolBond.SINGLE;
            case '=':
                return type == MolBond.DOUBLE;
            case '#':
                return type == MolBond.TRIPLE;
            case ':':
                return type == MolBond.AROMATIC;
            case '@':
                return isRingBond(t);
            default:
                return false;
        }
    }

    private boolean isRingBond(DirectedEdge t) {
        int a = target.getInnerToRearrangedMap(t.from());
        int b = target.getInnerToRearrangedMap(t.to());
        if (a < 0 || b < 0) {
            return false;
        }
        Molecule mol = target.getMolecule();
        MolAtom from = mol.getAtom(a);
        MolBond bond = from.getBondTo(mol.getAtom(b));
        return bond != null && mol.getSSSRBondSet().get(mol.indexOf(bond));
    }
}
