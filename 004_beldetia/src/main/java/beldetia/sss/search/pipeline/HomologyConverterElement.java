/*
 * Puts a converted homology layer on the query before handing it on: when the narrow translation
 * option is ALL and the query holds a convertible homology atom, HomologyConversionUtil builds a
 * converted molecule that is added to the query mol stack with its atom map, and the stack then
 * goes to the delegate. All other calls pass straight through.
 */
package beldetia.sss.search.pipeline;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.search.model.ChemicalStructure;

public class HomologyConverterElement extends AbstractDelegatorSearchElement {

    private SearchSettings settings;


    /**
     * @throws AssertionError if search type 5 is used together with this element
     *         and assertions are enabled
     */
    public HomologyConverterElement(final SearchSettings settings, final BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;

        assert settings.getSearchOptions().getSearchType() != 5;
    }


    @Override
    public void setQueryMolStack(final MolStack queryMolStack) {
        final ChemicalStructure queryMol = queryMolStack.peekMol();
        if (settings.getSearchOptions().getHomologyNarrowTranslation() == HomologyTranslationOption.ALL && containsConvertibleHomology(queryMol)) {
            final HomologyConversionUtil converter = new HomologyConversionUtil(queryMol.asMolecule(), false);
            final Molecule convertedQueryMol = converter.getConvertedMol();
            // The layer is added before delegating so that the delegate receives the stack with
            // the converted molecule already on it.
            queryMolStack.addLayer(convertedQueryMol, null, converter.getMap());
        }

        delegate.setQueryMolStack(queryMolStack);
    }


    private boolean containsConvertibleHomology(final ChemicalStructure queryMol) {
        // The plain atomic number scan runs first; the graph union check runs only once a homology
        // atom is found, and its answer is returned at once.
        for (int atomInd = 0; atomInd < queryMol.getTotalNodeCount(); atomInd++) {
            // 136 is the atomic number used for homology atoms
            if (queryMol.getAtomicNumber(atomInd) == 136) {
                return containsQueryConvertibleHomology(queryMol.asMolecule());
            }
        }

        return false;
    }


    public static boolean containsQueryConvertibleHomology(final Molecule query) {
        final MoleculeGraph union = query.getGraphUnion();
        int n = union.getAtomCount();
        for (int i = 0; i < n; i++) {
            final MolAtom atom = union.getAtom(i);
            // An atom counts only if it is a pseudo atom, has no equal translation property and
            // has an alias that HomologyUtil accepts as convertible.
            if (atom.isPseudo() && !HomologyConversionUtil.hasEqualTranslationProperty(atom) && HomologyUtil.isConvertibleHomology(atom.getAliasstr())) {
                return true;
            }
        }

        return false;
    }
}
