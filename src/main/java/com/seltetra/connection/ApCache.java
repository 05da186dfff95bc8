package com.seltetra.connection;

import com.seltetra.cable.ApCacheEntry;

import java.util.HashMap;

/**
 * The last status packet of each device, keyed by chip id. entries and apCacheMap are the same map.
 */
public class ApCache {
    public static HashMap<String, ApCacheEntry> entries = new HashMap<>();
    public static HashMap<String, ApCacheEntry> apCacheMap = entries;

    static ApCache sApCache;
    private boolean mConnected;

    public static ApCache getInstance() {
        synchronized (ApCache.class) {
            if (sApCache == null) {
                sApCache = new ApCache();
            }
            return sApCache;
        }
    }

    /**
     * True while the device AP channel that receives the status packets is open.
     */
    public boolean isConnected() {
        return mConnected;
    }

    public void setConnected(boolean connected) {
        mConnected = connected;
    }
}
