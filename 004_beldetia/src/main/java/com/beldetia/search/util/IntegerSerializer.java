/*
 * Writes and reads ints known to lie in [minValue, maxValue] through a ByteVectorBuffer the
 * serializer does not own, using the fewest bytes the range allows. The constructor picks one
 * Processor strategy once, and write and read delegate to it. Each value goes at the buffer's
 * current position, so reading it back needs a serializer with the same bounds positioned at the
 * same offset.
 */
package com.beldetia.search.util;

public class IntegerSerializer {

    private abstract class Processor {
        abstract void write(int value);
        abstract int read();
        /**
         * Only write calls this; read returns whatever value decodes, without checking it.
         */
        final void check(int value) {
            if (value < minValue || value > maxValue) {
                throw new IllegalArgumentException(String.format("Value %d is out of range [%d..%d].", value, minValue, maxValue));
            }
        }
    }

    private class SimpleByteBasedProcessor extends Processor {

        @Override
        void write(int value) {
            super.check(value);
            buffer.putByte((byte)value);
        }

        @Override
        int read() {
            return buffer.getByte();
        }
    }

    private class ByteBasedProcessor extends Processor {

        @Override
        void write(int value) {
            super.check(value);
            // Stores the offset from minValue shifted into signed byte range, e.g. with range
            // [0..200] the value 200 becomes -128 + 200 = 72, and read gives 72 + 128 + 0 = 200.
            buffer.putByte((byte)(Byte.MIN_VALUE + value - minValue));
        }

        @Override
        int read() {
            return buffer.getByte() - Byte.MIN_VALUE + minValue;
        }
    }

    private class ShortBasedProcessor extends Processor {

        @Override
        void write(int value) {
            super.check(value);
            // Same offset trick in a short, e.g. range [1000..5000] stores 5000 as -32768 + 4000 =
            // -28768.
            buffer.putShort((short)(Short.MIN_VALUE + value - minValue));
        }

        @Override
        int read() {
            return buffer.getShort() - Short.MIN_VALUE + minValue;
        }
    }

    private class IntBasedProcessor extends Processor {

        @Override
        void write(int value) {
            super.check(value);
            buffer.putInt(value);
        }

        @Override
        int read() {
            return buffer.getInt();
        }
    }

    private final ByteVectorBuffer buffer;
    private final int minValue;
    private final int maxValue;
    private final Processor proc;

    public IntegerSerializer(ByteVectorBuffer buffer, int minValue, int maxValue) {
        if (minValue > maxValue) {
            throw new IllegalArgumentException(String.format("Max value (%d) should be greater than or equal to min value (%d).", maxValue, minValue));
        }

        this.buffer = buffer;
        this.minValue = minValue;
        this.maxValue = maxValue;

        // computed as long so that wide ranges do not overflow
        long range = (long) maxValue - minValue;
        // Ranges inside [-128..127] are stored as raw bytes; otherwise the span max - min decides,
        // so [0..200] takes one byte, [1000..5000] two, and wider spans four.
        if (minValue >= Byte.MIN_VALUE && maxValue <= Byte.MAX_VALUE) {
            proc = new SimpleByteBasedProcessor();
        } else if (range < 256) {
            proc = new ByteBasedProcessor();
        } else if (range < 65536) {
            proc = new ShortBasedProcessor();
        } else {
            proc = new IntBasedProcessor();
        }
    }

    public void write(int value) {
        proc.write(value);
    }

    public int read() {
        return proc.read();
    }
}
