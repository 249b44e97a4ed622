package com.garvatec.android.poly

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import org.joda.time.DateTimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClockListTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val saved = TimeZone.getDefault()

    @Before
    fun deviceInUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        DateTimeZone.setDefault(DateTimeZone.UTC)
    }

    @After
    fun restore() {
        TimeZone.setDefault(saved)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun place(name: String, lat: Double, lon: Double) =
        NamedPlace(name, LocationUtils.createLocation(lat, lon, "test"))

    @Test
    fun listShowsEachClockWithItsZoneDifferenceAndDayAndSelectsOnTap() {
        FixedZone(app, null, "Asia/Tokyo", place("Tokyo", 35.69, 139.69)).apply { displayOrder = 1 }.save(app)
        FixedZone(app, null, "Pacific/Honolulu", place("Honolulu", 21.31, -157.86)).apply { displayOrder = 2 }.save(app)

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ClockListFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(android.R.id.list)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        waitFor { (list.adapter?.itemCount ?: 0) >= 2 && list.childCount >= 2 }

        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        val names = rows.map { it.findViewById<TextView>(R.id.placename).text.toString() }
        assertEquals(listOf("Tokyo", "Honolulu"), names)
        // Tokyo is 9 h ahead of the device's UTC, Honolulu 10 h behind.
        assertTrue(rows[0].findViewById<TextView>(R.id.zone_text).text.contains("later"))
        assertTrue(rows[1].findViewById<TextView>(R.id.zone_text).text.contains("earlier"))
        val now = ClockHelper.getNowMillis()
        assertEquals(DayLabelFormatter.formatDayLabel(app, now, DateTimeZone.forID("Asia/Tokyo"))?.toString() ?: "",
            rows[0].findViewById<TextView>(R.id.day).text?.toString() ?: "")

        // A tap on the second clock selects it for every view.
        rows[1].performClick()
        waitFor { ClockHelper.getSelectedId() == (rows[1].tag as ClockEntry).clockId }
        assertEquals((rows[1].tag as ClockEntry).clockId, ClockHelper.getSelectedId())
    }

    @Test
    fun dayLabelsCountCalendarDaysFromTheDevice() {
        DayLabelFormatter.loadSettings(name.raltelio.common.ResourcePrefs(app))   // default "ynt"
        val utc = DateTimeZone.UTC
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        assertNull(DayLabelFormatter.formatDayLabel(app, now, utc))
        assertEquals("Tomorrow", DayLabelFormatter.formatDayLabel(app, now + day, utc))
        assertEquals("Yesterday", DayLabelFormatter.formatDayLabel(app, now - day, utc))
        assertNull(DayLabelFormatter.formatDayLabel(app, 0L, utc))
        // Offsets: hours and minutes, the sign of the zone.
        assertEquals("UTC+5:45", DayLabelFormatter.formatOffsetMillis(app, 20_700_000))
        assertEquals("UTC-3:30", DayLabelFormatter.formatUtcOffset(app, -3.5f))
    }
}
