/*
 * Defines integer and byte code constants and keeps a payload array, with helpers that print a
 * payload or any byte array as lowercase hex on standard output. Nothing in this class reads the
 * constants or assigns the payload; getPayload hands back the stored array as it is.
 */
package jalvelix;

/**
 * protocol code constants and payload debug helpers
 */
public class ProtocolConstants {

    /**
     * intCodeB through intCodeM run from 0 to 11 with no gaps, one value each.
     */
    public static final int intCodeB = 0;

    public static final int intCodeC = 1;

    public static final int intCodeD = 2;

    public static final int intCodeE = 3;

    public static final int intCodeF = 4;

    public static final int intCodeG = 5;

    public static final int intCodeH = 6;

    public static final int intCodeI = 7;

    public static final int intCodeJ = 8;

    public static final int intCodeK = 9;

    public static final int intCodeL = 10;

    public static final int intCodeM = 11;

    /**
     * The byte codes are listed in rising order except byteCodeAO (0xcb), which follows 0xd2, and
     * the values skip numbers, such as 8 between byteCodeT and byteCodeU.
     */
    public static final byte byteCodeN = 1;
    public static final byte byteCodeO = 2;
    public static final byte byteCodeP = 3;
    public static final byte byteCodeQ = 4;
    public static final byte byteCodeR = 5;
    public static final byte byteCodeS = 6;
    public static final byte byteCodeT = 7;

    public static final byte byteCodeU = 9;
    public static final byte byteCodeV = 10;
    public static final byte byteCodeW = 11;
    public static final byte byteCodeX = 0x20;
    public static final byte byteCodeY = 0x21;
    public static final byte byteCodeZ = 0x22;

    public static final byte byteCodeCapA = 0x25;
    public static final byte byteCodeCapB = 0x40;
    /**
     * From here to byteCodeCapZ the values are written in decimal rather than hex; byteCodeCapC,
     * 65, is 0x41.
     */
    public static final byte byteCodeCapC = 65;
    public static final byte byteCodeCapD = 66;
    public static final byte byteCodeCapE = 67;
    public static final byte byteCodeCapF = 68;
    public static final byte byteCodeCapG = 69;
    public static final byte byteCodeCapH = 70;
    public static final byte byteCodeCapI = 71;
    public static final byte byteCodeCapJ = 72;
    public static final byte byteCodeCapK = 80;
    public static final byte byteCodeCapL = 81;
    public static final byte byteCodeCapM = 82;
    public static final byte byteCodeCapN = 83;
    public static final byte byteCodeCapO = 84;
    public static final byte byteCodeCapP = 87;
    public static final byte byteCodeCapQ = 88;
    public static final byte byteCodeCapR = 90;
    public static final byte byteCodeCapS = 91;
    public static final byte byteCodeCapT = 93;
    public static final byte byteCodeCapU = 94;
    public static final byte byteCodeCapV = 95;
    public static final byte byteCodeCapW = 96;
    public static final byte byteCodeCapX = 97;
    public static final byte byteCodeCapY = 98;
    public static final byte byteCodeCapZ = 100;

    public static final byte byteCodeAa = 0x65;
    public static final byte byteCodeAb = 0x6a;

    public static final byte byteCodeAc = 0x70;
    public static final byte byteCodeAd = 0x71;
    public static final byte byteCodeAe = 0x72;

    public static final byte byteCodeAf = 0x7a;
    public static final byte byteCodeAg = 0x7b;
    public static final byte byteCodeAh = 0x7c;
    public static final byte byteCodeAi = 0x7d;
    public static final byte byteCodeAj = 0x7e;
    public static final byte byteCodeAk = 0x7f;

    /**
     * Values from 0x80 up do not fit a signed byte, so the cast stores them as negative numbers:
     * 0x80 becomes -128 and 0xe1 becomes -31. To compare one with an int read as 0 to 255, mask
     * the byte with 0xff first.
     */
    public static final byte byteCodeAl = (byte) 0x80;
    public static final byte byteCodeAm = (byte) 0x81;
    public static final byte byteCodeAn = (byte) 0x82;
    public static final byte byteCodeAo = (byte) 0x83;
    public static final byte byteCodeAp = (byte) 0x84;
    public static final byte byteCodeAq = (byte) 0x85;
    public static final byte byteCodeAr = (byte) 0x86;
    public static final byte byteCodeAs = (byte) 0x87;
    public static final byte byteCodeAt = (byte) 0x88;
    public static final byte byteCodeAu = (byte) 0x8a;
    public static final byte byteCodeAv = (byte) 0x8b;
    public static final byte byteCodeAw = (byte) 0x8d;
    public static final byte byteCodeAx = (byte) 0x8e;
    public static final byte byteCodeAy = (byte) 0x8f;
    public static final byte byteCodeAz = (byte) 0x90;
    public static final byte byteCodeAA = (byte) 0x91;
    public static final byte byteCodeAB = (byte) 0x93;
    public static final byte byteCodeAC = (byte) 0x96;
    public static final byte byteCodeAD = (byte) 0x97;

    public static final byte byteCodeAE = (byte) 0xbf;

    public static final byte byteCodeAF = (byte) 0xc0;
    public static final byte byteCodeAG = (byte) 0xc1;
    public static final byte byteCodeAH = (byte) 0xc2;

    public static final byte byteCodeAI = (byte) 0xc7;
    public static final byte byteCodeAJ = (byte) 0xc8;
    public static final byte byteCodeAK = (byte) 0xca;


    public static final byte byteCodeAL = (byte) 0xd0;
    public static final byte byteCodeAM = (byte) 0xd1;
    public static final byte byteCodeAN = (byte) 0xd2;
    public static final byte byteCodeAO = (byte) 0xcb;

    public static final byte byteCodeAP = (byte) 0xe0;
    public static final byte byteCodeAQ = (byte) 0xe1;

    /**
     * No code in this class assigns it, so getPayload and debugPrintPayload see null until a
     * subclass sets it.
     */
    protected byte[] lastPayload;



    /**
     * prints the payload as hex
     */
    public void debugPrintPayload() {
        // A null payload prints nothing; an empty one prints only the label.
        if (lastPayload != null) {
            String str = "";
            for (byte b : lastPayload) {
                // %02x prints a byte as its unsigned value, two characters per byte, so -128
                // prints as 80 and 5 as 05.
                str += String.format("%02x", b);
            }

            System.out.println("debugPayload1:" + str);
        }
    }

    /**
     * Uses the same hex format as debugPrintPayload, but takes any array, prints the debugPayload2
     * label and needs no instance.
     */
    public static void debugPrintBytes(byte[] bytes) {
        if (bytes != null) {
            String str = "";
            for (byte b : bytes) {
                str += String.format("%02x", b);
            }

            System.out.println("debugPayload2:" + str);
        }
    }


    /**
     * Returns the stored array itself rather than a copy, so changes the caller makes show up in
     * later prints.
     */
    public byte[] getPayload() {
        return lastPayload;
    }
}
