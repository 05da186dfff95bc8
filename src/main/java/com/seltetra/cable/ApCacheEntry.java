package com.seltetra.cable;

/**
 * One device status packet from the Wi-Fi setup. The packet's JSON carries these fields by name.
 * status: 1 on the device's own AP, 2 joining the home Wi-Fi, 3 joined.
 */
public class ApCacheEntry {
    public int status;
    public int wifiState;
    public int state;
    public String chipId;
    public String apName;
    public String name;
    public String friendlyName;
    public String ssid;
    public String password;
    public String ip;
}
