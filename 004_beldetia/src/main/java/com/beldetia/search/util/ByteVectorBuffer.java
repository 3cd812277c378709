/*
 * Growable binary writer and reader over one byte array. Put methods append values at the current
 * position, first enlarging the backing array when needed, and get methods decode values from that
 * same position in the same big-endian layout. Arrays and strings are written as an int length, or
 * -1 for null, followed by their elements. Values must therefore be read back with the matching
 * get methods, in the order they were put.
 */
package com.beldetia.search.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class ByteVectorBuffer {

    private static final int INITIAL_CAPACITY = 10;
    private static final double CAPACITY_INCREAMENT_FACTOR = 1.5;
    private static final Charset CHARSET = Charset.forName("UTF-8");

    public static final int NULL_INDICATOR = -1;

    /**
     * Always the array that buffer wraps; ensureCapacity replaces both fields together, and
     * buffer's position is the one cursor shared by reads and writes.
     */
    private byte[] data;
    private ByteBuffer buffer;

    public ByteVectorBuffer() {
        data = new byte[INITIAL_CAPACITY];
        buffer = ByteBuffer.wrap(data);
    }

    /**
     * Wraps the caller's array at position 0 so its contents can be decoded; a write past its end
     * moves the data into a new, larger array.
     */
    public ByteVectorBuffer(byte[] array) {
        data = array;
        buffer = ByteBuffer.wrap(array);
    }

    public void ensureCapacity(int minCapacity) {
        if (minCapacity > data.length) {
            // Grows by at least half: a length of 10 with minCapacity 11 gives max(15, 11) = 15,
            // while a single write of 40 bytes jumps straight to 40.
            int newCapacity = Math.max((int)(data.length * CAPACITY_INCREAMENT_FACTOR), minCapacity);
            int pos = buffer.position();
            data = Arrays.copyOf(data, newCapacity);
            buffer = ByteBuffer.wrap(data);
            // A freshly wrapped buffer starts at position 0, so without this the next put would
            // overwrite the start of the data.
            buffer.position(pos);
        }
    }

    public int position() {
        return buffer.position();
    }

    public void position(int pos) {
        buffer.position(pos);
    }

    public int remaining() {
        return buffer.remaining();
    }

    public int capacity() {
        return buffer.capacity();
    }

    public ByteVectorBuffer putByte(byte b) {
        ensureCapacity(buffer.position() + 1);
        buffer.put(b);
        return this;
    }

    public ByteVectorBuffer putChar(char c) {
        ensureCapacity(buffer.position() + 2);
        buffer.putChar(c);
        return this;
    }

    public ByteVectorBuffer putShort(short value) {
        ensureCapacity(buffer.position() + 2);
        buffer.putShort(value);
        return this;
    }

    public ByteVectorBuffer putInt(int value) {
        ensureCapacity(buffer.position() + 4);
        buffer.putInt(value);
        return this;
    }

    public ByteVectorBuffer putLong(long value) {
        ensureCapacity(buffer.position() + 8);
        buffer.putLong(value);
        return this;
    }

    public ByteVectorBuffer putFloat(float value) {
        ensureCapacity(buffer.position() + 4);
        buffer.putFloat(value);
        return this;
    }

    public ByteVectorBuffer putDouble(double value) {
        ensureCapacity(buffer.position() + 8);
        buffer.putDouble(value);
        return this;
    }

    /**
     * Getters never grow the array; reading past its end throws BufferUnderflowException.
     */
    public byte getByte() {
        return buffer.get();
    }

    public char getChar() {
        return buffer.getChar();
    }

    public short getShort() {
        return buffer.getShort();
    }

    public int getInt() {
        return buffer.getInt();
    }

    public long getLong() {
        return buffer.getLong();
    }

    public float getFloat() {
        return buffer.getFloat();
    }

    public double getDouble() {
        return buffer.getDouble();
    }

    public ByteVectorBuffer putBoolean(boolean value) {
        putByte(value ? (byte)1 : 0);
        return this;
    }

    public boolean getBoolean() {
        // Any stored byte other than 1 decodes as false.
        return buffer.get() == 1;
    }

    public ByteVectorBuffer putByteArray(byte[] array) {
        if (array == null) {
            putInt(NULL_INDICATOR);
        } else {
            putInt(array.length);
            for (byte value: array) {
                putByte(value);
            }
        }
        return this;
    }

    public byte[] getByteArray() {
        // A length equal to NULL_INDICATOR means putByteArray was given null.
        final int length = buffer.getInt();
        if (length == NULL_INDICATOR) {
            return null;
        } else {
            byte[] result = new byte[length];
            for (int i = 0; i < length; ++i) {
                result[i] = buffer.get();
            }
            return result;
        }
    }

    public ByteVectorBuffer putIntArray(int[] array) {
        if (array == null) {
            putInt(NULL_INDICATOR);
        } else {
            putInt(array.length);
            for (int value: array) {
                putInt(value);
            }
        }
        return this;
    }

    public int[] getIntArray() {
        final int length = buffer.getInt();
        if (length == NULL_INDICATOR) {
            return null;
        } else {
            int[] result = new int[length];
            for (int i = 0; i < length; ++i) {
                result[i] = buffer.getInt();
            }
            return result;
        }
    }

    public ByteVectorBuffer putString(String str) {
        if (str == null) {
            putByteArray(null);
        } else {
            // The length prefix counts UTF-8 bytes, not chars, so "é" is stored as length 2 plus
            // two bytes.
            putByteArray(str.getBytes(CHARSET));
        }
        return this;
    }

    public String getString() {
        byte[] bytes = getByteArray();
        return bytes != null ? new String(bytes, CHARSET) : null;
    }

    public byte[] toArray() {
        // Copies only the bytes before the current position, so moving the position back truncates
        // the result.
        return Arrays.copyOf(data, buffer.position());
    }

    @Override
    public String toString() {
        // Prints the whole backing array, including unused capacity beyond the position.
        return "ByteVectorBuffer[pos=" + buffer.position() + ", data=" + Arrays.toString(data) + "]";
    }
}
