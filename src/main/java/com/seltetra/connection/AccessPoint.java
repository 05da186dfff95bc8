package com.seltetra.connection;

import android.net.wifi.ScanResult;

/**
 * A Wi-Fi network from a scan: a home network or a device's own access point.
 */
public class AccessPoint {
    public String ssid;
    public String name;

    public AccessPoint(ScanResult scanResult) {
        ssid = scanResult.SSID;
        name = scanResult.SSID;
    }
}
