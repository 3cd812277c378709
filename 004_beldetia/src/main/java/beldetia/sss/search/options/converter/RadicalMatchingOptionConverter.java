/*
 * Converts the integer codes 0, 1, 2 to and from the option strings d, e, i.
 */
package beldetia.sss.search.options.converter;

public class RadicalMatchingOptionConverter implements ValueConverter<Integer> {

    @Override
    public String toString(Integer value) {
        // Codes outside 0 to 2 throw UnknownValueException.
        switch (value) {
            case 0:
                return "d";
            case 1:
                return "e";
            case 2:
                return "i";
            default:
                throw new UnknownValueException(value);
        }
    }

    @Override
    public Integer fromString(Integer currentValue, String stringForm) {
        // Input matching ignores case and disregards the current value; unknown strings, including
        // null, throw.
        if ("d".equalsIgnoreCase(stringForm)) {
            return 0;
        } else if ("e".equalsIgnoreCase(stringForm)) {
            return 1;
        } else if ("i".equalsIgnoreCase(stringForm)) {
            return 2;
        }
        throw new UnknownValueException(stringForm);
    }

}
