package jalvelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import rogo.iot.module.utils.ByteReaderUtil;
import rogo.iot.module.utils.ByteUtil;

class FrameRulesTest {

    @Test
    void commandFrameIsReadBackInFrameParserOrder() {
        CommandFrameBuilder builder = new CommandFrameBuilder();
        byte[] frame = builder.buildProtocolFrame("a1b2c3", new int[]{1, 300}, new int[]{7});
        new FrameParser().parseFrame(frame);

        ByteReaderUtil reader = new ByteReaderUtil();
        reader.init(frame);
        assertEquals(CommandCodes.opReadOne, reader.readByte());
        assertEquals("a1b2c3", reader.readHexWithShortSize());
        assertArrayEquals(new int[]{1, 300}, reader.readShortsWithShortSize());
        assertArrayEquals(new int[]{7}, reader.readShortsWithShortSize());

        byte[] type2 = builder.buildFrameType2("ff", new int[]{5}, 42);
        reader.init(type2);
        assertEquals(CommandCodes.opReadTwo, reader.readByte());
        assertEquals("ff", reader.readHexWithShortSize());
        assertArrayEquals(new int[]{5}, reader.readShortsWithShortSize());
        assertEquals(42, reader.readShort());
    }

    @Test
    void sequencedMessageIsReadBackByMsgBlockParser() {
        MsgBlockBuilder builder = new MsgBlockBuilder((byte) 15);
        builder.startMsg((byte) 10, (byte) -16, (byte) -61, 513).setValuePair(30, 0);
        builder.addEid(4660);
        builder.addString("spotify-1");
        builder.setValues(new int[]{1, 2, 70000});
        byte[] frame = builder.finish();

        assertEquals(513, ByteUtil.getUShort(frame[7], frame[8]));
        assertEquals(15, frame[9]);
        int bodyStart = 11 + frame[10];
        assertArrayEquals(ByteUtil.intToBytes(4660), java.util.Arrays.copyOfRange(frame, bodyStart, bodyStart + 4));
        MsgBlockParser parser = new MsgBlockParser();
        parser.parse(frame, bodyStart + 4);
        assertEquals((byte) -16, parser.getMsgType());
        assertEquals((byte) -61, parser.getMsgCmd());
        assertEquals(30, parser.getByte1());
        assertEquals("spotify-1", parser.getText());
        assertArrayEquals(new int[]{1, 2, 70000}, parser.getIntArray());
    }

    @Test
    void shortMessageKeepsItsFiveByteHeader() {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        builder.begin((byte) 12, (byte) 15, (byte) 2);
        builder.addString("wifi");
        byte[] frame = builder.finish();
        MsgBlockParser parser = new MsgBlockParser();
        parser.parse(frame);
        assertEquals(15, parser.getMsgType());
        assertEquals(2, parser.getMsgCmd());
        assertEquals("wifi", parser.getText());
        assertEquals(0, parser.getLength() - 6);
    }
}
