package com.seltetra.connection;

/**
 * Callbacks of the phone's Wi-Fi work in MemoTVCastSDK.
 */
public class MemoWifiManager {
    public interface IConnectWifiListener {
        void connectComlete(String name);

        void connectFaild(String name);
    }

    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean isConnected);
    }
}
