/*
 * Checks that WeakHandler passes messages to onHandleMessage while its host object is reachable
 * and drops them once it has been garbage-collected. Recorder keeps each delivered message's what.
 * The test sends one message and idles the main looper, then queues a second one, drops the only
 * strong reference and forces collection before idling again.
 */
package com.seltetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15: WeakHandler delivers to a live host and drops messages once the host is collected.
 */
@RunWith(RobolectricTestRunner.class)
public class WeakHandlerTest {
    static class Recorder extends WeakHandler<Object> {
        final List<Integer> heard = new CopyOnWriteArrayList<>();

        Recorder(Object host) {
            super(host);
        }

        @Override
        public void onHandleMessage(Message msg, Object host) {
            heard.add(msg.what);
        }
    }

    @Test
    public void messageForCollectedHostIsDropped() throws Exception {
        Object host = new Object();
        // The weak reference shows when the host is collected without keeping it alive.
        WeakReference<Object> probe = new WeakReference<>(host);
        Recorder handler = new Recorder(host);
        handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(1), handler.heard);

        handler.sendEmptyMessage(2);
        // Message 2 is already queued when the host is released, so the handler must notice at
        // delivery time that the host is gone.
        host = null;
        long end = System.currentTimeMillis() + 20000;
        // System.gc is only a request, so it is repeated for up to 20 s until the probe clears.
        while (probe.get() != null && System.currentTimeMillis() < end) {
            System.gc();
            Thread.sleep(50);
        }
        assertEquals("host collected", null, probe.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(1), handler.heard);
    }
}
