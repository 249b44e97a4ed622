/*
 * Builds the main globe settings screen from R.xml.settings_globe and removes entries the device
 * can't use. The live-wallpaper checkbox goes when there is no live wallpaper support, and the
 * widget day gradient goes unless the device is high-quality and has app widgets. The rotation
 * options are pruned by sensor feature checks. wallpaperPref is kept only when its checkbox
 * survives, and each onResume attaches a change listener from the host activity and re-reads
 * whether the globe wallpaper is current. Clicking "globe_center" clears
 * GlobeFragment.lastLocation.
 */
package com.garvatec.android.globe

import android.os.Bundle
import android.util.Log

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory

import com.garvatec.android.ChannelCache
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.R
import com.garvatec.android.license.GlobeLiveWallpaper

import name.raltelio.common.BaseApp
import name.raltelio.common.FeatureCheck
import name.raltelio.common.Utility
import name.raltelio.common.preference.PreferenceFragmentBase

class GlobeSettingsFragment: PreferenceFragmentBase() {

    /**
     * This is null once the checkbox has been removed, and onResume then skips it.
     */
    private var wallpaperPref: CheckBoxPreference? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.run { title = this@GlobeSettingsFragment.preferenceScreen.title }
        context?.run { ChannelCache.getInstance(this) }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_globe, rootKey)
        wallpaperPref = findPreference("globe_wallpaper") as CheckBoxPreference?
        if (!Utility.hasLiveWallpaper(context)) {
            preferenceScreen.removePreference(wallpaperPref!!)
            wallpaperPref = null
        }
        // The gradient option stays only when both checks pass. Either one failing removes it.
        if (!GlobeGraphics.isHighQualityDevice(context) || !Utility.hasAppWidgets(context))
            preferenceScreen.removePreference(findPreference("widget_day_gradient")!!)
        // Hide or disable the rotation options that the device's sensors can't support
        val rotationCat = findPreference("rotation") as PreferenceCategory?
        val globeAccel = findPreference("globe_accel") as CheckBoxPreference?
        val globeGyro = findPreference("globe_gyro") as CheckBoxPreference?
        if (resources.getBoolean(R.bool.hide_globe_accel)) {
            // The resource flag removes both rotation options, whatever sensors exist.
            rotationCat?.removePreference(globeAccel!!)
            rotationCat?.removePreference(globeGyro!!)
        } else if (!FeatureCheck.hasFeature(context, "android.hardware.sensor.accelerometer") &&
                !FeatureCheck.hasFeature(context, "android.hardware.sensor.compass")) {
            // Accel is kept but unchecked, disabled and given a not-available summary only when
            // neither accelerometer nor compass is present.
            globeAccel?.isChecked = false
            globeAccel?.isEnabled = false
            globeAccel?.setSummary(R.string.pref_globe_accel_na)
            rotationCat?.removePreference(globeGyro!!)
        } else if (!FeatureCheck.hasFeature(context, "android.hardware.sensor.gyroscope")) {
            // Together with the branch below, this keeps gyro only when both gyroscope and compass
            // exist. For example, a device with accelerometer and gyroscope but no compass loses
            // gyro and keeps accel enabled.
            rotationCat?.removePreference(globeGyro!!)
        } else if (FeatureCheck.hasFeature(context, "android.hardware.sensor.gyroscope") &&
                !FeatureCheck.hasFeature(context, "android.hardware.sensor.compass")) {
            rotationCat?.removePreference(globeGyro!!)
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference.key) {
            "globe_center" -> GlobeFragment.lastLocation = null
        }
        return super.onPreferenceTreeClick(preference)
    }

    override fun onResume() {
        if (debugConfig.enabled) Log.d(TAG, "onResume")
        super.onResume()
        wallpaperPref?.run {
            // Requires the host to be MainSettingsActivity; the !! throws otherwise.
            onPreferenceChangeListener = (activity as? MainSettingsActivity)!!.WallpaperChangeListener()
            // This is re-read on every resume, so the checkbox matches a wallpaper that was set or
            // changed while the screen was away.
            isChecked = GlobeLiveWallpaper.isCurrentWallpaper(activity)
            setSummary(R.string.pref_globe_wallpaper_summary)
        }
    }

    companion object {
        private const val TAG = "GlobeSettingsFragment"
        /**
         * The log state is read once, when the companion is initialized.
         */
        private val debugConfig = BaseApp.logState
    }
}
