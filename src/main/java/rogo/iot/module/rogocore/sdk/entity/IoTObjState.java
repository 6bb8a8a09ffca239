/*
 * Keeps the latest state blocks of one device, one per element id, and answers typed queries about
 * them with fixed defaults when data is missing. Many device-level getters choose a block by
 * trying the key equal to nwkAddr, then element 1, then element 2. Element-specific getters look
 * up only the id they are given. Blocks come in through addIoTElementState, keyed by each block's
 * own element number. The firmware, OS, Spotify, USB-accessory and network queries use only the
 * nwkAddr key, so setNwkAddr must be called before they can find anything. Several of these
 * getters unpack int arrays stored per attribute key, reading 16-bit words that ByteUtil splits
 * into two bytes.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import jalvelix.DeviceCache;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.dao.DaoIgnore;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTOsInfo;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.utils.ByteUtil;

public class IoTObjState {

    private final static String TAG = "IoTObjState";
    private String id;
    @DaoIgnore
    private int nwkAddr;

    /**
     * Keyed by IoTElmStateBlock.getElm(). Adding a block for an element that is already present
     * replaces the older block.
     */
    private HashMap<Integer, IoTElmStateBlock> elementStates;//element.id

    public IoTObjState(String id) {
        this.id = id;
        elementStates = new HashMap<>();
    }

    public void setNwkAddr(int nwkAddr) {
        this.nwkAddr = nwkAddr;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addIoTElementState(IoTElmStateBlock value) {
        // A null block throws NullPointerException here because getElm() is called on it.
        elementStates.put(value.getElm(), value);
    }

    /**
     * Fallback example: with nwkAddr 5 and blocks for elements 1 and 2 only, the block for element
     * 1 answers. With no block under any of the three keys the result is false.
     */
    public boolean isOn() {
        IoTElmStateBlock elmStateBlock = elementStates.get(nwkAddr);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.isOn();
        }
        return false;
    }

    /**
     * The fallback to element 1 and then element 2 also applies when the given id is missing. A
     * query for element 3 on a device holding only element 1 therefore reports element 1's state.
     */
    public boolean isOn(int elmId) {
        IoTElmStateBlock elmStateBlock = elementStates.get(elmId);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.isOn();
        }
        return false;
    }

    /**
     * Uses the same three-step fallback as isOn(int) and returns false when nothing is found.
     */
    public boolean isLocked(int elmId) {
        IoTElmStateBlock elmStateBlock = elementStates.get(elmId);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.isLocked();
        }
        return false;
    }

    public int getDim() {
        IoTElmStateBlock elmStateBlock = elementStates.get(nwkAddr);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.getDim();
        }
        // Default brightness used when no block is found under nwkAddr, element 1 or element 2.
        return 50;
    }

    public int getKelvin() {
        IoTElmStateBlock elmStateBlock = elementStates.get(nwkAddr);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.getKelvin();
        }
        // Default colour temperature returned when no candidate block exists. getKelvinSlide maps
        // it to roughly 0.47.
        return 4500;
    }

    public float[] getHsv() {
        IoTElmStateBlock elm1 = elementStates.get(nwkAddr);
        if (elm1 == null) {
            elm1 = elementStates.get(1);
            if (elm1 == null) {
                elm1 = elementStates.get(2);
            }
        }
        if (elm1 != null) {
            return elm1.getHsv();
        }
        // A fresh zeroed array is returned on each miss, so callers can modify it without
        // affecting later calls.
        return new float[]{0, 0, 0};
    }

    public int getMode() {
        IoTElmStateBlock elm1 = elementStates.get(nwkAddr);
        if (elm1 == null) {
            elm1 = elementStates.get(1);
            if (elm1 == null) {
                elm1 = elementStates.get(2);
            }
        }
        if (elm1 != null) {
            return elm1.getMode();
        }
        return 1;
    }

    public float getDimSlide() {
        // The 1f factor forces float division; integer division would give 0 for any dim below
        // 1000. Example: dim 500 gives 0.5, and the fallback 50 gives 0.05.
        return getDim() * 1f / 1000;
    }

    public float getKelvinSlide() {
        // Maps 2700 to 0 and 6500 to 1.0. Example: 4500 gives 1800 / 3800, about 0.474. Values
        // below 2700 produce a negative result.
        return (getKelvin() - 2700) * 1f / 3800;
    }

    public int getTempSet() {
        IoTElmStateBlock elmStateBlock = elementStates.get(nwkAddr);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.getTempSet();
        }
        return 30;
    }

    public float getTemp() {
        IoTElmStateBlock elmStateBlock = elementStates.get(nwkAddr);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.getTemp();
        }
        return 30;
    }

    public int getHumid() {
        IoTElmStateBlock elmStateBlock = elementStates.get(nwkAddr);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.getHumid();
        }
        // Logged only when all three keys miss, just before the default of 50 is returned.
        ILogR.D(TAG, "getHumix null");
        return 50;
    }

    /**
     * Looks up only the given element with no fallback. It logs the block's raw B3 array before
     * asking the block for the door state.
     */
    public boolean isDoorOpen(int element) {
        IoTElmStateBlock elmStateBlock = elementStates.get(element);
        if (elmStateBlock != null) {
            ILogR.D(TAG, "isDoorOpen", Arrays.toString(elmStateBlock.getB3()));
            return elmStateBlock.isDoorOpent();
        }
        ILogR.D(TAG, "isDoorOpen null");
        return false;
    }

    public int getOpenCloseMode() {
        IoTElmStateBlock elmStateBlock = elementStates.get(nwkAddr);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.getOpenCloseMode();
        }
        return 2;
    }

    public int getLux() {
        IoTElmStateBlock elmStateBlock = elementStates.get(nwkAddr);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            ILogR.D(TAG, "getLux", Arrays.toString(elmStateBlock.getB2()));
            return elmStateBlock.getLux();
        }
        ILogR.D(TAG, "getLux null");

        return 0;
    }

    public int getBattery() {
        IoTElmStateBlock elmStateBlock = elementStates.get(nwkAddr);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.getBaterry();
        }
        return 0;
    }

    public int getBattery(int elementIndex) {
        IoTElmStateBlock stateBlock = elementStates.get(elementIndex);
        if(stateBlock != null){
            return stateBlock.getBaterry();
        }
        return 0;
    }

    public int getFanSpeed() {
        IoTElmStateBlock elmStateBlock = elementStates.get(nwkAddr);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.getFanSpeed();
        }
        return 0;
    }

    public int getFanSwing() {
        IoTElmStateBlock elmStateBlock = elementStates.get(nwkAddr);
        if (elmStateBlock == null) {
            elmStateBlock = elementStates.get(1);
            if (elmStateBlock == null) {
                elmStateBlock = elementStates.get(2);
            }
        }
        if (elmStateBlock != null) {
            return elmStateBlock.getFanSwing();
        }
        return 255;
    }

    /**
     * Uses the nwkAddr, element 1, element 2 fallback. It is true only when B3 exists and its
     * entry at index 1 equals 0x38, so B3 needs at least two entries.
     */
    public boolean hasWallMountState() {
        IoTElmStateBlock elmState = elementStates.get(nwkAddr);
        if (elmState == null) {
            elmState = elementStates.get(1);
            if (elmState == null) {
                elmState = elementStates.get(2);
            }
        }
        if (elmState == null) {
            return false;
        }
        return elmState.getB3() != null ? elmState.getB3()[1] == 0x38 : false;
    }

    /**
     * Looks up only the given element with no fallback, and logs B3 before delegating to the
     * block.
     */
    public boolean isWallMounted(int element) {
        IoTElmStateBlock elmState = elementStates.get(element);
        if (elmState != null) {
            ILogR.D(TAG, "isWallMounted", Arrays.toString(elmState.getB3()));
            return elmState.isWallMounted();
        }
        ILogR.D(TAG, "isWallMount null");
        return false;
    }

    /**
     * Reads only the nwkAddr key with no fallback and returns null when that block is missing.
     * When B7 is present, the 11 entries from B7[2] through B7[12] are copied, so B7 must hold at
     * least 13 values. When B7 is absent, the fixed array below is returned.
     */
    public int[] getEqSetting() {
        IoTElmStateBlock elmState = elementStates.get(nwkAddr);
        if (elmState != null) {
            int[] b7 = elmState.getB7();
            if (b7 != null) {
                int[] eq = new int[11];
                for (int i = 0; i < eq.length; i++) {
                    eq[i] = b7[i + 2];
                }
                return eq;
            }
            return new int[]{0, 0, 0, 0, 0, 1, 1, 1500, 1500, 1500, 1500, 1500};//default
        }

        return null;
    }

    /**
     * Returns B7[2] of the given element's block, or -1 when the block or B7 is missing.
     * getKnobEvtValue reads B7[4] the same way.
     */
    public int getKnobEvt(int element) {
        IoTElmStateBlock elmState = elementStates.get(element);
        if (elmState != null) {
            int[] b7 = elmState.getB7();
            if (b7 != null) {
                return b7[2];
            }
        }
        return -1;
    }

    public int getKnobEvtValue(int element) {
        IoTElmStateBlock elmState = elementStates.get(element);
        if (elmState != null) {
            int[] b7 = elmState.getB7();
            if (b7 != null) {
                return b7[4];
            }
        }
        return -1;
    }

    /**
     * Returns B1[2] of the given element's block, or -1 when the block or B1 is missing.
     */
    public int getBtnPressEvt(int element) {
        IoTElmStateBlock elmState = elementStates.get(element);
        if (elmState != null) {
            int[] b1 = elmState.getB1();
            if (b1 != null) {
                return b1[2];
            }
        }
        return -1;
    }

    /**
     * Returns the raw words stored under attribute key 0xF210 of the fallback-selected block. It
     * returns null when no block is found or the key is absent.
     */
    public int[] getPresenceMultiZoneSetting() {
        IoTElmStateBlock elmState = elementStates.get(nwkAddr);
        if (elmState == null) {
            elmState = elementStates.get(1);
            if (elmState == null) {
                elmState = elementStates.get(2);
            }
        }
        if (elmState != null) {
            return elmState.getStatesNotNull().get(0xF210);
        }
        return null;
    }

    /**
     * Same lookup as getPresenceMultiZoneSetting, but for attribute key 0x47.
     */
    public int[] getPresenceMultiZoneEvt() {
        IoTElmStateBlock elmState = elementStates.get(nwkAddr);
        if (elmState == null) {
            elmState = elementStates.get(1);
            if (elmState == null) {
                elmState = elementStates.get(2);
            }
        }
        if (elmState != null) {
            return elmState.getStatesNotNull().get(0x47);
        }
        return null;
    }

    public int[] getAcExtra() {
        IoTElmStateBlock elmState = elementStates.get(nwkAddr);
        if (elmState == null) {
            elmState = elementStates.get(1);
            if (elmState == null) {
                elmState = elementStates.get(2);
            }
        }
        if (elmState != null) {
            return elmState.getB8();
        }
        return null;
    }

    public int getOnlineStatus(int elemId) {
        IoTElmStateBlock blockState = elementStates.get(elemId);
        if (blockState != null) {
            return blockState.getOnlineStatus();
        }
        return 0;
    }

    public int getRssi(int elemId) {
        IoTElmStateBlock blockState = elementStates.get(elemId);
        if (blockState != null) {
            return blockState.getRssi();
        }
        // -999 is the value returned when no block exists for elemId.
        return -999;
    }

    /**
     * Taken only by getSpotifyServiceInfo and getIoTAccessoryUsb. Other reads and the add/set
     * methods do not use it, so it orders only those two readers against each other.
     */
    private Object stateLock = new Object();
    public IoTSpotifyServiceInfo getSpotifyServiceInfo() {
        synchronized (stateLock) {
            // The existence check comes first because the block is dereferenced without a null
            // test afterwards. The raw words under 0xB1B1 are passed to DeviceCache.stateDecoder
            // as-is, even when absent.
            if (elementIsNotExist(nwkAddr)) {
                return null;
            }
            IoTElmStateBlock elmState = elementStates.get(nwkAddr);
            int[] data = elmState.getStatesNotNull().get(0xB1B1);
            return DeviceCache.stateDecoder.decodeSpotifyServiceInfo(data);
        }
    }

    /**
     * Probes the five consecutive keys 0xB400 to 0xB404 and keeps each decoded result that is not
     * null. It returns an empty list, not null, when no block exists under nwkAddr.
     */
    public Collection<IoTAccessoryUsbDevice> getAccessoryUsbs() {
        ArrayList<IoTAccessoryUsbDevice> accessoryUsbDevices = new ArrayList<>();
        if (elementIsNotExist(nwkAddr)) {
            return accessoryUsbDevices;
        }
        for (int i = 0; i < 5; i++) {
            IoTAccessoryUsbDevice info = getIoTAccessoryUsb(0xB400 + i);
            if (info != null) {
                accessoryUsbDevices.add(info);
            }
        }
        return accessoryUsbDevices;
    }

    /**
     * Assumes a block exists under nwkAddr. getAccessoryUsbs checks this before looping.
     */
    private IoTAccessoryUsbDevice getIoTAccessoryUsb(int prop) {
        synchronized (stateLock) {
            IoTElmStateBlock elmState = elementStates.get(nwkAddr);
            int[] data = elmState.getStatesNotNull().get(prop);
            return DeviceCache.stateDecoder.decodeAccessoryUsb(data);
        }
    }

    public String getFwVersionString() {
        if (elementIsNotExist(nwkAddr)) {
            return "...";
        }
        IoTElmStateBlock elmState = elementStates.get(nwkAddr);
        if (elmState != null) {
            int[] data = elmState.getStatesNotNull().get(0xB001);
            if (data != null) {
                // getUShortB0 and getUShortB1 return bytes, and & 0xff widens them to 0..255, so a
                // byte of -1 prints as 255. The four parts come from the B0 then B1 halves of
                // data[1], followed by the same for data[2]; data[0] is not used.
                return (ByteUtil.getUShortB0(data[1]) & 0xff) + "."
                        + (ByteUtil.getUShortB1(data[1]) & 0xff) + "."
                        + (ByteUtil.getUShortB0(data[2]) & 0xff) + "."
                        + (ByteUtil.getUShortB1(data[2]) & 0xff);
            }

        }
        // Also returned when the 0xB001 entry is absent.
        return "...";
    }

    public IoTOsInfo getOsVersion() {
        if (elementIsNotExist(nwkAddr)) {
            return null;
        }
        IoTElmStateBlock elmState = elementStates.get(nwkAddr);
        if (elmState != null) {
            int[] data = elmState.getStatesNotNull().get(0xB000);
            if (data != null) {
                // Passes words 1 and 2 of the 0xB000 entry unchanged; word 0 is skipped.
                return new IoTOsInfo(data[1], data[2]);
            }
        }
        return null;
    }


    /**
     * Reads one interface per key starting at 0xB010, up to five keys (0xB010 to 0xB014). It stops
     * at the first missing key, so interfaces after a gap are not returned. It returns null, not
     * an empty list, when no block exists under nwkAddr.
     */
    public Collection<IoTNetworkConnectivity> getNetworkConnectivities() {
        IoTElmStateBlock elmState = elementStates.get(nwkAddr);
        if (elmState != null) {
            ArrayList<IoTNetworkConnectivity> connectivities = new ArrayList<>();
            int idxAttr = 0xB010;
            for (int i = 0; i < 5; i++) {
                int[] networkInterface = elmState.getStatesNotNull().get(idxAttr);
                if (networkInterface == null) {
                    break;
                }
                loadOsNetworkInterface(connectivities, networkInterface);
                idxAttr += 1;
            }
            return connectivities;
        }
        return null;
    }

    /**
     * Word layout: index 0 is skipped. Indices 1 to 5 hold the interface number, type, status,
     * auth and strength, and index 6 holds the SSID length in bytes. Then come ceil(length / 2)
     * words with two SSID bytes each, then an IP type word. Example: an SSID length of 5 uses 2
     * full words plus 1 half-used word, so idxData moves from 7 to 10 and the IP type is read at
     * index 10.
     */
    private void loadOsNetworkInterface(ArrayList<IoTNetworkConnectivity> connectivities, int[] rawData) {
        int idxData = 1;
        IoTNetworkConnectivity connectivity = new IoTNetworkConnectivity();
        connectivity.setInfNo(rawData[idxData++]);
        connectivity.setInfType(rawData[idxData++]);
        connectivity.setStatus(rawData[idxData++]);
        connectivity.setAuth(rawData[idxData++]);
        connectivity.setStrength(rawData[idxData++]);
        int ssidLength = rawData[idxData++];
        if (ssidLength > 0) {
            int ssidWordLength = ssidLength / 2;
            // An odd length leaves one byte in a final word. Only its B0 half is copied, but the
            // word is still consumed so the IP type that follows is read at the right index.
            int ssidOdd = ssidLength % 2;
            byte[] ssidInfos = new byte[ssidLength];
            for (int j = 0; j < ssidWordLength; j++) {
                ILogR.D(TAG, "ssidInfos:idxData", idxData, j * 2);
                ssidInfos[j * 2] = ByteUtil.getUShortB0(rawData[idxData]);
                ssidInfos[j * 2 + 1] = ByteUtil.getUShortB1(rawData[idxData]);
                idxData++;
            }
            if (ssidOdd > 0) {
                ssidInfos[ssidWordLength * 2] = ByteUtil.getUShortB0(rawData[idxData]);
                idxData++;
            }
            ILogR.D(TAG, "ssidInfos", new String(ssidInfos));
            connectivity.setData(ssidInfos);
        }


        int ipType = rawData[idxData++];
        // Only IP type 1 is decoded: the next two words supply the four IPv4 bytes. Any other type
        // leaves the IP unset and reads no further words.
        switch (ipType) {
            case 1:
                int ipV4_1 = rawData[idxData++];
                int ipV4_2 = rawData[idxData++];
                connectivity.setIpV4(new byte[]{ByteUtil.getUShortB0(ipV4_1), ByteUtil.getUShortB1(ipV4_1)
                        , ByteUtil.getUShortB0(ipV4_2), ByteUtil.getUShortB1(ipV4_2)});
                break;


        }
        connectivities.add(connectivity);
    }

    /**
     * Returns the live map, so changes made by callers directly affect every query on this object.
     */
    public HashMap<Integer, IoTElmStateBlock> getElementStates() {
        return elementStates;
    }

    public IoTElmStateBlock getElementState(int element){
        return elementStates.get(element);
    }

    public void setElementStates(HashMap<Integer, IoTElmStateBlock> elementStates) {
        // Replaces the map reference itself. Passing null makes every later lookup throw
        // NullPointerException.
        this.elementStates = elementStates;
    }

    private boolean elementIsNotExist(int element) {
        // Uses containsKey, so a key explicitly mapped to null still counts as existing.
        return !elementStates.containsKey(element);
    }

}
