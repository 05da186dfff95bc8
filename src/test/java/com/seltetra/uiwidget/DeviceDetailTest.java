/*
 * Tests the device detail screen opened from the picker's "more" button, and its disconnect
 * action, against a StandInTv. setUp starts the TV and cast work, then sends home Wi-Fi
 * credentials. It waits until one device is listed and its ApCache entry has status 3. openDetail
 * goes from the picker row to DeviceDetailFragment and checks the name and Wi-Fi label. The two
 * tests then click disconnect with the TV running or stopped, and check the device list, the
 * cached SSID and any alert.
 */
package com.seltetra.uiwidget;

import static com.seltetra.CastTestSupport.waitFor;
import static com.seltetra.uiwidget.DeviceWifiSetupTest.alertText;
import static com.seltetra.uiwidget.DeviceWifiSetupTest.pickerRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.seltetra.CastContext;
import com.seltetra.CastTestSupport;
import com.seltetra.cable.DeviceManager;
import com.seltetra.cast.R;
import com.seltetra.connection.ApCache;
import com.seltetra.remote.RemoteDevice;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.standin.StandInTv;

import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the picker's "more" button, DeviceDetailFragment and RemoteDevice.disConnectDeviceWifi. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {
    private StandInTv tv;
    private FragmentActivity activity;
    private Device device;

    @Before
    public void setUp() throws Exception {
        CastTestSupport.resetLibrary();
        // Reuses DeviceWifiSetupTest's options provider and passes its class name.
        CastTestSupport.setHostOptionsProvider(DeviceWifiSetupTest.Options.class.getName());
        // CHIP-DETAIL is the key under which setUp and the tests read the device's ApCache entry.
        tv = CastTestSupport.startTv("Living Room TV", "uuid:detail-tv", "CHIP-DETAIL", DeviceWifiSetupTest.AP, "homepass");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CastContext.getSharedInstance(activity).getCastSessionManager().prepareCastWork(activity);
        // the device was set up on the home Wi-Fi: its status packets name it
        MemoTVCastSDK.sendHomeLiveWifi(activity, "HomeNet", "homepass", "TV", false, null);
        // Waits on both the listed device and a cache entry with status 3; the detail screen's
        // Wi-Fi label is read from that entry's SSID.
        waitFor("device and its packets", () -> DeviceManager.getInstance().getDevices().size() == 1
                && ApCache.entries.containsKey("CHIP-DETAIL") && ApCache.entries.get("CHIP-DETAIL").status == 3);
        // Kept so the cached SSID can still be looked up for this device after it leaves the
        // device list.
        device = DeviceManager.getInstance().getDevices().get(0);
    }

    @After
    public void tearDown() {
        // The refusal test has already stopped the TV, so in that case stop runs a second time.
        tv.stop();
    }

    private View openDetail() throws Exception {
        SelectCastDeviceDialog.showSelectCastDeviceDialog(activity, "Cast to", -1);
        waitFor("device row", () -> pickerRows(activity) != null && pickerRows(activity).getChildCount() == 1);
        pickerRows(activity).getChildAt(0).findViewById(R.id.btn_more).performClick();
        // Polls until the fragment is found by its tag and its view is inflated; getView() is null
        // before that.
        waitFor("details", () -> activity.getSupportFragmentManager().findFragmentByTag("DeviceDetailFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("DeviceDetailFragment").getView() != null);
        View detail = activity.getSupportFragmentManager().findFragmentByTag("DeviceDetailFragment").getView();
        assertEquals("Living Room TV", ((TextView) detail.findViewById(R.id.tv_device_name)).getText().toString());
        // The expected label is the string resource formatted with the SSID, so the check follows
        // whatever text the resource holds.
        assertEquals(activity.getString(R.string.cast_label_device_wifi, "HomeNet"),
                ((TextView) detail.findViewById(R.id.tv_wifi_ssid)).getText().toString());
        return detail;
    }

    @Test
    public void detailsShowNameAndWifiAndDisconnectSendsDeviceToItsApThenRemovesIt() throws Exception {
        View detail = openDetail();
        // Taken just before the click; removal must come no sooner than 3000 ms after this time.
        long clicked = SystemClock.uptimeMillis();
        detail.findViewById(R.id.btn_disconnect).performClick();
        waitFor("goto_ap at the device", () -> "option:goto_ap".equals(tv.getVendorOption()));
        // After the goto_ap option the TV reports Wi-Fi status 1.
        assertEquals(1, tv.getWifiStatus());
        // the device and its cache entry go in two tasks that the worker posts one after the other
        waitFor("device and its Wi-Fi removed", () -> DeviceManager.getInstance().getDevices().isEmpty()
                && "".equals(RemoteDevice.getInstance().getDeviceWifiSSID(device)));
        assertTrue(SystemClock.uptimeMillis() - clicked >= 3000);
        // A successful disconnect shows no alert.
        assertNull(alertText(activity));
    }

    @Test
    public void disconnectRefusedByDeviceShowsFailureAlertAndKeepsDevice() throws Exception {
        View detail = openDetail();
        // With the TV stopped before the click, the disconnect request gets no answer.
        tv.stop();
        detail.findViewById(R.id.btn_disconnect).performClick();
        waitFor("failure alert", () -> alertText(activity) != null);
        assertEquals(activity.getString(R.string.cast_disconnect_fail), alertText(activity));
        // Idles 3.5 s, longer than the 3 s the success case takes before removal, then checks that
        // the device and its cached SSID are still there.
        CastTestSupport.idle(3500);
        assertEquals(1, DeviceManager.getInstance().getDevices().size());
        assertEquals("HomeNet", RemoteDevice.getInstance().getDeviceWifiSSID(device));
    }
}
