package beldetia.markush;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

/**
 * Is responsible for providing data for the {@link PropertyCalculator}. See {@link #getCalcMolecule}
 * and {@link #getCalcSelection}.
 *
 */
public class CalculatorDataProvider {

    /**
     * The selection is kept as given, not copied.
     */
    private SelectionMolecule calcSelection = null;

    /**
     * Constructor.
     *
     * @param calcSelection The current part of the Markush that should be evaluated by the
     * PropertyCalculator
     */
    CalculatorDataProvider(SelectionMolecule calcSelection) {
        this.calcSelection = calcSelection;

    }

    /**
     * Returns the current part of the Markush that should be evaluated by the PropertyCalculator.
     *
     * @return the calc selection molecule
     *
     */
    public SelectionMolecule getCalcSelection() {
        return calcSelection;
    }

    /**
     * A struc.Molecule clone of the calc selection molecule provided by {@link #getCalcSelection}, but
     * the repetition ranges and outer atoms of its linknode atoms have been reset.
     *
     * @return the markush with cleaned up linknode atoms
     *
     */
    public Molecule getCalcMolecule() {
        //get a struc.Molecule() clone of the calc selection molecule
        Molecule calcMolecule = new Molecule();
        calcSelection.clonecopy(calcMolecule);

        //reset linknode atoms data on the clone, so the calc selection molecule is not changed
        for (int i = calcMolecule.getAtomCount() - 1; i >= 0; i--) {
            if (calcMolecule.getAtom(i).isLinkNode()) {
                MolAtom atom = calcMolecule.getAtom(i);
                atom.setMinRepetitions(1);
                atom.setMaxRepetitions(1);
                atom.setLinkNodeOuterAtom(0, -1);
                atom.setLinkNodeOuterAtom(1, -1);
            }
        }
        return calcMolecule;
    }

}
