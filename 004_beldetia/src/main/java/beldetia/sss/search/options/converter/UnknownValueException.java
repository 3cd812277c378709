/*
 * Thrown by converters for unmapped values or strings; as an IllegalArgumentException it is
 * unchecked.
 */
package beldetia.sss.search.options.converter;

public class UnknownValueException extends IllegalArgumentException {

    private static final long serialVersionUID = -6206321812008589391L;

    public UnknownValueException(Object value) {
        super("Unknown value: " + value);
    }

}
