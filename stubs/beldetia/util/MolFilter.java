// Stand-in for the outside toolkit (not this project's code): accepts or rejects a molecule.
package beldetia.util;

import beldetia.struc.Molecule;

public interface MolFilter {
    boolean accept(Molecule m);
}
