/*
 * Shows the map preference screen and reacts to a few of its entries. Creation wires this fragment
 * as the change listener for map_projection and drops the wallpaper checkbox when live wallpaper
 * is not available. Projection changes are reported to Firebase Analytics as a SELECT_CONTENT
 * event and always accepted. Clicking map_center clears MapFragment.lastLocation, and each resume
 * reattaches the wallpaper listener and resyncs the checkbox with the system.
 */
package com.garvatec.android.map

import android.os.Bundle
import android.util.Log
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceChangeListener
import com.garvatec.android.ChannelCache
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.R
import com.garvatec.android.license.MapLiveWallpaper
import com.google.firebase.analytics.FirebaseAnalytics
import name.raltelio.common.BaseApp
import name.raltelio.common.Utility
import name.raltelio.common.preference.PreferenceFragmentBase

class MapSettingsFragment : PreferenceFragmentBase(),
    OnPreferenceChangeListener {
    private var wallpaperPreference: CheckBoxPreference? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity
        if (activity != null)
            activity.title = preferenceScreen.title
        val context = context
        if (context != null)
            // Called only for its side effect; the returned instance is not kept.
            ChannelCache.getInstance(context)
    }

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        setPreferencesFromResource(R.xml.settings_map, s)
        val projection = findPreference<Preference>("map_projection")
        projection?.onPreferenceChangeListener = this
        wallpaperPreference = findPreference<Preference>("wallpaper") as CheckBoxPreference?
        if (!Utility.hasLiveWallpaper(context)) {
            // Throws if the layout has no "wallpaper" entry; nulling the field afterwards makes
            // onResume skip the checkbox.
            preferenceScreen.removePreference(wallpaperPreference!!)
            wallpaperPreference = null
        }
    }

    override fun onPreferenceChange(preference: Preference, o: Any?): Boolean {
        when (preference?.key) {
            "map_projection" ->
                try {
                    activity?.let { FirebaseAnalytics.getInstance(it) }?.also {
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "map_projection")
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "$o")
                        it.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
                    }
                } catch (e: Exception) {
                    // An analytics failure is only logged and never blocks the preference change.
                    if (logConfig.enabled)
                        Log.w("MapSettingsFragment", "analytics failed: " + e.message)
                }
        }
        // Returning true for every key lets each new value be stored.
        return true
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference.key) {
            "map_center" -> MapFragment.lastLocation = null
        }
        return super.onPreferenceTreeClick(preference)
    }

    override fun onResume() {
        if (logConfig.enabled) Log.d("MapSettingsFragment", "onResume")
        super.onResume()
        wallpaperPreference?.also {
            // Throws a NullPointerException if the host activity is not a MainSettingsActivity,
            // because the safe cast is forced with !!.
            it.onPreferenceChangeListener = (activity as? MainSettingsActivity)!!.WallpaperChangeListener()
            // The check state is taken from whether the map wallpaper is currently active, not
            // from the stored preference, on every resume.
            it.isChecked = MapLiveWallpaper.isActiveWallpaper(activity)
            it.setSummary(R.string.pref_map_wallpaper_summary)
        }
    }

    companion object {
        private val logConfig: BaseApp.LogState = BaseApp.logState
    }
}
