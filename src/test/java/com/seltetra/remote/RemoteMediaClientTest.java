/*
 * Runs the current session's RemoteMediaClient against a StandInTv that is found by search and
 * selected in DeviceManager. setUp registers one listener that stores each callback's latest value
 * in heard under a fixed key. hear() waits for a key and removes it, so each assertion consumes
 * one callback and an old value cannot satisfy the next wait. The tests cover plain cast with
 * queries, seek and stop; DRM cast with pause and resume; volume steps clamped at both ends; and
 * reuse of the client after close.
 */
package com.seltetra.remote;

import static com.seltetra.CastTestSupport.resetLibrary;
import static com.seltetra.CastTestSupport.startTv;
import static com.seltetra.CastTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltetra.CastMediaInfo;
import com.seltetra.cable.DeviceManager;
import com.seltetra.cable.StringPair;
import com.seltetra.sdk.MemoTVCastController;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.standin.StandInTv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The current session's RemoteMediaClient against the stand-in TV, and its listener callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteMediaClientTest {
    private StandInTv tv;
    private Device device;
    private RemoteMediaClient client;
    /** Last value each RemoteMediaListener callback gave, by callback name. */
    private final Map<String, Object> heard = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        resetLibrary();
        tv = startTv("Client TV", "uuid:client-tv", "CHIP-CLIENT", "tubicast_c", "pw");
        MemoTVCastSDK.startSearchLiveDevice(RuntimeEnvironment.getApplication());
        waitFor("TV found", () -> DeviceManager.getInstance().getDevices().size() > 0);
        device = DeviceManager.getInstance().getDevices().get(0);
        DeviceManager.getInstance().setSelectedDevice(device);
        // The client belongs to the session that getCurrentCastSession makes for the selected
        // device.
        client = CastSessionManager.getInstance().getCurrentCastSession().getRemoteMediaClient();
        client.addSessionManagerListener(new RemoteMediaClient.RemoteMediaListener() {
            public void castResult(boolean result) {
                heard.put("cast", result);
            }

            public void seekResult(boolean result) {
                heard.put("seek", result);
            }

            public void onRespTransportState(String state) {
                heard.put("state", state);
            }

            public void onRespPositionInfo(String progress) {
                heard.put("position", progress);
            }

            public void onRespMediaduration(String duration) {
                heard.put("duration", duration);
            }

            public void onRespMediainfo(StringPair info) {
                heard.put("info", info.first + "|" + info.second);
            }
        });
    }

    @After
    public void tearDown() {
        tv.stop();
    }

    /**
     * Two callbacks with the same name before one wait collapse into the later value, because the
     * map keeps one value per key.
     */
    private Object hear(String callback) throws InterruptedException {
        waitFor(callback, () -> heard.containsKey(callback));
        return heard.remove(callback);
    }

    @Test
    public void castQueriesSeekAndStopReachTheTv() throws Exception {
        client.cast(new CastMediaInfo.Builder().setPlayUrl("http://m/a.mp4").setVideoName("A").build());
        assertEquals(true, hear("cast"));
        // The TV holds exactly the URL and title the client sent.
        assertEquals("http://m/a.mp4", tv.getUri());
        assertEquals("A", tv.getTitle());
        client.getTransportState();
        assertEquals("PLAYING", hear("state"));
        client.getMediaDuration();
        // startTv gives 600 s of media, which the TV reports as 00:10:00.
        assertEquals("00:10:00", hear("duration"));
        client.getMediaInfo();
        // The listener joins title and duration with '|', giving "A|00:10:00".
        assertEquals("A|00:10:00", hear("info"));
        client.seek("00:05:00");
        assertEquals(true, hear("seek"));
        // 00:05:00 is 300 s, so the TV's position is at least 300 and the position reply starts
        // with "00:05:".
        assertTrue(tv.getPositionSeconds() >= 300);
        client.getPositionInfo();
        String position = (String) hear("position");
        assertTrue(position, position.startsWith("00:05:"));
        client.stop();
        waitFor("stopped", () -> "STOPPED".equals(tv.getTransportState()));
        // A malformed time makes the listener hear seek false rather than the call throwing.
        client.seek("bad");
        assertEquals(false, hear("seek"));

        // a closed client makes itself a new controller for its next call
        client.close();
        client.cast(new CastMediaInfo.Builder().setPlayUrl("http://m/b.mp4").setVideoName("B").build());
        assertEquals(true, hear("cast"));
        assertEquals("http://m/b.mp4", tv.getUri());
        client.close();
        // After close, setDevice with the same device lets the next query reach the TV again.
        client.setDevice(device);
        client.getTransportState();
        assertEquals("PLAYING", hear("state"));
    }

    @Test
    public void drmCastPauseAndResume() throws Exception {
        CastMediaInfo media = new CastMediaInfo.Builder().setPlayUrl("http://m/drm.mp4").setVideoName("D")
                .setFBToken("tok").setContentID("c-7").setContentType("movie").build();
        client.castDrm(media, "ann", "secret");
        assertEquals(true, hear("cast"));
        String meta = tv.getMetaData();
        for (String field : new String[]{"ann", "secret", "tok", "c-7", "movie"}) {
            // Each value passed to castDrm must appear as element text, between '>' and '<', in
            // the metadata the TV received.
            assertTrue(meta, meta.contains(">" + field + "<"));
        }
        // The TV is already paused when pauseSync returns true, and the listener hears the new
        // state as well.
        assertTrue(client.pauseSync());
        assertEquals("PAUSED_PLAYBACK", tv.getTransportState());
        assertEquals("PAUSED_PLAYBACK", hear("state"));
        // goon resumes play from 00:01:00, which is 60 s, so the TV's position is at least 60.
        assertTrue(client.goon(device, "00:01:00"));
        assertEquals("PLAYING", tv.getTransportState());
        assertEquals("PLAYING", hear("state"));
        assertTrue(tv.getPositionSeconds() >= 60);
        client.close();
        client.castDrm(media, "ann", "secret");
        assertEquals(true, hear("cast"));
    }

    @Test
    public void volumeStepsClampAtMaximumAndZero() throws Exception {
        // The volume is set to 95 through a separate controller; the first voiceUp then stops at
        // 100 rather than 105.
        new MemoTVCastController().setVoice(device, 95);
        client.voiceUp();
        waitFor("up to the maximum", () -> tv.getVolume() == 100);
        client.voiceUp();
        Thread.sleep(500); // calls run on a pool, so one at a time; this one changes nothing on the TV
        client.voiceDown();
        // Down from 100 gives 90, a step of 10; the loop then steps 80, 70 ... 0, nine more calls.
        waitFor("down from the maximum", () -> tv.getVolume() == 90);
        for (int volume = 80; volume >= 0; volume -= 10) {
            int expected = volume;
            client.voiceDown();
            waitFor("down to " + expected, () -> tv.getVolume() == expected);
        }
        client.voiceDown();
        // Down at 0 leaves it at 0, so the following up gives 10.
        Thread.sleep(500);
        client.voiceUp();
        waitFor("up from zero", () -> tv.getVolume() == 10);
        client.close();
        client.setDevice(device);
        // After close and setDevice, one step down from 10 reaches 0.
        client.voiceDown();
        waitFor("down after close", () -> tv.getVolume() == 0);
    }
}
