/*
 * Opens the map and globe wallpaper settings activities, toggles their day and night checkboxes,
 * and checks the dependent preferences' checked and enabled states, the stored values, and the
 * broadcast sent on leaving. The @Before hook registers a default home activity and clears the
 * recorded broadcasts. The globe test also adds a home from the blacklist array before its screen
 * starts. Broadcasts are read from the shadow application, so only intents sent after the clear
 * are compared.
 */
package com.garvatec.android.wallpaper

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.garvatec.android.AppTestRunner
import com.garvatec.android.R
import com.garvatec.android.globe.GlobeWallpaperSettings
import com.garvatec.android.map.MapWallpaperSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The live wallpapers' settings screens, started as the wallpaper picker starts them. */
@RunWith(AppTestRunner::class)
class WallpaperSettingsTest {
    /**
     * A getter, so it always returns the current test's Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the work posted to the main looper, such as fragment transactions committed during
     * setup.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The host's home app, which the screens and engines look up by package name. */
    private fun setHome(pkg: String) {
        val spm = shadowOf(app.packageManager)
        val home = ComponentName(pkg, "$pkg.Home")
        // addActivityIfNotPresent lets a second call for the same package leave the first
        // registration in place.
        spm.addActivityIfNotPresent(home)
        // The MAIN action with the HOME and DEFAULT categories is what makes the activity count as
        // a home app.
        spm.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    @Before fun home() {
        setHome("org.example.launcher")
        // the app's first run sends the cleared device location; only the screens' broadcasts count
        shadowOf(app).clearBroadcastIntents()
    }

    @Test
    fun mapSettingsKeepDayOrNightOnAndAskTheWallpaperToRedrawOnLeaving() {
        // setup() creates, starts and resumes the activity. The idle that follows lets the
        // fragment attach before it is looked up by tag.
        val controller = Robolectric.buildActivity(MapWallpaperSettings::class.java).setup()
        idle()
        val fragment = controller.get().supportFragmentManager.findFragmentByTag("MapWallpaperSettings") as PreferenceFragmentCompat
        val shadow = fragment.findPreference<CheckBoxPreference>("shadow")!!
        val day = fragment.findPreference<CheckBoxPreference>("day")!!
        val sun = fragment.findPreference<CheckBoxPreference>("sun")!!
        val lights = fragment.findPreference<CheckBoxPreference>("citylights")!!
        // The precondition: with no stored values, all four preferences start enabled.
        assertTrue(shadow.isEnabled && day.isEnabled && lights.isEnabled && sun.isEnabled)

        // Turning the night shadow off forces the day on and locks it; city lights need the night.
        shadow.performClick()
        assertFalse(shadow.isChecked)
        assertTrue(day.isChecked)
        assertFalse(day.isEnabled)
        assertFalse(lights.isEnabled)
        assertTrue(sun.isEnabled)
        // The default passed to getBoolean is true, so reading false proves that the click stored
        // the value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("shadow", true))

        // Pausing and stopping the activity counts as leaving the screen, and that is when the
        // screen sends its broadcast.
        controller.pause().stop()
        val sent = shadowOf(app).broadcastIntents.map { it.action }
        // A list comparison, so it fails on a missing broadcast, a duplicate broadcast, or any
        // other broadcast.
        assertEquals(listOf("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND"), sent)
    }

    @Test
    fun globeSettingsHideRotationForBlacklistedLaunchersAndCoupleDayAndNight() {
        // Makes the first entry of lwp_transition_blacklist a home app before the screen reads the
        // installed homes.
        setHome(app.resources.getStringArray(R.array.lwp_transition_blacklist)[0])
        val controller = Robolectric.buildActivity(GlobeWallpaperSettings::class.java).setup()
        idle()
        val fragment = controller.get().supportFragmentManager.findFragmentByTag("GlobeWallpaperSettings") as PreferenceFragmentCompat
        // With that home present, the rotation option is hidden rather than disabled.
        assertFalse(fragment.findPreference<CheckBoxPreference>("globe_lwp_rotation")!!.isVisible)

        val shadow = fragment.findPreference<CheckBoxPreference>("globe_shadow")!!
        val day = fragment.findPreference<CheckBoxPreference>("globe_day")!!
        val sun = fragment.findPreference<CheckBoxPreference>("globe_sun")!!
        val lights = fragment.findPreference<CheckBoxPreference>("globe_citylights")!!
        // Turning the day off forces the night shadow on and locks it; the sun needs the day.
        day.performClick()
        assertTrue(shadow.isChecked)
        assertFalse(shadow.isEnabled)
        assertTrue(lights.isEnabled)
        assertFalse(sun.isEnabled)
        // And back on: both may change again.
        day.performClick()
        // The second click turns the day back on and unlocks both dependent preferences.
        assertTrue(shadow.isEnabled && sun.isEnabled)

        // As on the map screen, leaving must send exactly one on-demand update broadcast.
        controller.pause().stop()
        assertEquals(listOf("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND"),
            shadowOf(app).broadcastIntents.map { it.action })
    }
}
