/*
 * Base fragment for clock face settings on the framework PreferenceFragment. onCreate loads the
 * screen, attaches listeners to the style and type lists, then invokes both with the stored values
 * so enabled states and the orientation summary match saved settings at once. A preference sync
 * client runs from onCreateView until onDestroyView. Subclasses assign settingsSource.
 */
package com.garvatec.android.clock

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garvatec.android.AppResources
import com.garvatec.android.ClockHelper
import com.garvatec.android.ClockMarker
import com.garvatec.android.PrefSyncService
import name.raltelio.common.BaseApp
import name.raltelio.common.preference.SummarizedListPreference

open class ClockFacePreferences: PreferenceFragment() {
    companion object {
        val logConfig = BaseApp.logState
    }

	/**
	 * Created in onCreateView and stopped in onDestroyView, so a new client is made each time the
	 * view is recreated.
	 */
	private var syncClient: PrefSyncService.SyncClient? = null

	/**
	 * Assigned in onCreate; subclasses may read it only after calling super.onCreate.
	 */
	protected lateinit var settings: SharedPreferences
	private var clockStyleList: SummarizedListPreference? = null
	private var clockTypeList: SummarizedListPreference? = null
	private var orientationList: SummarizedListPreference? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		if(logConfig.enabled) Log.d("ClockFaceSettingsFrag", "onCreate")

		settings = PreferenceManager.getDefaultSharedPreferences(activity)

		addPreferencesFromResource(AppResources.XmlIds.settings_clock_face)
		// These casts are non-nullable, so a missing key throws here rather than leaving the field
		// null.
		clockStyleList = findPreference("clock_style") as SummarizedListPreference
		clockStyleList?.onPreferenceChangeListener = clockStyleListener
		clockTypeList = findPreference("clocktype") as SummarizedListPreference
		clockTypeList?.onPreferenceChangeListener = clockTypeListener
		orientationList = findPreference("clock_orientation") as SummarizedListPreference
		// The type listener runs first and may enable orientation; the style listener runs second
		// so that an 'o' or 'w' style disables both lists regardless.
		clockTypeListener.onPreferenceChange(
			clockTypeList,
			ClockHelper.getClockType(settings)
		)
		clockStyleListener.onPreferenceChange(
			clockStyleList,
			settings.getString("clock_style",
				getResources().getString(AppResources.StringIds.pref_clock_style_default))
		)
	}

	/**
	 * Never assigned in this class; reading it before a subclass sets it throws.
	 */
	protected lateinit var settingsSource: ClockMarker

	/**
	 * Listener fields are initialized during construction, before onCreate uses them.
	 */
	private val clockStyleListener = object : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference?, `object`: Any): Boolean {
            // An empty value would throw here. Otherwise orientation follows the stored clock
            // type, not a pending one.
            when(`object`.toString()[0]) {
                'o', 'w' -> {
                    clockTypeList?.isEnabled = false
                    orientationList?.isEnabled = false
                }
                else -> {
                    clockTypeList?.isEnabled = true
                    orientationList?.isEnabled = ClockHelper.getClockType(settings).toString() != "12"
                }
            }
            return true
        }
    }

	private val clockTypeListener = object : Preference.OnPreferenceChangeListener {
		override fun onPreferenceChange(preference: Preference?, `object`: Any?): Boolean {
			// A "12" type shows the fixed "noon" summary; any other value shows the stored
			// orientation or its default.
			if(`object` == "12") {
				orientationList?.setEnabled(false)
				orientationList?.updateSummary("noon")
			} else {
				orientationList?.setEnabled(true)
				orientationList?.updateSummary(
					settings.getString("clock_orientation", getResources().getString(AppResources.StringIds.pref_clock_orientation_default))
				)
			}
			return true
		}
	}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(logConfig.enabled) Log.d("ClockFaceSettingsFrag", "onCreateView")

        // Enable preference sync
        syncClient = PrefSyncService.SyncClient(activity).apply {
			// The filter is set before start so syncing begins with it in place.
			filter = ClockHelper.ClockPrefSyncFilter()
			start()
		}

        return super.onCreateView(inflater, container, savedInstanceState)
	}

	override fun onDestroyView() {
        if(logConfig.enabled) Log.d("ClockFaceSettingsFrag", "onDestroyView")
		// The client is stopped before the view is torn down.
		syncClient?.stop()
		super.onDestroyView()
    }

}
