// Stand-in for the host platform's MQTT message callback.
package rogo.iot.module.platform.mqtt;

public interface IoTMqttCallback {

    void onMessage(String topic, byte[] payload);
}
