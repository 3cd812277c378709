/*
 * Adapts a search element so query and target trade roles: the query stack is handed to the
 * delegate as its target and the target stack as its query, and the matching getters are swapped
 * to match.
 */
package beldetia.sss.search.pipeline;

import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

public class QueryTargetSwapper extends AbstractDelegatorSearchElement {
    
    public QueryTargetSwapper(final BaseMolSearchPipelineElement search) {
        super(search);
    }

    @Override
    public void setQueryMolStack(final MolStack query) {
        delegate.setTargetMolStack(query);
    }

    @Override
    public void setTargetMolStack(final MolStack target) {
        delegate.setQueryMolStack(target);
    }

    @Override
    public Molecule getMatchingQuery() {
        return delegate.getMatchingTarget();
    }

    @Override
    public Molecule getMatchingTarget() {
        return delegate.getMatchingQuery();
    }

    @Override
    public void setPreMatcher(final PreMatchMatcher preMatcher) {
        // Only an empty pre-matcher is passed on; any other is rejected with
        // IllegalArgumentException.
        if (!preMatcher.empty()) {
            throw new IllegalArgumentException("Prematcher is not supported in superstructure search");
        }
        delegate.setPreMatcher(preMatcher);
    }
}
