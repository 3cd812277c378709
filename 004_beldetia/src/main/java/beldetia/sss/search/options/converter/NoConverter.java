/*
 * Default converter of Option; both directions return null whatever the input.
 */
package beldetia.sss.search.options.converter;

public class NoConverter implements ValueConverter<Object> {

    @Override
    public String toString(Object value) {
        return null;
    }

    @Override
    public Object fromString(Object currentValue, String stringForm) {
        return null;
    }

}
