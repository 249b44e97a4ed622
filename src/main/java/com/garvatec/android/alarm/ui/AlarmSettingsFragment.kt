/*
 * Shows the alarm preference screen from the settings_alarm XML, dropping entries that do not
 * apply: volume settings on ARC devices, screen-on on Amazon, silent mode on Amazon, Nook or
 * Lollipop and later, and the notification entry on O and later. Inside AlarmActivity it retitles
 * the toolbar and hides entries that open other screens. It listens to the auto-silence and
 * snooze-duration lists, re-registering on each resume, and keeps the snooze summary in step with
 * the chosen entry.
 */
package com.garvatec.android.alarm.ui

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.garvatec.android.R
import com.garvatec.android.alarm.AlarmScheduler
import com.garvatec.android.license.ViewIds
import name.raltelio.common.BaseApp
import name.raltelio.common.dialog.SilentModeHelper
import name.raltelio.common.preference.PreferenceFragmentBase

@Keep
class AlarmSettingsFragment : PreferenceFragmentBase(), Preference.OnPreferenceChangeListener {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.setTitle(preferenceScreen.title)
        val act = activity as? AlarmActivity

        // When hosted by AlarmActivity, the toolbar gets the alarm settings title and every
        // top-level preference that opens another screen is hidden.
        if (act != null) {
            act.findViewById<Toolbar>(ViewIds.toolbar).setTitle(R.string.pref_alarm_title)

            val ps = preferenceScreen
            // Only direct children of the root screen are checked; preferences nested inside
            // categories keep their visibility.
            for (i in ps.preferenceCount - 1 downTo 0) {
                val p = ps.getPreference(i)
                if (p.intent != null) p.setVisible(false)
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_alarm, rootKey)

        if (BaseApp.isArcDevice) {
            // The !! calls require each of these keys to exist in the XML; a missing key throws
            // while the screen is built.
            preferenceScreen.removePreference(findPreference<Preference>("alarm_volume")!!)
            preferenceScreen.removePreference(findPreference<Preference>("volume_button_setting")!!)
        }

        if (BaseApp.isAmazon)
            preferenceScreen.removePreference(findPreference<Preference>("alarm_turns_screen_on")!!)

        if (BaseApp.isAmazon || BaseApp.isNook || BaseApp.sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            preferenceScreen.removePreference(findPreference<Preference>("alarm_in_silent_mode")!!)
        else {
            val inSilentMode = findPreference<Preference>("alarm_in_silent_mode")

            // On the remaining older devices the summary states whether SilentModeHelper reports
            // that silent mode vibrates.
            inSilentMode?.setSummary(
                if (SilentModeHelper.get(context).shouldVibrate())
                    R.string.alarm_in_silent_mode_vibrate
                else
                    R.string.alarm_in_silent_mode_novibrate
            )
        }

        if (BaseApp.sdkVersion >= Build.VERSION_CODES.O)
            preferenceScreen.removePreference(findPreference<Preference>("alarm_notification")!!)
    }

    override fun onPreferenceChange(pref: Preference, newValue: Any): Boolean {
        if ("auto_silence" == pref.key) {
            @Suppress("UNUSED_VARIABLE")
            val preference = pref as ListPreference
            @Suppress("UNUSED_VARIABLE")
            val value = newValue as String
        } else if ("snooze_duration" == pref.key) {
            // findIndexOfValue maps the new value to its position in entryValues, and the entry at
            // that index becomes the summary, so the visible label matches the stored value.
            val preference = pref as ListPreference
            val selected = preference.findIndexOfValue(newValue as String)
            preference.setSummary(preference.entries[selected])
        }

        // Returning true lets every change be stored.
        return true
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if ("alarm_notification" == preference.key)
            // Tapping the notification entry reschedules the next alarm before the default click
            // handling runs.
            AlarmScheduler.scheduleNext(context)

        return super.onPreferenceTreeClick(preference)
    }

    override fun onResume() {
        super.onResume()
        // Listeners are attached again on every resume, so changes are reported even after the
        // preference views are rebuilt.
        refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.preference_dialog_background))
    }

    fun refresh() {
        val autoSilence = findPreference<Preference>("auto_silence") as ListPreference?

        autoSilence?.setOnPreferenceChangeListener(this)

        val snoozeDialog: ListPreference? =
            findPreference<Preference>("snooze_duration") as ListPreference?
        snoozeDialog?.setValue(snoozeDialog.getValue())
        snoozeDialog?.setOnPreferenceChangeListener(this)
    }

    companion object {
        const val TAG: String = "AlarmSettings"
    }
}
