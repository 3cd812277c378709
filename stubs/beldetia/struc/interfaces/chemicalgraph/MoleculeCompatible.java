// Stand-in for the outside toolkit (not this project's code): a structure that can be given as a Molecule.
package beldetia.struc.interfaces.chemicalgraph;

public interface MoleculeCompatible {
    beldetia.struc.Molecule asMolecule();
}
