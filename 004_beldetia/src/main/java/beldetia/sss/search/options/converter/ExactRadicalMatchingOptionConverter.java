package beldetia.sss.search.options.converter;

/**
 * Converts boolean to integer in such a way that TRUE is converted to 1, FALSE converts 1 to 0
 * and keeps any other current value.
 *
 */
public class ExactRadicalMatchingOptionConverter implements ValueConverter<Integer> {

    /**
     * Prints "y" only for 1; 0, 2 and every other value print "n".
     */
    @Override
    public String toString(Integer value) {
        return BooleanConverter.INSTANCE.toString(value == 1);
    }

    @Override
    public Integer fromString(Integer currentValue, String stringForm) {
        // Example: current 3 with "n" stays 3, while "y" always yields 1.
        if (BooleanConverter.INSTANCE.fromString(null, stringForm)) {
            return 1;
        } else if (currentValue == 1) {
            return 0;
        }
        return currentValue;
    }

}
