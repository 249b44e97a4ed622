/*
 * Tests the clock editor: searching a city, rejecting a search with no match, picking a zone from
 * a list, saving, and editing a saved clock. Before each test a geo server process is started with
 * PlacesTesting.startGeoServer and the clocks are cleared. After each test the process is
 * destroyed and waited for, and the clocks are cleared again. Results are checked by reading the
 * saved clock back through UserDatabase.
 */
package com.garvatec.android.poly

import android.os.Looper
import com.garvatec.android.AppTestRunner
import com.garvatec.android.poly.PlacesTesting.waitFor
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.app.AlertDialog

/** Adds a place through the geocoding/time-zone stand-in (stubs/geo-server) on loopback. */
@RunWith(AppTestRunner::class)
class EditClockDialogTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Null until startStandIn assigns it. The ?. calls in stopStandIn skip the process steps while
     * it is null.
     */
    private var server: Process? = null

    @Before
    fun startStandIn() {
        server = PlacesTesting.startGeoServer(app)
        // Without the local clock of the app's first run, the new clock is the only row.
        PlacesTesting.clearClocks(app)
    }

    @After
    fun stopStandIn() {
        server?.destroy()
        // Blocks until the process has exited, so it does not outlive the test.
        server?.waitFor()
        PlacesTesting.clearClocks(app)
    }

    /** A column of the first saved clock, read back from the database. */
    private fun saved(column: String): String? = UserDatabase.getInstance(app).queryAllZones().use { c ->
        assertTrue(c.moveToFirst())
        c.getString(c.getColumnIndexOrThrow(column))
    }

    @Test
    fun searchedCityIsSavedWithItsLookedUpZone() {
        // Reports the platform Geocoder as absent, so the search does not go through it.
        ShadowGeocoder.setIsPresent(false)
        val activity = Robolectric.buildActivity(EditClockDialog::class.java).setup().get()
        activity.findViewById<EditText>(R.id.clock_label).setText("Office")
        activity.findViewById<EditText>(R.id.place_query).setText("Kathmandu")
        activity.findViewById<android.view.View>(R.id.search_place).performClick()
        val zone = activity.findViewById<TextView>(R.id.zone_descr)
        // The lookup result arrives asynchronously. The zone text shows Kathmandu's +5:45 offset
        // once it is applied.
        waitFor { zone.text.contains("5:45") }
        // The zone is named by its string for the shipped table's row, not by a placeholder.
        assertTrue(zone.text.contains("Nepal Time"))
        assertTrue(activity.findViewById<TextView>(R.id.place_descr).text.contains("Kathmandu"))

        activity.findViewById<android.view.View>(R.id.save_place).performClick()
        // A save with a zone finishes the editor.
        assertTrue(activity.isFinishing)
        assertEquals("Asia/Kathmandu", saved("tz_id"))
        assertEquals("Office", saved("label"))
        assertEquals(27.70, saved("latitude")!!.toDouble(), 0.01)

        // Editing it: the editor opens with its label; the changed label is saved on the same clock.
        val id = UserDatabase.getInstance(app).queryAllZones().use { it.moveToFirst(); it.getInt(0) }
        val edit = Robolectric.buildActivity(EditClockDialog::class.java,
            android.content.Intent(app, EditClockDialog::class.java).putExtra("clock_luid", id)).setup().get()
        val label = edit.findViewById<EditText>(R.id.clock_label)
        assertEquals("Office", label.text.toString())
        label.setText("Branch")
        edit.findViewById<android.view.View>(R.id.save_place).performClick()
        // Still one row: saving an opened clock updates it instead of adding a second one.
        assertEquals(1, UserDatabase.getInstance(app).countZones())
        assertEquals("Branch", UserDatabase.getInstance(app).loadZone(app, id)?.label)
        assertEquals("Asia/Kathmandu", UserDatabase.getInstance(app).loadZone(app, id)?.zone?.id)
    }

    @Test
    fun aSearchWithoutAMatchReturnsThePlaceFieldFromSearchingOnTheDialogsOk() {
        ShadowGeocoder.setIsPresent(false)
        val activity = Robolectric.buildActivity(EditClockDialog::class.java).setup().get()
        activity.findViewById<EditText>(R.id.place_query).setText("Qwertzburg")
        activity.findViewById<android.view.View>(R.id.search_place).performClick()
        // A search with no match ends in an AlertDialog, and while it shows, the place field still
        // holds the geocoding text.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val place = activity.findViewById<TextView>(R.id.place_descr)
        assertEquals(app.getString(R.string.geocoding), place.text.toString())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The negative button puts the place field back to no_place.
        assertEquals(app.getString(R.string.no_place), place.text.toString())
    }

    @Test
    fun pickedZoneBringsItsCityAndWithoutAZoneNothingIsSaved() {
        val activity = Robolectric.buildActivity(EditClockDialog::class.java).setup().get()
        // With no zone chosen, save shows the no_zone toast and leaves the activity open.
        activity.findViewById<android.view.View>(R.id.save_place).performClick()
        assertFalse(activity.isFinishing)
        assertEquals(app.getString(R.string.no_zone), ShadowToast.getTextOfLatestToast())

        activity.findViewById<android.view.View>(R.id.pick_zone).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Finds the picker position whose ClockEntry has the zone Asia/Tokyo; first throws if
        // there is none.
        val tokyo = (0 until picker.listView.adapter.count).first {
            (picker.listView.adapter.getItem(it) as ClockEntry).zone?.id == "Asia/Tokyo"
        }
        shadowOf(picker.listView).performItemClick(tokyo)
        // Lets the item click's handling on the main looper run before save is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<android.view.View>(R.id.save_place).performClick()
        assertTrue(activity.isFinishing)
        assertEquals("Asia/Tokyo", saved("tz_id"))
        // Picking the zone also set the place name to its city, Tokyo.
        assertEquals("Tokyo", saved("placename"))
    }
}
