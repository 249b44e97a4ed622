/*
 * Loads the AR settings screen from XML, copies its title to the hosting activity, and removes the
 * camera_gyro checkbox when a resource flag or the device's sensors rule it out.
 */
package com.garvatec.android.ar

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.Keep
import androidx.preference.CheckBoxPreference
import com.garvatec.android.R
import name.raltelio.common.BaseApp
import name.raltelio.common.FeatureCheck
import name.raltelio.common.preference.PreferenceFragmentBase

@Keep
class ARSettingsFragment : PreferenceFragmentBase() {
	companion object {
		private const val TAG = "ARSettingsFragment"
		private val DOLOG = BaseApp.logState
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		val activity = activity
		// The activity can be null once the fragment is detached; the title is applied only when
		// it is present.
		activity?.let {
			val screen = preferenceScreen
			it.title = screen.title
		}
	}

	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		setPreferencesFromResource(R.xml.settings_ar, rootKey)
		// The removal test works out to: remove if the hide flag is set, or the gyroscope is
		// missing, or the compass is missing; so the checkbox stays only with both gyroscope and
		// compass present.
		val camera_gyro =
			findPreference("camera_gyro") as CheckBoxPreference?
		if(resources.getBoolean(R.bool.hide_globe_accel)
			|| !(FeatureCheck.hasFeature(
				context,
				PackageManager.FEATURE_SENSOR_ACCELEROMETER
			) || FeatureCheck.hasFeature(
				context,
				PackageManager.FEATURE_SENSOR_COMPASS
			)) || !FeatureCheck.hasFeature(
				context,
				PackageManager.FEATURE_SENSOR_GYROSCOPE
			)
			|| FeatureCheck.hasFeature(
				context,
				PackageManager.FEATURE_SENSOR_GYROSCOPE
			) && !FeatureCheck.hasFeature(context, PackageManager.FEATURE_SENSOR_COMPASS)
		) {
			// The non-null assertion requires settings_ar to define camera_gyro.
			preferenceScreen.removePreference(camera_gyro!!)
		}
	}
}
