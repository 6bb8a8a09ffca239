/*
 * Walks a command frame field by field in the layout CommandFrameBuilder writes, with the leading
 * type byte choosing which fields to read. One ByteReaderUtil is reused and re-initialised on each
 * call, and parseFrame takes no lock.
 */
package jalvelix;

import rogo.iot.module.utils.ByteReaderUtil;

/**
 * reads command frames; the read values are not kept
 */
public class FrameParser {

    private ByteReaderUtil reader;

    public FrameParser()
    {
        reader = new ByteReaderUtil();
    }

    /**
     * parse the frame data
     * @param frameData
     */
    public void parseFrame(byte[] frameData)
    {
        reader.init(frameData);

        // first byte is the frame type
        try {
            byte frameType = reader.readByte();

            switch (frameType) {
                case CommandCodes.opReadOne:
                    reader.readHexWithShortSize();
                    reader.readShortsWithShortSize();
                    reader.readShortsWithShortSize();
                    break;
                case CommandCodes.opReadTwo:
                    reader.readHexWithShortSize();
                    reader.readShortsWithShortSize();
                    reader.readShort();
                    break;
                // opWriteThree has this same value, and Java switch labels must be distinct, so
                // frames of either code take this branch.
                case CommandCodes.opReadThree:
                    reader.readHexWithShortSize();
                    reader.readShortsWithShortSize();
                    reader.readShort();
                    break;
                case CommandCodes.opWriteSix:
                    reader.readHexWithShortSize();
                    break;
                // Types 0x10 and 0x11 and any other byte read nothing beyond the type byte.
                default:
                    break;
            }
        }catch(Exception ex){
            // malformed frames are ignored
        }
    }
}
