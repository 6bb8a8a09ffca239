package jalvelix;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairRfDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigRfDeviceHandler;

/**
 * RF gateway checks, pairing and cloud registration through the service (filled in by the RF issue).
 */
public class RfDeviceConfigurator implements ConfigRfDeviceHandler {
    private final SmartService service;

    public RfDeviceConfigurator(SmartService service) {
        this.service = service;
    }

    @Override public void checkRfGatewayAvailable(CheckDeviceAvailableCallback callback) {}
    @Override public void checkGatewayAvailable(int timeout, CheckListDeviceAvailableCallback callback) {}
    @Override public void cancelCheckRfGatewayAvailable() {}
    @Override public void startPairingRf(String deviceId, int pairType, int timeout, PairRfDeviceCallback callback) {}
    @Override public void stopPairingRf(String deviceId) {}
    @Override public void unpairRfDevice(String deviceId, int rfId, RequestCallback<IoTDevice> callback) {}
    @Override public void syncDeviceToCloud(String deviceId, String rfDeviceId, String rfId, IoTPairedRfDevice state, RequestCallback<IoTDevice> callback) {}
    @Override public void cancelSetupDevice() {}
    @Override public void quickPairRfDevice(String iotDeviceId, int pairType, int timeout, RequestCallback<IoTElementInfo> callback) {}
}
