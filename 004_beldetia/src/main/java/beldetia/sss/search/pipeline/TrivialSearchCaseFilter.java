/*
 * Answers a search itself when the query or the target is empty, and forwards the non-empty case
 * to its delegate. The setters record emptiness and pass only non-empty stacks on, so the delegate
 * never receives an empty structure. Each trivial answer is given once per reset, after which
 * findNextHit returns null.
 */
package beldetia.sss.search.pipeline;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.molstack.MolStack;
import beldetia.util.EmptyArrays;

import com.beldetia.search.model.ChemicalGraphWrapper;
import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.Feature;

import java.util.Hashtable;

/**
 * This element screens trivial cases.
 *  1. Empty query and empty target => a hit, except for search type 5
 *  2. Empty query and non-empty target => a hit, except for search types
 *                                         4, 5 and 6
 *  3. Non-empty query and empty target => not a hit at all
 *  4. Non-empty query and non-empty target => regular case
 */
public class TrivialSearchCaseFilter extends AbstractDelegatorSearchElement {
    
    /**
     * Hit returned for trivial matches. Non-match is represented
     * by null in all cases.
     */
    static final SearchHit SEARCH_HIT_INDICATOR = new SearchHit(EmptyArrays.INT);
    
    private ChemicalStructure query;
    private ChemicalStructure target;
    private SearchSettings settings;
    private boolean queryIsEmpty;
    private boolean targetIsEmpty;
    
    /**
     *  0: initial state
     *  1: state when empty search has been done
     */
    private int state = 0;

    public TrivialSearchCaseFilter(SearchSettings settings, BaseMolSearchPipelineElement search) {
        super(search);
        this.settings = settings;
    }

    @Override
    public void setQueryMolStack(MolStack molStack) {
        query = molStack.peekMol();
        
        // Graph wrappers are judged by node count alone; other structures go through
        // SearchUtil.isEmptyQuery on their Molecule form.
        queryIsEmpty = query instanceof ChemicalGraphWrapper ?
            query.getNodeCount() == 0 :
                SearchUtil.isEmptyQuery(query.asMolecule());
        
        if (!queryIsEmpty)
            delegate.setQueryMolStack(molStack);
    }

    @Override
    public void setTargetMolStack(MolStack targetMolStack) {
        target = targetMolStack.peekMol();

        // Only structures that can represent neither Markush nor superatom S-groups use
        // SearchUtil.isEmptyTarget; the others count as empty only when they have zero nodes.
        targetIsEmpty = !target.canRepresent(Feature.MARKUSH)
                && !target.canRepresent(Feature.SUPERATOM_SGROUP) ?
                SearchUtil.isEmptyTarget(target.asMolecule()) : target.getNodeCount() == 0;
        
        if (!targetIsEmpty)
            delegate.setTargetMolStack(targetMolStack);
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        // Both setters must have run before the first call, because these checks come before the
        // emptiness flags are used.
        SearchUtil.checkNotNullQuery(query);
        SearchUtil.checkNotNullTarget(target);
        
        if (queryIsEmpty || targetIsEmpty)
            return handleEmptyMatching();
        else
            return delegate.findNextHit();
    }

    private SearchHit handleEmptyMatching() {
        if (state > 0)
            return null;
    
        // State advances before the answer is chosen; for example, an empty query against a
        // non-empty target under type 2 returns the hit indicator once, then null until reset.
        state++;
        if (targetIsEmpty && queryIsEmpty) {
            
            switch (settings.getSearchOptions().getSearchType()) {
    
                case 5:
                    return null;
    
                default:
                    return SEARCH_HIT_INDICATOR;
            }
            
        } else if (queryIsEmpty) {
            
            switch (settings.getSearchOptions().getSearchType()) {
    
                case 4:
                case 5:
                case 6:
                    return null;
    
                default:
                    return SEARCH_HIT_INDICATOR;
            }
        } else if (targetIsEmpty) {
            return null;
        }
        // Unreachable from findNextHit, which calls this method only when at least one side is
        // empty.
        throw new IllegalStateException("All cases should be handled at this point.");
    }
 
    @Override
    @Deprecated
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        // Trivial matches carry an empty atom mapping, so no stereo directions are reported for
        // them.
        if (queryIsEmpty || targetIsEmpty)
            return new Hashtable<String, Boolean>();
        else 
            return super.getStereoMatchingDirections(hit);
    }

    @Override
    public void reset() {
        state = 0;
        // The delegate received stacks only when both sides were non-empty, so it is reset only in
        // that case.
        if (!queryIsEmpty && !targetIsEmpty)
            delegate.reset();
    }
}
