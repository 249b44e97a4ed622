package com.garvatec.android.poly

import android.app.Application
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.garvatec.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.Socket

/** Adds a place through the geocoding/time-zone stand-in (stubs/geo-server) on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditClockDialogTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var server: Process? = null

    @Before
    fun startStandIn() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/geo-server/GeoServer.java", "8317").redirectErrorStream(true).start()
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            try { Socket("127.0.0.1", 8317).close(); return } catch (e: Exception) { Thread.sleep(100) }
        }
    }

    @After
    fun stopStandIn() {
        server?.destroy()
        server?.waitFor()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun searchedCityIsSavedWithItsLookedUpZone() {
        ShadowGeocoder.setIsPresent(false)
        val activity = Robolectric.buildActivity(EditClockDialog::class.java).setup().get()
        activity.findViewById<EditText>(R.id.clock_label).setText("Office")
        activity.findViewById<EditText>(R.id.place_query).setText("Kathmandu")
        activity.findViewById<android.view.View>(R.id.search_place).performClick()
        val zone = activity.findViewById<TextView>(R.id.zone_descr)
        waitFor { zone.text.contains("5:45") }
        assertTrue(activity.findViewById<TextView>(R.id.place_descr).text.contains("Kathmandu"))

        activity.findViewById<android.view.View>(R.id.save_place).performClick()
        assertTrue(activity.isFinishing)
        UserDatabase.getInstance(app).queryAllZones().use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("Asia/Kathmandu", c.getString(c.getColumnIndexOrThrow("tz_id")))
            assertEquals("Office", c.getString(c.getColumnIndexOrThrow("label")))
            assertEquals(27.70, c.getDouble(c.getColumnIndexOrThrow("latitude")), 0.01)
        }
    }

    @Test
    fun pickedZoneBringsItsCityAndWithoutAZoneNothingIsSaved() {
        val activity = Robolectric.buildActivity(EditClockDialog::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.save_place).performClick()
        assertFalse(activity.isFinishing)
        assertEquals(app.getString(R.string.no_zone), ShadowToast.getTextOfLatestToast())

        activity.findViewById<android.view.View>(R.id.pick_zone).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val tokyo = (0 until picker.listView.adapter.count).first {
            (picker.listView.adapter.getItem(it) as ClockEntry).zone?.id == "Asia/Tokyo"
        }
        shadowOf(picker.listView).performItemClick(tokyo)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<android.view.View>(R.id.save_place).performClick()
        assertTrue(activity.isFinishing)
        UserDatabase.getInstance(app).queryAllZones().use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("Asia/Tokyo", c.getString(c.getColumnIndexOrThrow("tz_id")))
            assertEquals("Tokyo", c.getString(c.getColumnIndexOrThrow("placename")))
        }
    }
}
