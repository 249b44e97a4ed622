/*
 * Keeps a multi-select weekday list, a DaysOfWeek object and the summary in step. Assigning days
 * pushes the selection into the stored values and redraws the summary. User changes go through the
 * wrapping change listener, which updates days before the supplied listener runs. setEvent only
 * redraws the summary with the event's description.
 */
package com.garvatec.android.alarm.ui.pref

import android.content.Context
import android.util.AttributeSet
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import com.garvatec.android.R
import com.garvatec.android.alarm.DaysOfWeek
import com.garvatec.android.poly.ClockEntry
import java.text.DateFormatSymbols

class RepeatPreference(context: Context, attrs: AttributeSet?): MultiSelectListPreference(context, attrs) {
	var days: DaysOfWeek = DaysOfWeek()
		set(value)
		{
			field = DaysOfWeek(value)    //Copy
			values =
				HashSet(field
					.days
					.map{it.toString()})
			updateSummary(field)
		}
	private var event: ClockEntry? = null

	init {
		val symbols = DateFormatSymbols()
		val s = symbols.weekdays
		entries = arrayOfNulls(7)
		// DateFormatSymbols weekdays are indexed from Sunday at 1, so day 1 takes index 2 (Monday)
		// and day 7 wraps to index 1 (Sunday).
		for(day in 1..7) entries[day - 1] = s[(day % 7) + 1]
		entryValues = DaysOfWeek.DAY_IDS.map{it.toString()}.toTypedArray()
		// This assignment goes through the overridden setter below, so the wrapper that syncs days
		// is installed even when no outside listener is ever supplied.
		onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ -> true }
	}

	fun setEvent(event: ClockEntry?) {
		this.event = event
		updateSummary(days)
	}

	private fun updateSummary(days: DaysOfWeek) {
		val sb = StringBuilder(days.describe(context, true))
		val event = event
		// The bracketed location text is added only when an event is set and is not the current
		// location.
		if(event != null
			&& !event.isCurrentLocation)
		{
			sb.append(' ')
			val name = context.getString(R.string.in_name, event.getDescription(context, System.currentTimeMillis()))
			sb.append(context.getString(R.string.parentheses, name))
		}
		summary = sb
	}

	override fun setOnPreferenceChangeListener(suppliedListener: OnPreferenceChangeListener?) {
		super.setOnPreferenceChangeListener(object: OnPreferenceChangeListener {
			override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
				@Suppress("UNCHECKED_CAST")
				val value = newValue as? HashSet<String>
				if(value != null) {
					// Each entry value is a day id; days in the new set are switched on and all
					// others off.
					for(v in this@RepeatPreference.entryValues) {
						days.setDay(v.toString().toInt(), value.contains(v))
					}
					updateSummary(days)
				}

				// Returns the supplied listener's verdict, or true when there is none, so the new
				// set is accepted and stored.
				return suppliedListener?.onPreferenceChange(preference, newValue) ?: true
			}
		})
	}
}
