// Stand-in for a zigbee/RF gateway on the local network: the LAN device stand-in that also answers gateway frames (ping, pairing, addresses, unpairing) and reports the devices that join while its pairing is open.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import rogo.iot.module.utils.ByteUtil;

/**
 * Gateway frames: byte 1 d0, byte 2 the command, the items start with the gateway's eid (another eid
 * is REFUSED). 01 ping: answered 1 when no pairing is open (it can pair now), else 0. 02 pairing start
 * {radio type, seconds, mode}: opens pairing of that radio for the seconds given, answering 1, or 2
 * when one was open (it is replaced). 03 pairing stop: closes it (REFUSED when none is open). 04
 * address: allocates the next address. 05 unpair {radio type, address}: forgets that device (REFUSED
 * when it has none). The answer's body is that one int. join() is a device joining: while a pairing
 * of its radio is open it gets the next address and is reported under the pairing's sequence id, to
 * the port that opened it: 11 {ieee text, model id text, address} when its model name is one the
 * gateway identifies, else 12 {ieee bytes, name text, manufacturer text} (texts: 2-byte length, UTF-8).
 */
public class GatewayStandIn extends LanDeviceStandIn {
    private final int eid;
    private final byte[] idBytes;
    private final Map<String, String> models = new HashMap<>();
    private final Map<Integer, Integer> paired = new HashMap<>(); // address -> radio type
    private int lastAddress, radio, pairingSeq, sdkPort;
    private long pairingUntil;

    public GatewayStandIn(String id, int eid) {
        super(id, eid);
        this.eid = eid;
        this.idBytes = ByteUtil.hexToBytes(id);
    }

    /** Devices whose model name is name are identified as the product modelId. */
    public synchronized GatewayStandIn identify(String name, String modelId) {
        models.put(name, modelId);
        return this;
    }

    /** The device's answer to a gateway frame. */
    @Override
    protected synchronized int answerOther(byte[] frame, ByteBuffer in, ByteArrayOutputStream out) throws IOException {
        if (frame[1] != (byte) 0xd0) return UNSUPPORTED;
        if (in.getInt() != eid) return REFUSED;
        int result = 0;
        switch (frame[2]) {
            case 1:
                result = pairing() ? 0 : 1;
                break;
            case 2:
                result = pairing() ? 2 : 1;
                radio = in.getInt();
                pairingUntil = System.currentTimeMillis() + in.getInt() * 1000L;
                pairingSeq = ByteUtil.getUShort(frame[7], frame[8]);
                sdkPort = ByteUtil.getUShort(frame[5], frame[6]);
                break;
            case 3:
                if (!pairing()) return REFUSED;
                pairingUntil = 0;
                break;
            case 4:
                result = ++lastAddress;
                break;
            case 5:
                int type = in.getInt();
                if (!paired.remove(in.getInt(), type)) return REFUSED;
                break;
            default:
                return UNSUPPORTED;
        }
        new DataOutputStream(out).writeInt(result);
        return 0;
    }

    /** A device of this radio type joins; false (nothing reported) when no pairing of that radio is open. */
    public boolean join(int radioType, String ieeeHex, String name, String manufacturer) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        synchronized (this) {
            if (!pairing() || radioType != radio) return false;
            paired.put(++lastAddress, radioType);
            String model = models.get(name);
            out.write(new byte[]{0x0a, (byte) 0xd0, (byte) (model != null ? 0x11 : 0x12), 0, 0});
            out.writeShort(port());
            out.writeShort(pairingSeq);
            out.write(new byte[]{0, (byte) idBytes.length});
            out.write(idBytes);
            if (model != null) {
                text(out, ieeeHex.getBytes(StandardCharsets.UTF_8));
                text(out, model.getBytes(StandardCharsets.UTF_8));
                out.writeInt(lastAddress);
            } else {
                text(out, ByteUtil.hexToBytes(ieeeHex));
                text(out, name.getBytes(StandardCharsets.UTF_8));
                text(out, manufacturer.getBytes(StandardCharsets.UTF_8));
            }
        }
        send(InetAddress.getLoopbackAddress(), sdkPort, frame.toByteArray());
        return true;
    }

    private boolean pairing() {
        return System.currentTimeMillis() < pairingUntil;
    }

    private static void text(DataOutputStream out, byte[] b) throws IOException {
        out.writeShort(b.length);
        out.write(b);
    }
}
