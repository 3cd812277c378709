/*
 * Derives the matching options from the search type alone: type 5 turns on charge, isotope,
 * radical, exact atom and bond matching with stereo search type 2 and no monomer transform, and
 * any other type turns them off with stereo search type 0.
 */
package beldetia.sss.search.options.implication;

import beldetia.sss.search.SearchOptions;

/**
 * Sets the implications of the search type.
 *
 */
public class SetSearchTypeImplication implements OptionImplication<SearchOptions> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(final SearchOptions options) {
        // search type 5 switches on the exact matching options
        final boolean isExactSearch = options.getSearchType() == 5;
        options.setStereoSearchType(isExactSearch ? 2 : 0);
        options.setChargeMatching(isExactSearch ? 1 : 0);
        options.setIsotopeMatching(isExactSearch ? 1 : 0);
        options.setRadicalMatching(isExactSearch ? 1 : 0);
        options.setExactQueryAtomMatching(isExactSearch);
        options.setExactBondMatching(isExactSearch);
        options.setMonomerTransform(!isExactSearch);

        // These three are set the same way for every search type, overwriting any earlier values.
        options.setValenceMatching(true);
        options.setCheckSpHyb(false);
        options.setDirty(true);
    }
}
