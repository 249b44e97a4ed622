/*
 * Builds the clock settings screen from XML with androidx preferences and copies its title to the
 * activity. It removes the calibration option on devices without a compass and location display
 * when the "auto" provider is unavailable. onStart loads the stored clock type into its list,
 * installs a listener that disables orientation for "12", and runs it once so the state matches.
 */
package com.garvatec.android.clock

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.TerraTimeOwnership
import name.raltelio.common.BaseApp
import name.raltelio.common.FeatureCheck
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.preference.PreferenceFragmentBase

class ClockSettingsFragment: PreferenceFragmentBase() {
	companion object {
		private const val TAG = "ClockSettingsFragment"
		private val logConfig = BaseApp.logState
	}

	private var clockTypePref: ListPreference? = null
	private var orientationPref: ListPreference? = null

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		val activity = activity
		activity?.let {
			val screen = preferenceScreen
			it.title = screen.title
		}

		val app = context
		app?.let {
			// Called only for its side effect; the returned instance is not kept.
			TerraTimeOwnership.getInstance(it)
		}
	}

	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		setPreferencesFromResource(R.xml.settings_clock, rootKey)
		if(!FeatureCheck.hasFeature(context, PackageManager.FEATURE_SENSOR_COMPASS))
			preferenceScreen
				.removePreference(findPreference("hide_calibration")!!)
		if(!LocationUtils.isProviderAvailable(activity, "auto")) {
			preferenceScreen
				.removePreference(findPreference("location_display")!!)
		}
		// Nullable casts: a missing list leaves its field null and the later steps on it are
		// skipped.
		clockTypePref = findPreference("clocktype") as ListPreference?
		orientationPref = findPreference("clock_orientation") as ListPreference?
	}

	override fun onStart() {
		super.onStart()

		if(Companion.logConfig.enabled) Log.d(Companion.TAG, "onStart")

		val clockType = ClockHelper.getClockType(BaseApp.getPreferences(activity))
		// Setting value in code does not pass through the change listener, which is why it is
		// invoked by hand below.
		clockTypePref?.value = clockType
		orientationPref?.apply {
			// The listener is installed only when the orientation list exists, and the clock type
			// list must then exist too or the assertion throws.
			clockTypePref?.onPreferenceChangeListener = orientationToggleListener
			orientationToggleListener.onPreferenceChange(clockTypePref!!, clockType)
		}
	}

	/**
	 * Initialized during construction, before onStart first uses it.
	 */
	private val orientationToggleListener = object: Preference.OnPreferenceChangeListener {
		override fun onPreferenceChange(preference: Preference, `object`: Any?): Boolean {
			// Uses equality with the string "12", so "12" disables orientation and "24" or any
			// other value enables it.
			orientationPref?.isEnabled = `object` != "12"
			return true
		}
	}
}
