/*
 * Rejects molecules whose valence check reports an error, judging an R-group molecule by its root
 * alone.
 */
package beldetia.util;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Filter molecules with invalid atom valence.
 */
public class ValenceFilter implements MolFilter {

    public static final ValenceFilter INSTANCE = new ValenceFilter();

    @Override
    public boolean accept(Molecule mol) {
        Molecule target = mol;
        if (mol instanceof RgMolecule) {
            target = ((RgMolecule) mol).getRoot();
        }
        // The check runs with validation forced on, then the earlier flag is restored so the
        // molecule's own setting is unchanged afterward.
        boolean hadValenceCheckEnabled = target.isValenceCheckEnabled();
        if (!hadValenceCheckEnabled) {
            target.setValenceCheckEnabled(true);
        }
        target.valenceCheck();
        boolean isValenceCorrect = !target.hasValenceError();
        if (!hadValenceCheckEnabled) {
            target.setValenceCheckEnabled(false);
        }
        return isValenceCorrect;
    }
}
