/*
 * Shows the globe-face settings in an AppCompat activity, using a framework PreferenceFragment and
 * keeping its day, shadow and city-lights checkboxes consistent. The activity places the fragment
 * under a fixed tag. The fragment inflates its preferences in onCreate, and in onActivityCreated
 * looks up the checkboxes and sets their first enabled states. Click handling then stops day and
 * shadow from both being off. A sync client is set up before onStart, bound in onStart and unbound
 * in onStop, so it is bound only while the screen is started.
 */
package com.garvatec.android.globe

import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.garvatec.android.ClockHelper
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.PrefSyncService
import com.garvatec.android.R

class GlobeFaceSettings: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secondary)
        MainSettingsActivity.setupToolbar(this)
        val fm = fragmentManager
        // Reuses a fragment already registered under the tag, such as one restored after rotation,
        // instead of building a second one.
        val fragment = fm.findFragmentByTag(SettingsFragment.fragmentTag)
                ?: SettingsFragment()
        fm.beginTransaction().replace(R.id.content, fragment, SettingsFragment.fragmentTag).commit()
    }

    class SettingsFragment: PreferenceFragment() {

        private lateinit var syncListener: PrefSyncService.SyncClient
        private lateinit var nightPref: CheckBoxPreference
        private lateinit var dayPref: CheckBoxPreference
        private lateinit var lightsPref: CheckBoxPreference

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // onActivityCreated runs before onStart, so this lateinit client and its filter exist
            // before bind() is called.
            syncListener = PrefSyncService.SyncClient(activity).apply {
                filter = ClockHelper.CombinedPrefSyncFilter()
            }
            preferenceScreen.removePreference(findPreference("globe_extra_data"))
            nightPref = findPreference("globe_shadow") as CheckBoxPreference
            dayPref = findPreference("globe_day") as CheckBoxPreference
            lightsPref = findPreference("globe_citylights") as CheckBoxPreference
            // Sets the first enabled states. With day checked and shadow unchecked, shadow is
            // enabled while day and lights are disabled, so day can't be turned off while shadow
            // is off.
            nightPref.isEnabled = dayPref.isChecked
            lightsPref.isEnabled = nightPref.isChecked
            dayPref.isEnabled = nightPref.isChecked
        }

        override fun onCreate(savedInstanceState: Bundle?) {

            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_globe_face)

        }

        /**
         * The checkbox has already toggled when this runs, so isChecked is the new value.
         */
        override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen, preference: Preference): Boolean {
            when (preference) {
                // Turning shadow off forces day on and locks it, and disables lights. Turning
                // shadow back on unlocks both.
                nightPref -> {
                    if (!(preference as CheckBoxPreference).isChecked) {
                        dayPref.isChecked = true
                        dayPref.isEnabled = false
                        lightsPref.isEnabled = false
                    } else {
                        dayPref.isEnabled = true
                        lightsPref.isEnabled = true
                    }
                }
                // Turning day off forces shadow on and locks it. Lights is enabled because shadow
                // is now on.
                dayPref -> {
                    if (!(preference as CheckBoxPreference).isChecked) {
                        nightPref.isChecked = true
                        nightPref.isEnabled = false
                        lightsPref.isEnabled = true
                    } else {
                        nightPref.isEnabled = true
                    }
                }
            }
            // The superclass result is returned for every preference, including the two handled
            // above.
            return super.onPreferenceTreeClick(preferenceScreen, preference)
        }

        override fun onStart() {
            super.onStart()
            syncListener.bind()
        }

        override fun onStop() {
            syncListener.unbind()
            super.onStop()
        }

        companion object {
            /**
             * The activity uses this tag both to find and to add the fragment.
             */
            val fragmentTag = "settings_fragment"
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home && supportFragmentManager.backStackEntryCount == 0)
        // Respond to the action bar's Up/Home button by returning to the main Settings; pop back to original fragment for subsequent invocations
            finish()
        else if (item.itemId == android.R.id.home)
            supportFragmentManager.popBackStack()
        // The superclass is called for every item, including Home after it has been handled here.
        return super.onOptionsItemSelected(item)
    }
}
