package com.beldetia.search.util;

/**
 * Serializer that can write integer values from a limited range.</br>
 * The {@code IS} assumes that the difference of max and min values can
 * not exceed the maximal integer value - 1 at any case. If the minimal
 * and maximal values have the same sign, then this holds.
 *
 */
public class IntegerSerializer {

	private final ByteVectorBuffer buffer;
	private final int min;
	private final int max;
	private final Processor processor;

	private abstract class Processor {
		abstract void writeValue(int value);

		abstract int readValue();

		final void checkRange(int value) {
			if (value < min || value > max) {
				throw new IllegalArgumentException(
						String.format("Value %d is out of range [%d..%d]", value, min, max));
			}
		}
	}

	private class ByteBasedProcessor extends Processor {
		@Override
		void writeValue(int value) {
			super.checkRange(value);
			// The value is shifted so that min maps to Byte.MIN_VALUE. With min=5 and max=200, 5
			// is stored as -128 and 200 as 67.
			buffer.putByte((byte) (Byte.MIN_VALUE + value - min));
		}

		@Override
		int readValue() {
			// The signed byte widens to int, and subtracting MIN_VALUE restores the 0..255 offset:
			// 67 + 128 + 5 = 200.
			return buffer.getByte() - Byte.MIN_VALUE + min;
		}
	}

	private class ShortBasedProcessor extends Processor {
		@Override
		void writeValue(int value) {
			super.checkRange(value);
			buffer.putShort((short) (Short.MIN_VALUE + value - min));
		}

		@Override
		int readValue() {
			return buffer.getShort() - Short.MIN_VALUE + min;
		}
	}

	private class IntBasedProcessor extends Processor {
		@Override
		void writeValue(int value) {
			super.checkRange(value);
			// Wide ranges are stored as the raw value, with no offset.
			buffer.putInt(value);
		}

		@Override
		int readValue() {
			return buffer.getInt();
		}
	}

	/**
	 * Creates a new serializer.
	 * 
	 * @param buffer
	 *            the buffer for storing the serialized data
	 * @param min
	 *            the minimal expected value
	 * @param max
	 *            the maximal expected value
	 */
	public IntegerSerializer(ByteVectorBuffer buffer, int min, int max) {
		// The reader must be built with the same min and max as the writer, or the offsets and
		// widths will not match.
		if (min > max) {
			throw new IllegalArgumentException(
					String.format("Max value (%d) should be greater than or equal to min value (%d).", max, min));
		}
		this.buffer = buffer;
		this.min = min;
		this.max = max;
		// This requires max - min to fit in an int, as the class comment states; a wrapped,
		// negative range would select the byte processor.
		final int range = max - min;
		// A range below 256 means at most 256 distinct values, which fit in one byte. For example,
		// [0..255] takes 1 byte per value and [0..256] takes 2.
		if (range < 256) {
			processor = new ByteBasedProcessor();
		} else if (range < 65536) {
			processor = new ShortBasedProcessor();
		} else {
			processor = new IntBasedProcessor();
		}
	}

	/**
	 * Writes compressed integer value into the buffer.
	 * 
	 * @param value
	 *            the integer value
	 */
	public void write(int value) {
		processor.writeValue(value);
	}

	/**
	 * Reads the compressed integer value from the buffer.
	 *
	 * @return the integer value
	 */
	public int read() {
		return processor.readValue();
	}

}
