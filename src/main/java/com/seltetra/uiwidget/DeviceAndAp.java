package com.seltetra.uiwidget;

import com.seltetra.connection.AccessPoint;

import org.cybergarage.upnp.Device;

/**
 * One row of the device picker: a device or a device access point.
 */
public class DeviceAndAp {
    public Device device;
    public AccessPoint ap;

    public DeviceAndAp(Device device, AccessPoint ap) {
        this.device = device;
        this.ap = ap;
    }
}
