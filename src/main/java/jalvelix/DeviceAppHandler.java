package jalvelix;

import rogo.iot.module.platform.service.IoTDeviceApp;

/**
 * The app as the host device service sees it (IoTDeviceApp). The service also tells it of the
 * cloud entity changes; the host device takes no such calls here, so these hooks do nothing.
 */
public abstract class DeviceAppHandler implements IoTDeviceApp {
    /**
     * Held for subclasses, as is cloudController.
     */
    protected final byte[] appIdBytes;
    protected final CloudController cloudController;

    public DeviceAppHandler(byte[] appIdBytes, CloudController cloudController) {
        this.appIdBytes = appIdBytes;
        this.cloudController = cloudController;
    }

    /**
     * Every hook here does nothing. A subclass that needs cloud changes overrides them.
     */
    public void onDeviceChanged(Device device) {
    }

    public void onDeviceRemoved(Device device) {
    }

    public void onElementChanged(ElementEvent event) {
    }

    public void onElementRemoved(ElementEvent event) {
    }

    public void onGroupChanged(GroupEvent event) {
    }

    public void onSceneChanged(SceneEvent event) {
    }

    public void onTimerChanged(TimerEvent event) {
    }

    public void onTimerRemoved(TimerEvent event) {
    }

    public void onSceneMemberChanged(SceneMemberEvent event) {
    }

    public void onSceneMemberRemoved(SceneMemberEvent event) {
    }
}
