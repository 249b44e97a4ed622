package com.garvatec.android

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the main looper's clock run on in 100 ms steps until [until] holds, for at most a minute. */
fun settle(what: String, until: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!until() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    assertTrue("$what did not settle", until())
}
