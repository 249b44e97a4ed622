/*
 * Lets the user pick a time override and a clock zone, reading zones from the user database in a
 * background coroutine and filling the "zone" list preference on the main thread. onViewCreated
 * finds that preference, then onActivityCreated and each updateSummaries call rebuild its entries
 * through loadZoneList, which first cancels any load still running. The loaded zones list, the
 * preference value and the shared dateTime tie the parts together. Picking a zone shifts dateTime
 * into that zone, and the positive button stores the override and the chosen clock id, then
 * broadcasts a time change.
 */
package com.garvatec.android

import android.content.Intent
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.view.View
import com.garvatec.android.poly.ClockEntry
import com.garvatec.android.poly.TimeChangeBus
import com.garvatec.android.poly.UserDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.raltelio.common.ui.DateTimeConfigFragment
import org.joda.time.IllegalInstantException
import org.joda.time.LocalDateTime
import org.joda.time.MutableDateTime
import java.util.ArrayList

@Suppress("MemberVisibilityCanBePrivate")
class DateTimeZoneFragment : DateTimeConfigFragment() {
    // ListPreference for user to pick from zones available to them
    private var zonePreference:ListPreference? = null
    // Set of zones available to user
    private var zones:ArrayList<ClockEntry>? = null

    // Coroutine job for loading zone ListPreference, so we can cancel
    //  when navigating away from the preference page
    private var loadJob:Job? = null

    /**
     * Returns the id of the [ClockEntry] whose id matches the value
     * of the zone ListPreference, or 0 if none matches.
     */
    fun findSelectedZoneIndex():Int {
        // Scans the loaded zones for one whose clock id, as text, equals the preference value;
        // before a load finishes zones is null and the result is 0.
        zones?.forEach {
            if (zonePreference?.value == it.clockId.toString()) {
                return it.clockId?:0
            }
        }
        return 0
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so zonePreference is already set when the load finishes; a
        // restored state's saved clock id takes priority over the intent's.
        loadZoneList(savedInstanceState)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.positive_button -> {
                // If the current time is chosen, clear any override
                if (useCurrentPref.isChecked) {
                    ClockHelper.clearTimeOverride()
                } else {
                    // Otherwise, use the chosen time as the override
                    dateTime.setSecondOfMinute(0)
                    dateTime.setMillisOfSecond(0)
                    // With seconds and milliseconds zeroed the stored override is a whole minute,
                    // e.g. 10:42:37.512 is stored as 10:42:00.000.
                    ClockHelper.setTimeOverride(dateTime.millis)
                }

                // Stores the clock id, not a list position; this is 0 when no zone matched or the
                // list has not loaded yet.
                ClockHelper.setSelectedId(activity, findSelectedZoneIndex())

                // Notify listeners that the time may have changed
                TimeChangeBus.broadcast(
                    activity, Intent(Intent.ACTION_TIME_CHANGED))
            }
        }
        super.onClick(view)
    }

    override fun onDestroyView() {
        // Cancels a running load so it does not apply its results after the view is gone.
        loadJob?.cancel()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under "zone", the key loadZoneList reads first when the fragment is recreated.
        outState.putInt("zone", findSelectedZoneIndex())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.preference_dialog_background))
        // Must be set before a load reaches the main thread; the safe calls there would otherwise
        // leave the list unfilled.
        zonePreference = findPreference("zone") as ListPreference
    }

    override fun updateSummaries() {
        super.updateSummaries()
        // Passing null makes the requested id come from the activity's intent extras, or 0.
        loadZoneList(null)
    }

    /**
     * Get the current list of zones and build the "zone" preference object
     */
    fun loadZoneList(savedInstanceState: Bundle?) {
        // Bundle.getInt gives 0 for a missing key, so a non-null saved state without "zone" yields
        // 0 rather than falling through to the intent; 0 then matches only a zone whose clock id
        // is 0.
        val requestedClockId = (savedInstanceState?.getInt("zone")?:activity.intent.extras?.getInt("zone")?:
            0)
        var resultSelectedValue: String? = null
        var resultSelectedSummary: String? = null

        // Only one load runs at a time; the previous one is cancelled before a new one starts.
        loadJob?.cancel()
        // Database reading runs off the main thread, and the results are handed to the main thread
        // below.
        loadJob = CoroutineScope(Dispatchers.Default).launch {
            val cursor = UserDatabase.get(activity).queryAllZones()
            val loadedZones = ArrayList<ClockEntry>(cursor.count)
            var selectedZone: ClockEntry? = null
            val descriptions = ArrayList<String?>(cursor.count)
            val clockIds  = ArrayList<String>(cursor.count)
            // use closes the cursor even when the loop stops early on cancellation.
            cursor.use {
                while(cursor.moveToNext()) {
                    if (!isActive) break
                    val z = UserDatabase.createZone(activity, cursor)
                    if (z != null) {
                        loadedZones.add(z)
                        // clockIds, descriptions and zones are filled together and only for
                        // non-null zones, so one index picks the same entry in all three. The
                        // change listener relies on this.
                        clockIds.add(z.clockId.toString())
                        descriptions.add(z.getDescription(activity, dateTime.millis))
                        if (z.clockId != null) {
                            // If several zones share the requested id, the last one read wins.
                            if (requestedClockId == z.clockId) {
                                resultSelectedValue = requestedClockId.toString()
                                resultSelectedSummary = descriptions.last()
                                selectedZone = z
                            }
                        }
                    }
                }
            }
            // A cancelled load skips the UI update, so its results never replace those of a newer
            // load.
            if (isActive) {
                withContext(Dispatchers.Main) {
                    zones = loadedZones
                    // Moves the shared time into the requested entry's zone, keeping the same
                    // instant.
                    selectedZone?.let { dateTime.setZone(it.zone) }
                    when {
                        clockIds.isEmpty() -> zonePreference?.isEnabled = false
                        else -> {
                            // A single zone leaves nothing to choose, so the list is filled but
                            // disabled; with no zones it is disabled and left unfilled.
                            zonePreference?.isEnabled = clockIds.size > 1
                            zonePreference?.entries = descriptions.toTypedArray()
                            zonePreference?.entryValues = clockIds.toTypedArray()
                            // Falls back to the first entry when the requested id was not found.
                            zonePreference?.value = resultSelectedValue ?: clockIds.first()
                            zonePreference?.summary = resultSelectedSummary ?: descriptions.first()
                            zonePreference?.onPreferenceChangeListener =
                                Preference.OnPreferenceChangeListener { _, newValue ->
                                    val index = clockIds.indexOf(newValue)
                                    // A value not among the entries clears the summary and leaves
                                    // dateTime unchanged.
                                    if (index < 0) {
                                        zonePreference?.summary = null
                                    } else {
                                        zonePreference?.summary =
                                            descriptions.getOrNull(index)?.replace('\n', ' ')
                                        val zone = zones?.getOrNull(index)?.zone
                                        if (zone != null) {
                                            // Keeps the wall-clock reading while changing zone,
                                            // e.g. 02:30 in the old zone becomes 02:30 in the new
                                            // one, which is a different instant.
                                            val local = try {
                                                MutableDateTime(LocalDateTime(dateTime).toDateTime(zone))
                                            } catch  (e: IllegalInstantException) {
                                                // toDateTime throws when the local time does not
                                                // exist in the new zone, such as a time skipped by a
                                                // daylight-saving gap; the same instant is kept
                                                // instead.
                                                MutableDateTime(dateTime.millis, zone)
                                            }
                                            dateTime = local
                                        }
                                    }
                                    // Returning true lets the preference store the new value.
                                    true
                                }
                        }
                    }
                }
            }
            loadJob = null
        }
    }

}
