/*
 * Drives CastSessionManager's session life cycle against one StandInTv and records each listener
 * callback, in order, together with its session. setUp resets the statics and starts the TV;
 * tearDown releases the current session and stops the TV. The single test runs a fixed sequence of
 * select, release and get calls. It checks both the event order and which calls reuse the same
 * CastSession object.
 */
package com.seltetra.remote;

import static com.seltetra.CastTestSupport.resetLibrary;
import static com.seltetra.CastTestSupport.startTv;
import static com.seltetra.CastTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.seltetra.cable.DeviceManager;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.standin.StandInTv;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sessions opened, reused and released through CastSessionManager, as its listeners hear them.
 */
@RunWith(RobolectricTestRunner.class)
public class CastSessionManagerTest {
    private StandInTv tv;

    @Before
    public void setUp() throws Exception {
        resetLibrary();
        tv = startTv("Session TV", "uuid:session-tv", "CHIP-SESSION", "tubicast_s", "pw");
    }

    @After
    public void tearDown() {
        CastSessionManager.getInstance().releaseCurrentSession();
        tv.stop();
    }

    @Test
    public void listenersHearSessionsStartResumeAndEnd() throws Exception {
        MemoTVCastSDK.startSearchLiveDevice(RuntimeEnvironment.getApplication());
        waitFor("TV found", () -> DeviceManager.getInstance().getDevices().size() > 0);
        Device device = DeviceManager.getInstance().getDevices().get(0);
        List<String> heard = new ArrayList<>();
        List<CastSession> sessions = new ArrayList<>();
        CastSessionManager manager = CastSessionManager.getInstance();
        manager.addSessionManagerListener(new CastSessionManager.SessionManagerListener() {
            public void onSessionStarted(CastSession session, String sessionId) {
                heard.add("started " + sessionId);
                sessions.add(session);
            }

            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                heard.add("resumed");
                sessions.add(session);
            }

            public void onSessionEnded(CastSession session, int error) {
                heard.add("ended");
                sessions.add(session);
            }
        });

        // Selecting the same device again resumes the existing session instead of starting
        // another, so events 0 and 1 share one session.
        manager.changeSelectDevice(device);
        manager.changeSelectDevice(device);
        // Releasing by chip id ends the session once; the second release of the same id produces
        // no event.
        manager.releaseSession("CHIP-SESSION");
        manager.releaseSession("CHIP-SESSION");
        // A third select starts a new session object (event 3, which differs from event 0).
        manager.changeSelectDevice(device);
        DeviceManager.getInstance().setSelectedDevice(device);
        // With the device selected in DeviceManager, this ends the session started just before
        // (event 4, the same object as event 3).
        manager.releaseCurrentSession();
        // the selected device's session as getCurrentCastSession makes it, with no client yet
        CastSession bare = manager.getCurrentCastSession();
        // Releasing the bare session still reports ended, as event 5, and a later
        // getCurrentCastSession builds yet another object.
        manager.releaseCurrentSession();
        assertEquals("[started CHIP-SESSION, resumed, ended, started CHIP-SESSION, ended, ended]", heard.toString());
        assertSame(bare, sessions.get(5));
        assertNotSame(bare, manager.getCurrentCastSession());
        assertSame(sessions.get(0), sessions.get(1));
        assertSame(sessions.get(0), sessions.get(2));
        assertNotSame(sessions.get(0), sessions.get(3));
        assertSame(sessions.get(3), sessions.get(4));
    }
}
