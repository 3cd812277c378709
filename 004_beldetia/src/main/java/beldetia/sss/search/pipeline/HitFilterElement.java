/*
 * Drops repeated hits unless the search hit mode is MATCHING: hits from the delegate are offered
 * to a FilteredHitCollection, which is order-sensitive or not according to the search options, and
 * the first hit it accepts is returned.
 */
package beldetia.sss.search.pipeline;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.util.FilteredHitCollection;

public class HitFilterElement extends AbstractDelegatorSearchElement {

    private final FilteredHitCollection hits;
    private final SearchSettings settings;


    public HitFilterElement(final SearchSettings settings, final BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;
        this.hits = new FilteredHitCollection(settings.getSearchOptions().isOrderSensitiveSearch());
    }


    @Override
    public SearchHit findNextHit() throws SearchException {
        if (settings.searchHitMode == SearchSettings.SearchHitMode.MATCHING) {
            return delegate.findNextHit();
        } else {
            SearchHit newHit;
            do {
                newHit = delegate.findNextHit();
            } while (newHit != null && !hits.add(newHit));
            return newHit;
        }
    }


    @Override
    public void reset() {
        super.reset();
        hits.clear();
    }
}
