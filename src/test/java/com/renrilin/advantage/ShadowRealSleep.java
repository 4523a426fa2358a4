/*
 * Replaces SystemClock.sleep on top of the paused-clock shadow with a real Thread.sleep, so a
 * sleeping thread waits in wall time.
 */
package com.renrilin.advantage;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep blocks the calling thread, as on a device: the scan, polling and send threads
 * pace themselves with it. (Robolectric's clock only moves its time forward, which turns those
 * threads into busy loops and runs every delayed task at once.) The main looper's time moves when
 * a test idles it.
 */
@Implements(SystemClock.class)
public class ShadowRealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again instead of dropping it, so callers that check it still
            // see it; the sleep itself just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
