/*
 * Application class that migrates old preferences or clears cached files on upgrade, and on every
 * start forces the location settings and loads the day-label settings. For upgrades from versions
 * below the threshold, each old character-valued layer preference maps 'y' to true and 'n' to
 * false in a boolean preference. Any other character, including the 'm' default for a missing
 * value, writes nothing.
 */
package com.garvatec.android

import android.content.SharedPreferences
import com.garvatec.android.AppResources.BooleanIds
import com.garvatec.android.poly.DayLabelFormatter
import name.raltelio.common.FileOperations
import name.raltelio.common.BaseApp
import name.raltelio.common.spacetime.SpaceTimeApp

open class DaylightApplication : SpaceTimeApp() {

    /**
     * Preferences changed by upgrade:
     *
     * *  location_layer (char) replaced by 2 boolean prefs.
     * *  Files under "clock_c_" are removed when moon_path is off.
     */
    override fun onUpgrade(oldVersion: Int, newVersion: Int) {
        super.onUpgrade(oldVersion, newVersion)
        val prefsEdit: SharedPreferences.Editor = prefs.edit()
        if (oldVersion < 60900) {
            prefs.getCharOrDefault("location_layer",
                'm').also {
                when (it) {
                    'y' -> prefsEdit.putBoolean("markers",
                        true)

                    'n' -> prefsEdit.putBoolean("markers",
                        false)
                }
            }
            prefs.getCharOrDefault("globe_location_layer",
                'm').also {
                when (it) {
                    'y' -> prefsEdit.putBoolean("globe_markers",
                        true)

                    'n' -> prefsEdit.putBoolean("globe_markers",
                        false)
                }
            }
        // Remove globe file cache
        } else if (!prefs.getBooleanOrResource("moon_path",
                BooleanIds.pref_moon_path_default)) {
            // Runs only when the migration branch did not, and only if the moon path preference,
            // or its resource default, is off.
            FileOperations(this, null).clearAll("clock_c_")
        }
        // All puts from either branch are committed together in one asynchronous apply.
        prefsEdit.apply()
    }

    override fun onCreate() {
        super.onCreate()
        // Every start sets automatic location on and manual location off, overwriting any stored
        // values.
        BaseApp.getPreferences(this)
            .edit().putBoolean("location_auto",true)
            .putBoolean("location_manual",false).apply()
        DayLabelFormatter.loadSettings(prefs)
    }

    companion object
}
