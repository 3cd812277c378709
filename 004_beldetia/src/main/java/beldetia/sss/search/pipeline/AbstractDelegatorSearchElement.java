/*
 * Base for pipeline elements that wrap another element: each method shown here, including
 * findNextHit, reset and stop, is forwarded unchanged to the delegate, so a subclass overrides
 * only the calls it alters and the rest of the chain keeps working.
 */
package beldetia.sss.search.pipeline;

import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

import java.util.Hashtable;

public abstract class AbstractDelegatorSearchElement implements BaseMolSearchPipelineElement {

    /**
     * Next element in the chain; it is not null-checked, so a null delegate fails on the first
     * forwarded call.
     */
    protected final BaseMolSearchPipelineElement delegate;


    protected AbstractDelegatorSearchElement(final BaseMolSearchPipelineElement delegate) {
        this.delegate = delegate;
    }


    @Override
    public Molecule getMatchingQuery() {
        return delegate.getMatchingQuery();
    }


    @Override
    public Molecule getMatchingTarget() {
        return delegate.getMatchingTarget();
    }


    @Override
    public void setQueryMolStack(final MolStack queryMolStack) {
        delegate.setQueryMolStack(queryMolStack);
    }


    @Override
    public void setTargetMolStack(final MolStack targetMolStack) {
        delegate.setTargetMolStack(targetMolStack);
    }


    @Override
    public SearchHit findNextHit() throws SearchException {
        return delegate.findNextHit();
    }


    @Override
    @Deprecated
    public Hashtable<String, Boolean> getStereoMatchingDirections(final int[] hit) {
        return delegate.getStereoMatchingDirections(hit);
    }


    @Override
    public void reset() {
        // Subclasses that keep their own state must call super.reset() so the delegate is reset
        // too.
        delegate.reset();
    }


    @Override
    public void setPreMatcher(final PreMatchMatcher preMatcher) {
        delegate.setPreMatcher(preMatcher);
    }


    @Override
    public void stop() {
        delegate.stop();
    }
}
