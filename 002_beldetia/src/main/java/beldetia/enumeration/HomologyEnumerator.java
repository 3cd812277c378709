/*
 * Yields at most one result per molecule, the homology-converted molecule from
 * HomologyConversionUtil, and only while the molecule contains homology and no result has been
 * taken.
 */
package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.Molecule;

public class HomologyEnumerator extends MolEnumerator {

    Molecule mol = null;
    HomologyConversionUtil hcu = null;
    boolean resRetrieved = false;

    @Override
    protected boolean hasMoreElements0() {
        return !resRetrieved && HomologyUtil.containsHomology(mol);
    }

    @Override
    protected Molecule nextElement0() {
        resRetrieved = true;
        hcu = new HomologyConversionUtil(mol, true);
        return hcu.getConvertedMol();
    }

    @Override
    public void setMolInternal(final Molecule molP) {
        // Clearing the flag lets each newly set molecule give its single converted result.
        resRetrieved = false;
        mol = molP;
    }
}
