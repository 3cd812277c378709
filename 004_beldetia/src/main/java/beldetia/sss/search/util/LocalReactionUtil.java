/*
 * Checks whether every atom of every reactant and product in a reaction carries a nonzero atom
 * map. Components are copied into arrays by type count and index, then streamed together. A
 * reaction with no such components counts as fully mapped, because allMatch on an empty stream is
 * true.
 */
package beldetia.sss.search.util;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Arrays;
import java.util.stream.Stream;

public class LocalReactionUtil {

    public static boolean areAllComponentsFullyMapped(RxnMolecule rxn) {
        Molecule[] reactants = getStructures(rxn, 0, 4);
        Molecule[] products = getStructures(rxn, 1, 5);

        return Stream.concat(Arrays.stream(reactants), Arrays.stream(products))
                .allMatch(LocalReactionUtil::isFullyMapped);
    }

    static Molecule[] getStructures(RxnMolecule rxn, int type, int flags) {
        int size = rxn.getComponentCount(type);
        Molecule[] res = new Molecule[size];
        for (int i = 0; i < size; i++) {
            res[i] = rxn.getComponent(flags, i);
        }
        return res;
    }


    public static boolean isFullyMapped(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (mol.getAtom(i).getAtomMap() == 0) {
                return false;
            }
        }
        return true;
    }

}
