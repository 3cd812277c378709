/*
 * Moves the "s" query property from atom a to the atoms of the given molecules. Copying reads a's
 * value first and copies it only when it equals -2; deletion then sets a's value to -1 in every
 * case, so the order of the two calls matters.
 */
package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class QueryPropertyPropagator {
    
    public static final String AS_DRAWN = "s";    
    public static void propagate( MolAtom a, Molecule[] molecules ) {
        copyProperty( a, molecules );
        deleteProperty( a );
    }

    private static void deleteProperty( MolAtom a ) {
        int sOFFValue = -1; 
        a.setQProp( AS_DRAWN , sOFFValue );
    }


    private static void copyProperty( MolAtom a, Molecule[] molecules ) {
        int sPropAsInt = a.getQPropAsInt( AS_DRAWN );
        int sAsDrawnValue = -2;
        if( sPropAsInt == sAsDrawnValue ) {
            for (Molecule m : molecules) {
                for (int atomInd=0; atomInd< m.getAtomCount(); atomInd++) {
                    MolAtom atom = m.getAtom( atomInd );
                    // Atoms with atomic number 138 are left unchanged.
                    if( atom.getAtno() != 138 ) {
                        atom.setQProp( AS_DRAWN, sPropAsInt );
                    }
                }
            }
        }
    }
}
