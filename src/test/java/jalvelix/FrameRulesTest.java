/*
 * Builds frames with CommandFrameBuilder and MsgBlockBuilder and reads them back field by field.
 * ByteReaderUtil decodes the command frames in the order a parser takes, and the message frame is
 * checked at fixed byte offsets.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import rogo.iot.module.utils.ByteReaderUtil;
import rogo.iot.module.utils.ByteUtil;

class FrameRulesTest {

    @Test
    void commandFrameIsReadBackInFrameParserOrder() {
        CommandFrameBuilder builder = new CommandFrameBuilder();
        // The frame holds an op byte, then the hex id with a short length before it, then two
        // short arrays, each led by its own short count. The reads below must keep that order or
        // every later field is misaligned.
        byte[] frame = builder.buildProtocolFrame("a1b2c3", new int[]{1, 300}, new int[]{7});

        ByteReaderUtil reader = new ByteReaderUtil();
        reader.init(frame);
        assertEquals(CommandCodes.opReadOne, reader.readByte());
        assertEquals("a1b2c3", reader.readHexWithShortSize());
        assertArrayEquals(new int[]{1, 300}, reader.readShortsWithShortSize());
        assertArrayEquals(new int[]{7}, reader.readShortsWithShortSize());

        // A type-2 frame ends with a bare short (42) where a type-1 frame has a second counted
        // array.
        byte[] type2 = builder.buildFrameType2("ff", new int[]{5}, 42);
        reader.init(type2);
        assertEquals(CommandCodes.opReadTwo, reader.readByte());
        assertEquals("ff", reader.readHexWithShortSize());
        assertArrayEquals(new int[]{5}, reader.readShortsWithShortSize());
        assertEquals(42, reader.readShort());
    }

    @Test
    void sequencedMessageHeaderCarriesSequenceSenderAndEid() {
        MsgBlockBuilder builder = new MsgBlockBuilder((byte) 15);
        builder.startMsg((byte) 10, (byte) -16, (byte) -61, 513).setValuePair(30, 0);
        builder.addEid(4660);
        byte[] frame = builder.finish();

        // Bytes 7 and 8 carry the sequence 513 as an unsigned short, and byte 9 carries the byte
        // given to the builder's constructor.
        assertEquals(513, ByteUtil.getUShort(frame[7], frame[8]));
        assertEquals(15, frame[9]);
        // Byte 10 is a length that the body skips. The eid's four bytes therefore start at 11 plus
        // that value.
        int bodyStart = 11 + frame[10];
        assertArrayEquals(ByteUtil.intToBytes(4660), Arrays.copyOfRange(frame, bodyStart, bodyStart + 4));
    }
}
