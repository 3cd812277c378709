/*
 * Converts 1 and 0 to and from boolean strings: true input gives 1, false gives 0, and only 1
 * writes as y.
 */
package beldetia.sss.search.options.converter;

public class TdfOptionConverter implements ValueConverter<Integer> {

    @Override
    public String toString(Integer value) {
        return BooleanConverter.INSTANCE.toString(value == 1);
    }

    @Override
    public Integer fromString(Integer currentValue, String stringForm) {
        return BooleanConverter.INSTANCE.fromString(null, stringForm) ? 1 : 0;
    }
}
