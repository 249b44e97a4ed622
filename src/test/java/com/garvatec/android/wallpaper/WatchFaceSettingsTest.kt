package com.garvatec.android.wallpaper

import android.os.Looper
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import androidx.preference.PreferenceManager
import com.garvatec.android.AppTestRunner
import com.garvatec.android.ClockHelper
import com.garvatec.android.clock.ClockFaceSettings
import com.garvatec.android.globe.GlobeFaceSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The watch-face settings screens, started as the Wear companion starts them: what they write is
 * what PrefSyncService's sync client sends to the watch.
 */
@RunWith(AppTestRunner::class)
class WatchFaceSettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** As the list dialog does when the user picks a value. */
    private fun choose(pref: ListPreference, value: String) {
        if (pref.onPreferenceChangeListener?.onPreferenceChange(pref, value) != false) pref.value = value
    }

    @Test
    fun clockFaceStyleDecidesWhatElseCanBeSetAndIsWrittenForTheWatch() {
        prefs.edit().putString("clocktype", "12").putInt("wear_api_level", 25).commit()
        val controller = Robolectric.buildActivity(ClockFaceSettings::class.java).setup()
        idle()
        val fragment = controller.get().fragmentManager.findFragmentByTag("ClockSettingsFragment") as PreferenceFragment
        val style = fragment.findPreference("clock_style") as ListPreference
        val type = fragment.findPreference("clocktype") as ListPreference
        val orientation = fragment.findPreference("clock_orientation") as ListPreference
        // A 12-hour face has noon at the top; newer watches show no date layer; extra data is off.
        assertEquals("Noon at the top", orientation.summary)
        assertNull(fragment.findPreference("clock_date"))
        assertNull(fragment.findPreference("extra_data"))

        // Ouroboros and wave faces have neither type nor orientation.
        choose(style, "o")
        assertFalse(type.isEnabled)
        assertFalse(orientation.isEnabled)
        choose(style, "c")
        choose(type, "24")
        assertTrue(type.isEnabled && orientation.isEnabled)

        val sync = ClockHelper.ClockPrefSyncFilter()
        assertEquals("c", prefs.getString("clock_style", null))
        assertEquals("24", prefs.getString("clocktype", null))
        assertTrue(sync.accepts("clock_style") && sync.accepts("clocktype"))
        controller.pause().stop().destroy()
    }

    @Test
    fun globeFaceKeepsDayOrNightOnAndWritesThemForTheWatch() {
        val controller = Robolectric.buildActivity(GlobeFaceSettings::class.java).setup()
        idle()
        val fragment = controller.get().fragmentManager.findFragmentByTag("settings_fragment") as PreferenceFragment
        assertNull(fragment.findPreference("globe_extra_data"))
        val night = fragment.findPreference("globe_shadow") as CheckBoxPreference
        val day = fragment.findPreference("globe_day") as CheckBoxPreference
        val lights = fragment.findPreference("globe_citylights") as CheckBoxPreference

        // Unchecking the night forces the day on and locks it; city lights need the night.
        night.isChecked = false
        fragment.onPreferenceTreeClick(fragment.preferenceScreen, night)
        assertTrue(day.isChecked)
        assertFalse(day.isEnabled)
        assertFalse(lights.isEnabled)

        assertFalse(prefs.getBoolean("globe_shadow", true))
        assertTrue(prefs.getBoolean("globe_day", false))
        val sync = ClockHelper.CombinedPrefSyncFilter()
        assertTrue(sync.accepts("globe_shadow") && sync.accepts("globe_day"))
        controller.pause().stop().destroy()
    }
}
