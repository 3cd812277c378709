// Stand-in for the outside toolkit (not this project's code): SMARTS parsed by CDK and turned into
// our query atoms (elements, atom lists, query properties) and query bonds.
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smarts.Smarts;

final class SmartsReader {
    private SmartsReader() {
    }

    static Molecule read(String s) throws MolFormatException {
        IAtomContainer qc = CdkBridge.BUILDER.newAtomContainer();
        if (!Smarts.parse(qc, s)) {
            throw new MolFormatException("Cannot read SMARTS \"" + s + "\": " + Smarts.getLastErrorMesg());
        }
        Molecule m = new Molecule();
        Map<IAtom, MolAtom> map = new HashMap<>();
        for (IAtom ca : qc.atoms()) {
            IAtom qa = org.openscience.cdk.AtomRef.deref(ca); // container atoms are wrapped
            Expr e = qa instanceof QueryAtom ? ((QueryAtom) qa).getExpression() : new Expr(Expr.Type.TRUE);
            MolAtom a = atomOf(e);
            a.setImplicitHcount(0);
            map.put(ca, a);
            m.add(a);
        }
        for (IBond cb : qc.bonds()) {
            IBond qb = org.openscience.cdk.BondRef.deref(cb);
            Expr e = qb instanceof QueryBond ? ((QueryBond) qb).getExpression() : new Expr(Expr.Type.TRUE);
            MolBond b = new MolBond(map.get(cb.getBegin()), map.get(cb.getEnd()), bondType(e));
            if (b.getType() == MolBond.ANY && e.type() != Expr.Type.TRUE) {
                b.setQuerystr(Smarts.generateBond(e)); // e.g. "=,#" or "@": kept as a SMARTS bond expression
            }
            m.add(b);
        }
        m.setInputFormat("smarts");
        return m;
    }

    static MolAtom atomOf(Expr e) {
        List<Integer> elements = new ArrayList<>();
        if (collectOr(e, elements) && elements.size() > 1) {
            MolAtom a = new MolAtom(MolAtom.LIST);
            a.setList(elements.stream().mapToInt(Integer::intValue).toArray());
            return a;
        }
        if (e.type() == Expr.Type.NOT) {
            List<Integer> not = new ArrayList<>();
            if (collectOr(e.left(), not)) {
                MolAtom a = new MolAtom(MolAtom.NOTLIST);
                a.setList(not.stream().mapToInt(Integer::intValue).toArray());
                return a;
            }
        }
        MolAtom a = new MolAtom(MolAtom.ANY);
        if (!apply(e, a)) {
            a.setQueryString(Smarts.generateAtom(e)); // a part has no query atom form: the whole expression decides
        }
        return a;
    }

    /** Collects the elements of an OR of elements; false when the expression is something else. */
    private static boolean collectOr(Expr e, List<Integer> out) {
        switch (e.type()) {
            case ELEMENT: case ALIPHATIC_ELEMENT: case AROMATIC_ELEMENT:
                out.add(e.value());
                return true;
            case OR:
                return collectOr(e.left(), out) && collectOr(e.right(), out);
            default:
                return false;
        }
    }

    /** Sets the atom from the expression; false when a part of it has no query atom form. */
    private static boolean apply(Expr e, MolAtom a) {
        switch (e.type()) {
            case AND: return apply(e.left(), a) & apply(e.right(), a);
            case ELEMENT: a.setAtno(e.value()); break;
            case ALIPHATIC_ELEMENT: a.setAtno(e.value()); a.setQProp("a", 2); break;
            case AROMATIC_ELEMENT: a.setAtno(e.value()); a.setQProp("a", 1); break;
            case IS_AROMATIC: a.setQProp("a", 1); break;
            case IS_ALIPHATIC: a.setQProp("a", 2); break;
            case DEGREE: a.setQProp("D", e.value()); break;
            case TOTAL_DEGREE: a.setQProp("X", e.value()); break;
            case TOTAL_H_COUNT: a.setQProp("H", e.value()); break;
            case IMPL_H_COUNT: a.setQProp("h", e.value()); break;
            case RING_COUNT: a.setQProp("R", e.value()); break;
            case RING_SMALLEST: a.setQProp("r", e.value()); break;
            case RING_BOND_COUNT: a.setQProp("rb", e.value()); break;
            case IS_IN_RING: a.setQProp("R", 256); break; // "in any ring", as the search reads R (IS_IN_RING)
            case VALENCE: a.setValenceProp(e.value()); break;
            case IS_IN_CHAIN: a.setQProp("R", 0); break;
            case FORMAL_CHARGE: a.setCharge(e.value()); break;
            case ISOTOPE: a.setMassno(e.value()); break;
            case TRUE: break;
            default: return false;
        }
        return true;
    }

    static int bondType(Expr e) {
        switch (e.type()) {
            case ORDER: case ALIPHATIC_ORDER: return Math.min(e.value(), 3);
            case IS_AROMATIC: return MolBond.AROMATIC;
            case SINGLE_OR_AROMATIC: return MolBond.SINGLE_OR_AROMATIC;
            case DOUBLE_OR_AROMATIC: return MolBond.DOUBLE_OR_AROMATIC;
            case SINGLE_OR_DOUBLE: return MolBond.SINGLE_OR_DOUBLE;
            default: return MolBond.ANY;
        }
    }
}
