package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.search.model.AtomInitResult;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class responsible for initialization (e.g. rearrangement) of atoms.
 */
class AtomInitializer {
    private static final Logger LOGGER = Logger.getLogger(AtomInitializer.class.getName() + ".general");

    private final Molecule molecule;
    private final MolSearchOptions searchOptions;
    private final int[] nonInitializedExcludedIndexesQueryOnly;
    private final boolean isQuery;

    /**
     * This class is reponsible for initializing atoms of either query or target.
     * @param molecule the molecule to be initialized
     * @param searchOptions search options
     * @param nonInitializedExcludedIndexesQueryOnly With this parameter the
     * index list of atoms, which should not be initialized can be defined.
     * @param isQuery if true, query-specific initialization will be carried out.
     * Otherwise ONLY generic initialization will happen.
     */
    AtomInitializer(Molecule molecule, MolSearchOptions searchOptions, int[] nonInitializedExcludedIndexesQueryOnly, boolean isQuery) {
        this.molecule = molecule;
        this.searchOptions = searchOptions;
        this.nonInitializedExcludedIndexesQueryOnly = nonInitializedExcludedIndexesQueryOnly;
        this.isQuery = isQuery;
    }

    /**
     * For a target, only the molecule and an empty initialization indicator are set.
     */
    AtomInitResult initAtoms() throws SearchException {
        AtomInitResult atomInitResult = new AtomInitResult();

        atomInitResult.setMolecule(molecule);
        InitializationIndicator initializationIndicator = new InitializationIndicator();
        if (isQuery) {
            /*
             * Rearranges the query if needed, then prepares the SMARTS atom trees and sets the initialization indicators.
             */

            int[] localQueryRearrangedToOrigQueryOnly = null;

            // Rearranging happens unless query order must be kept. If the rearranger returns the
            // same molecule, the new-to-old map stays null and the molecule is left unchanged.
            if (!searchOptions.isKeepQueryOrder()) {
                AtomRearranger localAtomRearranger = new AtomRearranger(atomInitResult.getMolecule());
                atomInitResult.setAtomRearranger(localAtomRearranger);

                Molecule mol = localAtomRearranger.getRearrangedMolecule();
                if (mol != atomInitResult.getMolecule()) {
                    atomInitResult.setMolecule(mol);
                    localQueryRearrangedToOrigQueryOnly = localAtomRearranger.getNewToOld();
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("Orig->Rearranged (0-based): " + Arrays.toString(localAtomRearranger.getOldToNew()));
                        LOGGER.finer("Rearranged->Orig (0-based): " + Arrays.toString(localAtomRearranger.getNewToOld()));
                    }
                }
            }

            if (!searchOptions.isExactQueryAtomMatching()) {
                /*
                 * Excluded atoms are atoms which should not be initialized.
                 */
                try {
                    // The atom count comes from the possibly rearranged molecule. The new-to-old
                    // map (null when order is unchanged) is passed together with the excluded
                    // indexes.
                    Set<Integer> excludedAtomIndices = StructureSearchUtils.getExcludedAtomIndices(atomInitResult.getMolecule().getAtomCount(), localQueryRearrangedToOrigQueryOnly, nonInitializedExcludedIndexesQueryOnly);
                    SimpleNode[] smartsAtomTreesBoth = SmartsAtomMatcher.prepareSMARTSTrees(atomInitResult.getMolecule(), excludedAtomIndices);
                    atomInitResult.setSmartsAtomTrees(smartsAtomTreesBoth);
                    // prepareSMARTSTrees may return null, in which case the indicator keeps its
                    // default state.
                    if (smartsAtomTreesBoth != null) {
                        SmartsAtomMatcher.analyseTrees(smartsAtomTreesBoth, initializationIndicator);
                    }
                } catch (ParseException ex) {
                    // SMARTS parse failures reach callers only as SearchException.
                    throw new SearchException(ex);
                }
            }
        }
        // The indicator is always set, even when no trees were analysed or the molecule is a
        // target.
        atomInitResult.setInitializationIndicator(initializationIndicator);
        return atomInitResult;
    }
}
