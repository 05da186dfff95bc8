/*
 * Tests device Wi-Fi setup started by tapping a device's access-point row in the picker: the mode
 * step, the editor, the password, then the device joining the home network. setUp fakes a scan of
 * three networks and starts a StandInTv on AP. It points SSDP at a closed port and registers a
 * listener that records each status packet. openEditor walks the UI to
 * StepDeviceWiFiEditorFragment. Each test then submits a password and follows the packet statuses,
 * alerts, loading dialog and saved networks. The static helpers are also used by the other widget
 * tests.
 */
package com.seltetra.uiwidget;

import static com.seltetra.CastTestSupport.idle;
import static com.seltetra.CastTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltetra.CastContext;
import com.seltetra.CastMediaInfo;
import com.seltetra.CastMediaInfoConstract;
import com.seltetra.CastOptions;
import com.seltetra.CastTestSupport;
import com.seltetra.OptionsProvider;
import com.seltetra.cable.ApCacheEntry;
import com.seltetra.cable.DeviceManager;
import com.seltetra.cast.R;
import com.seltetra.connection.AccessPoint;
import com.seltetra.connection.ApCache;
import com.seltetra.remote.CastSessionManager;
import com.seltetra.remote.RemoteDevice;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.standin.StandInTv;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

/** Job 8: device Wi-Fi setup from the picker's access-point row (Wi-Fi mode). */
@RunWith(RobolectricTestRunner.class)
public class DeviceWifiSetupTest {
    /**
     * A minimal options provider whose class name is given to setHostOptionsProvider; it sets only
     * the receiver application id.
     */
    public static class Options implements OptionsProvider {
        @Override
        public CastOptions getCastOptions(Context context) {
            return new CastOptions.Builder().setReceiverApplicationId("test").build();
        }
    }

    public static final String AP = "tubicast_12345678";
    private StandInTv tv;
    private FragmentActivity activity;
    /**
     * Statuses of the packets the listener hears, in order; for example [2, 3] for a successful
     * join and [2, 1] for a wrong password.
     */
    private final List<Integer> heard = new ArrayList<>();
    /**
     * When true, the listener stops the TV on the first status-2 packet. Only the silence test
     * sets it, before connecting.
     */
    private boolean silentAfterJoining;

    @Before
    public void setUp() throws Exception {
        CastTestSupport.resetLibrary();
        CastTestSupport.setHostOptionsProvider(Options.class.getName());
        String wpa = "[WPA2-PSK-CCMP][ESS]";
        // The device AP and HomeNet are on 2437 MHz and Office5G on 5180 MHz; all three share one
        // capability string.
        shadowOf(CastTestSupport.wifiManager()).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(AP, "02:00:00:00:00:01", wpa, -40, 2437),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02", wpa, -50, 2437),
                ShadowScanResult.newInstance("Office5G", "02:00:00:00:00:03", wpa, -50, 5180)));
        // The phone starts on HomeNet, the network the device is then given.
        CastTestSupport.setConnectedSsid("HomeNet");
        CastTestSupport.hostJoinsEnabledNetworks();
        tv = CastTestSupport.startTv("Living Room TV", "uuid:setup-tv", "CHIP-SETUP", AP, "homepass");
        // not on the home network yet: found only at the IP its status packet names
        MemoTVCastSDK.ssdpPort = CastTestSupport.closedPort();
        RemoteDevice.getInstance().registDeviceConectStateListener(new MemoTVCastSDK.ISetTvWifiListener() {
            @Override
            public void onSendFail() {
            }

            @Override
            public void onApStateChanged(ApCacheEntry packet, boolean homeApSSIDFine) {
                heard.add(packet.status);
                if (packet.status == 2 && silentAfterJoining) {
                    tv.stop(); // the device goes silent after it starts joining
                }
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        tv.stop();
        // Sets the silence timeout back to 10000, because the no-answer test lowers it to 500.
        MemoTVCastSDK.deviceSilenceTimeout = 10000;
        CastTestSupport.resetLibrary(); // ends the device AP channel and its silence reports
    }

    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        // Returns the last fragment of the type that is added and has a view. Fragments that are
        // dismissed or not yet inflated are skipped, so null means none is showing now.
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) {
                found = type.cast(f);
            }
        }
        return found;
    }

    static View view(FragmentActivity activity, Class<? extends Fragment> type) {
        Fragment f = find(activity, type);
        // Null when no matching fragment is showing, so callers can test for absence.
        return f == null ? null : f.getView();
    }

    static ListView pickerRows(FragmentActivity activity) {
        View v = view(activity, SelectCastDeviceDialog.class);
        // Null until the picker is showing, which is why waitFor conditions check it before
        // getChildCount().
        return v == null ? null : (ListView) v.findViewById(R.id.content_rv);
    }

    static String rowName(ListView rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.name_tv)).getText().toString();
    }

    static String alertText(FragmentActivity activity) {
        // The message of the showing CastAlertDialog, or null if none; tests use null to assert
        // that no alert appeared.
        View v = view(activity, CastAlertDialog.class);
        return v == null ? null : ((TextView) v.findViewById(R.id.tv_msg)).getText().toString();
    }

    private View openEditor() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CastContext.getSharedInstance(activity).getCastSessionManager().prepareCastWork(activity);
        // The scan-results broadcast makes the library read the faked scan list; idle lets the
        // main looper deliver it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(200);
        SelectCastDeviceDialog.showSelectCastDeviceDialog(activity, "Cast to", -1);
        waitFor("AP row", () -> pickerRows(activity) != null && pickerRows(activity).getChildCount() > 0);
        // Only the device AP is listed; HomeNet and Office5G get no row.
        assertEquals(1, pickerRows(activity).getChildCount());
        assertEquals(AP, rowName(pickerRows(activity), 0));
        pickerRows(activity).getChildAt(0).performClick();
        waitFor("mode step", () -> view(activity, StepWifiModeDialog.class) != null);
        // layout_1 is the option that leads to the editor.
        view(activity, StepWifiModeDialog.class).findViewById(R.id.layout_1).performClick();
        waitFor("editor", () -> view(activity, StepDeviceWiFiEditorFragment.class) != null);
        idle(500); // the editor clears the password field 300 ms after it opens
        return view(activity, StepDeviceWiFiEditorFragment.class);
    }

    private void connect(View editor, String password) {
        ((EditText) editor.findViewById(R.id.password_edt)).setText(password);
        editor.findViewById(R.id.btn_ok).performClick();
    }

    private List<String> configured() {
        List<String> out = new ArrayList<>();
        // Each saved network as SSID/preSharedKey exactly as stored, quotes included, for example
        // "HomeNet"/"homepass".
        for (WifiConfiguration c : CastTestSupport.wifiManager().getConfiguredNetworks()) {
            out.add(c.SSID + "/" + c.preSharedKey);
        }
        return out;
    }

    @Test
    public void apRowSetupSendsHomeWifiFollowsPacketsAndListsFoundDevice() throws Exception {
        View editor = openEditor();
        Spinner spinner = editor.findViewById(R.id.cast_wifi_spinner);
        // Of the three scanned networks, the editor offers only HomeNet.
        assertEquals(1, spinner.getAdapter().getCount());
        assertEquals("HomeNet", ((AccessPoint) spinner.getAdapter().getItem(0)).ssid);
        // A synchronous host callback that supplies no media is set before connecting.
        CastSessionManager.getInstance().setCastMediaInfoCallBack(new CastMediaInfoConstract.CastMediaInfoCallback() {
            @Override
            public boolean isSyncPlayingInfo() {
                return true;
            }

            @Override
            public CastMediaInfo getSyncCastMediaInfo() {
                return null;
            }

            @Override
            public void getASyncCastMediaInfo(CastMediaInfoConstract.AyncMediaInfoCallback callback) {
            }
        });
        connect(editor, "homepass");
        waitFor("waiting dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("CastLoadingDialog") != null);
        // The phone first joins the device's own AP.
        waitFor("joined the device AP", () -> AP.equals(MemoTVCastSDK.getSSID()));
        // Waits for all four conditions together: one device found, the editor closed, and the
        // picker reopened with the TV listed by name.
        waitFor("device found, picker lists it", () -> DeviceManager.getInstance().getDevices().size() == 1
                && view(activity, StepDeviceWiFiEditorFragment.class) == null
                && pickerRows(activity) != null && pickerRows(activity).getChildCount() > 0
                && "Living Room TV".equals(rowName(pickerRows(activity), 0)));
        assertEquals(1, pickerRows(activity).getChildCount()); // the device's AP row is gone
        assertEquals(3, tv.getWifiStatus());
        assertEquals("HomeNet", tv.getHomeSsid());
        assertEquals("HomeNet", MemoTVCastSDK.getSSID());
        // Saved in this order: the device AP with key 12345678, then HomeNet with homepass.
        assertEquals(Arrays.asList("\"" + AP + "\"/\"12345678\"", "\"HomeNet\"/\"homepass\""), configured());
        ApCacheEntry entry = ApCache.entries.get("CHIP-SETUP");
        assertEquals(3, entry.status);
        assertEquals("HomeNet", entry.ssid);
        assertEquals("HomeNet", RemoteDevice.getInstance().getDeviceWifiSSID(DeviceManager.getInstance().getDevices().get(0)));
        // The listener heard status 2, then status 3.
        assertEquals(Arrays.asList(2, 3), heard);
        assertNull(view(activity, CastLoadingDialog.class));
    }

    @Test
    public void editorClosedJustAsTheDeviceIsFoundOpensNoPicker() throws Exception {
        CastSessionManager.getInstance().setCastMediaInfoCallBack(RemoteControllerTest.callback(true, null));
        connect(openEditor(), "homepass");
        waitFor("device found", () -> DeviceManager.getInstance().getDevices().size() == 1);
        Thread.sleep(200); // the editor hears it on the search's thread, then waits 1 s of the main looper
        // Closed after the device is found but before the editor's 1 s delay ends. idle(1500)
        // covers that delay, and no picker may open.
        find(activity, StepDeviceWiFiEditorFragment.class).dismissAllowingStateLoss();
        idle(1500);
        assertNull(view(activity, StepDeviceWiFiEditorFragment.class));
        assertNull(pickerRows(activity));
    }

    @Test
    public void wrongPasswordShowsWrongPasswordAlertAndStopsTheTimer() throws Exception {
        connect(openEditor(), "not-the-password");
        waitFor("wrong-password alert", () -> activity.getString(R.string.cast_label_wifi_psw_wrong).equals(alertText(activity)));
        // After the wrong password the TV is back at Wi-Fi status 1, and the packets heard are 2
        // then 1.
        assertEquals(1, tv.getWifiStatus());
        assertEquals(Arrays.asList(2, 1), heard);
        // Moves main-looper time 61 s, past the 60 s timer. The wrong-password alert still being
        // on top shows the timer was stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idle(300);
        assertEquals(activity.getString(R.string.cast_label_wifi_psw_wrong), alertText(activity)); // no time-out alert on top
        assertEquals(1, ApCache.entries.get("CHIP-SETUP").status);
    }

    @Test
    public void deviceSilentWhileJoiningShowsTimeOutAlertAfter60s() throws Exception {
        silentAfterJoining = true;
        connect(openEditor(), "homepass");
        // The listener stops the TV on status 2, so no later packet comes.
        waitFor("status 2, then silence", () -> heard.contains(2));
        idle(2000);
        // 2 s of silence is not enough for an alert; only the 60 s timer below brings one.
        assertNull(alertText(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor("time-out alert", () -> alertText(activity) != null);
        assertEquals(activity.getString(R.string.cast_label_wifi_connection_weak), alertText(activity));
        assertEquals(1, ApCache.entries.get("CHIP-SETUP").status);
        assertNull(view(activity, CastLoadingDialog.class));
    }

    @Test
    public void deviceNeverAnsweringMakesPhoneRejoinHomeWifiOnceWithoutAlert() throws Exception {
        // Nothing listens on the device's config port, and silence counts after 500 ms instead of
        // the default.
        MemoTVCastSDK.deviceConfigPort = CastTestSupport.closedPort();
        MemoTVCastSDK.deviceSilenceTimeout = 500;
        connect(openEditor(), "homepass");
        waitFor("joined the device AP", () -> AP.equals(MemoTVCastSDK.getSSID()));
        // Waits until the phone has saved HomeNet again and the loading dialog shows the searching
        // message.
        waitFor("rejoined home Wi-Fi, searching", () -> configured().contains("\"HomeNet\"/\"homepass\"")
                && view(activity, CastLoadingDialog.class) != null && activity.getString(R.string.cast_label_device_searching)
                .equals(RemoteControllerTest.text(view(activity, CastLoadingDialog.class), R.id.tv_msg)));
        assertEquals("HomeNet", MemoTVCastSDK.getSSID());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idle(500);
        assertNull(alertText(activity));
        assertNull(view(activity, CastLoadingDialog.class)); // the time-out closed it
        // The toast count taken here must be unchanged after the 30 s idle. Along with the same
        // two saved networks and no packets heard, this shows no second rejoin or report.
        int toasts = ShadowToast.shownToastCount();
        idle(30000); // 6 s of silence on the device AP channel
        assertEquals(Arrays.asList("\"" + AP + "\"/\"12345678\"", "\"HomeNet\"/\"homepass\""), configured());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(view(activity, CastLoadingDialog.class));
        assertTrue(heard.isEmpty());
    }
}
