// Stand-in for the platform's frame reader: reads what ByteBuilderUtil writes; reading past the end throws.
package rogo.iot.module.utils;

public class ByteReaderUtil {

    private byte[] data = new byte[0];
    private int pos;

    public void init(byte[] data) {
        this.data = data == null ? new byte[0] : data;
        pos = 0;
    }

    public byte readByte() {
        if (pos >= data.length) throw new IndexOutOfBoundsException("end of data at " + pos);
        return data[pos++];
    }

    public int readShort() {
        byte b0 = readByte();
        return ByteUtil.getUShort(b0, readByte());
    }

    public String readHexWithShortSize() {
        int n = readShort();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(ByteUtil.byteToHex(readByte()));
        return sb.toString();
    }

    public int[] readShortsWithShortSize() {
        int[] values = new int[readShort()];
        for (int i = 0; i < values.length; i++) values[i] = readShort();
        return values;
    }
}
