// Stand-in for a Wi-Fi device on the local network: registers "01_<id>" in the in-process mDNS registry, takes the SDK's frames over TCP on a loopback address of its own (127.0.0.2, 127.0.0.3, ...), keeps and applies its attribute values and answers each frame.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.utils.ByteUtil;

/**
 * Reads frames as MsgBlockBuilder lays them out: bytes 1-2 the kind, 3-4 two values, 5-6 the port to
 * answer to, 7-8 the sequence id, 10 the length of the sender's body, then that body and the items
 * (int: 4 bytes; int array: a 2-byte count, then ints). The kinds RogoServiceCore's senders write:
 * 01 00 element command {values, target eid, address type, elements}: values {attribute, value...}
 * are kept for each element; 0f 40 command by eid {eid, element, values}; 04 70/71/72 locate, self
 * test, factory self test {eid, element}; f0 e0 node query {eid, values} and c0 01 state query (the
 * element in bytes 3-4), answered with the state; 01 05 sensor log ping {eid, company, from, to,
 * attribute (0: all)}. The reply: bytes 0-4 as received, 5-6 its own port, 7-8 the sequence id, 9
 * the error code, 10 the length of its id, its id bytes, then for a query, a command or a self test
 * (not a locate) one int array {element, attribute, value...} per value its elements keep, for a
 * log ping one {time, attribute, value...} per reading it holds in the range. A frame for another
 * eid or for an element it does not have is refused with REFUSED and changes nothing; a kind it does
 * not know gets UNSUPPORTED.
 */
public class LanDeviceStandIn {
    public static final int REFUSED = 1, UNSUPPORTED = 2;
    private static final AtomicInteger hosts = new AtomicInteger(1);

    private final String id, host;
    private final byte[] idBytes;
    private final int eid;
    private final Map<Integer, Map<Integer, int[]>> elements = new TreeMap<>();
    private final List<int[]> readings = new ArrayList<>();
    private volatile boolean mute;
    private ServerSocket server;
    private String serviceType;

    /** id: the device's uuid, in hex (the reply carries its bytes and the SDK reads them back as hex). */
    public LanDeviceStandIn(String id, int eid, int... elementIds) {
        this.id = id;
        this.idBytes = ByteUtil.hexToBytes(id);
        if (idBytes == null) throw new IllegalArgumentException("id must be hex: " + id);
        this.eid = eid;
        int n = hosts.incrementAndGet();
        this.host = "127.0." + (n >> 8 & 255) + "." + (n & 255);
        for (int elm : elementIds) elements.put(elm, new TreeMap<>());
    }

    /** Listens on its own address and registers "01_<id>" there under serviceType (the location's service name). */
    public synchronized void start(String serviceType) throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName(host));
        this.serviceType = serviceType;
        ServerSocket s = server;
        Thread t = new Thread(() -> serve(s), "LanDeviceStandIn-" + id);
        t.setDaemon(true);
        t.start();
        IoTMDnsDiscoveryHandler.registerService(serviceType, new IoTMDnsServiceInfo("01_" + id, host, s.getLocalPort()));
    }

    public synchronized void stop() throws IOException {
        IoTMDnsDiscoveryHandler.unregisterService(serviceType, "01_" + id);
        server.close();
    }

    /** When mute, frames are still received and applied but not answered. */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /** What changes on the device itself (a button, a sensor): keeps values {attribute, value...} for the element. */
    public synchronized void setValues(int element, int... values) {
        elements.get(element).put(values[0], values.clone());
    }

    /** A reading of its sensor log: {attribute, value...} at time. */
    public synchronized void addReading(int time, int... values) {
        int[] r = new int[values.length + 1];
        r[0] = time;
        System.arraycopy(values, 0, r, 1, values.length);
        readings.add(r);
    }

    /** The values kept for the attribute of the element ({attribute, value...}), null when none. */
    public synchronized int[] getValues(int element, int attribute) {
        Map<Integer, int[]> attrs = elements.get(element);
        return attrs == null ? null : attrs.get(attribute);
    }

    private void serve(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                byte[] frame = s.getInputStream().readAllBytes();
                if (frame.length < 11) continue;
                byte[] reply = answer(frame);
                if (!mute) send(s.getInetAddress(), ByteUtil.getUShort(frame[5], frame[6]), reply);
            } catch (IOException e) {
                if (!server.isClosed()) ILogR.E("LanDeviceStandIn", id, e);
            }
        }
    }

    private synchronized byte[] answer(byte[] frame) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(frame);
        in.position(Math.min(frame.length, 11 + (frame[10] & 0xff)));
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        int error;
        try {
            switch (ByteUtil.getUShort(frame[1], frame[2])) {
                case 0x0100: {
                    int[] values = ints(in);
                    int target = in.getInt();
                    in.get();
                    int[] elms = ints(in);
                    error = apply(target, elms, values);
                    for (int i = 0; error == 0 && i < elms.length; i++) writeState(state, elms[i]);
                    break;
                }
                case 0x0f40: {
                    int target = in.getInt();
                    int elm = in.getInt();
                    error = apply(target, new int[]{elm}, ints(in));
                    if (error == 0) writeState(state, elm);
                    break;
                }
                case 0x0470:
                case 0x0471:
                case 0x0472: {
                    int target = in.getInt(), elm = in.getInt();
                    error = target == eid && elements.containsKey(elm) ? 0 : REFUSED;
                    if (error == 0 && frame[2] != 0x70) writeState(state, elm);
                    break;
                }
                case 0x0105: {
                    int target = in.getInt();
                    in.getInt(); // company
                    int from = in.getInt(), to = in.getInt(), attribute = in.getInt();
                    error = target == eid ? 0 : REFUSED;
                    DataOutputStream out = new DataOutputStream(state);
                    for (int[] r : error == 0 ? readings : new ArrayList<int[]>()) {
                        if (r[0] < from || r[0] > to || (attribute != 0 && r[1] != attribute)) continue;
                        out.writeShort(r.length);
                        for (int v : r) out.writeInt(v);
                    }
                    break;
                }
                case 0xf0e0:
                    error = in.getInt() == eid ? 0 : REFUSED;
                    if (error == 0) writeState(state, null);
                    break;
                case 0xc001:
                    int elm = ByteUtil.getUShort(frame[3], frame[4]);
                    error = elements.containsKey(elm) ? 0 : REFUSED;
                    if (error == 0) writeState(state, elm);
                    break;
                default:
                    error = answerOther(frame, in, state);
            }
        } catch (BufferUnderflowException e) {
            error = UNSUPPORTED;
        }
        ByteBuffer out = ByteBuffer.allocate(11 + idBytes.length + state.size());
        out.put(frame, 0, 5).putShort((short) server.getLocalPort()).put(frame[7]).put(frame[8]);
        out.put((byte) error).put((byte) idBytes.length).put(idBytes).put(state.toByteArray());
        return out.array();
    }

    /** Keeps values ({attribute, value...}) for each element, or refuses the lot. */
    private int apply(int target, int[] elms, int[] values) {
        if (target != eid || values.length == 0 || elms.length == 0) return REFUSED;
        for (int elm : elms) {
            if (!elements.containsKey(elm)) return REFUSED;
        }
        for (int elm : elms) elements.get(elm).put(values[0], values.clone());
        return 0;
    }

    /** The kept values of one element (every element when elm is null). */
    private void writeState(ByteArrayOutputStream state, Integer elm) throws IOException {
        DataOutputStream out = new DataOutputStream(state);
        for (Map.Entry<Integer, Map<Integer, int[]>> e : elements.entrySet()) {
            if (elm != null && !elm.equals(e.getKey())) continue;
            for (int[] values : e.getValue().values()) {
                out.writeShort(values.length + 1);
                out.writeInt(e.getKey());
                for (int v : values) out.writeInt(v);
            }
        }
    }

    private static int[] ints(ByteBuffer in) {
        int[] a = new int[in.getShort() & 0xffff];
        for (int i = 0; i < a.length; i++) a[i] = in.getInt();
        return a;
    }

    /** A frame of a kind not listed above (in: past the sender's body; out: the reply's body); the error code. */
    protected int answerOther(byte[] frame, ByteBuffer in, ByteArrayOutputStream out) throws IOException {
        return UNSUPPORTED;
    }

    /** The TCP port it listens on. */
    protected int port() {
        return server.getLocalPort();
    }

    /** From its own address: the SDK keys a device's port by the address a frame comes from. */
    protected void send(InetAddress address, int port, byte[] reply) throws IOException {
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress(server.getInetAddress(), 0));
            s.connect(new InetSocketAddress(address, port), 3000);
            OutputStream os = s.getOutputStream();
            os.write(reply);
        }
    }
}
