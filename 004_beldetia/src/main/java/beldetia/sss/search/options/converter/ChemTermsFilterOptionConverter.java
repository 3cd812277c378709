/*
 * Reads and writes the filter string of a ChemTermsFilterOption, returning the same object when
 * the value does not change.
 */
package beldetia.sss.search.options.converter;

import beldetia.sss.search.options.ChemTermsFilterOption;

public class ChemTermsFilterOptionConverter implements ValueConverter<ChemTermsFilterOption> {
    @Override
    public String toString(ChemTermsFilterOption value) {
        return value.getChemTermsFilter();
    }

    @Override
    public ChemTermsFilterOption fromString(ChemTermsFilterOption currentValue, String s) {
        String stringForm = s;
        // the literal text "null" stands for no filter
        if ("null".equals(stringForm)) {
            stringForm = null;
        }
        // Both null, or equal strings below, mean no change, so the current instance is returned
        // without a copy.
        if (currentValue.getChemTermsFilter() == null && stringForm == null) {
            return currentValue;
        }
        if (currentValue.getChemTermsFilter() != null &&
                stringForm != null &&
                currentValue.getChemTermsFilter().equals(stringForm)) {
            return currentValue;
        }
        // Otherwise builds a new option from copyOf(currentValue) with the filter replaced; input
        // null clears an existing filter.
        return ChemTermsFilterOption
                .copyOf(currentValue)
                .chemTermsFilter(stringForm)
                .build();
    }
}
