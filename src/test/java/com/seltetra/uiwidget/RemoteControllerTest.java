package com.seltetra.uiwidget;

import static com.seltetra.CastTestSupport.idle;
import static com.seltetra.CastTestSupport.resetLibrary;
import static com.seltetra.CastTestSupport.startTv;
import static com.seltetra.CastTestSupport.waitFor;
import static com.seltetra.uiwidget.DeviceWifiSetupTest.pickerRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltetra.CastMediaInfo;
import com.seltetra.CastMediaInfoConstract;
import com.seltetra.cable.ChipAuthManager;
import com.seltetra.cable.DeviceManager;
import com.seltetra.cast.R;
import com.seltetra.remote.CastSessionManager;
import com.seltetra.remote.RemoteDevice;
import com.seltetra.sdk.MemoTVCastController;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.standin.StandInTv;

import org.cybergarage.upnp.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The picker -> CastButton -> remote dialog path a host app joins, against the stand-in TV.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerTest {
    static final String URL = "http://media.example.com/bunny.mp4";
    static final String TITLE = "Big Buck Bunny";
    private StandInTv tv;
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        resetLibrary();
        tv = startTv("Remote TV", "uuid:remote-tv", "CHIP-REMOTE", "tubicast_r", "pw");
        host = openHost();
    }

    @After
    public void tearDown() {
        // The session is released before the TV it plays on is stopped.
        CastSessionManager.getInstance().releaseCurrentSession();
        tv.stop();
    }

    /** A host activity with the cast work started and the stand-in TV found. */
    static FragmentActivity openHost() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CastSessionManager.getInstance().prepareCastWork(activity);
        // Blocks until the search has listed at least one device, so a picker opened next has a
        // row to tap.
        waitFor("TV found", () -> DeviceManager.getInstance().getDevices().size() > 0);
        return activity;
    }

    static CastMediaInfo media(String url, String title) {
        return new CastMediaInfo.Builder().setPlayUrl(url).setVideoName(title).setNew(true).build();
    }

    /** Opens the picker (with media, or without: the host's callback supplies it) and taps the TV. */
    static void tapTv(FragmentActivity activity, CastMediaInfo media) throws Exception {
        if (media == null) {
            SelectCastDeviceDialog.showSelectCastDeviceDialog(activity, "Cast", -1);
        } else {
            SelectCastDeviceDialog.showSelectCastDeviceDialog(activity, "Cast", -1, media);
        }
        waitFor("picker row", () -> pickerRows(activity) != null && pickerRows(activity).getChildCount() > 0);
        // Always taps row 0, the first device listed.
        pickerRows(activity).getChildAt(0).performClick();
    }

    static View remote() {
        // Null while the remote dialog has no view.
        return TubiRemoteDialogFragment.getInstance().getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(int id) {
        remote().findViewById(id).performClick();
    }

    /** Casts URL/TITLE through the picker and waits until the remote shows it playing. */
    private void castAndWaitPlaying() throws Exception {
        tapTv(host, media(URL, TITLE));
        // Waits for both the TV playing and the remote's pause button showing.
        waitFor("playing", () -> "PLAYING".equals(tv.getTransportState()) && remote() != null
                && remote().findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE);
    }

    @Test
    public void tapWithMediaOpensRemoteThatFollowsTheTv() throws Exception {
        castAndWaitPlaying();
        assertTrue(TubiRemoteDialogFragment.getInstance().isAdded());
        assertEquals(URL, tv.getUri());
        assertEquals(TITLE, tv.getTitle());
        waitFor("title and duration", () -> TITLE.equals(text(remote(), R.id.tv_video_name))
                && "00:10:00".equals(text(remote(), R.id.bottom_time)));
        // A seek bar above zero and a current time past 00:00:00 show the remote is following
        // position updates.
        waitFor("moving position", () -> ((SeekBar) remote().findViewById(R.id.bottom_seekbar)).getProgress() > 0
                && !"00:00:00".equals(text(remote(), R.id.bottom_time_current)));

        // a second TV listed after this one, which is held for clearing: the one row left is the second's
        TubiRemoteDialogFragment.getInstance().dismiss();
        waitFor("remote closed", () -> !TubiRemoteDialogFragment.getInstance().isAdded());
        StandInTv second = startTv("Second TV", "uuid:second-tv", "CHIP-SECOND", "tubicast_2", "pw");
        MemoTVCastSDK.startSearchLiveDevice(host);
        waitFor("second TV", () -> DeviceManager.getInstance().getDevices().size() == 2);
        RemoteDevice.getInstance().mToBeClearDevice = DeviceManager.getInstance().getDevices().get(0);
        tapTv(host, media(URL + "?2", "Second title"));
        waitFor("second TV plays", () -> "Second title".equals(second.getTitle()) && "PLAYING".equals(second.getTransportState()));
        // The first TV keeps its original URL, so the second cast did not go to it.
        assertEquals(URL, tv.getUri());
        second.stop();
    }

    @Test
    public void tapWithoutMediaCastsWhatTheHostCallbackGives() throws Exception {
        // The synchronous form: the library reads the media through getSyncCastMediaInfo.
        CastSessionManager.getInstance().setCastMediaInfoCallBack(callback(true, media(URL, "Sync title")));
        tapTv(host, null);
        waitFor("sync media playing", () -> "Sync title".equals(tv.getTitle()) && "PLAYING".equals(tv.getTransportState()));

        TubiRemoteDialogFragment.getInstance().dismiss();
        waitFor("remote closed", () -> !TubiRemoteDialogFragment.getInstance().isAdded());
        // The asynchronous form: the media comes back through the answer callback.
        CastSessionManager.getInstance().setCastMediaInfoCallBack(callback(false, media(URL + "?2", "Async title")));
        tapTv(host, null);
        waitFor("async media playing", () -> "Async title".equals(tv.getTitle()) && (URL + "?2").equals(tv.getUri())
                && "PLAYING".equals(tv.getTransportState()) && TubiRemoteDialogFragment.getInstance().isAdded());
    }

    /** The host's CastMediaInfoCallback; the async form answers from another thread. */
    static CastMediaInfoConstract.CastMediaInfoCallback callback(boolean sync, CastMediaInfo info) {
        return new CastMediaInfoConstract.CastMediaInfoCallback() {
            public boolean isSyncPlayingInfo() {
                return sync;
            }

            public CastMediaInfo getSyncCastMediaInfo() {
                return info;
            }

            public void getASyncCastMediaInfo(CastMediaInfoConstract.AyncMediaInfoCallback answer) {
                // Each request starts a new thread, so the answer comes from a thread other than
                // the caller's.
                new Thread(() -> answer.onResponseCastMediaInfo(info)).start();
            }
        };
    }

    @Test
    public void remoteControlsDriveTheTv() throws Exception {
        castAndWaitPlaying();
        // Waits until the duration is shown before sending pause.
        waitFor("duration", () -> "00:10:00".equals(text(remote(), R.id.bottom_time)));
        click(R.id.btn_pause);
        waitFor("paused", () -> "PAUSED_PLAYBACK".equals(tv.getTransportState()));
        // Lets the pause result reach the main looper before the chip status is changed.
        settle();
        // a cheated chip is not resumed
        ChipAuthManager.getInstance().setChipStatus("CHIP-REMOTE", -1);
        // btn_0 acts as the play key here; with chip status -1 the TV stays paused.
        click(R.id.btn_0);
        settle();
        assertEquals("PAUSED_PLAYBACK", tv.getTransportState());
        // With status 0 the same key resumes playback.
        ChipAuthManager.getInstance().setChipStatus("CHIP-REMOTE", 0);
        click(R.id.btn_0);
        waitFor("resumed", () -> "PLAYING".equals(tv.getTransportState()));

        SeekBar bar = (SeekBar) remote().findViewById(R.id.bottom_seekbar);
        bar.setProgress(300);
        // The listener is fired by hand after setProgress, because no real drag happens. The seek
        // lands near 300 s; the upper bound of 330 allows for playback moving on.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor("seeked", () -> tv.getPositionSeconds() >= 300 && tv.getPositionSeconds() < 330);

        int volume = tv.getVolume();
        // btn_1 raises the TV volume by 10, and btn_3 then lowers it back to where it started.
        click(R.id.btn_1);
        waitFor("volume up", () -> tv.getVolume() == volume + 10);
        click(R.id.btn_3);
        waitFor("volume down", () -> tv.getVolume() == volume);

        // Changing device closes the remote and reopens the picker. Picking the same TV again
        // brings the remote back, and playback goes on.
        click(R.id.btn_change_device);
        waitFor("picker back", () -> pickerRows(host) != null && pickerRows(host).getChildCount() > 0
                && !TubiRemoteDialogFragment.getInstance().isAdded());
        pickerRows(host).getChildAt(0).performClick();
        waitFor("remote back", () -> remote() != null && TubiRemoteDialogFragment.getInstance().isResumed());
        settle();
        assertEquals("PLAYING", tv.getTransportState());

        // The exit button stops the TV and closes the remote.
        click(R.id.exit_play_btn);
        waitFor("stopped and closed", () -> "STOPPED".equals(tv.getTransportState())
                && !TubiRemoteDialogFragment.getInstance().isAdded());
    }

    /** Lets results of device calls already answered reach the main looper. */
    private static void settle() throws Exception {
        // The sleep lets device calls on other threads finish; idle then runs what they posted to
        // the main looper.
        Thread.sleep(800);
        idle(500);
    }

    @Test
    public void failedPlayShowsThePlayFailureAlert() throws Exception {
        // A one-element array lets the callback below store the alert text.
        String[] alert = {null};
        // Reads the message when the alert's view is created, so the check does not need the alert
        // to still be showing when waitFor polls.
        host.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof CastAlertDialog) {
                    alert[0] = text(v, R.id.tv_msg);
                }
            }
        }, false);
        SelectCastDeviceDialog.showSelectCastDeviceDialog(host, "Cast", -1, media(URL, TITLE));
        waitFor("picker row", () -> pickerRows(host) != null && pickerRows(host).getChildCount() > 0);
        // The TV is stopped after the picker lists it, so the play sent on the tap fails.
        tv.stop();
        pickerRows(host).getChildAt(0).performClick();
        waitFor("alert", () -> alert[0] != null);
        assertEquals(host.getString(R.string.cast_label_controller_play_fail), alert[0]);
    }

    @Test
    public void cheatedChipIsNotToldToPlay() throws Exception {
        // With status -1 set before the tap, the remote still shows the title, but the TV gets no
        // URI and stays NO_MEDIA_PRESENT.
        ChipAuthManager.getInstance().setChipStatus("CHIP-REMOTE", -1);
        tapTv(host, media(URL, TITLE));
        waitFor("remote shows the media", () -> remote() != null && TITLE.equals(text(remote(), R.id.tv_video_name)));
        settle();
        assertNull(tv.getUri());
        assertEquals("NO_MEDIA_PRESENT", tv.getTransportState());
    }

    @Test
    public void embeddedControllerFragmentWorksThroughItsOwnCalls() throws Exception {
        Device device = DeviceManager.getInstance().getDevices().get(0);
        // The fragment is not opened through the picker, so the selected device is set by hand
        // first.
        DeviceManager.getInstance().setSelectedDevice(device);
        TubiRemoteControllerFragment fragment = new TubiRemoteControllerFragment();
        Bundle args = new Bundle();
        // The media is passed in the arguments under the key cast_media_info.
        args.putSerializable("cast_media_info", media(URL, TITLE));
        fragment.setArguments(args);
        // commitNow adds the fragment at once, so onKeyDown can be called on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Before playback starts, volume-up is not consumed.
        assertFalse("not playing yet", fragment.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP));
        waitFor("playing", () -> "PLAYING".equals(tv.getTransportState()) && TITLE.equals(tv.getTitle())
                && fragment.getView().findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE);
        Thread.sleep(1500); // the controller reads the TV's volume 1 s after play
        int volume = tv.getVolume();
        assertTrue(fragment.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP));
        waitFor("volume up", () -> tv.getVolume() == volume + 10);
        assertTrue(fragment.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN));
        waitFor("volume down", () -> tv.getVolume() == volume);
        // Back is never consumed by the controller.
        assertFalse(fragment.onKeyDown(KeyEvent.KEYCODE_BACK));

        // the TV is paused elsewhere: startPlay() brings the controller in line with it
        assertTrue(new MemoTVCastController().pause(device));
        fragment.startPlay();
        waitFor("shows paused", () -> fragment.getView().findViewById(R.id.btn_0).getVisibility() == View.VISIBLE
                && fragment.getView().findViewById(R.id.btn_pause).getVisibility() == View.GONE);

        // new media handed to the controller of the paused TV is played
        fragment.mDeviceRemoteProxy.playNew(URL + "?new", "New title");
        waitFor("new media playing", () -> (URL + "?new").equals(tv.getUri()) && "New title".equals(tv.getTitle())
                && "PLAYING".equals(tv.getTransportState()));
    }
}
