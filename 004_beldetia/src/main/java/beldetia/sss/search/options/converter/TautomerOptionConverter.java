/*
 * Converts between 1 or 0 and a boolean string: any true input gives 1, otherwise 0, and toString
 * writes y only for 1.
 */
package beldetia.sss.search.options.converter;

public class TautomerOptionConverter implements ValueConverter<Integer> {

    @Override
    public String toString(Integer value) {
        return value == 1
            ? BooleanConverter.INSTANCE.toString(Boolean.TRUE)
            : BooleanConverter.INSTANCE.toString(Boolean.FALSE);
    }

    @Override
    public Integer fromString(Integer currentValue, String stringForm) {
        return BooleanConverter.INSTANCE.fromString(null, stringForm) ? 1 : 0;
    }

}
