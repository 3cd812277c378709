// Stand-in for the outside toolkit (not this project's code): the document holding a molecule (drawing context).
package beldetia.struc;

public class MDocument {
    private final Molecule molecule;

    public MDocument(Molecule molecule) {
        this.molecule = molecule;
    }
}
