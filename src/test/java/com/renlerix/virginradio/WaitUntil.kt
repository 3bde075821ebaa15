package com.renlerix.virginradio

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Advances the main looper in small steps, as ExoPlayer's threads need, until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    // At most 1000 rounds, about 10 s of looper time. The final assert fails the test if done
    // never holds.
    repeat(1000) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
    assertTrue(done())
}
