// Stand-in for the host platform's TCP server callback.
package rogo.iot.module.platform.localnwk.callback;

public interface IoTTcpServerCallback {

    void onStartSuccess(int port);

    void onStartFailure();

    void onData(String deviceIp, byte[] data);
}
