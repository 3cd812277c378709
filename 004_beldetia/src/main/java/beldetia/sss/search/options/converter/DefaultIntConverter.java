/*
 * Converts integers as decimal text; the current value is ignored, and Integer.valueOf throws
 * NumberFormatException on non-numeric input.
 */
package beldetia.sss.search.options.converter;

public class DefaultIntConverter implements ValueConverter<Integer> {

    @Override
    public String toString(Integer value) {
        return value.toString();
    }

    @Override
    public Integer fromString(Integer currentValue, String stringForm) {
        return Integer.valueOf(stringForm);
    }

}
