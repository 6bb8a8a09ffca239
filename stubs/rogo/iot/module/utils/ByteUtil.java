// Stand-in for the platform's byte helpers: big-endian conversions and hex, B0 is the high byte.
package rogo.iot.module.utils;

import java.security.SecureRandom;

public class ByteUtil {

    private static final SecureRandom random = new SecureRandom();

    public static String bytesToHex(byte[] b) {
        if (b == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static String byteToHex(byte b) {
        return String.format("%02x", b);
    }

    /** Returns null for null, odd-length or non-hex input. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    /** b0 is the high byte, as getUShortB0 writes it. */
    public static int getUShort(byte b0, byte b1) {
        return (b0 & 0xff) << 8 | (b1 & 0xff);
    }

    public static int getUShort(byte[] b) {
        return getUShort(b[0], b[1]);
    }

    public static int getUByte2Int(byte b) {
        return b & 0xff;
    }

    public static byte getUByte(int v) {
        return (byte) v;
    }

    public static byte getUShortB0(int v) {
        return (byte) (v >> 8);
    }

    public static byte getUShortB1(int v) {
        return (byte) v;
    }

    public static byte[] intToBytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static byte[] longToBytes(long v) {
        byte[] out = new byte[8];
        for (int i = 7; i >= 0; i--, v >>= 8) out[i] = (byte) v;
        return out;
    }

    /** Sum of all bytes, modulo 256. */
    public static byte getCheckSum(byte[] b) {
        int sum = 0;
        if (b != null) for (byte x : b) sum += x & 0xff;
        return (byte) sum;
    }

    public static byte[] randomBytes(int n) {
        byte[] out = new byte[n];
        random.nextBytes(out);
        return out;
    }

    public static String getShortHex(int v) {
        return String.format("%04x", v & 0xffff);
    }
}
