/*
 * Maps y to HomologyTranslationOption.ALL and n to NONE; any other option value cannot be written
 * and throws UnknownValueException.
 */
package beldetia.sss.search.options.converter;

import beldetia.sss.search.options.HomologyTranslationOption;

public class HomologyHandlingOptionConverter extends MappingConverter<HomologyTranslationOption> {
    @Override
    protected void establishMapping() {
        map("y", HomologyTranslationOption.ALL);
        map("n", HomologyTranslationOption.NONE);
    }
}
