// Stand-in for the host platform's app-side service: what a host device service calls on the app.
package rogo.iot.module.platform.service;

public interface IoTServiceApp {

    boolean controlDeviceMulti(String uuid, int[] values, int[] key);

    boolean controlDeviceLevel(String uuid, int[] key, int value);

    boolean controlBroadcast(String target, int[] data, int key);
}
