/*
 * Keeps a status per chip id in one process-wide instance; DeviceManager writes sChipCheated here
 * when a chip id appears under a second UDN. Both accessors lock the instance, so threads see a
 * consistent map.
 */
package com.seltetra.cable;

import java.util.HashMap;

/**
 * Status of each device chip. -1 marks a cheated chip; a chip never marked reads as 0.
 */
public class ChipAuthManager {
    public static final int sChipCheated = -1;
    static ChipAuthManager sChipAuthManager;
    private HashMap<String, Integer> mChipStatus = new HashMap<>();

    public static ChipAuthManager getInstance() {
        synchronized (ChipAuthManager.class) {
            if (sChipAuthManager == null) {
                sChipAuthManager = new ChipAuthManager();
            }
            return sChipAuthManager;
        }
    }

    public synchronized int getChipStatus(String chipId) {
        Integer status = mChipStatus.get(chipId);
        // An unknown chip reads 0 rather than null; HashMap also accepts a null chipId.
        return status == null ? 0 : status;
    }

    public synchronized void setChipStatus(String chipId, int status) {
        mChipStatus.put(chipId, status);
    }
}
