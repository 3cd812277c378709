/*
 * Reads and writes the config string of a ChemTermsFilterOption, returning the same object when
 * the value does not change.
 */
package beldetia.sss.search.options.converter;

import beldetia.sss.search.options.ChemTermsFilterOption;

public class ChemTermsFilterConfigOptionsConverter implements ValueConverter<ChemTermsFilterOption> {
    @Override
    public String toString(ChemTermsFilterOption value) {
        return value.getChemTermsFilterConfig();
    }

    @Override
    public ChemTermsFilterOption fromString(ChemTermsFilterOption currentValue, String s) {
        String stringForm = s;
        // the literal text "null" stands for no config
        if ("null".equals(stringForm)) {
            stringForm = null;
        }
        // Both null, or equal strings below, mean no change, so the current instance is returned
        // without building a copy.
        if (currentValue.getChemTermsFilterConfig() == null && stringForm == null) {
            return currentValue;
        }
        if (currentValue.getChemTermsFilterConfig() != null &&
                stringForm != null &&
                currentValue.getChemTermsFilterConfig().equals(stringForm)) {
            return currentValue;
        }
        // Otherwise builds a new option from copyOf(currentValue) with the config set, possibly to
        // null; for example, current config x with input null yields config null.
        return ChemTermsFilterOption
                .copyOf(currentValue)
                .chemTermsFilterConfig(stringForm)
                .build();
    }
}
