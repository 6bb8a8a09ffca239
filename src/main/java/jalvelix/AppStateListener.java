/*
 * Callbacks through which the app service reports readiness, events, network status, sharing
 * codes, found macs and device state.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

public interface AppStateListener {
    void onReady(boolean success);
    void onStart();
    void onStop();

    /**
     * result is true when the event comes from notifyEvent and false when onEventNotify forwards
     * it after device-app routing.
     */
    void onEventNotify(String eventName, IoTEventNotify eventType, boolean result);
    void onElementAck(String devId, int eid, int value);
    void onElementChanged(String devId, int eid, int value);

    void onNwkStatus(int cluster, boolean isOk);

    void onSharingCode(String deviceId, String sk);

    void onDeviceMacFound( int radioType, String mac);

    void onDeviceRemoved(int usbEid);

    void onDeviceLost(String controlIndex);

    void onStateUpdated(String devId, int eid, int[] value);
    void onStateNotify(String devId, int eid, int[] value);

    void onDeviceOffline(String devId);
}
