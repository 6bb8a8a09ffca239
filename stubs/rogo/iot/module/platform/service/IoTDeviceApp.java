// Stand-in for the host platform's device-app callback: what the host device service reports to the app.
package rogo.iot.module.platform.service;

import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;

public interface IoTDeviceApp {

    void requestAuthenBySharingCode(String deviceId, String sharingCode, SuccessStatus status);

    void onRadioNwkStatus(boolean active, int cluster, int rssi);

    void onNewAccessoryUsbDevice(IoTAccessoryUsbDevice d);

    void onStateChange(int joinedKeyState, int[] newValue, boolean isNotify, boolean isEvent);
}
