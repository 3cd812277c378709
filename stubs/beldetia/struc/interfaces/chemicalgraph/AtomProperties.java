// Stand-in for the outside toolkit (not this project's code): atom properties by index.
package beldetia.struc.interfaces.chemicalgraph;

public interface AtomProperties {
    int getCharge(int atomIndex);
    int getAtomicNumber(int atomIndex);
}
