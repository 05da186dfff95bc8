package com.seltetra.cable;

import android.text.TextUtils;

import com.seltetra.DeviceCheatEvent;
import com.seltetra.utils.TestXlog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.upnp.Device;

/**
 * Holds the devices found on the network and the one selected device. Listeners hear each device
 * added or removed, on the thread that changed the list.
 */
public class DeviceManager {
    private static final String sTag = "DeviceManager";

    public interface DeviceEventListener {
        void onDeviceAdd(Device device);

        void onDeviceRemove(Device device);
    }

    static DeviceManager sDeviceManager;
    private final List<Device> mDevices = new CopyOnWriteArrayList<>();
    private final List<DeviceEventListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile Device mSelectedDevice;

    public static DeviceManager getInstance() {
        synchronized (DeviceManager.class) {
            if (sDeviceManager == null) {
                sDeviceManager = new DeviceManager();
            }
            return sDeviceManager;
        }
    }

    public List<Device> getDevices() {
        return mDevices;
    }

    public List<Device> getDeviceList() {
        return getDevices();
    }

    public Device getSelectedDevice() {
        return mSelectedDevice;
    }

    public Device getCurrentDevice() {
        return getSelectedDevice();
    }

    public void setSelectedDevice(Device device) {
        mSelectedDevice = device;
    }

    /**
     * The selected device's chip id, or null when nothing is selected.
     */
    public String getCurrentDeviceId() {
        Device device = mSelectedDevice;
        return device == null ? null : device.getChipId();
    }

    /**
     * A device already listed under the same UDN is ignored. A chip id already listed under
     * another UDN marks the chip as cheated and raises DeviceCheatEvent; the device is still
     * listed.
     */
    public void addDevice(Device device) {
        synchronized (mDevices) {
            for (Device listed : mDevices) {
                if (TextUtils.equals(listed.getUDN(), device.getUDN())) {
                    return;
                }
            }
            for (Device listed : mDevices) {
                if (!TextUtils.isEmpty(device.getChipId()) && TextUtils.equals(listed.getChipId(), device.getChipId())) {
                    TestXlog.i(sTag, "chip " + device.getChipId() + " seen under a second udn " + device.getUDN());
                    ChipAuthManager.getInstance().setChipStatus(device.getChipId(), ChipAuthManager.sChipCheated);
                    new DeviceCheatEvent(device.getChipId(), "chip id " + device.getChipId()
                            + " is used by " + listed.getUDN() + " and " + device.getUDN()).notifyListeners();
                    break;
                }
            }
            mDevices.add(device);
        }
        for (DeviceEventListener listener : mListeners) {
            listener.onDeviceAdd(device);
        }
    }

    /**
     * Removing the selected device clears the selection.
     */
    public void removeDeviceByUdn(String udn) {
        Device removed = null;
        synchronized (mDevices) {
            for (Device listed : mDevices) {
                if (TextUtils.equals(listed.getUDN(), udn)) {
                    removed = listed;
                    mDevices.remove(listed);
                    break;
                }
            }
        }
        if (removed == null) {
            return;
        }
        disconnectDevice(removed);
        for (DeviceEventListener listener : mListeners) {
            listener.onDeviceRemove(removed);
        }
    }

    /**
     * Drops the selection when it is this device. The device stays listed.
     */
    public void disconnectDevice(Device device) {
        if (mSelectedDevice != null && device != null && TextUtils.equals(mSelectedDevice.getUDN(), device.getUDN())) {
            mSelectedDevice = null;
        }
    }

    public void addListener(DeviceEventListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(DeviceEventListener listener) {
        mListeners.remove(listener);
    }
}
