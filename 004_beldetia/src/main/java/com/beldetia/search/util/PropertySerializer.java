/*
 * Writes single property values as a type byte followed by a payload, and reads them back in the
 * same form. Booleans need no payload, since the type byte alone holds the value. Integers,
 * strings and byte arrays use the buffer's matching put and get methods.
 */
package com.beldetia.search.util;

/** Serializes/deserializes properties. */
public class PropertySerializer {

    private static final byte BOOLEAN_TYPE_FALSE = 0x00;
    private static final byte BOOLEAN_TYPE_TRUE = 0x01;
    private static final byte INTEGER_TYPE = 0x02;
    private static final byte STRING_TYPE = 0x03;
    private static final byte BYTE_ARRAY_TYPE = 0x04;

    private final ByteVectorBuffer buffer;

    public PropertySerializer(ByteVectorBuffer buffer) {
        this.buffer = buffer;
    }

    /** Writes the given property to the buffer. */
    public void writeProperty(Object value) {
        // Any other type, including null, throws, so callers must leave out null values.
        if (value instanceof Boolean) {
            buffer.putByte(((Boolean) value) ? BOOLEAN_TYPE_TRUE : BOOLEAN_TYPE_FALSE);
        } else if (value instanceof Integer) {
            buffer.putByte(INTEGER_TYPE);
            buffer.putInt((Integer) value);
        } else if (value instanceof String) {
            buffer.putByte(STRING_TYPE);
            buffer.putString((String) value);
        } else if (value instanceof byte[]) {
            buffer.putByte(BYTE_ARRAY_TYPE);
            buffer.putByteArray((byte[]) value);
        } else {
            throw new IllegalArgumentException("Illegal atom property");
        }
    }

    /** Reads the next property from the buffer. */
    public Object readProperty() {
        // An unknown type byte throws, leaving the buffer just past that byte.
        byte type = buffer.getByte();
        switch (type) {
            case BOOLEAN_TYPE_FALSE:
                return Boolean.FALSE;
            case BOOLEAN_TYPE_TRUE:
                return Boolean.TRUE;
            case INTEGER_TYPE:
                return buffer.getInt();
            case STRING_TYPE:
                return buffer.getString();
            case BYTE_ARRAY_TYPE:
                return buffer.getByteArray();
            default:
                throw new IllegalArgumentException("Unknown property type");
        }
    }

}
