// Stand-in for the host platform's BLE scanner: reads the scan records of the simulated peripherals on the in-process medium every 100 ms while scanning.
package rogo.iot.module.platform.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;

public class IoTBleScanner implements IoTBleScanHandler {

    public static final int INTERVAL_MS = 100;

    /** A peripheral on the air: read again at each scan tick, so a changed rssi or record is seen. */
    public interface Advertiser {
        String getMac();

        int getRssi();

        byte[] getScanRecord();
    }

    private static final Set<Advertiser> onAir = new CopyOnWriteArraySet<>();
    private static final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "IoTBleScanner");
        t.setDaemon(true);
        return t;
    });

    private final List<IoTBleScanCallback> callbacks = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> scanning;

    /** The stand-in's entry point: the peripheral advertises until withdraw. */
    public static void advertise(Advertiser a) {
        onAir.add(a);
    }

    public static void withdraw(Advertiser a) {
        onAir.remove(a);
    }

    @Override
    public void addCallback(IoTBleScanCallback cb) {
        callbacks.add(cb);
    }

    /** Starts scanning (a no-op while it scans): each tick reports every advertiser to every callback. */
    @Override
    public synchronized void scan() {
        if (scanning == null) {
            scanning = radio.scheduleAtFixedRate(this::tick, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** A tick already running still delivers, as a platform's queued results would. */
    @Override
    public synchronized void stop() {
        if (scanning != null) {
            scanning.cancel(false);
            scanning = null;
            callbacks.forEach(IoTBleScanCallback::onScanStop);
        }
    }

    private void tick() {
        for (Advertiser a : onAir) {
            byte[] record = a.getScanRecord();
            String name = null;
            List<UUID> uuids = new ArrayList<>();
            Map<String, byte[]> serviceData = new HashMap<>();
            Map<Integer, byte[]> manufacturerData = new HashMap<>();
            // AD structures: length (type + data), type, data; a zero length or an overrun ends the record
            for (int i = 0, len; i < record.length && (len = record[i] & 0xff) > 0 && i + 1 + len <= record.length; i += 1 + len) {
                int type = record[i + 1] & 0xff;
                byte[] d = Arrays.copyOfRange(record, i + 2, i + 1 + len);
                int size = type <= 0x03 ? 2 : type <= 0x05 ? 4 : 16;
                if (type >= 0x02 && type <= 0x07) {
                    for (int k = 0; k + size <= d.length; k += size) uuids.add(uuid(d, k, size));
                } else if (type == 0x08 || type == 0x09) {
                    name = new String(d, StandardCharsets.UTF_8);
                } else if (type == 0x16 && d.length >= 2) {
                    serviceData.put(uuid(d, 0, 2).toString(), Arrays.copyOfRange(d, 2, d.length));
                } else if (type == 0xff && d.length >= 2) {
                    manufacturerData.put((d[0] & 0xff) | (d[1] & 0xff) << 8, Arrays.copyOfRange(d, 2, d.length));
                }
            }
            for (IoTBleScanCallback cb : callbacks) {
                try {
                    cb.onBleDeviceFound(a.getMac(), name, a.getRssi(), record.clone());
                    cb.onBleDeviceFound(a.getMac(), name, a.getRssi(), uuids, serviceData, manufacturerData);
                } catch (RuntimeException e) {
                    ILogR.E("IoTBleScanner", "callback failed", e);
                }
            }
        }
    }

    /** A little-endian 16, 32 or 128-bit UUID; the short ones on the Bluetooth base UUID. */
    private static UUID uuid(byte[] d, int off, int size) {
        ByteBuffer b = ByteBuffer.wrap(d, off, size).order(ByteOrder.LITTLE_ENDIAN);
        if (size == 16) {
            long lsb = b.getLong();
            return new UUID(b.getLong(), lsb);
        }
        long v = size == 2 ? b.getShort() & 0xffffL : b.getInt() & 0xffffffffL;
        return new UUID(v << 32 | 0x1000L, 0x800000805f9b34fbL);
    }
}
