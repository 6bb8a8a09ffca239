package rogo.iot.module.rogocore.sdk.entity;

/**
 * Camera info of a third-party camera device, as the cloud keeps it in the device's record
 * ("cameraInfo"). Decoded by gson.
 */
public class IoT3rdCameraInfo {
    /**
     * gson fills these fields by reflection from JSON keys of the same name, so renaming a field
     * breaks decoding.
     */
    private String vendor;
    private String cameraId;
    private String streamUrl;

    public String getVendor() {
        return vendor;
    }

    public String getCameraId() {
        return cameraId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
