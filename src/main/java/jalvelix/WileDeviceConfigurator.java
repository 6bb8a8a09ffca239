package jalvelix;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIoTWileCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupDeviceWileCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTWileScanned;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDeviceHandler;

/**
 * Wile (BLE-provisioned Wi-Fi) device discovery and setup through the service (filled in by the wile issue).
 */
public class WileDeviceConfigurator implements ConfigWileDeviceHandler {
    private final SmartService service;

    public WileDeviceConfigurator(SmartService service) {
        this.service = service;
    }

    @Override public void discoveryWileDevice(DiscoveryIoTWileCallback callback) {}
    @Override public void stopDiscovery() {}
    @Override public void identifyDevice(IoTWileScanned iot, SuccessStatus callback) {}
    @Override public void scanWifi() {}
    @Override public void setWifiPwd(int networkSec, String ssid, String password, boolean wep) {}
    @Override public void setWifiPwd(int networkSec, String ssid, String password) {}
    @Override public void setupWileDevice(IoTBleScanned device, SetupDeviceWileCallback callback) {}
    @Override public void completeAddDevice(String deviceId, String name, int roomId, RequestCallback<IoTDevice> callback) {}
    @Override public void cancelSetupWileDevice() {}
    @Override public void startOTAProgress(Device device, SuccessStatus callback) {}
    @Override public void closeConnection() {}
}
