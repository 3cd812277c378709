/*
 * Converts between Boolean and the option strings y and n; input also accepts true and false in
 * any case.
 */
package beldetia.sss.search.options.converter;

public class BooleanConverter implements ValueConverter<Boolean> {

    /**
     * Shared instance that the other boolean-style converters call.
     */
    public static final BooleanConverter INSTANCE = new BooleanConverter();

    @Override
    public String toString(Boolean value) {
        return value ? "y" : "n";
    }

    @Override
    public Boolean fromString(Boolean currentValue, String stringForm) {
        return getBoolean(stringForm);
    }

    private boolean getBoolean(String value) {
        // A null or empty string counts as true, just like y.
        if (value == null || "".equals(value) || "y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
            return true;
        } else if ("n".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new UnknownValueException(value);
    }

}
