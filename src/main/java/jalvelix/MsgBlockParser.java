package jalvelix;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a frame written by MsgBlockBuilder. Header: byte 1 the type, byte 2 the command, bytes 3-4
 * the values (getByte1/getByte2). The other getters read the next body item in order, as
 * BaseMsgBuilder writes it; past the end they give 0 or empty values.
 */
public class MsgBlockParser {
    private byte[] data = new byte[0];
    private int start;
    private int pos;
    private int int2;

    /** A short frame (begin): the body starts at byte 5. */
    public void parse(byte[] data) {
        parse(data, 5);
    }

    /** A frame whose body starts at bodyStart (11 + byte 10 for a startMsg frame). */
    public void parse(byte[] data, int bodyStart) {
        this.data = data == null ? new byte[0] : data;
        // Clamped so a frame shorter than bodyStart gives an empty body instead of a start past
        // the end.
        start = Math.min(bodyStart, this.data.length);
        pos = start;
        int2 = 0;
    }

    public byte getMsgType() {
        return header(1);
    }

    public byte getMsgCmd() {
        return header(2);
    }

    /** Body length in bytes. */
    public int getLength() {
        return data.length - start;
    }

    public byte getByte1() {
        return header(3);
    }

    public byte getByte2() {
        return header(4);
    }

    public String getText() {
        return new String(getBytes(), StandardCharsets.UTF_8);
    }

    public String getReplyText() {
        return getText();
    }

    public int[] getIntArray() {
        // The count is a 2-byte big-endian prefix, then 4 bytes per item. Example: 00 02 00 00 00
        // 07 00 00 01 00 gives {7, 256}. Missing items stay 0.
        int[] a = new int[(int) read(2)];
        for (int i = 0; i < a.length && pos < data.length; i++) {
            a[i] = (int) read(4);
        }
        return a;
    }

    /** Reads the next pair and gives its first int; getInt2 gives its second. */
    public int getInt1() {
        int[] pair = getIntPair();
        // getInt2 gives 0 until getInt1 has run since the last parse.
        int2 = pair[1];
        return pair[0];
    }

    public int getInt2() {
        return int2;
    }

    public int[] getIntPair() {
        // Java evaluates array elements left to right, so slot 0 is the first int read.
        return new int[]{(int) read(4), (int) read(4)};
    }

    public long getUtc() {
        return read(8);
    }

    public byte[] getBytes() {
        int n = (int) read(2);
        // A length past the end is cut to the bytes that remain.
        int end = Math.min(pos + n, data.length);
        byte[] b = Arrays.copyOfRange(data, pos, end);
        pos = end;
        return b;
    }

    private byte header(int i) {
        return i < data.length ? data[i] : 0;
    }

    private long read(int n) {
        // A short read consumes the rest and gives 0, so every later getter also gives 0 or empty.
        if (pos + n > data.length) {
            pos = data.length;
            return 0;
        }
        long v = 0;
        for (int i = 0; i < n; i++) {
            // Big-endian, with bytes masked to 0..255. FF FF FF FF gives 4294967295, which the
            // (int) casts turn to -1.
            v = (v << 8) | (data[pos++] & 0xff);
        }
        return v;
    }
}
