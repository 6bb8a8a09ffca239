/*
 * Holds the one-byte type codes that CommandFrameBuilder writes first in a frame and FrameParser
 * switches on.
 */
package jalvelix;

/**
 * frame type bytes written first in a command frame
 */
public class CommandCodes {

    public static final byte opReadOne = 0x01;

    public static final byte opReadTwo = 0x02;

    public static final byte opReadThree = 0x03;
    /**
     * Shares 0x03 with opReadThree, so the parser reads a frame starting with it through the
     * opReadThree branch.
     */
    public static final byte opWriteThree = 0x03;

    public static final byte opWriteSix = 0x06;

    public static final byte opSetSixteen = 0x10;

    public static final byte opSetSeventeenA = 0x11;

    public static final byte opSetSeventeenB = 0x11;

    public static final byte opSetSeventeenC = 0x11;

    public static final byte opSetSeventeenD = 0x11;

    public static final byte opSetSeventeenE = 0x11;
}
