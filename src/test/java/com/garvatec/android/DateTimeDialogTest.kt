/*
 * Drives DateTimeDialog as a user would. A start time passed in the intent unticks "use current"
 * and, on OK, becomes ClockHelper's time override cut to the whole minute. A clock picked from the
 * zone list, even one whose label spans two lines, becomes the selected clock on OK.
 */
package com.garvatec.android

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.preference.ListPreference
import android.preference.TwoStatePreference
import android.view.View
import android.widget.ListView
import com.garvatec.android.poly.FixedZone
import com.garvatec.android.poly.PlacesTesting
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class DateTimeDialogTest {
    /**
     * Runs what is queued on the main looper, so posted work finishes before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun callersStartTimeBecomesTheTimeOverride() {
        // 2023-11-14 22:13:20.500 UTC, as the main screen sends it while showing another time
        val start = 1_700_000_000_500L
        val intent = Intent(RuntimeEnvironment.getApplication(), DateTimeDialog::class.java)
            .putExtra("name.raltelio.common.date_time_value", start)
        val activity = Robolectric.buildActivity(DateTimeDialog::class.java, intent).setup().get()
        idle()
        @Suppress("DEPRECATION")
        val fragment = activity.fragmentManager.findFragmentByTag("date_time_fragment") as DateTimeZoneFragment
        @Suppress("DEPRECATION")
        assertFalse((fragment.findPreference("use_current") as TwoStatePreference).isChecked)

        activity.findViewById<View>(R.id.positive_button).performClick()
        idle()
        // the chosen minute, seconds and millis dropped, is what every view now shows
        assertFalse(ClockHelper.isRealTime())
        // 1_700_000_000_500 minus 20_500 is 1_699_999_980_000, a multiple of 60_000.
        assertEquals(start - 20_500, ClockHelper.getNowMillis())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun zonePickedFromTheListIsSelectedOnOkAlsoWhenItsLabelHasTwoLines() {
        val app = RuntimeEnvironment.getApplication()
        // Saves a fixed-zone clock at the given place and returns its new clock id.
        val clock = { name: String, zone: String, lat: Double, lon: Double, label: String? ->
            FixedZone(app, null, zone, NamedPlace(name, LocationUtils.createLocation(lat, lon, "test")))
                .apply { this.label = label; save(app) }.clockId!! }
        try {
            val tokyo = clock("Tokyo", "Asia/Tokyo", 35.69, 139.69, null)
            // a label pasted from two lines of an address
            val lisbon = clock("Lisbon", "Europe/Lisbon", 38.72, -9.14, "Mum and Dad\nLisbon")
            val intent = Intent(app, DateTimeDialog::class.java).putExtra("zone", tokyo)
            val activity = Robolectric.buildActivity(DateTimeDialog::class.java, intent).setup().get()
            @Suppress("DEPRECATION")
            val fragment = activity.fragmentManager.findFragmentByTag("date_time_fragment") as DateTimeZoneFragment
            @Suppress("DEPRECATION")
            val zones = fragment.findPreference("zone") as ListPreference
            // The zone list is used only once it is enabled and shows Tokyo, the zone the intent
            // asked for.
            PlacesTesting.waitFor { zones.isEnabled && zones.value == tokyo.toString() }

            // the user opens the zone list, taps the labelled clock (which closes it) and presses OK
            val list = activity.findViewById<ListView>(android.R.id.list)
            // The settings list holds preferences. The item that is the zone preference itself,
            // found by identity, is clicked to open its choice dialog.
            shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it) === zones })
            idle()
            // The dialog lists entries in entryValues order, so Lisbon's position there is the
            // index of its id.
            shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(zones.entryValues.indexOf(lisbon.toString()))
            idle()
            activity.findViewById<View>(R.id.positive_button).performClick()
            idle()
            assertEquals(lisbon, ClockHelper.getSelectedId())
        } finally {
            // Removes the saved clocks so later tests start without them.
            PlacesTesting.clearClocks(app)
        }
    }
}
