/*
 * Builds search semantics that ignore the query's input format: the not-list and any-atom checks
 * both answer false, and hydrogen properties are compared with equality when the H count matching
 * option is 0 or 1.
 */
package beldetia.sss.search.options.semantics;

import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

public class DaylightSearchSemanticsFactory implements SearchSemanticsFactory {

    @Override
    public SearchSemantics construct(final Molecule query, final MolSearchOptions searchOptions) {
        return new DaylightSearchSemantics(searchOptions);
    }


    private static class DaylightSearchSemantics implements SearchSemantics {

        private boolean optHPropCompareIsEquals;


        public DaylightSearchSemantics(final MolSearchOptions searchOptions) {
            // The option is read once at construction, so later changes to searchOptions do not
            // affect this instance; for example, H count matching 2 gives false.
            this.optHPropCompareIsEquals = searchOptions.getHCountMatching() == 1 ||
                    searchOptions.getHCountMatching() == 0;
        }


        @Override
        public boolean notListContainsHImplicitly() {
            return false;
        }


        @Override
        public boolean isHPropCompareWithEquals() {
            return optHPropCompareIsEquals;
        }


        @Override
        public boolean canAnyMatchToSpecialH() {
            return false;
        }
    }
}
