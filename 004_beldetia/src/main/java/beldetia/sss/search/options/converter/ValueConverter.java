/*
 * Converts option values to strings and back; fromString also receives the current value.
 */
package beldetia.sss.search.options.converter;

public interface ValueConverter<T> {

    String toString(T value);

    T fromString(T currentValue, String stringForm);

}
