/*
 * Checks clock mode of the main screen for a saved place. It tests the sunrise, solar-noon, sunset
 * and day-length texts against LocalContact, stepping between days, switching faces through the
 * styles menu and the hand-off to the date/time picker. It also covers polar day and night at
 * Tromso, and the clock settings page. startClock makes AsyncTask work run at once on the
 * submitting thread, saves a FixedZone and opens GlobeActivity on it; each test sets
 * ClockHelper.setTimeOverride before calling it. Shown times are parsed back into minutes of the
 * day and compared within one minute, so rounding differences of up to a minute pass.
 */
package com.garvatec.android.clock

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.garvatec.android.AppTestRunner
import com.garvatec.android.ClockHelper
import com.garvatec.android.DateTimeDialog
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.R
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.poly.FixedZone
import com.garvatec.android.poly.TimeChangeBus
import name.raltelio.common.BaseApp
import name.raltelio.common.astro.LocalContact
import name.raltelio.common.astro.position.SunPosition
import name.raltelio.common.geo.NamedPlace
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.util.ReflectionHelpers
import kotlin.math.PI
import kotlin.math.abs

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DaylightClockTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val paris = Location("test").apply { latitude = 48.8566; longitude = 2.3522 }
    private val parisZone = DateTimeZone.forID("Europe/Paris")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startClock(name: String, where: Location, zone: String): Pair<GlobeActivity, DataFragment> {
        // Runs each AsyncTask body on the thread that submits it, so data the fragment loads
        // through AsyncTask is there after the next idle.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val place = FixedZone(app, null, zone, NamedPlace(name, where))
        assertTrue(place.save(app))
        val intent = Intent("com.garvatec.android.license.action.CLOCK_MODE")
            .setClass(app, GlobeActivity::class.java).putExtra("clock_luid", place.clockId)
        val activity = Robolectric.buildActivity(GlobeActivity::class.java, intent).setup().get()
        idle()
        // The fragment in main_fragment must be a DataFragment, or the cast throws.
        return activity to activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as DataFragment
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Minutes of the day of the last "h:mm AM" time in the text. */
    private fun shownMinutes(text: String): Int {
        // Only the last time in the text counts. Up to two non-digit characters may stand between
        // the minutes and AM or PM. Worked: "7:05 PM" gives (7 + 12) × 60 + 5 = 1145, and "12:30
        // AM" gives 0 × 60 + 30 = 30, since 12 % 12 is 0.
        val m = Regex("""(\d{1,2}):(\d\d)\D{0,2}([AP]M)""").findAll(text).last()
        val (h, min, ampm) = m.destructured
        return (h.toInt() % 12 + if (ampm == "PM") 12 else 0) * 60 + min.toInt()
    }

    private fun minutesOfDay(millis: Long, zone: DateTimeZone) = DateTime(millis, zone).minuteOfDay

    /**
     * Passes when the two minute counts differ by at most one in either direction.
     */
    private fun assertNear(expected: Int, shown: Int, what: String) =
        assertTrue("$what: expected $expected, shown $shown", abs(expected - shown) <= 1)

    /** The sun texts match the project's astronomy for Paris on the given date. */
    private fun assertSunTexts(root: View, date: DateTime) {
        // Starting from local noon of the date, LocalContact with π/2 and last argument 0 gives
        // the transit; its position time is compared with the solar_transit text. Rise and set are
        // searched from that transit at the same fixed altitude, with last argument 6 for rise and
        // 7 for set.
        val noon = LocalContact(SunPosition::class.java, PI / 2, date.withTime(12, 0, 0, 0).millis, paris, 0).position.time
        val rise = LocalContact(SunPosition::class.java, -0.0145444099, noon, paris, 6).time
        val set = LocalContact(SunPosition::class.java, -0.0145444099, noon, paris, 7).time
        assertNear(minutesOfDay(noon, parisZone), shownMinutes(root.text(R.id.solar_transit)), "noon")
        assertNear(minutesOfDay(rise, parisZone), shownMinutes(root.text(R.id.sunrise)), "sunrise")
        assertNear(minutesOfDay(set, parisZone), shownMinutes(root.text(R.id.sunset)), "sunset")
        // The first two digit runs of the day-length text are read as hours and minutes. Worked:
        // "15 h 42 min" counts 15 × 60 + 42 = 942 minutes, compared with the whole minutes from
        // rise to set.
        val (h, m) = Regex("""(\d+)\D+(\d+)""").find(root.text(R.id.day_length))!!.destructured
        assertNear(((set - rise) / 60000).toInt(), h.toInt() * 60 + m.toInt(), "day length")
    }

    @Test
    fun clockModeShowsTheDataForTheSelectedPlace() {
        val day = DateTime(2024, 3, 20, 12, 0, parisZone)
        ClockHelper.setTimeOverride(day.millis)
        val (activity, fragment) = startClock("Paris", paris, "Europe/Paris")
        val root = fragment.requireView()
        assertFalse(fragment.isCompassMode)
        // Identity check: the view found under R.id.clock is the same object the fragment exposes
        // as clock.
        assertTrue(root.findViewById<View>(R.id.clock) === fragment.clock)
        assertSunTexts(root, day)

        // Each press moves the shown date by one day. Next, then prev twice, ends one day before
        // the start, which the picker check at the end relies on.
        root.findViewById<View>(R.id.next_day).performClick()
        idle()
        assertSunTexts(root, day.plusDays(1))
        root.findViewById<View>(R.id.prev_day).performClick()
        root.findViewById<View>(R.id.prev_day).performClick()
        idle()
        assertSunTexts(root, day.minusDays(1))

        // The styles menu switches the face; each face is drawn into the clock view.
        root.findViewById<View>(R.id.styles).performClick()
        // stylesMenu is read by reflection after the styles button has been clicked.
        val styles = ReflectionHelpers.getField<PopupMenu>(fragment, "stylesMenu")
        for ((item, style, type) in listOf(Triple(R.id.menu_material, "m", MaterialFaceRenderer::class.java),
                Triple(R.id.menu_wave, "w", WaveGraphics::class.java),
                Triple(R.id.menu_ouroboros, "o", OuroborosGraphics::class.java),
                Triple(R.id.menu_classic, "c", ClassicGraphics::class.java))) {
            // performIdentifierAction returns true when the item was handled. The chosen letter
            // must then be stored under clock_style and the clock's drawer replaced by the
            // matching class.
            assertTrue(styles.menu.performIdentifierAction(item, 0))
            idle()
            assertEquals(style, BaseApp.getPreferences(app).getString("clock_style", null))
            val clock = fragment.clock
            assertEquals(type, clock.drawer.javaClass)
            val bitmap = Bitmap.createBitmap(clock.width, clock.height, Bitmap.Config.ARGB_8888)
            clock.draw(Canvas(bitmap))
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            // More than a quarter of the pixels must be non-zero, that is not fully transparent
            // black, for a face to count as drawn.
            assertTrue("$style face drawn", pixels.count { it != 0 } > pixels.size / 4)
        }

        // A tap on the zone opens the date/time screen at the shown time.
        root.findViewById<View>(R.id.zone_name).performClick()
        // nextStartedActivity is the intent the tap started. It must carry the selected zone id
        // and the shown time, which after the day stepping is one day before the start, at the
        // same time of day.
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(DateTimeDialog::class.java.name, picker.component?.className)
        assertEquals(ClockHelper.getSelectedId(), picker.getIntExtra("zone", -1))
        assertEquals(day.minusDays(1).millis, picker.getLongExtra("name.raltelio.common.date_time_value", 0))
    }

    @Test
    fun polarDayAndNightShowTheSunriseAndSunsetThatBoundThem() {
        // Tromso lies north of the Arctic Circle, so around the June solstice the sun stays up and
        // around the December solstice it stays down.
        val tromso = Location("test").apply { latitude = 69.6492; longitude = 18.9553 }
        val oslo = DateTimeZone.forID("Europe/Oslo")
        val june = DateTime(2024, 6, 21, 12, 0, oslo)
        ClockHelper.setTimeOverride(june.millis)
        val (activity, fragment) = startClock("Tromso", tromso, "Europe/Oslo")
        val root = fragment.requireView()
        // Works out rise and set around the transit nearest to date, with the same LocalContact
        // calls as assertSunTexts, and expresses them in the Oslo zone.
        fun riseAndSet(date: DateTime): Pair<DateTime, DateTime> {
            val noon = LocalContact(SunPosition::class.java, PI / 2, date.millis, tromso, 0).position.time
            return DateTime(LocalContact(SunPosition::class.java, -0.0145444099, noon, tromso, 6).time, oslo) to
                DateTime(LocalContact(SunPosition::class.java, -0.0145444099, noon, tromso, 7).time, oslo)
        }
        // Medium date style with the time part left out; the sunrise_delta and sunset_delta texts
        // must equal these printed dates exactly.
        val date = DateTimeFormat.forStyle("M-")

        // Midnight sun: the last sunrise and the next sunset, with their dates, bound one long day.
        val (rise, set) = riseAndSet(june)
        assertTrue(rise.isBefore(june.minusDays(20)) && set.isAfter(june.plusDays(20)))
        assertEquals(date.print(rise), root.text(R.id.sunrise_delta))
        assertEquals(date.print(set), root.text(R.id.sunset_delta))
        // Day length is printed as days and hours on one line. Worked: "2 days, 5 hours" reads as
        // 2 × 24 + 5 = 53, which must equal the whole hours between rise and set.
        val days = Regex("""(\d+) days, (\d+) hours""").find(root.text(R.id.day_length))!!.destructured
        assertEquals((set.millis - rise.millis) / 3_600_000, days.component1().toLong() * 24 + days.component2().toLong())
        assertFalse(root.text(R.id.day_length).contains("\n"))
        assertEquals(View.GONE, root.findViewById<View>(R.id.night_length).visibility)

        // Polar night: the next sunrise comes after the last sunset; no daylight line, a night line.
        val december = DateTime(2024, 12, 21, 12, 0, oslo)
        // After the new override, a TIME_CHANGED broadcast through TimeChangeBus is sent so the
        // open screen recomputes for December before the texts are read.
        ClockHelper.setTimeOverride(december.millis)
        TimeChangeBus.broadcast(activity, Intent(Intent.ACTION_TIME_CHANGED))
        idle()
        // In polar night the search from the transit yields a rise after the date and a set before
        // it, the reverse of the June case.
        val (nextRise, lastSet) = riseAndSet(december)
        assertTrue(lastSet.isBefore(december.minusDays(20)) && nextRise.isAfter(december.plusDays(20)))
        assertEquals(date.print(nextRise), root.text(R.id.sunrise_delta))
        assertEquals(date.print(lastSet), root.text(R.id.sunset_delta))
        assertEquals(View.GONE, root.findViewById<View>(R.id.day_length).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.night_length).visibility)
    }

    @Test
    fun settingsPageOpensFromTheMainSettingsAndItsClockTypeGovernsTheFace() {
        // The settings activity opens on its main page. Clicking the "clock" preference replaces
        // the content fragment with ClockSettingsFragment and sets the activity title.
        val activity = Robolectric.buildActivity(MainSettingsActivity::class.java).setup().get()
        idle()
        val main = activity.supportFragmentManager.findFragmentById(R.id.content) as PreferenceFragmentCompat
        main.findPreference<Preference>("clock")!!.performClick()
        idle()
        val page = activity.supportFragmentManager.findFragmentById(R.id.content) as ClockSettingsFragment
        assertEquals(app.getString(R.string.pref_clock_title), activity.title)
        // No compass on this device: its calibration option is left out.
        assertEquals(null, page.findPreference<Preference>("hide_calibration"))

        val clockType = page.findPreference<ListPreference>("clocktype")!!
        val orientation = page.findPreference<ListPreference>("clock_orientation")!!
        // The clock type starts as "hyb" with the orientation choice enabled.
        assertEquals("hyb", clockType.value)
        assertTrue(orientation.isEnabled)
        // Picking the 12-hour type, as its dialog does, disables the orientation choice.
        if (clockType.callChangeListener("12")) clockType.value = "12"
        assertFalse(orientation.isEnabled)
        // A new ClockSpecs reads the stored clock type, so "12" and "24" come back as hourCycle 12
        // and 24.
        assertEquals(12, ClockSpecs(activity, 400).hourCycle)
        if (clockType.callChangeListener("24")) clockType.value = "24"
        assertTrue(orientation.isEnabled)
        assertEquals(24, ClockSpecs(activity, 400).hourCycle)
    }
}
