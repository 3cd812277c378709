/*
 * Builds search semantics that ignore the query's input format: both the not-list and any-atom
 * checks answer true, and the query molecule passed to construct is not used.
 */
package beldetia.sss.search.options.semantics;

import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

public class MdlSearchSemanticsFactory implements SearchSemanticsFactory {

    @Override
    public SearchSemantics construct(final Molecule query, final MolSearchOptions searchOptions) {
        return new MdlSearchSemantics(searchOptions);
    }


    private static class MdlSearchSemantics implements SearchSemantics {

        private boolean optHPropCompareIsEquals;


        public MdlSearchSemantics(final MolSearchOptions searchOptions) {
            // Stricter than the Daylight variant, because only H count matching 1 means equality
            // and 0 gives false; the option is read once at construction.
            this.optHPropCompareIsEquals = searchOptions.getHCountMatching() == 1;
        }


        @Override
        public boolean notListContainsHImplicitly() {
            return true;
        }


        @Override
        public boolean isHPropCompareWithEquals() {
            return optHPropCompareIsEquals;
        }


        @Override
        public boolean canAnyMatchToSpecialH() {
            return true;
        }
    }
}
