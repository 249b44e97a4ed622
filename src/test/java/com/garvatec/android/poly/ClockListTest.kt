/*
 * Tests the main screen's clock list as GlobeActivity shows it: row texts, selection on tap, the
 * add button, alarm icons that depend on ownership, the header for a single clock, the clock-count
 * limit and day labels. Each test sets both the java.util and the Joda default zone to UTC, so
 * offsets and day labels are fixed. It then writes clocks straight to storage with addClock and
 * calls showList. showList launches the activity and lays out the RecyclerView until the adapter
 * holds the expected number of clocks. restore puts back the default zone and clears the clocks.
 */
package com.garvatec.android.poly

import android.content.ContentValues
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garvatec.android.AppTestRunner
import com.garvatec.android.license.GlobeActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.StandInStore
import com.garvatec.android.CachedOwnership
import com.garvatec.android.ChannelCache
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.alarm.AlarmProvider
import com.garvatec.android.alarm.ui.AlarmActivity
import com.garvatec.android.alarm.ui.AlarmConfigActivity
import com.garvatec.android.poly.PlacesTesting.waitFor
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

@RunWith(AppTestRunner::class)
class ClockListTest {
    /**
     * This is a getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read when JUnit builds the test instance, before deviceInUtc runs, so restore puts back the
     * zone the run started with.
     */
    private val saved = TimeZone.getDefault()
    private lateinit var activity: AppCompatActivity

    @Before
    fun deviceInUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        DateTimeZone.setDefault(DateTimeZone.UTC)
    }

    /**
     * Empties StandInStore and uses reflection to null the static field instance of
     * CachedOwnership. The callers then mark an item owned and call ChannelCache.getInstance, so
     * ownership is set up from this store state.
     */
    private fun unpaid() {
        StandInStore.clear()
        CachedOwnership::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun restore() {
        TimeZone.setDefault(saved)
        PlacesTesting.clearClocks(app)
    }

    /**
     * Saves a FixedZone clock at the given place, with displayOrder setting its place in the
     * order, and returns its id. The !! fails the test if save left no id.
     */
    private fun addClock(name: String, zone: String, lat: Double, lon: Double, order: Long) =
        FixedZone(app, null, zone, NamedPlace(name, LocationUtils.createLocation(lat, lon, "test")))
            .apply { displayOrder = order; save(app) }.clockId!!

    /** The list on the main screen, as the launcher starts it (the app's first run has added the local clock). */
    private fun showList(clocks: Int): RecyclerView {
        activity = Robolectric.buildActivity(GlobeActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.clock_list) as ClockListFragment
        val list = fragment.requireView().findViewById<RecyclerView>(android.R.id.list)
        // Polls until the adapter holds the expected number of clocks and at least one row is laid
        // out. The list is measured at 1000×2000 px and laid out on every pass, because nothing
        // else in the test lays it out, and childCount would stay 0 without this.
        waitFor { list.measure(exactly(1000), exactly(2000)); list.layout(0, 0, 1000, 2000)
            (list.adapter as ClockListAdapter).clocks.size == clocks && list.childCount > 0 }
        // the list's data changes on the main thread, so a pass of the window may have laid it out since
        list.measure(exactly(1000), exactly(2000)); list.layout(0, 0, 1000, 2000)
        return list
    }

    /**
     * An EXACTLY spec makes the list take exactly size pixels, whatever its layout params ask for.
     */
    private fun exactly(size: Int) = android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY)

    /**
     * Keys the laid-out rows by their placename text. associateBy keeps the last row for a
     * repeated name, so the tests use distinct names.
     */
    private fun rowsByName(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
        .associateBy { it.findViewById<TextView>(R.id.placename).text.toString() }

    @Test
    fun listShowsTheClocksWithZoneDifferenceAndDaySelectsOnTapAndAdds() {
        addClock("Tokyo", "Asia/Tokyo", 35.69, 139.69, 1)
        // Two clocks are expected: Tokyo and the local clock added at first run.
        val rows = rowsByName(showList(2))
        assertEquals(2, rows.size)
        // Tokyo is 9 h ahead of the device's UTC.
        assertTrue(rows["Tokyo"]!!.findViewById<TextView>(R.id.zone_text).text.contains("later"))
        val now = ClockHelper.getNowMillis()
        // formatDayLabel returns null when there is no label, so both sides fall back to "". At
        // 15:00 UTC or later, Tokyo (UTC+9) is already on the next day, so the expected value is
        // computed rather than fixed.
        assertEquals(DayLabelFormatter.formatDayLabel(app, now, DateTimeZone.forID("Asia/Tokyo")) ?: "",
            rows["Tokyo"]!!.findViewById<TextView>(R.id.day).text?.toString() ?: "")

        // A tap on the clock not selected selects it for every view.
        val other = rows.values.first { !it.isSelected }
        // Each row view carries its ClockEntry as its tag, and that entry's clockId is the value
        // ClockHelper should report once the row is selected.
        val id = (other.tag as ClockEntry).clockId
        other.performClick()
        // The selection is polled for before the assertion, as the test does not wait for it
        // otherwise.
        waitFor { ClockHelper.getSelectedId() == id }
        assertEquals(id, ClockHelper.getSelectedId())

        // "+" with the local clock listed opens the place editor.
        activity.findViewById<android.view.View>(R.id.add).performClick()
        // nextStartedActivity pops the intent that startActivity recorded, so the check sees the
        // activity the "+" click started.
        assertEquals(EditClockDialog::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun alarmIconOpensTheClocksAlarmOrTheAlarmListAndOnlyWhenOwned() {
        val tokyo = addClock("Tokyo", "Asia/Tokyo", 35.69, 139.69, 1)
        val lima = addClock("Lima", "America/Lima", -12.05, -77.04, 2)
        // Inserts an enabled 07:00 alarm tied to the clock through geozone_id and returns the new
        // row's id, parsed from the last path segment of the returned Uri.
        val alarm = { clock: Int -> app.contentResolver.insert(AlarmProvider.alarmContentUri, ContentValues().apply {
            put("hour", 7); put("minute", 0); put("enabled", 1); put("geozone_id", clock) })!!.lastPathSegment!!.toInt() }
        // Tokyo gets one alarm and Lima two. The icon should open Tokyo's single alarm, but the
        // alarm list for Lima.
        val first = alarm(tokyo)
        alarm(lima); alarm(lima)
        // Unowned, the list shows no alarm icons.
        assertEquals(android.view.View.GONE, rowsByName(showList(3))["Tokyo"]!!.findViewById<android.view.View>(R.id.alarm).visibility)

        // Ownership is granted only after the unowned check above, and the list is shown again
        // afterwards.
        unpaid()
        StandInStore.setOwned("subs", "10_year")
        ChannelCache.getInstance(app)
        // Runs anything queued on the main looper by the store and ChannelCache setup before the
        // list is built.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val rows = rowsByName(showList(3))
        rows["Tokyo"]!!.findViewById<android.view.View>(R.id.alarm).performClick()
        val config = shadowOf(activity).nextStartedActivity
        assertEquals(AlarmConfigActivity::class.java.name, config.component?.className)
        // The alarm id travels as the serializable extra "_id". The Int from insert is boxed, so
        // it compares equal to the extra.
        assertEquals(first, config.getSerializableExtra("_id"))
        rows["Lima"]!!.findViewById<android.view.View>(R.id.alarm).performClick()
        // Lima has two alarms, so its icon opens AlarmActivity rather than a single alarm's
        // config.
        assertEquals(AlarmActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun rowsLeftAfterADeleteShowNoAlarmIcon() {
        // Clears the local clock from first run too, so only Tokyo and Lima are listed:
        // showList(2).
        PlacesTesting.clearClocks(app)
        val tokyo = addClock("Tokyo", "Asia/Tokyo", 35.69, 139.69, 1)
        val lima = addClock("Lima", "America/Lima", -12.05, -77.04, 2)
        for (clock in listOf(tokyo, lima)) app.contentResolver.insert(AlarmProvider.alarmContentUri, ContentValues().apply {
            put("hour", 7); put("minute", 0); put("enabled", 1); put("geozone_id", clock) })
        unpaid()
        StandInStore.setOwned("subs", "10_year")
        ChannelCache.getInstance(app)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val list = showList(2)
        // While owned, every laid-out row shows its alarm icon before the delete.
        assertTrue(rowsByName(list).values.all { it.findViewById<android.view.View>(R.id.alarm).visibility == android.view.View.VISIBLE })

        // Lima is deleted in its editor: Tokyo alone is left, with the header above it, and the rows are rebound
        val editor = Robolectric.buildActivity(EditClockDialog::class.java,
            android.content.Intent(app, EditClockDialog::class.java).putExtra("clock_luid", lima)).setup().get()
        editor.findViewById<android.view.View>(R.id.delete_place).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for both one clock and two children checks that the rows were rebound, not only
        // that the data changed.
        waitFor { list.measure(exactly(1000), exactly(2000)); list.layout(0, 0, 1000, 2000)
            (list.adapter as ClockListAdapter).clocks.size == 1 && list.childCount == 2 }
        assertEquals(2, list.childCount)
        for (i in 0 until list.childCount)
            // Both the header and Tokyo's row must now hide the alarm icon.
            assertEquals(android.view.View.GONE, list.getChildAt(i).findViewById<android.view.View>(R.id.alarm).visibility)
    }

    @Test
    fun aSingleClockGivesAHeaderWithTheAppTimeThatOpensTheDateDialogOrTheAppTitle() {
        PlacesTesting.clearClocks(app)
        addClock("Tokyo", "Asia/Tokyo", 35.69, 139.69, 1)
        // Forty days back, since 86_400_000 ms is one day, so the overridden time is plainly not
        // the real time.
        val then = System.currentTimeMillis() - 86_400_000L * 40
        ClockHelper.setTimeOverride(then)
        // Child 0 is the header. showList(1) waits for one clock, and the header row is laid out
        // above it.
        val header = showList(1).getChildAt(0).findViewById<TextView>(R.id.placename)
        // The expected text is the override time formatted with time, year and numeric date, with
        // its first letter capitalized.
        assertEquals(name.raltelio.common.Utility.capitalize(android.text.format.DateUtils.formatDateTime(app, then,
            android.text.format.DateUtils.FORMAT_SHOW_TIME or android.text.format.DateUtils.FORMAT_SHOW_YEAR or
                android.text.format.DateUtils.FORMAT_SHOW_DATE or android.text.format.DateUtils.FORMAT_NUMERIC_DATE)),
            header.text.toString())
        // A tap on the date header opens the date/time dialog (row 1 has bound after it).
        header.performClick()
        assertEquals(com.garvatec.android.DateTimeDialog::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)

        // In real time the header is the app's title.
        ClockHelper.clearTimeOverride()
        // showList builds a new GlobeActivity and replaces activity, so the header is read from a
        // list bound after the override was cleared.
        val title = showList(1).getChildAt(0).findViewById<TextView>(R.id.placename)
        assertEquals(app.getString(R.string.app_title), title.text.toString())
    }

    @Test
    fun addingBeyondTheOwnedCountOffersThePurchase() {
        // Unowned, three clocks (the local one and two places) are the most.
        addClock("Tokyo", "Asia/Tokyo", 35.69, 139.69, 1)
        addClock("Lima", "America/Lima", -12.05, -77.04, 2)
        showList(3)
        // Tokyo, Lima and the local clock make three, the unowned limit, so "+" starts no activity
        // and shows a dialog instead.
        activity.findViewById<android.view.View>(R.id.add).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        val limit = ShadowDialog.getLatestDialog()
        assertTrue(limit.isShowing)
        // The message is location_limit_reached, formatted with the limit 3.
        assertEquals(app.getString(R.string.location_limit_reached, 3),
            limit.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun dayLabelsCountCalendarDaysFromTheDevice() {
        // Loads the day-label settings from the resource defaults before any label is formatted.
        DayLabelFormatter.loadSettings(name.raltelio.common.ResourcePrefs(app))   // default "ynt"
        val utc = DateTimeZone.UTC
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        // A time today has no label, so formatDayLabel returns null.
        assertNull(DayLabelFormatter.formatDayLabel(app, now, utc))
        assertEquals(app.getString(R.string.tomorrow), DayLabelFormatter.formatDayLabel(app, now + day, utc))
        assertEquals(app.getString(R.string.yesterday), DayLabelFormatter.formatDayLabel(app, now - day, utc))
        // Epoch 0 lies far outside yesterday to tomorrow, and it also yields null.
        assertNull(DayLabelFormatter.formatDayLabel(app, 0L, utc))
        // Offsets: hours and minutes, the sign of the zone.
        assertEquals("UTC+5:45", DayLabelFormatter.formatOffsetMillis(app, 20_700_000))
        assertEquals("UTC-3:30", DayLabelFormatter.formatUtcOffset(app, -3.5f))
    }
}
