package beldetia.sss.search.options.implication;

import beldetia.sss.search.MolSearchOptions;

/**
 * Sets the implications for distinct first atom matching.
 * <ul>
 *   <li>setKeepQueryOrder(true) if setDistinctFirstAtomMatching(true)</li>
 * </ul>
 *
 */
public class SetDistinctFirstAtomMatchingImplication implements OptionImplication<MolSearchOptions> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(final MolSearchOptions options) {
        // Only switches keep-query-order on; turning distinct first atom matching off leaves the
        // current keep-query-order value untouched.
        if (options.isDistinctFirstAtomMatching()) {
            options.setKeepQueryOrder(true);
        }
    }
}
