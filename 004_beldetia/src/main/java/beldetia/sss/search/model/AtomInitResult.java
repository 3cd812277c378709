/*
 * Mutable holder that carries a molecule, an atom rearranger, an array of SMARTS atom trees and an
 * initialization indicator together as one result. Each field starts null and is filled only by
 * its setter. Each getter returns the stored reference as is, with no checks or defaults.
 */
package beldetia.sss.search.model;

import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.search.AtomRearranger;
import beldetia.sss.search.InitializationIndicator;
import beldetia.struc.Molecule;

/**
 * Object holding results of AtomInit.
 */
public class AtomInitResult {
    /**
     * None of the four fields is required by the class itself, so a caller reading a getter before
     * the matching setter has run receives null.
     */
    private Molecule molecule;
    private AtomRearranger atomRearranger;
    private SimpleNode[] smartsAtomTrees;
    private InitializationIndicator initializationIndicator;

    public Molecule getMolecule() {
        return molecule;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public AtomRearranger getAtomRearranger() {
        return atomRearranger;
    }

    public void setAtomRearranger(AtomRearranger atomRearranger) {
        this.atomRearranger = atomRearranger;
    }

    public SimpleNode[] getSmartsAtomTrees() {
        return smartsAtomTrees;
    }

    public void setSmartsAtomTrees(SimpleNode[] smartsAtomTrees) {
        this.smartsAtomTrees = smartsAtomTrees;
    }

    public void setInitializationIndicator(InitializationIndicator initializationIndicator) {
        this.initializationIndicator = initializationIndicator;
    }

    public InitializationIndicator getInitializationIndicator() {
        return initializationIndicator;
    }

}
