package com.seltetra.sdk;

/**
 * Hears the device notices of the SDK. Add one to MemoTVCastSDK.getDeviceListeners().
 */
public interface IMemoDeviceListener {
    void onDeviceCheated(String deviceId, String detail);
}
