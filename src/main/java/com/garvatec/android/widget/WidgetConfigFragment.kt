/*
 * Lets the user set up one widget instance's style, scale, format and location, and saves the
 * choices as a row in the clock_widget table keyed by the widget ID. onAttach reads the widget ID
 * and wires the two buttons. onCreatePreferences builds the screen and loads location choices on a
 * background coroutine. onPreferenceChange keeps the style, scale and location options consistent
 * with each other. The positive button saves the row, broadcasts an update to ResizableClockWidget
 * and returns RESULT_OK. If a single-location format is chosen with no location, a save is
 * deferred until a location has been picked.
 */
package com.garvatec.android.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.garvatec.android.R
import com.garvatec.android.poly.UserDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.raltelio.common.BaseApp
import name.raltelio.common.ResourcePrefs
import name.raltelio.common.preference.CancelEventListFragment
import name.raltelio.common.preference.NoValueSummaryProvider
import name.raltelio.common.preference.PreferenceFragmentBase

/**
 * Widget setup fragment - allow user to set properties for this instance of a widget
 */
class WidgetConfigFragment : PreferenceFragmentBase(), Preference.OnPreferenceChangeListener, View.OnClickListener {

    private var stylePreference: ListPreference? = null
    private var scalePreference: ListPreference? = null
    private var formatPreference: ListPreference? = null
    private var locationPreference: ListPreference? = null

    private var appWidgetId = 0
    private var prefResource = R.xml.clock_widget_config
    private var loadJob: Job? = null
    /**
     * When true, the next preference change (the location choice) re-clicks the positive button to
     * finish the save.
     */
    private var saveAfterSelection = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ResourcePrefs(context)
        // The ID is 0 when the launching intent has none. onClick then skips saving and only
        // finishes.
        appWidgetId = activity?.intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) ?: 0
        activity?.findViewById<View>(R.id.negative_button)?.setOnClickListener(this)
        activity?.findViewById<View>(R.id.positive_button)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.positive_button && appWidgetId != 0) {
            // The single format needs a location. The picker opens, and the flag makes
            // onPreferenceChange retry the save after a choice.
            if (formatPreference?.value == "single" && locationPreference?.value == null) {
                // Get them to pick a location
                locationPreference?.let { preferenceManager.showDialog(it) }
                saveAfterSelection = true
                return
            }
            val configuration = ContentValues()
            configuration.put("_id", appWidgetId)
            // The blank "automatic" entry is stored as null rather than an empty string.
            configuration.put("style", stylePreference?.value?.takeIf { it.isNotBlank() })
            configuration.put("scale", scalePreference?.value?.takeIf { it.isNotBlank() })
            configuration.put("format", formatPreference?.value)
            configuration.put("location_id", locationPreference?.value)
            try {
                val db = UserDatabase.get(this.context!!)
                // Replace rather than insert, so a row that conflicts on a key, such as
                // reconfiguring the same widget, is overwritten.
                db.writableDatabase.replaceOrThrow("clock_widget", null, configuration)
            } catch (t: Throwable) {
                Log.e(TAG, "save failed for " + appWidgetId, t)
                // Returns without finishing, so the user stays on the screen after the failure
                // message.
                Toast.makeText(this.context, R.string.cant_save_widget, Toast.LENGTH_SHORT).show()
                return
            }

            // Trigger an update
            this.context?.let {
                // An explicit update broadcast for this widget ID makes the new settings show at
                // once.
                it.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(it, ResizableClockWidget::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
            }
            // The widget host expects RESULT_OK with the widget ID from a configuration activity,
            // or the widget is not added.
            activity?.setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        }

        // Finish the activity
        activity?.finish()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Falls back to clock_widget_config when the fragment has no arguments.
        prefResource = arguments?.getInt("pref_resource") ?: R.xml.clock_widget_config
        setPreferencesFromResource(prefResource, rootKey)

        stylePreference = findPreference("widget_style")
        stylePreference?.onPreferenceChangeListener = this
        scalePreference = findPreference<ListPreference>("widget_scale")?.also { lp ->
            addAutomaticEntry(lp)
            // Applies the fixed-scale rule for the stored style when the screen opens.
            // onPreferenceChange applies it to later changes.
            if (stylePreference?.value == "o" || stylePreference?.value == "p") {
                // These styles use a fixed scale
                lp.value = "12"
                lp.isEnabled = false
            }
        }
        formatPreference = findPreference("widget_format")
        locationPreference = findPreference("location")

        // Without a context, the format and location setup below is skipped.
        val context = this.context ?: return

        // Calls the change handler directly with the stored format, so the style list and location
        // state match it before any user input.
        formatPreference?.let { onPreferenceChange(it, it.value) }

        // With at most one zone there is nothing to choose, so format and location are removed and
        // get no listeners.
        if (UserDatabase.get(context).countZones() <= 1) {
            preferenceScreen?.apply {
                removePreference(formatPreference!!)
                removePreference(locationPreference!!)
            }
        } else {
            formatPreference?.onPreferenceChangeListener = this
            locationPreference?.summaryProvider = NoValueSummaryProvider(" ")
            locationPreference?.onPreferenceChangeListener = this
            loadJob?.cancel()
            // Loads location entries off the main thread. Any earlier load is cancelled first.
            loadJob = CoroutineScope(Dispatchers.Default).launch {
                UserDatabase.get(context).loadLocationPref(context, locationPreference)
                val lp = locationPreference
                // With exactly one location, that location is selected and the list locked on the
                // main thread. Its dependency is cleared so another preference cannot re-enable
                // it.
                if (lp != null && loadJob?.isCancelled != true && lp.entries?.size == 1) {
                    // set the only option for the user
                    withContext(Dispatchers.Main) {
                        val value = lp.entryValues?.get(0)
                        lp.value = value?.toString()
                        lp.isEnabled = false
                        lp.dependency = null
                    }
                }
                loadJob = null
            }
        }
    }

    override fun onDestroy() {
        loadJob?.cancel()
        super.onDestroy()
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference === locationPreference) {
            val list = CancelEventListFragment.newInstance((preference as ListPreference).key)
            list.setTargetFragment(this, 0)
            fragmentManager?.let { list.show(it, "WidgetConfigFragment") }
        } else
            super.onDisplayPreferenceDialog(preference)
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        if (logConfig.isEnabled)
            Log.d(TAG, "onPreferenceChange, " + preference?.key + " = " + newValue)
        when (preference) {
            formatPreference -> {
                // Location is enabled only for the single format, and only when there is more than
                // one location to pick from.
                locationPreference?.isEnabled = (newValue == "single" && (locationPreference?.entries?.size ?: 0) > 1)
                stylePreference?.apply {
                    // For the stack format, a current style that is not in the stack list is reset
                    // to "" (automatic) before the list is swapped.
                    if (newValue == "stack") {
                        val value = this.value
                        val validValues = resources.getStringArray(R.array.pref_stack_style_values)
                        if (!validValues.contains(value))
                            this.value = ""
                        entryValues = validValues
                        entries = resources.getStringArray(R.array.pref_stack_style_entries)
                    } else {
                        entryValues = resources.getStringArray(R.array.pref_widget_style_values)
                        entries = resources.getStringArray(R.array.pref_widget_style_entries)
                    }
                    // Resource arrays lack the automatic entry, so it is appended again after
                    // every swap.
                    addAutomaticEntry(this)
                    summaryProvider = NoValueSummaryProvider(getString(R.string.select_automatically))
                }
            }
            stylePreference -> {
                if (newValue == "o" || newValue == "p") {
                    // these styles use a fixed scale
                    scalePreference?.isEnabled = false
                } else {
                    scalePreference?.isEnabled = true
                }
            }
        }
        // The flag is cleared even when the new value is null, so a cancelled pick does not save.
        if (saveAfterSelection) {
            saveAfterSelection = false
            if (newValue != null) {
                // Post so the new value is stored before saving
                Handler().post {
                    activity?.findViewById<View>(R.id.positive_button)?.performClick()
                }
            }
        }
        return true
    }

    /**
     * Appends an "automatic" label with the value "" at the same index in both arrays. For
     * example, entries [A, B] with values [a, b] become [A, B, auto] with [a, b, ""].
     */
    private fun addAutomaticEntry(preference: ListPreference?) {
        if (preference == null)
            return
        val entries = ArrayList<CharSequence>(preference.entries.size).apply {
            addAll(preference.entries)
            add(preference.context.getText(R.string.select_automatically))
        }
        preference.entries = entries.toTypedArray()
        entries.clear()
        entries.addAll(preference.entryValues)
        entries.add("")
        preference.entryValues = entries.toTypedArray()
        // An empty or null value is set to "" so the automatic entry shows as selected.
        if (TextUtils.isEmpty(preference.value))
            preference.value = ""
    }

    companion object {
        private const val TAG = "WidgetConfigFragment"
        private val logConfig = BaseApp.logState
    }
}
