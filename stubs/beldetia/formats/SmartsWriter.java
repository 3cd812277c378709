// Stand-in for the outside toolkit (not this project's code): writes our atoms and bonds, query
// ones included (atom lists and not-lists, any and hetero atoms, query properties, query bonds), as
// SMARTS through CDK's query model and SMARTS generator.
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import java.io.IOException;
import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smarts.Smarts;

final class SmartsWriter {
    /** Query properties written as SMARTS primitives (the ones SmartsReader reads). */
    private static final String[] QPROPS = {"H", "h", "D", "X", "R", "r", "rb"};
    private static final Expr.Type[] QTYPES = {Expr.Type.TOTAL_H_COUNT, Expr.Type.IMPL_H_COUNT, Expr.Type.DEGREE,
        Expr.Type.TOTAL_DEGREE, Expr.Type.RING_COUNT, Expr.Type.RING_SMALLEST, Expr.Type.RING_BOND_COUNT};

    private SmartsWriter() {
    }

    /** True when the graph holds atoms or bonds that SMILES cannot express. */
    static boolean hasQueryFeatures(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            int z = a.getAtno();
            if (z == MolAtom.LIST || z == MolAtom.NOTLIST || z == MolAtom.HETERO || z == MolAtom.SMARTS
                    || a.getQueryString() != null || a.hasQProps()) {
                return true;
            }
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            int t = g.getBond(i).getType();
            if (t == MolBond.ANY || t >= MolBond.SINGLE_OR_DOUBLE && t <= MolBond.CONJUGATED) {
                return true;
            }
        }
        return false;
    }

    static String write(MoleculeGraph g) throws IOException {
        IAtomContainer q = CdkBridge.BUILDER.newAtomContainer();
        for (int i = 0; i < g.getAtomCount(); i++) {
            q.addAtom(new QueryAtom(atomExpr(g.getAtom(i))));
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            q.addBond(new QueryBond(q.getAtom(g.indexOf(b.getAtom1())), q.getAtom(g.indexOf(b.getAtom2())), bondExpr(b)));
        }
        try {
            return Smarts.generate(q);
        } catch (RuntimeException e) {
            throw new IOException("Cannot export to smarts: " + e.getMessage(), e);
        }
    }

    private static Expr atomExpr(MolAtom a) {
        int z = a.getAtno();
        Expr e;
        if (a.getQueryString() != null) {
            IAtomContainer t = CdkBridge.BUILDER.newAtomContainer();
            String s = a.getQueryString();
            if (Smarts.parse(t, s.startsWith("[") ? s : "[" + s + "]") && t.getAtomCount() == 1) {
                IAtom qa = AtomRef.deref(t.getAtom(0));
                return qa instanceof QueryAtom ? ((QueryAtom) qa).getExpression() : new Expr();
            }
        }
        if (z == MolAtom.LIST || z == MolAtom.NOTLIST) {
            e = new Expr(Expr.Type.FALSE);
            for (int el : a.getList()) {
                e = e.or(new Expr(Expr.Type.ELEMENT, el));
            }
            e = z == MolAtom.NOTLIST ? e.negate() : e;
        } else if (z == MolAtom.HETERO) {
            e = new Expr(Expr.Type.IS_HETERO);
        } else if (z >= 1 && z <= 118) { // aromatic as asked, else as its bonds say
            int qa = a.getQueryAromaticity();
            boolean arom = qa == 1 || qa == 0 && a.hasAromaticBond();
            e = new Expr(qa > 2 ? Expr.Type.ELEMENT : arom ? Expr.Type.AROMATIC_ELEMENT : Expr.Type.ALIPHATIC_ELEMENT, z);
        } else {
            e = new Expr(Expr.Type.TRUE);
        }
        if (a.getCharge() != 0) {
            e = e.and(new Expr(Expr.Type.FORMAL_CHARGE, a.getCharge()));
        }
        if (a.getMassno() > 0) {
            e = e.and(new Expr(Expr.Type.ISOTOPE, a.getMassno()));
        }
        for (int k = 0; k < QPROPS.length; k++) {
            int v = a.getQPropAsInt(QPROPS[k]);
            if (v >= 0) { // R or r 256: in any ring
                e = e.and(v == 256 ? new Expr(Expr.Type.IS_IN_RING) : new Expr(QTYPES[k], v));
            }
        }
        if (a.getValenceProp() >= 0) {
            e = e.and(new Expr(Expr.Type.VALENCE, a.getValenceProp()));
        }
        int arom = a.getQueryAromaticity();
        return arom == 0 || arom > 2 || z >= 1 && z <= 118 ? e : e.and(new Expr(arom == 1 ? Expr.Type.IS_AROMATIC : Expr.Type.IS_ALIPHATIC));
    }

    private static Expr bondExpr(MolBond b) {
        IAtomContainer t = CdkBridge.BUILDER.newAtomContainer();
        if (b.getQuerystr() != null && Smarts.parse(t, "*" + b.getQuerystr() + "*") && t.getBondCount() == 1) {
            IBond qb = BondRef.deref(t.getBond(0)); // a SMARTS bond expression, e.g. "-,=,:"
            return qb instanceof QueryBond ? ((QueryBond) qb).getExpression() : new Expr();
        }
        switch (b.getType()) {
            case MolBond.SINGLE: case MolBond.COORDINATION: return new Expr(Expr.Type.ALIPHATIC_ORDER, 1);
            case MolBond.DOUBLE: return new Expr(Expr.Type.ALIPHATIC_ORDER, 2);
            case MolBond.TRIPLE: return new Expr(Expr.Type.ALIPHATIC_ORDER, 3);
            case MolBond.AROMATIC: return new Expr(Expr.Type.IS_AROMATIC);
            case MolBond.SINGLE_OR_DOUBLE: return new Expr(Expr.Type.SINGLE_OR_DOUBLE);
            case MolBond.SINGLE_OR_AROMATIC: return new Expr(Expr.Type.SINGLE_OR_AROMATIC);
            case MolBond.DOUBLE_OR_AROMATIC: return new Expr(Expr.Type.DOUBLE_OR_AROMATIC);
            default: return new Expr(Expr.Type.TRUE);
        }
    }
}
