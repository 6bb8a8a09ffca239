// Stand-in for the platform's frame writer: big-endian shorts, length-prefixed fields (read back by ByteReaderUtil).
package rogo.iot.module.utils;

import java.util.Arrays;

public class ByteBuilderUtil {

    private byte[] buffer;
    private int size;

    public ByteBuilderUtil(int capacity) {
        buffer = new byte[Math.max(capacity, 16)];
    }

    public void reset() {
        size = 0;
    }

    public byte[] build() {
        return Arrays.copyOf(buffer, size);
    }

    public void addByte(byte b) {
        if (size == buffer.length) buffer = Arrays.copyOf(buffer, buffer.length * 2);
        buffer[size++] = b;
    }

    public void addShort(int v) {
        addByte(ByteUtil.getUShortB0(v));
        addByte(ByteUtil.getUShortB1(v));
    }

    /**
     * Writes the byte count as a short, then the bytes of the hex string. With allowEmpty a null or
     * non-hex value is written as an empty field; without it such a value is refused.
     */
    public void addHexWithShortSize(String hex, boolean allowEmpty) {
        byte[] bytes = ByteUtil.hexToBytes(hex);
        if (bytes == null) {
            if (!allowEmpty) throw new IllegalArgumentException("not a hex string: " + hex);
            bytes = new byte[0];
        }
        addShort(bytes.length);
        for (byte b : bytes) addByte(b);
    }

    /** Writes the value count as a short, then each value as a short; null is an empty array. */
    public void addShortArrayWithShortSize(int[] values) {
        int n = values == null ? 0 : values.length;
        addShort(n);
        for (int i = 0; i < n; i++) addShort(values[i]);
    }
}
