/*
 * Checks three parts of ClockHelper's shared state: the time override, which counts as real time
 * when set within five minutes of now; the selected clock, whose change is announced by local
 * broadcasts; and the filters that choose which preference keys go to the watch.
 */
package com.garvatec.android

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * With a plain Application the app's own startup does not run, and AppTestRunner still clears
 * ClockHelper's time override and selected clock after each test.
 */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class ClockHelperTest {

    @Test
    fun timeOverrideHoldsOnlyTimesMoreThanFiveMinutesAway() {
        val dayAhead = System.currentTimeMillis() + 86_400_000L
        ClockHelper.setTimeOverride(dayAhead)
        assertFalse(ClockHelper.isRealTime())
        assertEquals(dayAhead, ClockHelper.getNowMillis())

        // One minute ahead is inside the five-minute window, so the clock reads as real time
        // again.
        ClockHelper.setTimeOverride(System.currentTimeMillis() + 60_000L)
        assertTrue(ClockHelper.isRealTime())
    }

    @Test
    fun selectingAPlaceBroadcastsAChangeThenAConfirmation() {
        val app = RuntimeEnvironment.getApplication()
        val heard = mutableListOf<Pair<String?, Int>>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard += intent.action to intent.getIntExtra("selected_id", -1)
            }
        }
        val filter = IntentFilter("selection_changed").apply { addAction("selection_confirmed") }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)

        assertTrue(ClockHelper.setSelectedId(app, 5))
        // Setting the same id again reports no change.
        assertFalse(ClockHelper.setSelectedId(app, 5))
        // The local broadcasts are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one change and one confirmation, in that order, both carrying id 5.
        assertEquals(listOf("selection_changed" to 5, "selection_confirmed" to 5), heard)
        assertEquals(5, ClockHelper.getSelectedId())
    }

    @Test
    fun watchSyncSendsClockAndGlobeKeysOnly() {
        val clock = ClockHelper.ClockPrefSyncFilter()
        val both = ClockHelper.CombinedPrefSyncFilter()
        assertTrue(clock.accepts("clock_style"))
        assertFalse(clock.accepts("globe_sea"))
        assertTrue(both.accepts("globe_sea"))
        assertFalse(both.accepts("interval"))
    }
}
