/*
 * Writes a value into one reflected field of a SearchOptions object, passing it straight to
 * Field.set, so it must already match the field's type.
 */
package beldetia.sss.search.options.discovery;

import beldetia.sss.search.SearchOptions;

import java.lang.reflect.Field;

/**
 * For setting the value of a {@link SearchOptions}'s field.
 */
public final class OptionSetter {

    private final Field field;

    public OptionSetter(Field field) {
        this.field = field;
    }

    public void set(SearchOptions searchOptionsInstance, Object optionValue) throws IllegalAccessException {
        field.set(searchOptionsInstance, optionValue);
    }
}
