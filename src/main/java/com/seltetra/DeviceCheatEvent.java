/*
 * Holds a device id and detail text, and passes both to each listener returned by
 * MemoTVCastSDK.getDeviceListeners through onDeviceCheated.
 */
package com.seltetra;

import com.seltetra.sdk.IMemoDeviceListener;
import com.seltetra.sdk.MemoTVCastSDK;

public class DeviceCheatEvent {
        public String deviceId;
        public String detail;

        public DeviceCheatEvent(String id, String msg) {
            deviceId = id;
            detail = msg;
        }

        public void notifyListeners() {
            for (IMemoDeviceListener listener : MemoTVCastSDK.getDeviceListeners()) {
                listener.onDeviceCheated(deviceId, detail);
            }
        }
    }
