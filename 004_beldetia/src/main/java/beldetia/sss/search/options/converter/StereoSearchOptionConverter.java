/*
 * Inverted boolean mapping: a true string such as y gives 0 and a false one gives 1, and toString
 * writes y only for 0.
 */
package beldetia.sss.search.options.converter;

public class StereoSearchOptionConverter implements ValueConverter<Integer> {

    private static final BooleanConverter BOOLEAN_CONVERTER = new BooleanConverter();

    @Override
    public String toString(Integer value) {
        return BOOLEAN_CONVERTER.toString(value == 0);
    }

    @Override
    public Integer fromString(Integer currentValue, String stringForm) {
        return BOOLEAN_CONVERTER.fromString(null, stringForm) ? 0 : 1;
    }

}
