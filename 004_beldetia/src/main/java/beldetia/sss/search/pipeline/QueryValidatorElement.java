/*
 * Checks the query molecule against the search settings before handing the query stack to the
 * wrapped element.
 */
package beldetia.sss.search.pipeline;

import beldetia.sss.search.UnsupportedQueryException;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.util.QueryValidator;
import beldetia.struc.Molecule;

public class QueryValidatorElement extends AbstractDelegatorSearchElement {
    
    private SearchSettings settings;

    public QueryValidatorElement(final SearchSettings settings, final BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;
        
        assert settings.getSearchOptions().getSearchType() != 5;
    }

    @Override
    public void setQueryMolStack(final MolStack queryMolStack) {
        final Molecule queryMol = queryMolStack.peekMol().asMolecule();
        // Only the top molecule is validated; an IllegalArgumentException becomes
        // UnsupportedQueryException, and the delegate then never receives the stack.
        try {
            QueryValidator.validate(queryMol, settings);
        } catch (final IllegalArgumentException e) {
            throw new UnsupportedQueryException("Error with query: " + e.getMessage(), e);
        }

        delegate.setQueryMolStack(queryMolStack);
    }
}
