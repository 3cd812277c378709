/*
 * Decides per query which of two fixed behaviours applies: the query molecule's input format picks
 * Daylight-like or MDL-like answers, and the H count matching option is combined with that choice
 * when the object is constructed.
 */
package beldetia.sss.search.options.semantics;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.struc.Molecule;

public class FormatDependentSearchSemanticsFactory implements SearchSemanticsFactory {


    @Override
    public SearchSemantics construct(final Molecule query, final MolSearchOptions searchOptions) {
        return new FormatDependentSearchSemantics(query, searchOptions);
    }


    public static class FormatDependentSearchSemantics implements SearchSemantics {

        private boolean mdl;
        private boolean daylight;
        private boolean optHPropCompareIsEquals;


        public FormatDependentSearchSemantics(final Molecule queryMol, final MolSearchOptions searchOptions) {
            this.daylight = MoleculePropertiesUtil.isDaylightFormat(queryMol.getInputFormat());
            // Every format that is not a Daylight format is treated as MDL here.
            this.mdl = !daylight;
            // Option 1 always compares with equality, while option 0 does so only for a
            // Daylight-format query; for example, 0 with a non-Daylight query gives false.
            this.optHPropCompareIsEquals = searchOptions.getHCountMatching() == 1 ||
                    (searchOptions.getHCountMatching() == 0 && daylight);
        }


        @Override
        public boolean notListContainsHImplicitly() {
            return mdl;
        }


        @Override
        public boolean isHPropCompareWithEquals() {
            return optHPropCompareIsEquals;
        }


        @Override
        public boolean canAnyMatchToSpecialH() {
            return mdl;
        }
    }
}
