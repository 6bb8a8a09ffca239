// Stand-in for the host platform's BLE GATT server and advertiser: a GATT table on the in-process medium that simulated centrals find by an advertised service, connect to and write.
package rogo.iot.module.platform.ble;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleServiceBuilder;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;

public class IoTBleServer implements IoTBleServerHandler {

    /** Client Characteristic Configuration (0x2902): bit 0 enables notifications, bit 1 indications. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Android's values: characteristic properties and the descriptor write permission. */
    private static final int WRITE_NO_RESPONSE = 0x04, WRITE = 0x08, NOTIFY = 0x10, INDICATE = 0x20, PERMISSION_WRITE = 0x10;

    private static final Set<IoTBleServer> advertising = new CopyOnWriteArraySet<>();

    private final Map<UUID, Integer> properties = new ConcurrentHashMap<>();
    private final Map<UUID, Set<UUID>> writableDescriptors = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<IoTBleServerCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Set<String> centrals = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requestId = new AtomicInteger();
    private volatile UUID[] advertised = new UUID[0];

    /** The server advertising this service, or null: what a central finds by scanning. */
    public static IoTBleServer findAdvertising(UUID service) {
        for (IoTBleServer s : advertising) {
            if (Arrays.asList(s.advertised).contains(service)) return s;
        }
        return null;
    }

    /** Characteristics are keyed by their UUID; a descriptor belongs to the characteristic added last. */
    @Override
    public IoTBleServiceBuilder createServiceBuilder(UUID serviceUuid, boolean primary) {
        return new IoTBleServiceBuilder() {
            private UUID last;

            @Override
            public IoTBleServiceBuilder addCharacteristic(UUID uuid, int props, int permissions) {
                properties.put(uuid, props);
                last = uuid;
                return this;
            }

            @Override
            public void addDescriptor(UUID uuid, int permissions) {
                if (last != null && (permissions & PERMISSION_WRITE) != 0) {
                    writableDescriptors.computeIfAbsent(last, k -> ConcurrentHashMap.newKeySet()).add(uuid);
                }
            }
        };
    }

    @Override
    public void addCallback(IoTBleServerCallback cb) {
        callbacks.add(cb);
    }

    @Override
    public void startAdvertise(UUID[] serviceUuids) {
        advertised = serviceUuids.clone();
        advertising.add(this);
    }

    @Override
    public void stopAdvertise() {
        advertising.remove(this);
    }

    // The central's side, called by the simulated centrals.

    /** Accepted only while advertising (connectable advertising). */
    public boolean connect(String central) {
        if (!advertising.contains(this)) return false;
        callbacks.forEach(cb -> cb.onConnecting(central));
        centrals.add(central);
        callbacks.forEach(cb -> cb.onConnected(central));
        return true;
    }

    /** Refused unless connected and the descriptor is writable; the CCCD of a notify/indicate characteristic switches them. */
    public boolean writeDescriptor(String central, UUID characteristic, UUID descriptor, byte[] value) {
        if (!centrals.contains(central) || !writableDescriptors.getOrDefault(characteristic, Set.of()).contains(descriptor)) return false;
        if (descriptor.equals(CCCD) && (properties.get(characteristic) & (NOTIFY | INDICATE)) != 0) {
            boolean enable = value.length > 0 && (value[0] & 0x03) != 0;
            callbacks.forEach(cb -> cb.onNotificationEnableStatus(central, characteristic, enable));
        }
        return true;
    }

    /** Refused unless connected and the characteristic is writable; else the callbacks' answer (all must accept). */
    public boolean write(String central, UUID characteristic, byte[] value) {
        Integer props = properties.get(characteristic);
        if (!centrals.contains(central) || props == null || (props & (WRITE | WRITE_NO_RESPONSE)) == 0) return false;
        int id = requestId.incrementAndGet();
        boolean accepted = true;
        for (IoTBleServerCallback cb : callbacks) {
            accepted &= cb.onWriteRequestStatus(characteristic, id, value.clone());
        }
        return accepted;
    }

    public void disconnect(String central) {
        if (centrals.remove(central)) {
            callbacks.forEach(cb -> cb.onDisconnecting(central));
            callbacks.forEach(cb -> cb.onDisconnected(central));
        }
    }
}
