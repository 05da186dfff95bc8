package com.seltetra.connection;

/**
 * Wi-Fi security types, as read from a scan result's capabilities.
 */
public class WifiAdmin {
    public enum WifiCipherType {
        WIFICIPHER_WEP(1), WIFICIPHER_WPA(2), WIFICIPHER_NOPASS(3), WIFICIPHER_INVALID(0);

        private final int mValue;

        WifiCipherType(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }
}
