/*
 * State is shared in static fields. These hold the application context kept by
 * startSearchLiveDevice, which the Wi-Fi calls and receivers need, plus the listener lists and the
 * device AP socket with the bookkeeping of the last home Wi-Fi send. Discovery sends one SSDP
 * M-SEARCH and reads answers until searchTimeout. It fetches each LOCATION as a description, hands
 * the Device to DeviceManager, then does the same for the IPs kept by IpSearchUtil. For the Wi-Fi
 * setup, startDeviceApWork opens one UDP socket; sendHomeLiveWifi sends on it, and a reader thread
 * turns each JSON status packet into an ApCacheEntry for ApCache and the listeners. Blocking work
 * runs through ThreadHelper, so listeners are called on those threads.
 */
package com.seltetra.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.seltetra.OnScanResultListener;
import com.seltetra.cable.ApCacheEntry;
import com.seltetra.cable.DeviceManager;
import com.seltetra.cable.IpSearchUtil;
import com.seltetra.connection.AccessPoint;
import com.seltetra.connection.ApCache;
import com.seltetra.connection.HotspotManager;
import com.seltetra.connection.MemoWifiManager;
import com.seltetra.connection.WifiAdmin;
import com.seltetra.remote.RemoteDevice;
import com.seltetra.utils.TestXlog;
import com.seltetra.utils.ThreadHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

import org.cybergarage.upnp.Device;
import org.json.JSONObject;

/**
 * The SDK's entry points: the live-device search (SSDP, then each device's description), the
 * phone's Wi-Fi work through Android's WifiManager, and the device AP channel of the Wi-Fi setup
 * (UDP packets of JSON text).
 */
public class MemoTVCastSDK {
    private static final String sTag = "MemoTVCastSDK";
    /**
     * Settings, public so a host or a test can point them elsewhere.
     */
    public static String ssdpHost = "239.255.255.250";
    public static int ssdpPort = 1900;
    /**
     * Time in ms that searchBySsdp keeps reading answers after its one request.
     */
    public static int searchTimeout = 3000;
    public static int descriptionPort = 49152;
    public static String descriptionPath = "/description.xml";
    /**
     * The device AP's address; null means the Wi-Fi DHCP gateway.
     */
    public static String deviceApHost = null;
    /**
     * UDP port on the device AP that receives the home Wi-Fi JSON.
     */
    public static int deviceConfigPort = 8890;
    /**
     * Time in ms after a send with no status packet before the listener gets null.
     */
    public static int deviceSilenceTimeout = 10000;
    /**
     * Time in ms that connectAp waits for the phone to join the network.
     */
    public static int wifiConnectTimeout = 20000;

    /**
     * Device access points are recognised by this SSID prefix in scan results.
     */
    public static final String sDeviceApPrefix = "tubicast";
    private static final String sMediaRenderer = "urn:schemas-upnp-org:device:MediaRenderer:1";

    public interface ISetTvWifiListener {
        void onSendFail();

        /**
         * packetStatus is null, once a send, when no status packet came within deviceSilenceTimeout.
         */
        void onApStateChanged(ApCacheEntry packetStatus, boolean homeApSSIDFine);
    }

    /**
     * registerScanReceiver, startScan, getScanResults, getSSID, openWifi, setWifiEnabled,
     * addOnNetworkStateChangedListener and setSoftApEnable all read this, so startSearchLiveDevice
     * must first run with a context.
     */
    private static Context sContext;
    private static List<IMemoDeviceListener> sDeviceListeners = new CopyOnWriteArrayList<>();
    private static List<MemoWifiManager.NetworkStateListener> sNetworkStateListeners = new CopyOnWriteArrayList<>();
    private static BroadcastReceiver sNetworkStateReceiver;
    /**
     * Set by startDeviceApWork and read by sendHomeLiveWifi; the reader thread holds its own
     * reference to the same socket.
     */
    private static DatagramSocket sDeviceApSocket;
    private static volatile ISetTvWifiListener sSetTvWifiListener;
    private static volatile String sHomeSsid;
    /**
     * Each send takes the next number, which tags its timeout, so a late timer from an older send
     * cannot report silence for a newer one.
     */
    private static int sSends;
    /**
     * The send still waiting for a status packet, or 0.
     */
    private static final AtomicInteger sUnansweredSend = new AtomicInteger();

    /**
     * The application context kept by startSearchLiveDevice, or null before it.
     */
    public static Context getInstance() {
        return sContext;
    }

    public static List<IMemoDeviceListener> getDeviceListeners() {
        return sDeviceListeners;
    }

    public static Device getSelectedDevice() {
        return DeviceManager.getInstance().getSelectedDevice();
    }

    /**
     * Sends an SSDP search for media renderers, adds each answering device to DeviceManager, then
     * asks the IPs kept by IpSearchUtil directly. Runs in the background.
     */
    public static void startSearchLiveDevice(Context context) {
        // A null context keeps whatever context was stored before.
        if (context != null) {
            sContext = context.getApplicationContext();
        }
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // SSDP runs first, then the direct IPs, on the same background thread;
                // DeviceManager ignores a second device with a UDN it already lists.
                searchBySsdp();
                for (String ip : IpSearchUtil.getSearchIps()) {
                    addDeviceFrom("http://" + ip + ":" + descriptionPort + descriptionPath, null, null);
                }
            }
        });
    }

    /**
     * Reads the description straight from ip. A non-empty chipId must match the device's.
     * callback, when given, hears the device once it is listed.
     */
    public static void searchDeviceFromIp(final String ip, final String chipId, final DeviceManager.DeviceEventListener callback) {
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // callback is also called when DeviceManager already listed that UDN, because
                // addDevice returns nothing to tell the two cases apart.
                addDeviceFrom("http://" + ip + ":" + descriptionPort + descriptionPath, chipId, callback);
            }
        });
    }

    private static void searchBySsdp() {
        // The HOST header names the standard multicast group even when ssdpHost points elsewhere.
        // MX 2 asks devices to answer within 2 seconds.
        String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                + sMediaRenderer + "\r\n\r\n";
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            byte[] data = search.getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ssdpHost), ssdpPort));
            long end = System.currentTimeMillis() + searchTimeout;
            byte[] buffer = new byte[4096];
            while (System.currentTimeMillis() < end) {
                // Each receive waits only for the time left, and at least 1 ms, because 0 would
                // mean no timeout. For example, with 3000 ms and 1200 ms gone it waits 1800 ms.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    // The 4096-byte buffer is reused for each answer, and getLength bounds the
                    // text to the current one.
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout means the window is over, so the loop ends.
                    break;
                }
                for (String line : new String(answer.getData(), 0, answer.getLength(), "UTF-8").split("\r\n")) {
                    // Header names are matched without regard to case; the URL after LOCATION: is
                    // used exactly as sent, only trimmed.
                    if (line.toUpperCase().startsWith("LOCATION:")) {
                        // Descriptions are fetched on this thread one at a time, so a slow device
                        // shortens the time left for later answers.
                        addDeviceFrom(line.substring("LOCATION:".length()).trim(), null, null);
                    }
                }
            }
        } catch (IOException e) {
            TestXlog.i(sTag, "ssdp search failed: " + e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private static void addDeviceFrom(String location, String chipId, DeviceManager.DeviceEventListener callback) {
        try {
            Response response = MemoTVCastController.sHttpClient.newCall(new Request.Builder().url(location).build()).execute();
            Device device = new Device(location, response.body().string());
            // A given chipId that differs from the description's drops the device, without listing
            // it or calling callback.
            if (!TextUtils.isEmpty(chipId) && !TextUtils.equals(chipId, device.getChipId())) {
                return;
            }
            DeviceManager.getInstance().addDevice(device);
            if (callback != null) {
                callback.onDeviceAdd(device);
            }
        } catch (Exception e) {
            // Any failure here, whether an unreachable host, a bad URL or an unparsable
            // description, is only logged.
            TestXlog.i(sTag, "no device description at " + location + ": " + e);
        }
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Each scan result broadcast hands listener the device access points (SSIDs starting
     * sDeviceApPrefix).
     */
    public static void registerScanReceiver(final OnScanResultListener listener) {
        sContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<ScanResult> results = getScanResults();
                // A null scan list is reported as an error; a scan with no device APs gives the
                // listener an empty list.
                if (results == null) {
                    listener.onScanErrorOccurs();
                    return;
                }
                List<AccessPoint> deviceAps = new ArrayList<>();
                for (ScanResult result : results) {
                    // The prefix match is case-sensitive.
                    if (result.SSID != null && result.SSID.startsWith(sDeviceApPrefix)) {
                        deviceAps.add(new AccessPoint(result));
                    }
                }
                listener.onScanResultUpdateChanged(deviceAps);
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public static void startScan() {
        wifiManager(sContext).startScan();
    }

    public static List<ScanResult> getScanResults() {
        return wifiManager(sContext).getScanResults();
    }

    /**
     * The SSID the phone is connected to, without quotes, or "" when there is none.
     */
    public static String getSSID() {
        WifiInfo info = wifiManager(sContext).getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // Android reports "<unknown ssid>" when the phone is not connected or the SSID cannot be
        // read.
        if (ssid == null || "<unknown ssid>".equals(ssid)) {
            return "";
        }
        // Android wraps SSIDs in quotes, so "Home" comes back as Home; the length check stops a
        // lone quote from being cut.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static void openWifi() {
        if (!wifiManager(sContext).isWifiEnabled()) {
            setWifiEnabled(true);
        }
    }

    public static void setWifiEnabled(boolean enabled) {
        wifiManager(sContext).setWifiEnabled(enabled);
    }

    /**
     * From the scan result with this SSID; WIFICIPHER_INVALID when the scan does not hold it.
     */
    public static WifiAdmin.WifiCipherType getCipherType(Context context, String ssid) {
        List<ScanResult> results = wifiManager(context).getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (TextUtils.equals(result.SSID, ssid)) {
                    String capabilities = result.capabilities == null ? "" : result.capabilities;
                    // WPA is tested first, so capabilities listing both WPA and WEP count as WPA,
                    // and WPA2 also contains WPA.
                    if (capabilities.contains("WPA")) {
                        return WifiAdmin.WifiCipherType.WIFICIPHER_WPA;
                    } else if (capabilities.contains("WEP")) {
                        return WifiAdmin.WifiCipherType.WIFICIPHER_WEP;
                    }
                    // Capabilities with neither WPA nor WEP mean an open network.
                    return WifiAdmin.WifiCipherType.WIFICIPHER_NOPASS;
                }
            }
        }
        return WifiAdmin.WifiCipherType.WIFICIPHER_INVALID;
    }

    /**
     * Adds and enables the network, then waits up to wifiConnectTimeout for the phone to be on it.
     * The listener is called on a background thread.
     */
    public static void connectAp(final Context context, final String ssid, final String password, final int type,
                                 final MemoWifiManager.IConnectWifiListener listener) {
        final WifiManager wifiManager = wifiManager(context);
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                WifiConfiguration config = new WifiConfiguration();
                // WifiConfiguration expects the SSID and text keys wrapped in quotes.
                config.SSID = "\"" + ssid + "\"";
                if (type == WifiAdmin.WifiCipherType.WIFICIPHER_WPA.value()) {
                    config.preSharedKey = "\"" + password + "\"";
                } else if (type == WifiAdmin.WifiCipherType.WIFICIPHER_WEP.value()) {
                    config.wepKeys[0] = "\"" + password + "\"";
                    config.wepTxKeyIndex = 0;
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                } else {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                // addNetwork returns -1 on failure; enableNetwork with true also disables the
                // other configured networks.
                int netId = wifiManager.addNetwork(config);
                if (netId != -1 && wifiManager.enableNetwork(netId, true)) {
                    long end = System.currentTimeMillis() + wifiConnectTimeout;
                    while (System.currentTimeMillis() < end) {
                        // Checks every 200 ms, so 20000 ms gives about 100 checks before
                        // connectFaild is called.
                        if (TextUtils.equals(getSSID(), ssid)) {
                            listener.connectComlete(ssid);
                            return;
                        }
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // An interrupt ends the wait and reports failure.
                            break;
                        }
                    }
                }
                // Reached when adding or enabling the network failed, on timeout, or on interrupt.
                listener.connectFaild(ssid);
            }
        });
    }

    public static void addOnNetworkStateChangedListener(MemoWifiManager.NetworkStateListener listener) {
        // One receiver serves every listener and is registered on the first add; removing the last
        // listener leaves it registered.
        if (sNetworkStateReceiver == null) {
            sNetworkStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // A broadcast without NetworkInfo counts as disconnected.
                    boolean connected = info != null && info.isConnected();
                    for (MemoWifiManager.NetworkStateListener each : sNetworkStateListeners) {
                        each.onNetworkStateChanged(connected);
                    }
                }
            };
            sContext.registerReceiver(sNetworkStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
        if (!sNetworkStateListeners.contains(listener)) {
            sNetworkStateListeners.add(listener);
        }
    }

    public static void removeOnNetworkStateChangedListener(MemoWifiManager.NetworkStateListener listener) {
        sNetworkStateListeners.remove(listener);
    }

    /**
     * Opens the device AP channel once and reads the devices' status packets on it. Each packet
     * fills ApCache by chip id and reaches the sendHomeLiveWifi listener and the listeners
     * registered with RemoteDevice.
     */
    public static synchronized void startDeviceApWork() {
        // ApCache's flag guards against opening a second socket; it stays true from here until the
        // reader thread ends.
        if (ApCache.getInstance().isConnected()) {
            return;
        }
        final DatagramSocket socket;
        try {
            // Bound to a free local port; sendHomeLiveWifi sends on this same socket, so replies
            // to that source port reach the reader below.
            socket = new DatagramSocket();
        } catch (IOException e) {
            TestXlog.i(sTag, "device ap channel failed: " + e);
            return;
        }
        sDeviceApSocket = socket;
        // Set before the reader starts, so another call to this synchronized method returns early.
        ApCache.getInstance().setConnected(true);
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                // The loop ends when the socket is closed or receive fails; the flag is then
                // cleared, so the next call opens a new socket.
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                        onDevicePacket(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                    } catch (IOException e) {
                        break;
                    }
                }
                ApCache.getInstance().setConnected(false);
            }
        });
    }

    private static void onDevicePacket(String text) {
        ApCacheEntry entry = parsePacket(text);
        if (entry == null) {
            TestXlog.i(sTag, "bad device packet: " + text);
            return;
        }
        // Any valid packet counts as the answer to the pending send, so that send's timer finds 0
        // and stays silent.
        sUnansweredSend.set(0);
        // The cache keeps its own entry: the editor's time-out resets the cached status to 1 and
        // then reads the status of the packet it stored.
        ApCache.entries.put(entry.chipId, parsePacket(text));
        // Compared with the SSID of the last sendHomeLiveWifi. Before any send sHomeSsid is null,
        // and a missing ssid parses as "", so the result is false.
        boolean homeApSSIDFine = TextUtils.equals(entry.ssid, sHomeSsid);
        ISetTvWifiListener listener = sSetTvWifiListener;
        if (listener != null) {
            listener.onApStateChanged(entry, homeApSSIDFine);
        }
        // The list is copied first, so a listener can add or remove itself during the callback.
        for (ISetTvWifiListener each : new ArrayList<>(RemoteDevice.getInstance().getDeviceChangeListenerList())) {
            each.onApStateChanged(entry, homeApSSIDFine);
        }
    }

    private static ApCacheEntry parsePacket(String text) {
        try {
            JSONObject json = new JSONObject(text);
            ApCacheEntry entry = new ApCacheEntry();
            entry.status = json.optInt("status");
            // wifiState falls back to status when the packet omits it, and missing strings become
            // "". For example, {"status":2} gives status 2, wifiState 2 and state 0.
            entry.wifiState = json.optInt("wifiState", entry.status);
            entry.state = json.optInt("state");
            entry.chipId = json.optString("chipId");
            entry.apName = json.optString("apName");
            entry.name = json.optString("name");
            entry.friendlyName = json.optString("friendlyName");
            entry.ssid = json.optString("ssid");
            entry.password = json.optString("password");
            entry.ip = json.optString("ip");
            return entry;
        } catch (Exception e) {
            // Text that is not a JSON object gives null.
            return null;
        }
    }

    /**
     * Sends the home Wi-Fi to the device AP; listener then hears the device's status packets, or
     * null once if none comes within deviceSilenceTimeout of this send.
     */
    public static void sendHomeLiveWifi(Context context, final String ssid, final String password, final String deviceName,
                                        final boolean is4GMode, final ISetTvWifiListener listener) {
        // Opens the channel if needed, so sDeviceApSocket is set before it is read below. If no
        // socket could be made, the field keeps its old value, which may be null; the send then
        // fails into onSendFail.
        startDeviceApWork();
        // Replaces any earlier listener, so only the latest send's listener hears packets.
        sSetTvWifiListener = listener;
        sHomeSsid = ssid;
        final DatagramSocket socket = sDeviceApSocket;
        // The gateway is read on the caller's thread, before the background send.
        final String host = deviceApHost != null ? deviceApHost : ipText(wifiManager(context).getDhcpInfo().gateway);
        // The number is taken on the caller's thread, so each send gets a distinct one.
        final int send = ++sSends;
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("ssid", ssid);
                    json.put("password", password);
                    json.put("name", deviceName);
                    json.put("mode", is4GMode ? 1 : 0);
                    byte[] data = json.toString().getBytes("UTF-8");
                    // Marked pending before sending, so a packet that answers quickly clears the
                    // mark rather than being overwritten by it.
                    sUnansweredSend.set(send);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), deviceConfigPort));
                } catch (Exception e) {
                    TestXlog.i(sTag, "send home wifi failed: " + e);
                    listener.onSendFail();
                    return;
                }
                try {
                    // Waits the full timeout even when an answer comes early; the check below
                    // decides whether to report.
                    Thread.sleep(deviceSilenceTimeout);
                } catch (InterruptedException e) {
                    return;
                }
                // compareAndSet reports silence only if no packet came and no newer send took
                // over. For example, after send 1, send 2 sets the value to 2, so send 1's timer
                // finds 2 and stays quiet.
                if (sUnansweredSend.compareAndSet(send, 0) && !socket.isClosed()) {
                    listener.onApStateChanged(null, false);
                }
            }
        });
    }

    /**
     * An IPv4 address held as DhcpInfo does, lowest byte first.
     */
    private static String ipText(int address) {
        // Byte 0 holds the first part, and masking keeps each part in 0..255; for example,
        // 0x04030201 gives 1.2.3.4.
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >>> 24) & 0xff);
    }

    /**
     * Turns on the phone's hotspot for hotspot mode (below API 26).
     */
    public static void setSoftApEnable() {
        // Needs sContext to be set; the result of the enable call is not passed on.
        HotspotManager.getInstance(sContext).setWifiApEnabled(true);
    }
}
