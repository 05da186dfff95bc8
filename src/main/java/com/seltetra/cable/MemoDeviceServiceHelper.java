/*
 * Lets the picker work by row position over DeviceManager's live list, through one lazily created
 * shared instance.
 */
package com.seltetra.cable;

import java.util.List;

import org.cybergarage.upnp.Device;

/**
 * Position-based access to DeviceManager's device list, for the device picker.
 */
public class MemoDeviceServiceHelper {
    static MemoDeviceServiceHelper sHelper;

    public static MemoDeviceServiceHelper getInstance() {
        synchronized (MemoDeviceServiceHelper.class) {
            if (sHelper == null) {
                sHelper = new MemoDeviceServiceHelper();
            }
            return sHelper;
        }
    }

    public List<Device> getDevices() {
        return DeviceManager.getInstance().getDevices();
    }

    /**
     * position indexes the list as it is at the call; if the list shrank since the rows were
     * drawn, get throws IndexOutOfBoundsException.
     */
    public void selectDevice(int position) {
        DeviceManager.getInstance().setSelectedDevice(getDevices().get(position));
    }
}
