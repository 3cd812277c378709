// Stand-in for the outside toolkit (not this project's code): a selection of atoms and bonds of
// another graph; adding or removing only changes the selection, never the atoms' own graph.
package beldetia.struc;

public class SelectionMolecule extends MoleculeGraph {
    @Override
    public void add(MolAtom a) {
        if (!contains(a)) {
            atomList.add(a);
            changed();
        }
    }

    @Override
    public void add(MolBond b) {
        if (indexOf(b) < 0) {
            addBond0(b);
        }
    }

    @Override
    public void removeAtom(MolAtom a) {
        atomList.remove(a);
        bondList.removeIf(b -> b.atom1 == a || b.atom2 == a);
        changed();
    }

    @Override
    public void removeBond(MolBond b) {
        bondList.remove(b);
        changed();
    }

    @Override
    public void removeAll() {
        atomList.clear();
        bondList.clear();
        changed();
    }

    @Override
    public SelectionMolecule clone() {
        SelectionMolecule s = new SelectionMolecule();
        clonecopy(s);
        return s;
    }
}
