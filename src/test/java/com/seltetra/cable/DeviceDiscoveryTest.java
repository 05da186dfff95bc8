/*
 * Exercises device discovery against StandInTv instances on loopback. It covers prepareCastWork's
 * search, its single init stats report and its device-AP scan handling, and searchDeviceFromIp,
 * which looks a TV up by address and chip id. It also covers ChipAuthManager marking a chip id
 * seen under a second UDN. Each test resets the library statics first, tv() records every started
 * TV so tearDown can stop it, and find() repoints the SDK settings at one TV before searching. The
 * Heard listener records adds and removes as text with the device UDN.
 */
package com.seltetra.cable;

import static com.seltetra.CastTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.seltetra.CastTestSupport;
import com.seltetra.net.StatManager;
import com.seltetra.remote.CastSessionManager;
import com.seltetra.remote.RemoteDevice;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.standin.StandInTv;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.upnp.Device;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 3 / jobs 3 and 13: prepareCastWork, the device list, searchDeviceFromIp, the cheat notice.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {
    private final List<StandInTv> tvs = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceManager devices;
    private HttpServer stats;

    static class Heard implements DeviceManager.DeviceEventListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onDeviceAdd(Device d) {
            events.add("add " + d.getUDN());
        }

        public void onDeviceRemove(Device d) {
            events.add("remove " + d.getUDN());
        }
    }

    @Before
    public void setUp() throws Exception {
        CastTestSupport.resetLibrary();
        devices = DeviceManager.getInstance();
    }

    @After
    public void tearDown() {
        for (StandInTv tv : tvs) {
            tv.stop();
        }
        if (stats != null) {
            stats.stop(0);
        }
    }

    /** Starts a stand-in and points the settings at it. */
    private StandInTv tv(String udn, String chip) throws Exception {
        // The TV's AP SSID is "tubicast_" plus the udn. The UDN the device reports carries a
        // "uuid:" prefix, as the assertions below show ("add uuid:tv-1").
        StandInTv tv = CastTestSupport.startTv("TV " + udn, udn, chip, "tubicast_" + udn, "pw");
        tvs.add(tv);
        return tv;
    }

    /** searchDeviceFromIp at the stand-in; returns when its callback heard the device. */
    private Heard find(StandInTv tv, String chip) throws Exception {
        // Repoints the settings first, because startTv leaves them on the most recently started TV
        // and find may target another one.
        CastTestSupport.pointAt(tv);
        Heard callback = new Heard();
        MemoTVCastSDK.searchDeviceFromIp("127.0.0.1", chip, callback);
        // Waits for exactly one callback event; a search whose chip id does not match produces
        // none, so find is only used where a match is expected.
        waitFor("searchDeviceFromIp callback", () -> callback.events.size() == 1);
        return callback;
    }

    @Test
    public void prepareCastWorkListsTvOnceScansApsAndSendsInitOnce() throws Exception {
        tv("tv-1", "CHIP-1");
        List<String> inits = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port. The handler records each request's raw path and query
        // separated by a space and replies 200 with no body (length -1).
        stats = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        stats.createContext("/", ex -> {
            inits.add(ex.getRequestURI().getRawPath() + " " + ex.getRequestURI().getRawQuery());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        stats.start();
        // Overrides the base URL that startTv set, so the init report arrives at this server
        // instead of the TV.
        StatManager.baseUrl = "http://127.0.0.1:" + stats.getAddress().getPort() + "/stats";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        Heard heard = new Heard();
        devices.addListener(heard);

        // Called twice to show the second call adds neither a second device entry nor a second
        // init report.
        CastSessionManager.getInstance().prepareCastWork(app);
        CastSessionManager.getInstance().prepareCastWork(app);
        waitFor("tv listed and init sent", () -> devices.getDevices().size() == 1 && inits.size() == 1);
        find(tvs.get(0), null); // a second search finds the same TV again
        // The TV is found again, yet there is still one entry and no second add event.
        assertEquals(1, devices.getDevices().size());
        Device d = devices.getDevices().get(0);
        assertEquals("TV tv-1", d.getFriendlyName());
        assertEquals("CHIP-1", d.getChipId());
        assertEquals(Collections.singletonList("add uuid:tv-1"), heard.events);

        // the init report: once, with the common params
        assertEquals(1, inits.size());
        // Splits at the space the handler added: [0] is the raw path and [1] the raw query
        // "data=<payload>". substring(5) drops "data=", leaving URL-safe Base64 of a JSON object.
        String[] init = inits.get(0).split(" ");
        assertTrue(init[0], init[0].endsWith("/cast_sdk_init"));
        assertTrue(init[1], init[1].startsWith("data="));
        JSONObject params = new JSONObject(new String(Base64.getUrlDecoder().decode(init[1].substring(5)), "UTF-8"));
        assertEquals(app.getPackageName(), params.getString("p3"));
        assertEquals("30020", params.getString("cast_sdk_vercode"));
        assertEquals(app.getResources().getConfiguration().locale.getLanguage(), params.getString("lang"));
        assertEquals("android-id-1", params.getString("b2"));
        assertEquals(String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode),
                params.getString("vercode"));
        assertTrue(params.has("md5"));

        // the device-AP scan: a scan result broadcast lists the device access points only
        ScanResult deviceAp = new ScanResult();
        deviceAp.SSID = "tubicast_12345678";
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        shadowOf(CastTestSupport.wifiManager()).setScanResults(Arrays.asList(home, deviceAp));
        // The broadcast delivers the two scan results; HomeNet must be left out of RemoteDevice's
        // AP list.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor("device ap listed", () -> RemoteDevice.getInstance().getApList().size() == 1);
        assertEquals("tubicast_12345678", RemoteDevice.getInstance().getApList().get(0).ssid);

        // removing the selected device: listeners hear it, the selection is cleared
        devices.setSelectedDevice(d);
        devices.removeDeviceByUdn(d.getUDN());
        assertEquals(Arrays.asList("add uuid:tv-1", "remove uuid:tv-1"), heard.events);
        assertTrue(devices.getDevices().isEmpty());
        assertNull(devices.getSelectedDevice());
    }

    @Test
    public void searchDeviceFromIpFindsTvWithoutSsdpOnlyWhenChipMatches() throws Exception {
        StandInTv tv = tv("tv-1", "CHIP-1");
        MemoTVCastSDK.ssdpPort = CastTestSupport.closedPort();
        Heard callback = find(tv, "CHIP-1");
        assertEquals(Collections.singletonList("add uuid:tv-1"), callback.events);
        assertEquals("TV tv-1", devices.getDevices().get(0).getFriendlyName());

        devices.removeDeviceByUdn("uuid:tv-1");
        // Same address but another chip id: nothing is added, and the callback reused from the
        // first search hears no second event.
        MemoTVCastSDK.searchDeviceFromIp("127.0.0.1", "OTHER-CHIP", callback);
        // A fixed wait is used because success here is the absence of an event.
        Thread.sleep(1500);
        assertTrue(devices.getDevices().isEmpty());
        assertEquals(1, callback.events.size());
    }

    @Test
    public void sameChipUnderSecondUdnIsMarkedCheated() throws Exception {
        List<String> cheated = new CopyOnWriteArrayList<>();
        // Records every chip id the SDK's device listeners are told about; in this test that
        // happens only for the duplicated chip.
        MemoTVCastSDK.getDeviceListeners().add((chip, detail) -> cheated.add(chip));
        ChipAuthManager auth = ChipAuthManager.getInstance();
        find(tv("tv-1", "CHIP-1"), null);
        find(tv("tv-2", "CHIP-2"), null);
        assertTrue(cheated.isEmpty());
        // -1 is the status the later assertions expect for a cheated chip; until then CHIP-1 has
        // some other status.
        assertNotEquals(-1, auth.getChipStatus("CHIP-1"));

        // A new UDN reporting the existing chip CHIP-1: listeners hear CHIP-1 once, its status
        // becomes -1, and CHIP-2 keeps its status.
        find(tv("tv-1-copy", "CHIP-1"), null);
        assertEquals(Collections.singletonList("CHIP-1"), cheated);
        assertEquals(-1, auth.getChipStatus("CHIP-1"));
        assertNotEquals(-1, auth.getChipStatus("CHIP-2"));
    }
}
