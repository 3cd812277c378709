package com.beldetia.search.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The {@code ByteVectorBuffer} is a utility implementation
 * of a variable-length binary buffer.
 * 
 */
public class ByteVectorBuffer {

	/**
	 * Values use ByteBuffer's default big-endian order. Reads and writes share one position, so a
	 * reader must rewind with position(0) or wrap the written bytes in a new instance.
	 */
	private static final int INITIAL_CAPACITY = 10;
	private static final double CAPACITY_INCREAMENT_FACTOR = 1.5;

	/**
	 * This length prefix lets a null array or string be told apart from an empty one (length 0).
	 */
	public static final int NULL_INDICATOR = -1;

	private byte[] data;
	private ByteBuffer buffer;

	/**
	 * Creates a new buffer instance.
	 */
	public ByteVectorBuffer() {
		this.data = new byte[INITIAL_CAPACITY];
		this.buffer = ByteBuffer.wrap(data);
	}

	/**
	 * Creates a new buffer instance.
	 */
	public ByteVectorBuffer(byte[] data) {
		// ByteBuffer.wrap shares the given array. Once a write outgrows it, data is replaced by a
		// larger copy and the caller's array stops seeing writes.
		this.data = data;
		this.buffer = ByteBuffer.wrap(data);
	}

	/**
	 * Ensures that this buffer can hold at least the specified number of bytes
	 * without resizing. This method has no effect if the current capacity is
	 * sufficient.
	 * 
	 * @param minCapacity
	 *            the required minimum capacity of this buffer
	 */
	public void ensureCapacity(int minCapacity) {
		if (minCapacity <= data.length) {
			return;
		}
		// Growth is by 1.5x or to minCapacity, whichever is larger. Example: capacity 10 becomes
		// 15; an 8-byte write at position 14 needs 22, so it becomes 22.
		int newCapacity = Math.max((int) (data.length * CAPACITY_INCREAMENT_FACTOR), minCapacity);
		// A freshly wrapped buffer starts at position 0, so the old position must be carried over
		// or later writes would overwrite from the start.
		int position = buffer.position();
		data = Arrays.copyOf(data, newCapacity);
		buffer = ByteBuffer.wrap(data);
		buffer.position(position);
	}

	/**
	 * Returns the number of bytes used for serialization.
	 * 
	 * @return the current byte position in the buffer
	 */
	public int position() {
		return buffer.position();
	}

	/**
	 * Sets the current position in the buffer.
	 * 
	 * @param newPosition
	 *            the new position
	 */
	public void position(int newPosition) {
		buffer.position(newPosition);
	}

	/**
	 * Returns the number of bytes left for deserialization.
	 * 
	 * @return the number of unread bytes
	 */
	public int remaining() {
		// The limit is the whole array length, so this also counts unwritten spare capacity, not
		// only unread written bytes.
		return buffer.remaining();
	}

	/**
	 * Returns the current capacity of this buffer, i.e. the byte array size.
	 * 
	 * @return the current capacity
	 */
	public int capacity() {
		return buffer.capacity();
	}

	/**
	 * Writes the byte value into the buffer.
	 * 
	 * @param value
	 *            the value to write
	 * @return this buffer for further operations
	 */
	public ByteVectorBuffer putByte(byte value) {
		// Capacity is grown before each put because ByteBuffer cannot grow and would throw on
		// overflow.
		ensureCapacity(buffer.position() + 1);
		buffer.put(value);
		return this;
	}

	/**
	 * Writes the char value into the buffer.
	 * 
	 * @param value
	 *            the value to write
	 * @return this buffer for further operations
	 */
	public ByteVectorBuffer putChar(char value) {
		ensureCapacity(buffer.position() + 2);
		buffer.putChar(value);
		return this;
	}

	/**
	 * Writes the short value into the buffer.
	 * 
	 * @param value
	 *            the value to write
	 * @return this buffer for further operations
	 */
	public ByteVectorBuffer putShort(short value) {
		ensureCapacity(buffer.position() + 2);
		buffer.putShort(value);
		return this;
	}

	/**
	 * Writes the integer value into the buffer.
	 * 
	 * @param value
	 *            the value to write
	 * @return this buffer for further operations
	 */
	public ByteVectorBuffer putInt(int value) {
		ensureCapacity(buffer.position() + 4);
		buffer.putInt(value);
		return this;
	}

	/**
	 * Writes the long value into the buffer.
	 * 
	 * @param value
	 *            the value to write
	 * @return this buffer for further operations
	 */
	public ByteVectorBuffer putLong(long value) {
		ensureCapacity(buffer.position() + 8);
		buffer.putLong(value);
		return this;
	}

	/**
	 * Writes the float value into the buffer.
	 * 
	 * @param value
	 *            the value to write
	 * @return this buffer for further operations
	 */
	public ByteVectorBuffer putFloat(float value) {
		ensureCapacity(buffer.position() + 4);
		buffer.putFloat(value);
		return this;
	}

	/**
	 * Writes the double value into the buffer.
	 * 
	 * @param value
	 *            the value to write
	 * @return this buffer for further operations
	 */
	public ByteVectorBuffer putDouble(double value) {
		ensureCapacity(buffer.position() + 8);
		buffer.putDouble(value);
		return this;
	}

	/**
	 * Reads the next byte.
	 * 
	 * @return the byte value
	 */
	public byte getByte() {
		return buffer.get();
	}

	/**
	 * Reads the next char.
	 * 
	 * @return the char value
	 */
	public char getChar() {
		return buffer.getChar();
	}

	/**
	 * Reads the next short value.
	 * 
	 * @return the short value
	 */
	public short getShort() {
		return buffer.getShort();
	}

	/**
	 * Reads the next integer value.
	 * 
	 * @return the integer value
	 */
	public int getInt() {
		return buffer.getInt();
	}

	/**
	 * Reads the next long value.
	 * 
	 * @return the long value
	 */
	public long getLong() {
		return buffer.getLong();
	}

	/**
	 * Reads the next float value.
	 * 
	 * @return the float value
	 */
	public float getFloat() {
		return buffer.getFloat();
	}

	/**
	 * Reads the next double value.
	 * 
	 * @return the double value
	 */
	public double getDouble() {
		return buffer.getDouble();
	}

	/**
	 * Writes the boolean value into the buffer.
	 * 
	 * @param value
	 *            the value to write
	 * @return this buffer for further operations
	 */
	public ByteVectorBuffer putBoolean(boolean value) {
		putByte(value ? (byte) 1 : (byte) 0);
		return this;
	}

	/**
	 * Reads the next boolean value.
	 * 
	 * @return the boolean value
	 */
	public boolean getBoolean() {
		// Any stored byte other than 1 reads back as false.
		return buffer.get() == 1;
	}

	/**
	 * Writes the byte array to the buffer.
	 * 
	 * @param bytes
	 *            the byte array to write
	 * @return this buffer for further operations
	 */
	public ByteVectorBuffer putByteArray(byte[] bytes) {
		if (bytes == null) {
			putInt(NULL_INDICATOR);
		} else {
			putInt(bytes.length);
			for (byte b : bytes) {
				putByte(b);
			}
		}
		return this;
	}

	/**
	 * Reads the next byte array value. The length of the array is retrieved from
	 * the buffer first, than that many bytes follows.
	 * 
	 * @return the byte array value
	 */
	public byte[] getByteArray() {
		// The length comes from the data itself. A negative value other than -1 makes the array
		// allocation throw, and a length past the written bytes reads trailing capacity or
		// underflows.
		int length = buffer.getInt();
		if (length == NULL_INDICATOR) {
			return null;
		}
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = buffer.get();
		}
		return bytes;
	}

	/**
	 * Writes the integer array to the buffer.
	 * 
	 * @param ints
	 *            the integer array to write
	 * @return this buffer for further operations
	 */
	public ByteVectorBuffer putIntArray(int[] ints) {
		if (ints == null) {
			putInt(NULL_INDICATOR);
		} else {
			putInt(ints.length);
			for (int i : ints) {
				putInt(i);
			}
		}
		return this;
	}

	/**
	 * Reads the next integer array value. First the array length is retrieved from
	 * the buffer, then that many integers are read.
	 * 
	 * @return the integer array value
	 */
	public int[] getIntArray() {
		int length = buffer.getInt();
		if (length == NULL_INDICATOR) {
			return null;
		}
		int[] intArray = new int[length];
		for (int i = 0; i < length; i++) {
			intArray[i] = buffer.getInt();
		}
		return intArray;
	}

	/**
	 * Writes the string into the buffer.
	 * 
	 * @param s
	 *            the string to write
	 * @return this buffer for further operations
	 */
	public ByteVectorBuffer putString(String s) {
		if (s == null) {
			putByteArray(null);
		} else {
			// getBytes and the String constructor in getString both use the platform default
			// charset. Text only round-trips when writer and reader share that charset.
			putByteArray(s.getBytes());
		}
		return this;
	}

	/**
	 * Reads the next string value.
	 * 
	 * @return the string value
	 */
	public String getString() {
		byte[] bytes = getByteArray();
		return bytes != null ? new String(bytes) : null;
	}

	/**
	 * Returns a new array containing the bytes have been written so far.
	 * 
	 * @return a new byte array for storing the bytes written so far
	 */
	public byte[] toArray() {
		// The copy ends at the current position, so after reading it holds only the bytes consumed
		// so far.
		return Arrays.copyOf(this.data, buffer.position());
	}

	@Override
	public String toString() {
		// This prints the whole backing array, including unwritten capacity.
		return "ByteVectorBuffer[pos=" + buffer.position() + ", data=" + Arrays.toString(data) + "]";
	}

}
