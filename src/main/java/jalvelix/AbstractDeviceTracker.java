/*
 * Collects the devices that report in while a timed acknowledgement is pending and hands them to
 * the subclass when it times out. Update events and ping responses are each resolved through the
 * SDK device handler and stored by UUID, so a repeated report replaces the earlier entry and an
 * unknown ID is dropped. When onStatus reports a timeout, the collected devices go to
 * onDevicesTimeout.
 */
package jalvelix;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public abstract class AbstractDeviceTracker extends TimedAckCallback {
    /**
     * Keyed by device UUID, so a device reported twice is held once.
     */
    HashMap<String, IoTDevice> devices = new HashMap<>();

    public AbstractDeviceTracker(long timeout) {
        super(timeout);
    }

    public AbstractDeviceTracker(long timeout, int interval) {
        super(timeout, interval);
    }

    @Override
    public void handleEvent(ZigbeeEvent evt) {
        if (evt instanceof DeviceUpdateEvent) {
            DeviceUpdateEvent update = (DeviceUpdateEvent) evt;
            IoTDevice device = SmartSdk.deviceHandler().get(update.getUuid());
            if (device != null) {
                devices.put(update.getUuid(), device);
            }
        } else if (evt instanceof PingResponse) {
            PingResponse ping = (PingResponse) evt;
            IoTDevice device = SmartSdk.deviceHandler().get(ping.getDeviceId());

            if (device != null) {
                devices.put(device.getUuid(), device);
            }
        }
    }

    protected abstract void onDevicesTimeout(Collection<IoTDevice> devices);

    @Override
    public void onStatus(int reqId, IoTAckStatus status, int timeoutMs) {
        if (status == IoTAckStatus.Timeout) {
            // Passes the map's live values view, not a copy.
            onDevicesTimeout(devices.values());
        }
    }
}
