/*
 * Hosts the map wallpaper preference screen in a secondary layout and notifies the map when the
 * user leaves it. onCreate reuses the fragment found under its tag before making a new one, and
 * home either pops the back stack or finishes. Every onStop broadcasts MAP_UPDATE_ON_DEMAND,
 * whether or not anything changed. The nested fragment couples the shadow and day checkboxes so
 * that one of them always stays checked: unchecking either forces the other on and locks it, while
 * city lights can only be toggled with shadow on and sun only with day on.
 */
package com.garvatec.android.map

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceChangeListener
import androidx.preference.PreferenceFragmentCompat
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.R
import com.google.firebase.analytics.FirebaseAnalytics
import name.raltelio.common.BaseApp

class MapWallpaperSettings : AppCompatActivity() {
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(R.layout.activity_secondary)
        MainSettingsActivity.setupToolbar(this)
        var fragment = supportFragmentManager.findFragmentByTag("MapWallpaperSettings")
        // Reusing the tagged fragment after recreation keeps its state; replace with the same tag
        // keeps it findable next time.
        if (fragment == null) fragment = WallpaperSettingsFragment()
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.content, fragment, "MapWallpaperSettings")
            commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val fm: FragmentManager = supportFragmentManager
            // After popping or finishing, the call still falls through to super.
            if (fm.backStackEntryCount == 0) finish() else supportFragmentManager.popBackStack()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        if (logConfig.isEnabled) Log.d("MapWallpaperSettings", "onStop")
        // Sent on every stop, including when the user leaves without changing anything.
        sendBroadcast(Intent("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND"))
        super.onStop()
    }

    class WallpaperSettingsFragment : PreferenceFragmentCompat(),
        OnPreferenceChangeListener {
        private var shadowPreference: CheckBoxPreference? = null
        private var dayPreference: CheckBoxPreference? = null
        private var cityLightsPreference: CheckBoxPreference? = null
        private var sunPreference: CheckBoxPreference? = null
        override fun onCreatePreferences(bundle: Bundle?, s: String?) {
            setPreferencesFromResource(R.xml.settings_map_wallpaper, s)
            shadowPreference = findPreference("shadow")
            dayPreference = findPreference("day")
            cityLightsPreference = findPreference("citylights")
            sunPreference = findPreference("sun")
            // Initial enablement follows the same rules as the click handler, e.g. day on and
            // shadow off gives shadow enabled, day disabled, city lights disabled and sun enabled.
            shadowPreference?.isEnabled = dayPreference?.isChecked ?: false
            cityLightsPreference?.isEnabled = shadowPreference?.isChecked ?: false
            dayPreference?.isEnabled = shadowPreference?.isChecked ?: false
            sunPreference?.isEnabled = dayPreference?.isChecked ?: false
            findPreference<ListPreference>("map_projection")?.onPreferenceChangeListener = this
        }

        override fun onPreferenceChange(pref: Preference, newValue: Any): Boolean {
            when (pref.key) {
                "map_projection" ->
                    try {
                        // Unlike MapSettingsFragment, the projection is recorded as a user
                        // property rather than as an event.
                        FirebaseAnalytics.getInstance(requireActivity())
                            .setUserProperty("map_projection", newValue.toString())
                    } catch (e: Exception) {
                        if (logConfig.isEnabled) Log.w(
                            "MapWallpaperSettings",
                            "analytics failed: " + e.message
                        )
                    }
            }
            // Every change is accepted, even when analytics fails.
            return true
        }

        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            if (preference === shadowPreference) {
                // The checkbox has already toggled, so this reads the new state. Turning shadow
                // off forces day on and locks it, disables city lights and enables sun.
                if (!(preference as CheckBoxPreference).isChecked) {
                    dayPreference?.isChecked = true
                    dayPreference?.isEnabled = false
                    cityLightsPreference?.isEnabled = false
                    sunPreference?.isEnabled = true
                } else {
                    dayPreference?.isEnabled = true
                    cityLightsPreference?.isEnabled = true
                }
            } else if (preference === dayPreference) {
                // Turning day off forces shadow on and locks it, enables city lights and disables
                // sun, so shadow and day can never both be off.
                if (!(preference as CheckBoxPreference).isChecked) {
                    shadowPreference?.isChecked = true
                    shadowPreference?.isEnabled = false
                    cityLightsPreference?.isEnabled = true
                    sunPreference?.isEnabled = false
                } else {
                    shadowPreference?.isEnabled = true
                    sunPreference?.isEnabled = true
                }
            }
            // super runs after the dependent checkboxes are adjusted.
            return super.onPreferenceTreeClick(preference)
        }
    }

    companion object {
        val logConfig: BaseApp.LogState = BaseApp.logState
    }
}
