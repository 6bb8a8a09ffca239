package jalvelix;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import rogo.iot.module.platform.entity.IoTZigbeeDevice;

/**
 * Base of the events a zigbee gateway reports to a waiting TimedAckCallback, and the gateway frames
 * they come in: MsgBlockBuilder frames of kind GATEWAY (byte 1) with the command in byte 2. The
 * SDK's requests carry the gateway's eid, then ints: PING; PAIR_START {radio type (3 zigbee),
 * seconds, mode}; PAIR_STOP; ADDRESS; UNPAIR {radio type, address}. A reply (same sequence id)
 * carries one int after the sender id: for PING 1 when the gateway can pair now, else 0; for
 * PAIR_START the pairing status (1 opened, 2 it was open and is restarted; 1-3 reach the pairing
 * callbacks); for ADDRESS the address allocated. While a pairing is open the
 * gateway reports each device that joins under the pairing's sequence id: PAIRED {ieee text, model
 * id text, int address} for a model it identifies, else UNKNOWN {ieee bytes, name text,
 * manufacturer text}; UPDATE is the sender reporting itself. Texts and bytes: 2-byte length first.
 */
public abstract class ZigbeeEvent {
    /**
     * 0xd0 does not fit a signed byte, so the cast is needed; the stored value is -48, so compare
     * it with bytes, not ints.
     */
    public static final byte GATEWAY = (byte) 0xd0;
    public static final byte PING = 1, PAIR_START = 2, PAIR_STOP = 3, ADDRESS = 4, UNPAIR = 5,
            PAIRED = 0x11, UNKNOWN = 0x12, UPDATE = 0x13;

    /** The event a gateway frame of this command carries (a successful one), null for a plain reply. */
    static ZigbeeEvent read(byte cmd, String senderId, byte[] data, int start) {
        // Reads big-endian from start to the end of data; a start above data.length throws here,
        // outside the try.
        ByteBuffer in = ByteBuffer.wrap(data, start, data.length - start);
        try {
            switch (cmd) {
                case PING:
                    return new PingResponse(senderId, in.getInt() != 0);
                case UPDATE:
                    return new DeviceUpdateEvent(senderId);
                case PAIRED:
                    // Java evaluates arguments left to right, so the reads come in frame order:
                    // ieee, model id, address.
                    return new PairedEvent(text(in), text(in), in.getInt());
                case UNKNOWN:
                    return new UnknownDeviceEvent(new IoTZigbeeDevice(bytes(in), text(in), text(in)));
                default:
                    return null;
            }
        } catch (BufferUnderflowException e) {
            // A frame cut short gives null, just as a plain reply does.
            return null;
        }
    }

    /** A plain reply's result: its first int, 0 when it has none. */
    static int result(byte[] data, int start) {
        return data.length >= start + 4 ? ByteBuffer.wrap(data, start, 4).getInt() : 0;
    }

    private static byte[] bytes(ByteBuffer in) {
        // The mask reads the length as 0 to 65535, so 0xffff means 65535, not -1.
        byte[] b = new byte[in.getShort() & 0xffff];
        in.get(b);
        return b;
    }

    private static String text(ByteBuffer in) {
        return new String(bytes(in), StandardCharsets.UTF_8);
    }
}
