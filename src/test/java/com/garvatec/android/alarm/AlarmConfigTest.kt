/*
 * Drives AlarmConfigActivity through three paths: adding an alarm for a saved place, editing one
 * and cancelling, and showing the editor's row summaries. Each test saves a FixedZone first and
 * builds the activity from an Intent carrying "_id", plus "geozone_id" when adding. It then idles
 * the main looper so posted work runs before the assertions. Results are read back with
 * AlarmScheduler.getAlarm rather than from the screen, so they check what was stored. The summary
 * test polls with waitFor instead, because the place list is filled in the background.
 */
package com.garvatec.android.alarm

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.View
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.garvatec.android.AppTestRunner
import com.garvatec.android.R
import com.garvatec.android.alarm.ui.AlarmConfigActivity
import com.garvatec.android.alarm.ui.TimePickerActivity
import com.garvatec.android.poly.FixedZone
import com.garvatec.android.poly.PlacesTesting.waitFor
import name.raltelio.common.geo.NamedPlace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AlarmConfigTest {
    /**
     * A getter, so each use reads the Application that Robolectric set up for the current test
     * rather than one captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The zone is saved inside apply so that clockId is set before callers read it; the add test
     * asserts it non-null with !!.
     */
    private fun tokyo() = FixedZone(app, null, "Asia/Tokyo", NamedPlace()).apply { label = "Tokyo"; save(app) }

    @Test
    fun addFromTheListKeepsItsPlaceAndTheTimePicked() {
        val zone = tokyo()
        // AlarmListFragment's add sends the place; the config screen gets it with the id
        val add = Intent(app, AlarmConfigActivity::class.java).putExtra("_id", -1).putExtra("geozone_id", zone.clockId!!)
        val config = Robolectric.buildActivity(AlarmConfigActivity::class.java, add).setup()
        idle()
        // The picker is started for a result, so the chosen time comes back through receiveResult
        // below; its "name" extra carries the place label.
        val picker = shadowOf(config.get()).nextStartedActivityForResult
        assertEquals(TimePickerActivity::class.java.name, picker.intent.component!!.className)
        assertEquals("Tokyo", picker.intent.getStringExtra("name"))
        shadowOf(config.get()).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra("hour", 7).putExtra("minute", 45))
        idle()
        // The positive button puts the saved Alarm in the result Intent; it is then reloaded by id
        // so the checks cover what was stored.
        config.get().findViewById<View>(R.id.positive_button).performClick()
        val result = shadowOf(config.get()).resultIntent.getParcelableExtra<Alarm>("alarm")!!
        val saved = AlarmScheduler.getAlarm(app, result.alarmId)
        assertEquals(zone.clockId, saved.zone.clockId)
        assertEquals(7 to 45, saved.hour to saved.minute)
        assertTrue(saved.enabled)
    }

    @Test
    fun editsSaveAsTheyHappenAndCancelRollsThemBack() {
        val alarm = Alarm(tokyo()).apply { hour = 6; minute = 0; label = "Gym"; enabled = true }
        AlarmScheduler.insertAlarm(app, alarm)
        val edit = Intent(app, AlarmConfigActivity::class.java).putExtra("_id", alarm.alarmId)
        val config = Robolectric.buildActivity(AlarmConfigActivity::class.java, edit).setup()
        idle()
        val fragment = config.get().supportFragmentManager.findFragmentById(R.id.content) as PreferenceFragmentCompat
        val label = fragment.findPreference<EditTextPreference>("label")!!
        // Mirrors how a preference commits an edit: the change listener is asked first, and the
        // text is set only if the listener accepts it.
        if (label.callChangeListener("Run")) label.text = "Run"
        idle()
        // The stored label already reads Run before any button is pressed.
        assertEquals("Run", AlarmScheduler.getAlarm(app, alarm.alarmId).label)
        // Cancel must restore the label stored when the screen opened, Gym, and finish the
        // activity.
        config.get().findViewById<View>(R.id.negative_button).performClick()
        idle()
        assertEquals("Gym", AlarmScheduler.getAlarm(app, alarm.alarmId).label)
        assertTrue(config.get().isFinishing)
    }

    @Test
    fun editorRowsShowTheChosenTypeOffsetAndPlace() {
        val where = Location("manual").apply { latitude = 64.1355; longitude = -21.8954 }
        val reykjavik = FixedZone(app, null, "Atlantic/Reykjavik", NamedPlace("Reykjavik", where)).apply { label = "Reykjavik"; save(app) }
        // An offsetMillis of -30 * 60000 is -1,800,000 ms, which the offset row shows as 30
        // minutes before; type "ss" shows as Sunset.
        val alarm = Alarm(reykjavik).apply { eventType = "ss"; offsetMillis = -30 * 60000L; enabled = true }
        AlarmScheduler.insertAlarm(app, alarm)
        val edit = Intent(app, AlarmConfigActivity::class.java).putExtra("_id", alarm.alarmId)
        val config = Robolectric.buildActivity(AlarmConfigActivity::class.java, edit).setup()
        val fragment = config.get().supportFragmentManager.findFragmentById(R.id.content) as PreferenceFragmentCompat
        fun summary(key: String) = fragment.findPreference<ListPreference>(key)!!.summary?.toString()
        // the place list is filled in the background
        waitFor { summary("location") != null }
        assertEquals("Sunset", summary("type"))
        assertEquals("30 minutes before", summary("offset")!!.trim())
        assertEquals("Reykjavik", summary("location"))
        // closing the screen drops its snapshot of the alarm, as the next one takes its own
        config.get().findViewById<View>(R.id.negative_button).performClick()
    }
}
