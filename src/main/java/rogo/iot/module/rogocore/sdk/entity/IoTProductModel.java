/*
 * Holds a product model record: an id, a name, release and codec strings, image URLs, and two
 * small int arrays packing base and category codes. An extra-info object supplies attribute,
 * setting and switch-layout lists. Positional getters read fixed slots of baseInfo and
 * categoryInfo, guarded by length checks. Attribute and setting queries are forwarded to
 * extraInfo.
 */
package rogo.iot.module.rogocore.sdk.entity;

import com.google.gson.annotations.SerializedName;

import jalvelix.ExtraInfoConverter;

import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;

public class IoTProductModel {

    @DaoPrimary
    private String modelId;
    private String name;
    private int[] baseInfo;//0:connectivity 1:protocol 2:manu
    private int[] categoryInfo;//0:devtype 1:subtype 2:powertype
    private int typeIdentify;
    private String releaseStatus;
    private String msgDecoder;
    private String msgEncoder;
    private String urlImg;
    private String urlIcon;
    private String urlIconDark;
    /**
     * Read from the JSON key "extraInfo" via Gson, and mapped for the DAO layer through
     * ExtraInfoConverter.
     */
    @SerializedName("extraInfo")
    @DaoFieldConverter(ExtraInfoConverter.class)
    private IoTModelExtraInfo extraInfo;


    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int[] getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(int[] baseInfo) {
        this.baseInfo = baseInfo;
    }

    public int[] getCategoryInfo() {
        return categoryInfo;
    }

    public void setCategoryInfo(int[] categoryInfo) {
        this.categoryInfo = categoryInfo;
    }


    public IoTModelExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(IoTModelExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getDevType() {
        // An array that is too short returns 0. A null categoryInfo throws NullPointerException
        // because length is read without a null check. The subtype and power-type getters follow
        // the same pattern for slots 1 and 2.
        if (categoryInfo.length >= 1) {
            return categoryInfo[0];
        }
        return 0;
    }

    public int getDevSubType() {
        if (categoryInfo.length >= 2) {
            return categoryInfo[1];
        }
        return 0;
    }

    public int getPowerType() {
        if (categoryInfo.length >= 3) {
            return categoryInfo[2];
        }
        return 0;
    }

    public int getConnectivity() {
        // Same length-guarded read as the category getters, applied to baseInfo. A missing slot
        // yields 0.
        if (baseInfo.length >= 1) {
            return baseInfo[0];
        }
        return 0;
    }

    public int getProtocol() {
        if (baseInfo.length >= 2) {
            return baseInfo[1];
        }
        return 0;
    }

    public int getManufacturer() {
        if (baseInfo.length >= 3) {
            return baseInfo[2];
        }
        // Unlike the other positional getters, a missing manufacturer slot yields 0xffff (65535)
        // rather than 0. Example: baseInfo {1, 2} gives 65535.
        return 0xffff;
    }

    public int[] getAttrs() {
        // Forwarded to extraInfo without a null check, as are getEventAttrs, getSettings and
        // getSwitchLayout.
        return extraInfo.getAttrs();
    }

    public int[] getEventAttrs() {
        return extraInfo.getEventAttrs();
    }

    public int[] getSettings(int type) {
        return extraInfo.getSettings(type);
    }

    /**
     * Scans the list returned by getSettings(settingAttr) linearly and stops at the first match.
     * Example: settings {2, 4} with value 4 returns true on the second entry. The list must not be
     * null, because the loop iterates it directly.
     */
    public boolean containSetting(int settingAttr, int value) {
        int[] settings = getSettings(settingAttr);
        for (int setting : settings) {
            if (setting == value) {
                return true;
            }
        }
        return false;
    }

    public int[][] getSwitchLayout() {
        return extraInfo.getSwitchLayout();
    }

    public int getTypeIdentify() {
        return typeIdentify;
    }

    public void setTypeIdentify(int typeIdentify) {
        this.typeIdentify = typeIdentify;
    }

    public String getMsgDecoder() {
        return msgDecoder;
    }

    public void setMsgDecoder(String msgDecoder) {
        this.msgDecoder = msgDecoder;
    }

    public String getMsgEncoder() {
        return msgEncoder;
    }

    public void setMsgEncoder(String msgEncoder) {
        this.msgEncoder = msgEncoder;
    }

    public String getUrlImg() {
        return urlImg;
    }

    public void setUrlImg(String urlImg) {
        this.urlImg = urlImg;
    }

    public String getUrlIcon() {
        return urlIcon;
    }

    public void setUrlIcon(String urlIcon) {
        this.urlIcon = urlIcon;
    }

    public String getUrlIconDark() {
        return urlIconDark;
    }

    public void setUrlIconDark(String urlIconDark) {
        this.urlIconDark = urlIconDark;
    }

    public String getReleaseStatus() {
        return releaseStatus;
    }

    public void setReleaseStatus(String releaseStatus) {
        this.releaseStatus = releaseStatus;
    }
}
