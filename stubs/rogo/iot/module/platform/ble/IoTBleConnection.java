// Stand-in for the host platform's BLE GATT client: connects to the simulated peripherals in range on the in-process medium, callbacks in order on one GATT thread.
package rogo.iot.module.platform.ble;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.ble.callback.IoTBleConnectionCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleGattCharacteristic;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.entity.IoTBleDevice;

/**
 * Connection states reported as IoTBleConnectionCallback names them: 2 connected, 11 services
 * found, 20 the connection failed (no peripheral with that mac in range). close() ends the link
 * without a callback, and nothing of it is reported after that.
 */
public class IoTBleConnection implements IoTBleConnectionHandler {

    /** The largest MTU the simulated peripherals accept. */
    public static final int MTU = 247;
    public static final UUID CCCD = IoTBleServer.CCCD;

    /** A GATT server on the medium, as a central sees it. */
    public interface Peripheral {
        String getMac();

        boolean hasCharacteristic(UUID service, UUID characteristic);

        /** A central connected (true) or left (false). */
        void onLink(boolean up);

        /** A write of the connected central; notify(characteristic, value) answers it while the central listens. */
        void onWrite(UUID characteristic, byte[] value, BiConsumer<UUID, byte[]> notify);
    }

    private static final Map<String, Peripheral> inRange = new ConcurrentHashMap<>();
    private static final ExecutorService gatt = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IoTBleConnection");
        t.setDaemon(true);
        return t;
    });

    private volatile Link link;

    /** The peripheral can be connected to until outOfRange. */
    public static void inRange(Peripheral p) {
        inRange.put(p.getMac(), p);
    }

    public static void outOfRange(Peripheral p) {
        inRange.remove(p.getMac(), p);
    }

    private static final class Link {
        final IoTBleConnectionCallback cb;
        final String mac;
        volatile Peripheral peer;
        volatile boolean cccd, notifyEnabled;

        Link(String mac, IoTBleConnectionCallback cb) {
            this.mac = mac;
            this.cb = cb;
        }
    }

    private static final class Characteristic extends IoTBleGattCharacteristic {
        final UUID uuid;

        Characteristic(UUID uuid) {
            this.uuid = uuid;
        }
    }

    @Override
    public void connect(IoTBleDevice device, IoTBleConnectionCallback cb) {
        Link l = link = new Link(device.getMac(), cb);
        post(l, () -> {
            Peripheral p = inRange.get(l.mac);
            if (p == null) {
                cb.onConnectionStateChange(20);
            } else {
                l.peer = p;
                p.onLink(true);
                cb.onConnectionStateChange(2);
            }
        });
    }

    @Override
    public void close() {
        Link l = link;
        link = null;
        if (l != null && l.peer != null) {
            l.peer.onLink(false);
        }
    }

    @Override
    public void requestMtu(int mtu) {
        Link l = link;
        post(l, () -> l.cb.onMtuSize(Math.min(mtu, MTU)));
    }

    @Override
    public void discoveryService() {
        Link l = link;
        post(l, () -> l.cb.onConnectionStateChange(11));
    }

    /** Null when not connected or the peripheral has no such characteristic. */
    @Override
    public IoTBleGattCharacteristic getBleCharacteristics(UUID service, UUID characteristic) {
        Link l = link;
        return l != null && l.peer != null && l.peer.hasCharacteristic(service, characteristic) ? new Characteristic(characteristic) : null;
    }

    /** Only the CCCD of an existing characteristic is writable; its write is confirmed with the value written. */
    @Override
    public void enableDescriptor(UUID service, UUID characteristic, UUID descriptor, boolean enable) {
        Link l = link;
        post(l, () -> {
            if (l.peer != null && l.peer.hasCharacteristic(service, characteristic) && descriptor.equals(CCCD)) {
                l.cccd = enable;
                l.cb.onDescriptorWritten(descriptor, new byte[]{(byte) (enable ? 1 : 0), 0});
            }
        });
    }

    /** The client's side of notifications: they arrive once both this and the CCCD are on. */
    @Override
    public void enableCharacteristicNotify(UUID service, UUID characteristic, boolean enable) {
        Link l = link;
        if (l != null) {
            l.notifyEnabled = enable;
        }
    }

    @Override
    public void write(IoTBleGattCharacteristic characteristic, byte[] data) {
        Link l = link;
        if (!(characteristic instanceof Characteristic) || l == null) {
            ILogR.D("IoTBleConnection", "write dropped: not connected or no characteristic");
            return;
        }
        UUID uuid = ((Characteristic) characteristic).uuid;
        byte[] value = data.clone();
        post(l, () -> {
            l.cb.onDataSent(uuid, 0, value);
            l.peer.onWrite(uuid, value, (ch, answer) -> post(l, () -> {
                if (l.cccd && l.notifyEnabled) l.cb.onDataReceived(ch, 0, answer.clone());
            }));
        });
    }

    private void post(Link l, Runnable task) {
        if (l == null) return;
        gatt.execute(() -> {
            if (link == l) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    ILogR.E("IoTBleConnection", "callback failed", e);
                }
            }
        });
    }
}
