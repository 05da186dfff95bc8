/*
 * Drives the example end to end under Robolectric. It starts a StandInTv on local ports and points
 * the SDK's discovery and stats settings at it. It also installs the host's manifest meta-data,
 * and only then builds ExampleHostActivity, whose onCreate calls CastContext.getSharedInstance and
 * prepareCastWork. It then waits for a device to be listed, opens the picker and clicks its first
 * row. Once the TV reports PLAYING with a moving position, it prints what the picker, the remote
 * and the TV show. Every wait goes through waitFor, which also advances the main looper so UI work
 * posted by the SDK gets run.
 */
package com.seltetra.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetra.CastContext;
import com.seltetra.cable.DeviceManager;
import com.seltetra.cast.R;
import com.seltetra.net.StatManager;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.standin.StandInTv;
import com.seltetra.uiwidget.TubiRemoteDialogFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example as a host app would (README): starts the stand-in TV, launches
 * ExampleHostActivity, taps the TV in the device picker and prints what the picker, the remote and
 * the TV show.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        StandInTv tv = new StandInTv("Living Room TV", "uuid:example-tv-1", "CHIP-EXAMPLE", "tubicast_12345678", "homepass", 600);
        tv.start();
        // searchBySsdp sends its M-SEARCH to ssdpHost:ssdpPort, so the request goes straight to
        // the TV over loopback; descriptionPort is the port used whenever a description is fetched
        // by IP.
        MemoTVCastSDK.ssdpHost = "127.0.0.1";
        MemoTVCastSDK.ssdpPort = tv.getSsdpPort();
        MemoTVCastSDK.descriptionPort = tv.getHttpPort();
        StatManager.baseUrl = "http://127.0.0.1:" + tv.getHttpPort() + "/stats";

        // the host app's manifest meta-data naming its OptionsProvider
        PackageInfo host = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // A fresh Bundle replaces any existing meta-data, so the options provider key is its only
        // entry.
        host.applicationInfo.metaData = new Bundle();
        host.applicationInfo.metaData.putString("com.seltetra.android.cast.sdk.OPTIONS_PROVIDER_CLASS_NAME",
                ExampleHostActivity.ExampleOptionsProvider.class.getName());

        // setup() takes the activity through create, start and resume, so the cast work has been
        // started before the next line.
        ExampleHostActivity activity = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        System.out.println("app id: " + CastContext.getSharedInstance(activity).getAppid());
        // Discovery runs on a background thread; waiting until DeviceManager lists a device gives
        // the picker a row to show.
        waitFor(() -> DeviceManager.getInstance().getDevices().size() > 0);

        activity.openDevicePicker();
        // The list is null until the fragment is added and its view is built, so both checks are
        // repeated on each poll; getChildCount counts only rows already laid out.
        waitFor(() -> pickerList(activity) != null && pickerList(activity).getChildCount() > 0);
        ListView rows = pickerList(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("picker row: " + ((TextView) rows.getChildAt(i).findViewById(R.id.name_tv)).getText());
        }
        // Clicks the first row, which is the TV started above; the picker was opened with sMedia.
        rows.getChildAt(0).performClick();

        // PLAYING alone is not enough, because the remote's view must also exist before its fields
        // are read below.
        waitFor(() -> "PLAYING".equals(tv.getTransportState()) && TubiRemoteDialogFragment.getInstance().getView() != null);
        // A position above 0 shows the TV has advanced playback, not only switched state.
        waitFor(() -> tv.getPositionSeconds() > 0);
        View remote = TubiRemoteDialogFragment.getInstance().getView();
        System.out.println("remote title: " + ((TextView) remote.findViewById(R.id.tv_video_name)).getText());
        System.out.println("remote device: " + ((TextView) remote.findViewById(R.id.tv_device_name)).getText());
        // The pause button is shown while the remote treats the media as playing.
        System.out.println("remote state: " + (remote.findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE ? "playing" : "paused"));
        System.out.println("tv playing: " + tv.getTitle() + " <" + tv.getUri() + "> " + tv.getTransportState());
        tv.stop();
    }

    /**
     * Returns null while the picker is not shown or its view is not built yet, so waitFor can poll
     * it directly.
     */
    private static ListView pickerList(ExampleHostActivity activity) {
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectCastDeviceDialog");
        return picker == null || picker.getView() == null ? null : (ListView) picker.getView().findViewById(R.id.content_rv);
    }

    /**
     * Polls condition for up to 20000 ms of wall-clock time. Each round idles the main looper for
     * 100 ms of Robolectric time, which runs posted and delayed UI work, then sleeps 20 ms so
     * background threads can progress. Running out of time fails the run with an AssertionError.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
