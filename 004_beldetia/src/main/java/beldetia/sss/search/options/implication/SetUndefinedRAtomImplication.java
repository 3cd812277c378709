package beldetia.sss.search.options.implication;

import beldetia.sss.search.SearchOptions;

/**
 * Marks the undefined R-atom setting as user defined.
 *
 */
public class SetUndefinedRAtomImplication implements OptionImplication<SearchOptions> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(final SearchOptions options) {
        // Only the user-defined flag is set; the R-atom setting itself stays unchanged.
        options.setUndefinedRAtomUserDefined(true);
    }
}
