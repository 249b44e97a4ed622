/*
 * Hosts the live-wallpaper globe settings, a PreferenceFragmentCompat, in an AppCompat activity.
 * The activity places the fragment under TAG, and every time it stops it sends the
 * MAP_UPDATE_ON_DEMAND broadcast and calls ResizableGlobeWidget.buildGlobeIntent, so settings
 * changes are pushed out when the user leaves. The fragment prunes rotation options by sensor
 * features and links the shadow, day, lights and sun checkboxes. In each onStart it hides
 * "globe_lwp_rotation" when the current home app's package is in lwp_transition_blacklist.
 */
package com.garvatec.android.globe

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat

import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.R
import com.garvatec.android.widget.ResizableGlobeWidget

import name.raltelio.common.BaseApp
import name.raltelio.common.FeatureCheck

class GlobeWallpaperSettings: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secondary)
        MainSettingsActivity.setupToolbar(this)
        val fm = supportFragmentManager
        // Reuses a fragment restored under TAG instead of adding a second instance.
        val fragment = fm.findFragmentByTag(TAG)
                ?: WallpaperSettingsFragment()
        fm.beginTransaction().run {
            replace(R.id.content, fragment, TAG)
            commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home && supportFragmentManager.backStackEntryCount == 0)
        // Respond to the action bar's Up/Home button by returning to the main Settings; pop back to original fragment for subsequent invocations
            finish()
        else if (item.itemId == android.R.id.home)
            supportFragmentManager.popBackStack()
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        if (debugConfig.enabled) Log.d(TAG, "onStop")
        // This runs on every stop, before super.onStop, so leaving the screen even without changes
        // still sends the broadcast.
        sendBroadcast(Intent("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND"))
        ResizableGlobeWidget().buildGlobeIntent(this)
        super.onStop()
    }

    class WallpaperSettingsFragment: PreferenceFragmentCompat() {

        /**
         * Each field is nullable, so a key missing from the XML leaves it null and the ?. calls
         * below do nothing.
         */
        private var shadowPref: CheckBoxPreference? = null
        private var dayPref: CheckBoxPreference? = null
        private var lightsPref: CheckBoxPreference? = null
        private var sunPref: CheckBoxPreference? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings_globe_wallpaper, rootKey)
            // Hide or disable the rotation options that the device's sensors can't support
            val rotationCat = findPreference("rotation") as PreferenceCategory?
            val globeAccel = findPreference("globe_accel") as CheckBoxPreference?
            val globeGyro = findPreference("globe_gyro") as CheckBoxPreference?
            if (resources.getBoolean(R.bool.hide_globe_accel)) {
                rotationCat?.removePreference(globeAccel!!)
                rotationCat?.removePreference(globeGyro!!)
            } else if (!FeatureCheck.hasFeature(activity, "android.hardware.sensor.accelerometer") &&
                    !FeatureCheck.hasFeature(activity, "android.hardware.sensor.compass")) {
                globeAccel?.isChecked = false
                globeAccel?.isEnabled = false
                globeAccel?.setSummary(R.string.pref_globe_accel_na)
                rotationCat?.removePreference(globeGyro!!)
            } else if (!FeatureCheck.hasFeature(activity, "android.hardware.sensor.gyroscope") ||
                    (FeatureCheck.hasFeature(activity, "android.hardware.sensor.gyroscope") &&
                            !FeatureCheck.hasFeature(activity, "android.hardware.sensor.compass"))) {
                rotationCat?.removePreference(globeGyro!!)
            }
            shadowPref = findPreference("globe_shadow") as CheckBoxPreference?
            dayPref = findPreference("globe_day") as CheckBoxPreference?
            lightsPref = findPreference("globe_citylights") as CheckBoxPreference?
            sunPref = findPreference("globe_sun") as CheckBoxPreference?
            shadowPref?.isEnabled = dayPref?.isChecked ?: false
            lightsPref?.isEnabled = shadowPref?.isChecked ?: false
            dayPref?.isEnabled = shadowPref?.isChecked ?: false
            // Sun is enabled only while day is checked. With day off and shadow on, shadow is
            // disabled, day and lights are enabled, and sun is disabled.
            sunPref?.isEnabled = dayPref?.isChecked ?: false
        }

        /**
         * The checkbox has already toggled here, so isChecked is the new state.
         */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            when (preference) {
                shadowPref -> {
                    // Turning shadow off forces day on and locks it, disables lights and enables
                    // sun because day is now on. Turning shadow on leaves sun unchanged.
                    if (!(preference as CheckBoxPreference).isChecked) {
                        dayPref?.isChecked = true
                        dayPref?.isEnabled = false
                        lightsPref?.isEnabled = false
                        sunPref?.isEnabled = true
                    } else {
                        dayPref?.isEnabled = true
                        lightsPref?.isEnabled = true
                    }
                }
                dayPref -> {
                    // Turning day off forces shadow on and locks it, enables lights and disables
                    // sun. Turning day back on re-enables shadow and sun.
                    if (!(preference as CheckBoxPreference).isChecked) {
                        shadowPref?.isChecked = true
                        shadowPref?.isEnabled = false
                        lightsPref?.isEnabled = true
                        sunPref?.isEnabled = false
                    } else {
                        shadowPref?.isEnabled = true
                        sunPref?.isEnabled = true
                    }
                }
            }
            return super.onPreferenceTreeClick(preference)
        }

        override fun onStart() {
            super.onStart()
            // Turn off the rotation option when the current home app is listed in lwp_transition_blacklist
            val homeIntent = Intent(Intent.ACTION_MAIN)
            homeIntent.addCategory(Intent.CATEGORY_HOME)
            // This is the package of the activity that resolves the home intent, compared for
            // exact equality with each array entry.
            val packageName = homeIntent.resolveActivity(requireActivity().packageManager).packageName
            var disabled = false
            // The search stops at the first match.
            for (blacklistedPackage in resources.getStringArray(R.array.lwp_transition_blacklist)) {
                if (packageName == blacklistedPackage) {
                    disabled = true
                    break
                }
            }
            // This is re-checked on every onStart, so a home app changed while the screen was away
            // takes effect on return.
            findPreference<Preference>("globe_lwp_rotation")?.setVisible(!disabled)
        }
    }

    companion object {
        private const val TAG = "GlobeWallpaperSettings"
        private val debugConfig = BaseApp.logState
    }
}
