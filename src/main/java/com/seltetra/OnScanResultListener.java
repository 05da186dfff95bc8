package com.seltetra;

import com.seltetra.connection.AccessPoint;

import java.util.List;

/**
 * Hears the device access points found by a Wi-Fi scan.
 */
public interface OnScanResultListener {
    void onScanErrorOccurs();

    void onScanResultUpdateChanged(List<AccessPoint> appresult);
}
