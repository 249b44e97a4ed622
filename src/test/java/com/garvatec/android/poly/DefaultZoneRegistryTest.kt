/*
 * Checks that the system's time-zone-changed broadcast makes the device zone Joda's default and
 * notifies DefaultZoneRegistry listeners. The test runs under a plain Application instead of the
 * app's own class, so the manifest receiver handles the broadcast. restore resets both the
 * java.util and the Joda default zone.
 */
package com.garvatec.android.poly

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.garvatec.android.AppTestRunner
import org.joda.time.DateTimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.TimeZone

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class DefaultZoneRegistryTest {
    /**
     * Read when the test instance is built, before the test changes the zone.
     */
    private val saved = TimeZone.getDefault()

    @After
    fun restore() {
        TimeZone.setDefault(saved)
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(saved))
    }

    @Test
    fun deviceZoneChangeBecomesJodaDefaultAndReachesListeners() {
        val heard = mutableListOf<String>()
        DefaultZoneRegistry.getInstance().addListener(object : DefaultZoneRegistry.Listener {
            override fun onDefaultZoneChanged(context: Context, zone: DateTimeZone) {
                heard.add(zone.id)
            }
        })
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"))
        // The manifest receiver hears the system broadcast.
        val app = RuntimeEnvironment.getApplication()
        // The broadcast carries no zone. The receiver must take the zone set just above as the new
        // default.
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Asia/Kathmandu", DateTimeZone.getDefault().id)
        // Exactly one callback, with the new id. A second notification for the same change would
        // fail this list comparison.
        assertEquals(listOf("Asia/Kathmandu"), heard)
    }
}
