package jalvelix;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import rogo.iot.module.utils.ByteUtil;

/**
 * Appends body items to the frame at offset, growing lastPayload so that it always ends at
 * offset. Numbers are big-endian. Items: int = 4 bytes; timestamp = 8 bytes; string = 2-byte
 * length + UTF-8; bytes = 2-byte length + bytes; int array = 2-byte count + ints; raw bytes are
 * written as they are. MsgBlockParser reads the items back in the same order.
 */
public abstract class BaseMsgBuilder {
    /**
     * Starts at 11 bytes and grows only when an item runs past the end.
     */
    protected byte[] lastPayload = new byte[11];
    protected int offset;

    public abstract byte[] finish();

    /** Starts a short frame: bytes 0-2 the codes, 3-4 the values (zero), items from byte 5. */
    public abstract BaseMsgBuilder begin(byte a, byte b, byte c);

    /** A short frame whose value bytes 3-4 carry the sequence, as setValue16 writes it. */
    public void beginWithFlag(byte a, byte b, byte c, int seq) {
        begin(a, b, c);
        // Overwrites the zero value bytes begin wrote, so it must come after begin.
        lastPayload[3] = ByteUtil.getUShortB0(seq);
        lastPayload[4] = ByteUtil.getUShortB1(seq);
    }

    public BaseMsgBuilder setValues(int[] v) {
        addIntArray(v);
        return this;
    }

    /** int id, one byte address type, int array of targets. */
    public void setTarget(int id, int addrType, int[] targets) {
        putInt(id);
        // Only the low byte of addrType is written: 0x1FF writes ff.
        write(addrType, 1);
        addIntArray(targets);
    }

    public void setSensorPing(int id, int companyId, int radioType, int mac, int cmd) {
        putPair(id, companyId);
        putPair(radioType, mac);
        putInt(cmd);
    }

    public BaseMsgBuilder setEidValue(int eid, int port) {
        putPair(eid, port);
        return this;
    }

    public BaseMsgBuilder setDeviceId(int id) {
        putInt(id);
        return this;
    }

    public void addEid(int eid) {
        putInt(eid);
    }

    public void addString(String s) {
        putString(s);
    }

    public void addIrCode(String s) {
        putString(s);
    }

    public void addIrAction(String s) {
        putString(s);
    }

    public void addBytes(byte[] b) {
        putBytes(b);
    }

    public void addIntArray(int[] a) {
        int n = a == null ? 0 : a.length;
        // A null array writes count 0 and no ints. E.g. {1, 2} gives 00 02 00 00 00 01 00 00 00
        // 02.
        write(n, 2);
        for (int i = 0; i < n; i++) {
            putInt(a[i]);
        }
    }

    public void putPair(int a, int b) {
        putInt(a);
        putInt(b);
    }

    /** int id, int device type, int array of attributes. */
    public void putElement(int id, int devType, int[] attrs) {
        putPair(id, devType);
        addIntArray(attrs);
    }

    public void putTimestamp(long ms) {
        write(ms, 8);
    }

    public void putName(String s) {
        putString(s);
    }

    public void putText(String s) {
        putString(s);
    }

    public void putMacString(String s) {
        putString(s);
    }

    /** The hex MAC as bytes, e.g. "a4c138" gives the bytes a4 c1 38. */
    public void putMacHex(String hex) {
        putBytes(ByteUtil.hexToBytes(hex));
    }

    public void putDeviceInfo(int eid, int eid2, String modelId, String fwVersion, int manufacturer,
                              int devType, int elementCount, int code) {
        putPair(eid, eid2);
        putString(modelId);
        putString(fwVersion);
        putPair(manufacturer, devType);
        putPair(elementCount, code);
    }

    /** One byte type, one byte flag (1 or 0), then the key as bytes. */
    public void putKey(byte type, boolean flag, byte[] key) {
        write(type, 1);
        write(flag ? 1 : 0, 1);
        putBytes(key);
    }

    public void putRaw(byte[] b) {
        // b must not be null here, unlike in putBytes.
        grow(b.length);
        System.arraycopy(b, 0, lastPayload, offset, b.length);
        offset += b.length;
    }

    public void putString(String s) {
        // A null string is written as length 0, the same as "".
        putBytes(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8));
    }

    public void putBytes(byte[] b) {
        if (b == null) b = new byte[0];
        write(b.length, 2);
        putRaw(b);
    }

    public void putInt(int v) {
        write(v, 4);
    }

    /**
     * The high byte goes first: write(0x01020304, 4) gives 01 02 03 04. For n below 8 the higher
     * bytes are dropped.
     */
    private void write(long v, int n) {
        grow(n);
        for (int i = n - 1; i >= 0; i--) {
            lastPayload[offset++] = (byte) (v >> (8 * i));
        }
    }

    private void grow(int n) {
        if (offset + n > lastPayload.length) {
            // Grows to exactly the size needed, so every write past the end copies the array.
            lastPayload = Arrays.copyOf(lastPayload, offset + n);
        }
    }
}
