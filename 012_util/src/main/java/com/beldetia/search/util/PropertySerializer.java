/*
 * Writes one property value as a type tag byte followed by its payload, and reads it back by
 * switching on that tag. Boolean, Integer, String and byte[] are supported; a boolean has no
 * payload because the tag itself holds the value.
 */
package com.beldetia.search.util;

public class PropertySerializer {
	
	private static final byte BOOLEAN_TYPE_FALSE = 0;
	private static final byte BOOLEAN_TYPE_TRUE = 1;
	private static final byte INTEGER_TYPE = 2;
	private static final byte STRING_TYPE = 3;
	private static final byte BYTE_ARRAY_TYPE = 4;
	
	private final ByteVectorBuffer bb;

	public PropertySerializer(ByteVectorBuffer bb) {
		this.bb = bb;
	}

	public void writeProperty(Object val) {
		if (val instanceof Boolean) {
			bb.putByte(((Boolean)val) ? BOOLEAN_TYPE_TRUE : BOOLEAN_TYPE_FALSE);
		} else if (val instanceof Integer) {
			bb.putByte(INTEGER_TYPE);
			bb.putInt((Integer)val);
		} else if (val instanceof String) {
			bb.putByte(STRING_TYPE);
			bb.putString((String)val);
		} else if (val instanceof byte[]) {
			bb.putByte(BYTE_ARRAY_TYPE);
			bb.putByteArray((byte[])val);
		} else {
			// Any other type fails here, and so does null, since it matches no instanceof check.
			throw new IllegalArgumentException("Illegal atom property");
		}
	}

	public Object readProperty() {
		switch (bb.getByte()) {
		case BOOLEAN_TYPE_FALSE:
			return Boolean.FALSE;
		case BOOLEAN_TYPE_TRUE:
			return Boolean.TRUE;
		case INTEGER_TYPE:
			return bb.getInt();
		case STRING_TYPE:
			return bb.getString();
		case BYTE_ARRAY_TYPE:
			return bb.getByteArray();
		default:
			throw new IllegalArgumentException("Unknown property type");
		}
	}

}
