/*
 * Hosts a settings page built on PreferenceFragmentBase in a Robolectric activity and drives the
 * custom preferences through it. These are two radio preferences grouped under one category, a
 * coordinate preference with hemisphere handling, the base class's own list dialog, the
 * cancel-event list fragment, and SummarizedListPreference on its own. Each test calls start,
 * which builds a Host; Host's onCreate adds the Settings fragment under the tag "settings" so it
 * can be looked up right after setup. Stored values are read back from the preference's shared
 * preferences by key.
 */
package name.raltelio.common.preference

import android.os.Bundle
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceViewHolder
import com.garvatec.android.AppTestRunner
import name.raltelio.common.spacetime.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class CustomPreferencesTest {
    /** A settings page on the app's settings base, with the custom preferences in it. */
    class Settings : PreferenceFragmentBase() {
        /**
         * The screen is built in code. The two radio preferences sit in one category so they form
         * one group, while the coordinate and list preferences go straight on the screen.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val context = preferenceManager.context
            preferenceScreen = preferenceManager.createPreferenceScreen(context)
            val zone = PreferenceCategory(context).apply { key = "zone_source" }
            preferenceScreen.addPreference(zone)
            zone.addPreference(RadioPreferenceX(context).apply { key = "device_zone" })
            zone.addPreference(RadioPreferenceX(context).apply { key = "location_zone" })
            preferenceScreen.addPreference(CoordinatePreference(context, null).apply { key = "latitude" })
            preferenceScreen.addPreference(ListPreference(context).apply {
                key = "snooze"; entries = arrayOf("5 minutes", "10 minutes"); entryValues = arrayOf("5", "10")
            })
        }
    }

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The fragment is added only on a fresh start. On recreation the fragment manager
            // restores it, and adding it again would make a second copy.
            if (savedInstanceState == null)
                // commitNow makes the fragment present before setup returns, so start can find it
                // by tag at once.
                supportFragmentManager.beginTransaction().add(android.R.id.content, Settings(), "settings").commitNow()
        }
    }

    private fun start(): Settings {
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        return activity.supportFragmentManager.findFragmentByTag("settings") as Settings
    }

    @Test
    fun radioPreferencesInAGroupAreExclusiveAndStayChecked() {
        val settings = start()
        val device = settings.findPreference<RadioPreferenceX>("device_zone")!!
        val location = settings.findPreference<RadioPreferenceX>("location_zone")!!
        // Device is checked first, so clicking location must uncheck it. The second click on the
        // already checked location shows that a click does not turn it off.
        device.isChecked = true
        location.performClick()
        assertTrue(location.isChecked)
        assertFalse(device.isChecked)
        location.performClick()
        assertTrue(location.isChecked)
    }

    @Test
    fun coordinateKeepsItsHemisphereAndFlipsItFromTheWidget() {
        val settings = start()
        val app = RuntimeEnvironment.getApplication()
        val latitude = settings.findPreference<CoordinatePreference>("latitude")!!
        // A negative latitude is kept as southern. The text shows the unsigned value with two
        // decimals.
        latitude.setCoordinate(-33.9f)
        assertEquals("33.90", latitude.text)
        // typed text is unsigned: it is clamped and keeps the stored hemisphere
        assertFalse(latitude.callChangeListener("95"))
        assertEquals(-90f, latitude.sharedPreferences!!.getString("latitude", null)!!.toFloat())
        assertEquals("90.00", latitude.text)
        // Text that is not a number is refused, with the invalid_coord toast.
        latitude.callChangeListener("abc")
        assertEquals(app.getString(R.string.invalid_coord), ShadowToast.getTextOfLatestToast())

        // Draining the looper lets the list bind its rows before a view holder is asked for.
        shadowOf(Looper.getMainLooper()).idle()
        val list = settings.listView
        val position = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(latitude)
        val holder = list.findViewHolderForAdapterPosition(position) as PreferenceViewHolder
        // The first child of the widget frame is the hemisphere switch, labelled with the north
        // and south strings joined by a bar. Clicking it flips the stored sign, here from -90 to
        // 90.
        val widget = (holder.findViewById(android.R.id.widget_frame) as LinearLayout).getChildAt(0) as TextView
        assertEquals("${app.getString(R.string.north)} | ${app.getString(R.string.south)}", widget.text.toString())
        widget.performClick()
        assertEquals(90f, latitude.coordinate, 0.001f)
    }

    @Test
    fun listDialogsOfTheSettingsBaseAndTheCancelEventList() {
        val settings = start()
        val snooze = settings.findPreference<ListPreference>("snooze")!!
        // It starts as "none", so a later null proves the listener was called with null.
        var reported: Any? = "none"
        snooze.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, value -> reported = value; true }
        // the settings base shows its own list dialog
        snooze.performClick()
        // The click posts a fragment transaction. Executing pending transactions makes the dialog
        // fragment present so it can be checked.
        settings.parentFragmentManager.executePendingTransactions()
        assertTrue(settings.parentFragmentManager.fragments.any { it is PreferenceDialogBase })

        // cancelling the cancel-event list reports a change to null
        val list = CancelEventListFragment.newInstance("snooze")
        // The list fragment gets the settings fragment as its target, and the key "snooze" comes
        // from newInstance. The cancel below is expected to reach snooze's change listener.
        // setTargetFragment is deprecated, hence the suppression.
        @Suppress("DEPRECATION") list.setTargetFragment(settings, 0)
        list.show(settings.parentFragmentManager, "cancel_list")
        settings.parentFragmentManager.executePendingTransactions()
        // Cancelling the dialog, rather than picking an entry, is what reports null.
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(reported)
    }

    @Test
    fun summarizedListShowsTheEntryOfItsValue() {
        val list = SummarizedListPreference(RuntimeEnvironment.getApplication())
        // The first entry holds a line break, which the summary shows as a space.
        list.entries = arrayOf("Classic\nface", "Material")
        list.entryValues = arrayOf("0", "1")
        list.value = "0"
        assertEquals("Classic face", list.summary)
        // A value with no matching entry value leaves the summary null.
        list.value = "7"
        assertNull(list.summary)
    }
}
