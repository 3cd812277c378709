package beldetia.sss.search.options.converter;

import beldetia.sss.search.options.HasOptionString;
import beldetia.sss.search.options.OptionUtil;

/**
 * Default converter for enums. Converts enums by their option string.
 *
 * @param <E>
 *            type of the enum
 */
public class DefaultEnumConverter<E extends Enum<E> & HasOptionString> implements ValueConverter<E> {

    @Override
    public String toString(E value) {
        return ((HasOptionString)value).getOptionString();
    }

    /**
     * currentValue must be non-null: its declaring class selects the enum to search, so null
     * throws NullPointerException.
     */
    @Override
    public E fromString(E currentValue, String stringForm) {
        return OptionUtil.fromOptionString(currentValue.getDeclaringClass(), stringForm);
    }

}
