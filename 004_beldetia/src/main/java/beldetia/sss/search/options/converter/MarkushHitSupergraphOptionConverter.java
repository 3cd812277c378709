/*
 * Turns a boolean option string into 1 or 0 through BooleanConverter, so null or empty input gives
 * 1 and unrecognised text throws; toString always returns null.
 */
package beldetia.sss.search.options.converter;

public class MarkushHitSupergraphOptionConverter implements ValueConverter<Integer> {

    @Override
    public String toString(Integer value) {
        return null;
    }

    @Override
    public Integer fromString(Integer currentValue, String stringForm) {
        if (BooleanConverter.INSTANCE.fromString(null, stringForm)) {
            return 1;
        } else {
            return 0;
        }
    }

}
