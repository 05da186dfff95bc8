/*
 * Singleton that covers the Wi-Fi side of TV devices. It reads each device's Wi-Fi state and SSID
 * from ApCache.apCacheMap by chip id, sends a device off its Wi-Fi network and clears that
 * device's data afterwards, and keeps two access point lists. startScan registers this object as
 * the SDK scan receiver, so each scan callback replaces mAplist, while collectWifilist builds
 * mAccessPointList from raw scan results. Listeners registered here are only stored;
 * getDeviceChangeListenerList hands the list to other code.
 */
package com.seltetra.remote;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.seltetra.CastContext;
import com.seltetra.OnScanResultListener;
import com.seltetra.cable.ApCacheEntry;
import com.seltetra.cable.DeviceManager;
import com.seltetra.cast.R;
import com.seltetra.connection.AccessPoint;
import com.seltetra.connection.ApCache;
import com.seltetra.sdk.MemoTVCastController;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.uiwidget.CastAlertDialog;
import com.seltetra.utils.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cybergarage.upnp.Device;

public class RemoteDevice implements OnScanResultListener {
    /**
     * Wi-Fi state codes as stored in ApCacheEntry.wifiState; sDeviceNotConnected is the fallback
     * when nothing is cached.
     */
    public final static int sDeviceNotConnected = 1;
    public final static int sDeviceConnecting = 2;
    public final static int sDeviceConnected = 3;


    private List<MemoTVCastSDK.ISetTvWifiListener> mDeviceChangeListenerList = new ArrayList<>();
    public List<MemoTVCastSDK.ISetTvWifiListener> getDeviceChangeListenerList() { return mDeviceChangeListenerList;}

    static RemoteDevice sRemoteDevice;
    /**
     * Holds a device from a successful disconnect until its delayed removal 3000 ms later, then
     * goes back to null.
     */
    public Device mToBeClearDevice = null;

    private RemoteDevice() {
    }

    public static RemoteDevice getInstance()
    {
        // This locks CastSessionManager.class, the same monitor CastSessionManager.getInstance
        // uses, so creation of the two singletons is serialized on one lock.
        synchronized (CastSessionManager.class)
        {
            if (null == sRemoteDevice)
            {
                sRemoteDevice = new RemoteDevice();
            }
            return sRemoteDevice;
        }
    }


    public void registDeviceConectStateListener(MemoTVCastSDK.ISetTvWifiListener iSetTvWifiListener) {
        // Duplicate listeners are ignored, as contains compares with equals.
        if (!mDeviceChangeListenerList.contains(iSetTvWifiListener)) {
            mDeviceChangeListenerList.add(iSetTvWifiListener);
        }
    }

    public void unRegistDeviceConectStateListener(MemoTVCastSDK.ISetTvWifiListener iSetTvWifiListener) {
        if (mDeviceChangeListenerList.contains(iSetTvWifiListener)) {
            mDeviceChangeListenerList.remove(iSetTvWifiListener);
        }
    }

    /**
     * 获取当前视视设备WIFI状态
     */
    public int getCurDeviceWifiState(){
        // Returns the cached state for the selected device's chip id, or sDeviceNotConnected when
        // nothing is selected or the chip id has no entry.
        HashMap<String, ApCacheEntry> apcacheMap = ApCache.apCacheMap;
        Device curDevice = DeviceManager.getInstance().getCurrentDevice();
        if (curDevice != null) {
            String deviceId = curDevice.getChipId();
            ApCacheEntry cacheEntry = apcacheMap.get(deviceId);
            if (cacheEntry != null) {
                return cacheEntry.wifiState;
            }
        }
        return sDeviceNotConnected;
    }

    public  String getDeviceWifiSSID(Device device)
    {

        if (device!=null&&!TextUtils.isEmpty(device.getChipId())) {
            HashMap<String, ApCacheEntry> apcacheMap = ApCache.apCacheMap;
            String deviceId = device.getChipId();
            // Only the part before the first '#' is used as the cache key, so "abc#2" looks up
            // "abc"; getCurDeviceWifiSSID uses the full chip id instead.
            if (deviceId.contains("#")){
                String str[] = deviceId.split("#");
                deviceId = str[0];
            }
            ApCacheEntry cacheEntry = apcacheMap.get(deviceId);
            if (cacheEntry != null) {
                return cacheEntry.ssid;
            }
            return "";
        }
        return "";
    }

    public String getCurDeviceWifiSSID() {
        HashMap<String, ApCacheEntry> apcacheMap = ApCache.apCacheMap;
        Device curDevice = DeviceManager.getInstance().getCurrentDevice();
        if (curDevice != null) {
            String deviceId = curDevice.getChipId();
            ApCacheEntry cacheEntry = apcacheMap.get(deviceId);
            if (cacheEntry != null) {
                return cacheEntry.ssid;
            }
        }
        return "";
    }

    /**
     * 断开设备的WIFI。
     * 成功后延时清除设备和缓存数据，失败时弹出提示。
     */
    public void disConnectDeviceWifi(final FragmentActivity context, final Device device) {
        // The whole disconnect runs on ThreadHelper's executor; the "option:goto_ap" command is
        // sent to the device through a new controller.
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                MemoTVCastController memoTVCastController = new MemoTVCastController();
                final boolean result = memoTVCastController.setWifi(device, "option:goto_ap");
                // The device's session is released before the result is checked, so even a failed
                // disconnect ends the session and notifies listeners.
                CastContext.getSharedInstance(context).getCastSessionManager().releaseSession(device.getChipId());
                Handler mainhandler = new Handler(Looper.getMainLooper());
                if (result) {
                    mToBeClearDevice = device;
                    DeviceManager.getInstance().disconnectDevice(device);
                    // Device removal by UDN is delayed by 3000 ms, and mToBeClearDevice marks the
                    // device until then.
                    mainhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DeviceManager.getInstance().removeDeviceByUdn(device.getUDN());
                            mToBeClearDevice = null;
                        }
                    }, 3000);
                    // The cache entry is removed twice, at 3000 ms and 6000 ms, so an entry put
                    // back within the first 3000 ms is removed again.
                    for (int i = 0; i < 2; i++) {
                        mainhandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                ApCache.apCacheMap.remove(device.getChipId());
                            }
                        }, 3000 * (i + 1));
                    }

                    // getCurrentCastSession makes a new session if none is stored, and stopPlay on
                    // such a session does nothing because it has no client yet.
                    CastSession castSession = CastSessionManager.getInstance().getCurrentCastSession();
                    if (castSession != null) {
                        castSession.stopPlay();
                    }
                } else {
                    if (context != null) {
                        // On failure the alert is posted to the main looper, and it is skipped
                        // when context is null.
                        mainhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                CastAlertDialog.startAlert(context, context.getString(R.string.cast_notice), context.getString(R.string.cast_disconnect_fail));
                            }
                        });
                    }
                }
            }
        });

    }

    public void startScan()
    {
        // getInstance returns this same object, since the private constructor leaves getInstance
        // as the only creator; old scan results are dropped before the receiver is registered.
        getInstance().clearHistoryData();
        MemoTVCastSDK.registerScanReceiver(this);
        MemoTVCastSDK.startScan();
    }

    List<AccessPoint> mAplist = new ArrayList<AccessPoint>();
    List<AccessPoint> mAccessPointList = new ArrayList<AccessPoint>();
    public void clearHistoryData(){
        mAplist.clear();
    }
    public List<AccessPoint> getApList()
    {
        return mAplist;
    }
    public List<AccessPoint> getWifiList(){
        return mAccessPointList;
    }

    @Override
    public void onScanErrorOccurs() {

    }

    @Override
    public void onScanResultUpdateChanged(List<AccessPoint> appresult) {
        // Each callback replaces the list, so an empty result leaves it empty.
        mAplist.clear();

        if (!appresult.isEmpty()) {
            mAplist.addAll(appresult);
        }
    }
    public void collectWifilist(){
        List<ScanResult> scanResultList = MemoTVCastSDK.getScanResults();
        String connectedSSID = MemoTVCastSDK.getSSID();
        // A null or empty scan keeps the previous list. Otherwise only 2 GHz band entries
        // (frequency in MHz such as 2412, while 5180 fails the check) with a non-blank SSID
        // outside the prefix checked here are kept, and the entry whose SSID equals
        // MemoTVCastSDK.getSSID becomes stepConfig.mLiveWifiAp; that field is left as it was when
        // nothing matches.
        if(scanResultList != null && scanResultList.size() > 0){
            mAccessPointList.clear();
            for(ScanResult scanResult : scanResultList){
                String frequency = String.valueOf(scanResult.frequency);
                if(frequency.startsWith("2") && !scanResult.SSID.trim().isEmpty() && !scanResult.SSID.startsWith("tubicast")){
                    AccessPoint accessPoint = new AccessPoint(scanResult);
                    if(!TextUtils.isEmpty(connectedSSID) && connectedSSID.equals(scanResult.SSID)){
                        CastSessionManager.getInstance().stepConfig.mLiveWifiAp  = accessPoint;
                    }
                    mAccessPointList.add(accessPoint);
                }
            }

        }
    }
}
