/*
 * Converts the integer codes 0 and 1 to and from the option strings m and i.
 */
package beldetia.sss.search.options.converter;

public class HitIndexTypeOptionConverter implements ValueConverter<Integer> {

    @Override
    public String toString(Integer value) {
        // Codes other than 0 or 1 throw UnknownValueException.
        switch (value) {
            case 0:
                return "m";
            case 1:
                return "i";
            default:
                throw new UnknownValueException(value);
        }
    }

    @Override
    public Integer fromString(Integer currentValue, String stringForm) {
        // Matching ignores case, so M also gives 0; any other string throws.
        if ("m".equalsIgnoreCase(stringForm)) {
            return 0;
        } else if ("i".equalsIgnoreCase(stringForm)) {
            return 1;
        }
        throw new UnknownValueException(stringForm);
    }

}
