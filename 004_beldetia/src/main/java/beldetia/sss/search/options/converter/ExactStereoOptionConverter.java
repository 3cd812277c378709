package beldetia.sss.search.options.converter;

/**
 * Converts boolean to integer in such a way that TRUE is converted to 2, FALSE converts 2 to 0
 * and keeps any other current value.
 *
 */
public class ExactStereoOptionConverter implements ValueConverter<Integer> {

    private static final BooleanConverter BOOLEAN_CONVERTER = new BooleanConverter();

    /**
     * Prints "y" only for 2, so a current value of 1 prints "n".
     */
    @Override
    public String toString(Integer value) {
        return BooleanConverter.INSTANCE.toString(value == 2);
    }

    @Override
    public Integer fromString(Integer currentValue, String stringForm) {
        // Null or empty input counts as true and yields 2. Current 1 with "n" stays 1.
        if (BOOLEAN_CONVERTER.fromString(null, stringForm)) {
            return 2;
        } else if (currentValue == 2) {
            return 0;
        }
        return currentValue;
    }

}
