// Stand-in for the outside toolkit (not this project's code): implicit hydrogen counts by atom.
package beldetia.struc.interfaces.chemicalgraph;

public interface StructureWithImplicitH {
    int getImplicitHCount(int atomIndex);
}
