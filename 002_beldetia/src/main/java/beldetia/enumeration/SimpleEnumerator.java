package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Enumerator for structures without Markush features to enumerate: gives the input structure once.
 */
public class SimpleEnumerator extends MolEnumerator {

    private Molecule mol = null;
    private boolean done = false;

    public SimpleEnumerator(Molecule molP) {
        setMol(molP);
    }

    @Override
    protected void setMolInternal(Molecule molP) {
        mol = molP;
        done = false;
    }

    @Override
    protected boolean hasMoreElements0() {
        return mol != null && !done;
    }

    @Override
    protected Molecule nextElement0() {
        if (!hasMoreElements0()) {
            return null;
        }
        done = true;
        if (origNeeded) {
            mol.setPropertyObject("nonEnumeratedMol", mol);
        }
        return mol;
    }
}
