package beldetia.sss.search.options.implication;

import beldetia.sss.search.SearchOptions;

/**
 * Empty (null) option implication.
 *
 */
public class NoImplication<T extends SearchOptions> implements OptionImplication<T> {

    /**
     * Does nothing.
     *
     * @param options Options to set
     */
    @Override
    public void apply(final T options) {
        // do nothing
    }
}
