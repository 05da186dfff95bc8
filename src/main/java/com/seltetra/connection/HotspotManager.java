package com.seltetra.connection;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * The phone's Wi-Fi hotspot, reached through WifiManager's hidden calls. Hotspot mode only runs
 * below API 26, where those calls exist for apps.
 */
public class HotspotManager {
    static HotspotManager sHotspotManager;
    private WifiManager mWifiManager;

    private HotspotManager(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static HotspotManager getInstance(Context context) {
        synchronized (HotspotManager.class) {
            if (sHotspotManager == null) {
                sHotspotManager = new HotspotManager(context);
            }
            return sHotspotManager;
        }
    }

    /**
     * The hotspot's configuration, or an empty one when it cannot be read.
     */
    public WifiConfiguration getConfig() {
        try {
            Method method = WifiManager.class.getMethod("getWifiApConfiguration");
            WifiConfiguration config = (WifiConfiguration) method.invoke(mWifiManager);
            if (config != null) {
                return config;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new WifiConfiguration();
    }

    /**
     * Turns Wi-Fi off first, since the hotspot and the Wi-Fi client cannot run together.
     */
    public boolean setWifiApEnabled(boolean enabled) {
        try {
            if (enabled) {
                mWifiManager.setWifiEnabled(false);
            }
            Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(mWifiManager, getConfig(), enabled);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
