/*
 * Shared test set-up for the test classes here. resetLibrary clears library statics by reflection
 * so each test starts cold, and startTv with pointAt sends the SDK's static host, port and stats
 * settings to a StandInTv on loopback. The other helpers drive Robolectric shadows for manifest
 * meta-data, the connected Wi-Fi network and the main looper. resetLibrary leaves those static
 * endpoint settings alone, so each test that needs a TV calls startTv or pointAt itself. waitFor
 * and idle alternate looper time with short real sleeps, so work on other threads can progress
 * while main-thread callbacks still run.
 */
package com.seltetra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.seltetra.net.StatManager;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.standin.StandInTv;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Shared test set-up: library singletons back to new, the stand-in TV on loopback with the SDK's
 * settings pointed at it, and the Android host's part (manifest meta-data, Wi-Fi joins).
 */
public final class CastTestSupport {
    /**
     * Fully qualified "class.field" names of static singleton fields; resetLibrary sets each to
     * null so the next getInstance makes a new object, and staticField splits each name at its
     * last dot.
     */
    private static final String[] SINGLETONS = {
            "com.seltetra.cable.DeviceManager.sDeviceManager",
            "com.seltetra.cable.ChipAuthManager.sChipAuthManager",
            "com.seltetra.remote.CastSessionManager.sCastSessionManager",
            "com.seltetra.remote.RemoteDevice.sRemoteDevice",
            "com.seltetra.connection.ApCache.sApCache",
            "com.seltetra.connection.HotspotManager.sHotspotManager",
            "com.seltetra.uiwidget.MiniController.sMiniController",
            "com.seltetra.uiwidget.TubiRemoteDialogFragment.sInstance",
            "com.seltetra.CastContext.sCastContext",
            "com.seltetra.net.StatManager.instance",
            "com.seltetra.sdk.MemoTVCastSDK.sContext",
            "com.seltetra.sdk.MemoTVCastSDK.sNetworkStateReceiver",
            "com.seltetra.sdk.MemoTVCastSDK.sSetTvWifiListener",
    };
    /**
     * The polling thread started by hostJoinsEnabledNetworks. It is volatile because resetLibrary
     * reads and interrupts it from the test thread.
     */
    private static volatile Thread sHostWifi;

    private CastTestSupport() {
    }

    /**
     * Every singleton and static list of the library back to its first state.
     */
    public static void resetLibrary() throws Exception {
        // Closes the SDK's UDP socket if one is open, so its port is released between tests.
        DatagramSocket channel = (DatagramSocket) staticField("com.seltetra.sdk.MemoTVCastSDK.sDeviceApSocket").get(null);
        if (channel != null) {
            channel.close();
        }
        for (String name : SINGLETONS) {
            staticField(name).set(null, null);
        }
        // Both max-volume statics are primitives, so they go back to 0 rather than null.
        for (String name : new String[]{"com.seltetra.remote.RemoteMediaClient.sMaxVolume", "com.seltetra.uiwidget.DeviceRemoteImpl.sMaxVolume"}) {
            staticField(name).set(null, 0);
        }
        // These static collections are cleared in place rather than replaced, so the objects the
        // library's fields point at stay the same.
        for (String name : new String[]{"com.seltetra.sdk.MemoTVCastSDK.sDeviceListeners",
                "com.seltetra.sdk.MemoTVCastSDK.sNetworkStateListeners", "com.seltetra.cable.IpSearchUtil.sSearchIps"}) {
            ((Collection<?>) staticField(name).get(null)).clear();
        }
        ((Map<?, ?>) staticField("com.seltetra.connection.ApCache.entries").get(null)).clear();
        // Stops the Wi-Fi joining thread of an earlier test so it cannot connect networks during
        // the next one.
        if (sHostWifi != null) {
            sHostWifi.interrupt();
            sHostWifi = null;
        }
    }

    /**
     * Splits "a.b.C.field" at its last dot into class name and field name; setAccessible lets
     * private statics be read and written. A missing class or field throws, failing the caller.
     */
    private static Field staticField(String qualified) throws Exception {
        int dot = qualified.lastIndexOf('.');
        Field field = Class.forName(qualified.substring(0, dot)).getDeclaredField(qualified.substring(dot + 1));
        field.setAccessible(true);
        return field;
    }

    /**
     * Starts a stand-in TV (600 s of media) and points the SDK's settings at it.
     */
    public static StandInTv startTv(String name, String udn, String chipId, String apSsid, String wifiPassword) throws Exception {
        StandInTv tv = new StandInTv(name, udn, chipId, apSsid, wifiPassword, 600);
        tv.start();
        pointAt(tv);
        return tv;
    }

    public static void pointAt(StandInTv tv) {
        // Every endpoint goes to loopback, and searchTimeout of 1000 keeps searches short. Stats
        // reports go to the TV's own HTTP port under /stats.
        MemoTVCastSDK.ssdpHost = "127.0.0.1";
        MemoTVCastSDK.ssdpPort = tv.getSsdpPort();
        MemoTVCastSDK.searchTimeout = 1000;
        MemoTVCastSDK.descriptionPort = tv.getHttpPort();
        MemoTVCastSDK.deviceApHost = "127.0.0.1";
        MemoTVCastSDK.deviceConfigPort = tv.getConfigPort();
        StatManager.baseUrl = "http://127.0.0.1:" + tv.getHttpPort() + "/stats";
    }

    /**
     * The host app's manifest meta-data naming its OptionsProvider.
     */
    public static void setHostOptionsProvider(String className) {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's mutable package info for the app itself; assigning a new Bundle drops any
        // meta-data keys set earlier.
        PackageInfo host = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        host.applicationInfo.metaData = new Bundle();
        host.applicationInfo.metaData.putString("com.seltetra.android.cast.sdk.OPTIONS_PROVIDER_CLASS_NAME", className);
    }

    public static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The phone is on this network now (WifiInfo.getSSID adds the quotes).
     */
    public static void setConnectedSsid(String ssid) {
        // Takes the bare name: hostJoinsEnabledNetworks strips the quotes that WifiConfiguration
        // keeps before calling this.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    /**
     * A UDP port nothing listens on.
     */
    public static int closedPort() throws Exception {
        // The socket is closed when the try block ends, so the port number returned has no socket
        // bound to it unless something binds it again.
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }

    /**
     * The host's part of joining Wi-Fi: each network the library enables becomes the connected
     * one, as the platform would do.
     */
    public static void hostJoinsEnabledNetworks() {
        // Polls every 50 ms and compares the last enabled-network pair with the one seen before.
        // Each new enable call therefore connects once, and the same pair seen again changes
        // nothing.
        Thread thread = new Thread(() -> {
            Pair<Integer, Boolean> seen = null;
            while (!Thread.currentThread().isInterrupted()) {
                Pair<Integer, Boolean> last = shadowOf(wifiManager()).getLastEnabledNetwork();
                if (last != null && !last.equals(seen)) {
                    seen = last;
                    WifiConfiguration config = shadowOf(wifiManager()).getWifiConfiguration(last.first);
                    // WifiConfiguration.SSID holds the name in quotes, which are stripped because
                    // setConnectedSsid expects the bare name.
                    setConnectedSsid(config.SSID.replace("\"", ""));
                }
                try {
                    // An interrupt during sleep clears the interrupted flag, so the catch returns
                    // rather than relying on the loop test.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive if a test ends without resetLibrary.
        thread.setDaemon(true);
        thread.start();
        sHostWifi = thread;
    }

    /**
     * Runs the main looper (advancing its clock) until condition holds, for up to 20 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline of 20 s. Each round advances the looper clock by 100 ms and sleeps
        // 20 ms of real time; on timeout the AssertionError names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper for about ms of its clock.
     */
    public static void idle(long ms) throws InterruptedException {
        // Rounds up to whole 100 ms steps: idle(250) runs t = 0, 100 and 200, which is 300 ms of
        // looper time, and idle(0) runs none.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
