/*
 * Base for converters defined by a fixed two-way table between option strings and values;
 * subclasses fill the table in establishMapping, which runs once during construction.
 */
package beldetia.sss.search.options.converter;

import java.util.HashMap;
import java.util.Map;

public abstract class MappingConverter<T> implements ValueConverter<T> {

    /**
     * Keys are lowercased so that input lookup ignores case, while valueToString keeps the
     * spelling passed to map.
     */
    private Map<String, T> stringToValue = new HashMap<String, T>();
    private Map<T, String> valueToString = new HashMap<T, String>();

    /**
     * Runs inside the superclass constructor, so subclass instance fields are not yet initialized
     * when establishMapping is called.
     */
    protected MappingConverter() {
        establishMapping();
    }

    protected abstract void establishMapping();

    /**
     * Both directions stay one-to-one: a string equal to an existing one ignoring case, or a value
     * already mapped, throws IllegalArgumentException.
     */
    protected final void map(String stringForm, T value) {
        if (stringToValue.containsKey(stringForm.toLowerCase())) {
            throw new IllegalArgumentException(stringForm + " is already mapped to " + stringToValue.get(stringForm.toLowerCase()));
        }
        if (valueToString.containsKey(value)) {
            throw new IllegalArgumentException(value + " is already mapped to " + valueToString.get(value));
        }
        stringToValue.put(stringForm.toLowerCase(), value);
        valueToString.put(value, stringForm);
    }

    @Override
    public final String toString(T value) {
        String stringValue = valueToString.get(value);
        if (stringValue == null) {
            throw new UnknownValueException(value);
        }
        return stringValue;
    }

    @Override
    public final T fromString(T currentValue, String stringForm) {
        // For example, with all mapped to true, input ALL gives true, and toString(true) gives
        // all; stringForm must not be null.
        T booleanValue = stringToValue.get(stringForm.toLowerCase());
        if (booleanValue == null) {
            throw new UnknownValueException(stringForm);
        }
        return booleanValue;
    }

}
