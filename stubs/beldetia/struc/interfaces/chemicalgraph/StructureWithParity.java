// Stand-in for the outside toolkit (not this project's code): tetrahedral parities by atom.
package beldetia.struc.interfaces.chemicalgraph;

public interface StructureWithParity {
    beldetia.struc.Parity getGlobalParity(int atomIndex);
    beldetia.struc.Parity getLocalParity(int atomIndex);
}
