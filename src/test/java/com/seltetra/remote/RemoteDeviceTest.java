/*
 * Checks RemoteDevice's Wi-Fi queries. The first test sends home Wi-Fi details through the SDK to
 * a StandInTv and waits for ApCache to hold status 3 for its chip. It then shows that the state
 * and SSID queries report nothing until that device is selected in DeviceManager. The second test
 * fills the Wi-Fi manager shadow with scan results and shows which of them survive collectWifilist
 * and that the connected one is stored in the session's step config. It also shows that an empty
 * scan leaves the list unchanged.
 */
package com.seltetra.remote;

import static com.seltetra.CastTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.seltetra.CastTestSupport;
import com.seltetra.cable.DeviceManager;
import com.seltetra.connection.AccessPoint;
import com.seltetra.connection.ApCache;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.standin.StandInTv;
import com.seltetra.uiwidget.DeviceWifiSetupTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/** Job 12: RemoteDevice's Wi-Fi state queries and collectWifilist. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceTest {
    @Before
    public void setUp() throws Exception {
        CastTestSupport.resetLibrary();
    }

    @Test
    public void currentDeviceWifiStateAndSsidComeFromItsPackets() throws Exception {
        StandInTv tv = CastTestSupport.startTv("Living Room TV", "uuid:state-tv", "CHIP-STATE", "tubicast_12345678", "homepass");
        try {
            RemoteDevice remote = RemoteDevice.getInstance();
            MemoTVCastSDK.startSearchLiveDevice(RuntimeEnvironment.getApplication());
            MemoTVCastSDK.sendHomeLiveWifi(RuntimeEnvironment.getApplication(), "HomeNet", "homepass", "TV", false, null);
            // The queries are checked only once the device is listed and the ApCache entry for
            // CHIP-STATE has reached status 3.
            waitFor("device and status 3", () -> DeviceManager.getInstance().getDevices().size() == 1
                    && ApCache.entries.containsKey("CHIP-STATE") && ApCache.entries.get("CHIP-STATE").status == 3);
            // With no device selected, the state is sDeviceNotConnected and the SSID an empty
            // string, even though the cache already has the entry.
            assertEquals(RemoteDevice.sDeviceNotConnected, remote.getCurDeviceWifiState()); // nothing selected
            assertEquals("", remote.getCurDeviceWifiSSID());
            DeviceManager.getInstance().setSelectedDevice(DeviceManager.getInstance().getDevices().get(0));
            assertEquals(RemoteDevice.sDeviceConnected, remote.getCurDeviceWifiState());
            assertEquals("HomeNet", remote.getCurDeviceWifiSSID());
        } finally {
            tv.stop();
        }
    }

    @Test
    public void collectWifilistKeeps24GhzNamedHomeNetworksAndStoresTheConnectedOne() throws Exception {
        MemoTVCastSDK.ssdpHost = "127.0.0.1";
        // The search aimed at a closed port finds nothing; it is started so the SDK has its
        // context, as in RequestParamsTest.
        MemoTVCastSDK.ssdpPort = CastTestSupport.closedPort();
        MemoTVCastSDK.startSearchLiveDevice(RuntimeEnvironment.getApplication());
        String wpa = "[WPA2-PSK-CCMP][ESS]";
        // The five results are the tubicast_ device AP, HomeNet at 2437 MHz, Office5G at 5180 MHz
        // in the 5 GHz band, a blank SSID, and the open network Cafe. Only HomeNet and Cafe are
        // kept, in scan order, so the device AP, the 5 GHz network and the blank name are dropped
        // while the open network stays.
        shadowOf(CastTestSupport.wifiManager()).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("tubicast_12345678", "02:00:00:00:00:01", wpa, -40, 2437),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02", wpa, -50, 2437),
                ShadowScanResult.newInstance("Office5G", "02:00:00:00:00:03", wpa, -50, 5180),
                ShadowScanResult.newInstance(" ", "02:00:00:00:00:04", wpa, -50, 2412),
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:05", "[ESS]", -70, 2462)));
        // Cafe is the connected network, so collectWifilist stores it as the step config's
        // mLiveWifiAp.
        CastTestSupport.setConnectedSsid("Cafe");
        RemoteDevice remote = RemoteDevice.getInstance();
        remote.collectWifilist();
        assertEquals(Arrays.asList("HomeNet", "Cafe"), ssids(remote.getWifiList()));
        assertEquals("Cafe", CastSessionManager.getInstance().stepConfig.mLiveWifiAp.ssid);
        shadowOf(CastTestSupport.wifiManager()).setScanResults(Collections.emptyList());
        remote.collectWifilist(); // an empty scan keeps the last list
        assertEquals(Arrays.asList("HomeNet", "Cafe"), ssids(remote.getWifiList()));
    }

    private static List<String> ssids(List<AccessPoint> aps) {
        List<String> out = new ArrayList<>();
        for (AccessPoint ap : aps) {
            out.add(ap.ssid);
        }
        return out;
    }
}
