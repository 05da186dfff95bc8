/*
 * Tests MiniController's bar against a StandInTv. The bar starts hidden, then shows the cast's
 * title, progress and pause button once a cast runs. It sends pause and play to the TV and opens
 * the remote when tapped. The bar is inflated into a FrameLayout, passed to MiniController with
 * setViews before onCreate, and the cast goes through the picker using RemoteControllerTest's
 * helpers. A direct MemoTVCastController call empties the TV's media and later restores it, to
 * show that a refused resume leaves the bar paused. tearDown releases the current session before
 * stopping the TV.
 */
package com.seltetra.uiwidget;

import static com.seltetra.CastTestSupport.idle;
import static com.seltetra.CastTestSupport.resetLibrary;
import static com.seltetra.CastTestSupport.startTv;
import static com.seltetra.CastTestSupport.waitFor;
import static com.seltetra.uiwidget.RemoteControllerTest.media;
import static com.seltetra.uiwidget.RemoteControllerTest.openHost;
import static com.seltetra.uiwidget.RemoteControllerTest.tapTv;
import static com.seltetra.uiwidget.RemoteControllerTest.text;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.seltetra.cable.DeviceManager;
import com.seltetra.cast.R;
import com.seltetra.remote.CastSessionManager;
import com.seltetra.sdk.MemoTVCastController;
import com.seltetra.standin.StandInTv;

import org.cybergarage.upnp.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's mini controller bar, fed by the session's polling (first run at 2 s, then every 4 s).
 */
@RunWith(RobolectricTestRunner.class)
public class MiniControllerTest {
    private StandInTv tv;

    @Before
    public void setUp() throws Exception {
        resetLibrary();
        tv = startTv("Mini TV", "uuid:mini-tv", "CHIP-MINI", "tubicast_m", "pw");
    }

    @After
    public void tearDown() {
        CastSessionManager.getInstance().releaseCurrentSession();
        tv.stop();
    }

    @Test
    public void barShowsTheCastTogglesPlaybackAndOpensTheRemote() throws Exception {
        FragmentActivity host = openHost();
        FrameLayout parent = new FrameLayout(host);
        // Inflated with attachToRoot false, then added to the parent by the next line.
        View bar = host.getLayoutInflater().inflate(R.layout.cast_mini_controller, parent, false);
        parent.addView(bar);
        host.setContentView(parent);
        // setViews is called before onCreate, so the controller has the bar and its parent when it
        // starts.
        MiniController.getInstance().setViews(bar, parent);
        MiniController.getInstance().onCreate(host);
        assertEquals(View.GONE, bar.getVisibility()); // hidden until something is cast

        tapTv(host, media(RemoteControllerTest.URL, RemoteControllerTest.TITLE));
        // All four must hold at once: bar visible, title shown, progress above zero, and the pause
        // button showing.
        waitFor("bar shows the cast", () -> bar.getVisibility() == View.VISIBLE
                && RemoteControllerTest.TITLE.equals(text(bar, R.id.media_name))
                && ((ProgressBar) bar.findViewById(R.id.bottom_progressbar)).getProgress() > 0
                && bar.findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE);
        // the user closes the remote and works the bar
        TubiRemoteDialogFragment.getInstance().dismiss();
        waitFor("remote closed", () -> !TubiRemoteDialogFragment.getInstance().isAdded());

        bar.findViewById(R.id.btn_pause).performClick();
        // Waits until the TV, the controller's stored transport state and the bar's play button
        // all agree on paused.
        waitFor("paused", () -> "PAUSED_PLAYBACK".equals(tv.getTransportState())
                && "PAUSED_PLAYBACK".equals(MiniController.getInstance().getViewHolder().transportState)
                && bar.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
        // a resume the TV refuses, its media taken away elsewhere, leaves the bar paused
        idle(300); // the pause's own update of the bar first
        // Index 0 is the one TV started in setUp.
        Device device = DeviceManager.getInstance().getDevices().get(0);
        // Playing an empty URL and title takes the TV's media away, so the next resume is refused.
        new MemoTVCastController().play(device, "", "");
        bar.findViewById(R.id.btn_play).performClick();
        waitFor("resume refused", () -> bar.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
        // The stored transport state stays PAUSED_PLAYBACK after the refusal.
        assertEquals("PAUSED_PLAYBACK", MiniController.getInstance().getViewHolder().transportState);
        // Puts the media back so the second play click can resume.
        new MemoTVCastController().play(device, RemoteControllerTest.URL, RemoteControllerTest.TITLE);
        bar.findViewById(R.id.btn_play).performClick();
        waitFor("resumed", () -> "PLAYING".equals(tv.getTransportState())
                && bar.findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE);

        // A tap on the bar's root view opens the remote dialog.
        bar.performClick();
        waitFor("remote opened", () -> TubiRemoteDialogFragment.getInstance().isAdded()
                && TubiRemoteDialogFragment.getInstance().getView() != null);
    }
}
