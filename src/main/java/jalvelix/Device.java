/*
 * Holds one device record on top of IoTDevice: the cloud's fields plus its element ids,
 * per-element infos, event attributes, mesh data and extra info. DeviceMapper and ElementBuilder
 * fill it through the setters. DeviceCache reads eid, element ids and gateway uuid to address the
 * device and key its object state. The model id is the inherited productId, and the manufacturer
 * is the first productInfos entry.
 */
package jalvelix;

import java.util.HashMap;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTElementInfo;

/**
 * A device as the cloud keeps it. Stored in DeviceCache's
 * store and decoded by gson.
 */
public class Device extends IoTDevice {
    /** Address of the device in its location's network. */
    private int eid;
    private String label;
    private String desc;
    private String locationId;
    private String groupId;
    private String partnerId;
    private String appName;
    private String packageName;
    private String mac;
    private String firmwareVersion;
    /**
     * DeviceCache's carrier uses this when no root uuid is set, to pick the device whose eid
     * messages go to; an unknown uuid falls back to the device itself.
     */
    private String gatewayUuid;
    private int protocol;
    private int shortAddr;
    private String nwkAddr;
    private CdevType cdev;
    /**
     * Starts empty, not null; with no elements DeviceCache uses the eid as the element and makes
     * no state blocks.
     */
    private int[] elementIds = new int[0];
    /**
     * Keyed by element id; ElementBuilder puts one entry per id in elementIds.
     */
    private HashMap<Integer, IoTElementInfo> elementInfos = new HashMap<>();
    private EventAttrs eventAttrs;
    private MeshData meshInfo;
    private DeviceInfo info;

    public Device() {
    }

    public Device(String mac) {
        this.mac = mac;
    }

    /**
     * Sets the inherited uuid; other fields, eid included, keep their defaults.
     */
    public Device(String uuid, String label, String desc, EventAttrs eventAttrs) {
        this.uuid = uuid;
        this.label = label;
        this.desc = desc;
        this.eventAttrs = eventAttrs;
    }

    public int getEid() {
        return eid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * The model id lives in the inherited productId, which DeviceMapper sets from the spec's model
     * id.
     */
    public String getModelId() {
        return productId;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getManufacturer() {
        // DeviceMapper stores {manufacturer, devType, devSubType}, so for {5, 2, 1} this gives 5;
        // a null or empty array gives 0.
        return productInfos != null && productInfos.length >= 1 ? productInfos[0] : 0;
    }

    public String getGatewayUuid() {
        return gatewayUuid;
    }

    public int getProtocolCode() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setShortAddr(int shortAddr) {
        this.shortAddr = shortAddr;
    }

    public void setNwkAddr(String nwkAddr) {
        this.nwkAddr = nwkAddr;
    }

    public void setCdev(CdevType cdev) {
        this.cdev = cdev;
    }

    /**
     * Hands out the held array itself, so changes through it change this device.
     */
    public int[] getElementIds() {
        return elementIds;
    }

    public void setElementIds(int[] elementIds) {
        this.elementIds = elementIds;
    }

    public HashMap<Integer, IoTElementInfo> getElementInfos() {
        return elementInfos;
    }

    public void setElementInfos(HashMap<Integer, IoTElementInfo> elementInfos) {
        this.elementInfos = elementInfos;
    }

    public EventAttrs getEventAttrs() {
        return eventAttrs;
    }

    public void setEventAttrs(EventAttrs eventAttrs) {
        this.eventAttrs = eventAttrs;
    }

    public MeshData getMeshInfo() {
        return meshInfo;
    }

    /** Created on first use, so the caller can fill it in. */
    public DeviceInfo getInfo() {
        // Later calls return this same instance, so values set on it stay with the device.
        if (info == null) {
            info = new DeviceInfo();
        }
        return info;
    }
}
