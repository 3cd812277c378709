// Stand-in for the outside toolkit (not this project's code): valence properties by atom.
package beldetia.struc.interfaces.chemicalgraph;

public interface StructureWithValenceProperty {
    int getValenceProperty(int atomIndex);
}
