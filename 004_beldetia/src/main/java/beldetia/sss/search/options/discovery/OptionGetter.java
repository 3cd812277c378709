package beldetia.sss.search.options.discovery;

import beldetia.sss.search.SearchOptions;

import java.lang.reflect.Field;

/**
 * For getting the value of a {@link SearchOptions}'s field.
 */
public final class OptionGetter {
    private final Field field;

    public OptionGetter(Field field) {
        this.field = field;
    }

    /**
     * Gets the current value of the search option in the given {@code searchOptionsInstance}.
     */
    public Object getOption(SearchOptions searchOptionsInstance) throws IllegalAccessException {
        // The collector calls setAccessible(true) on the field before building this getter, so
        // private fields can be read.
        return field.get(searchOptionsInstance);
    }
}
