// Stand-in for the outside toolkit (not this project's code): a ChemicalGraph turned into a Molecule.
package beldetia.struc;

import beldetia.struc.graph.chemicalgraph.ChemicalGraph;

public final class ChemicalGraphConverter {
    private ChemicalGraphConverter() {
    }

    public static Molecule createMolecule(ChemicalGraph g) {
        Molecule m = new Molecule();
        for (int i = 0; i < g.getNodeCount(); i++) {
            MolAtom a = new MolAtom(g.getAtomicNumber(i));
            a.setCharge(g.getCharge(i));
            a.setImplicitHcount(g.getImplicitHCount(i));
            m.add(a);
        }
        for (int i = 0; i < g.getEdgeCount(); i++) {
            int[] e = g.getEdge(i);
            m.add(new MolBond(m.getAtom(e[0]), m.getAtom(e[1]), e[2]));
        }
        return m;
    }
}
