/*
 * Turns a list preference whose entry values are signed minute counts into readable labels, and
 * exposes the chosen value in milliseconds. The labels are built once at construction from the
 * entry values declared for the preference, replacing any declared entries.
 */
package com.garvatec.android.alarm.ui.pref

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import com.garvatec.android.R
import kotlin.math.abs

class OffsetPreference(context: Context, attrs: AttributeSet?): ListPreference(context, attrs) {
	init {
		val res = context.resources
		var ois: Int
		val count = entryValues.size
		val entries = ArrayList<CharSequence>(count)
		for(i in 0 until count) {
			// Each entry value must parse as an integer or toInt throws; the sign picks the before
			// or after wording, and zero gets the none label.
			val mins = entryValues[i].toString().toInt()
			ois = abs(mins)
			entries.add(
				if(mins == 0)
					res.getString(R.string.none)
				else {
					val s = if(ois < 60)
						res.getQuantityString(R.plurals.minute, ois, ois)
					else {
						// Whole hours by integer division, so -90 gives ois 90 and h 1, a "1 hour
						// before" label with the 30 minutes dropped.
						val h = ois / 60
						res.getQuantityString(R.plurals.hour, h, h)
					}
					if (mins < 0) res.getString(R.string.before, s, "")
					else res.getString(R.string.after, s, "")
				}
			)
		}
		setEntries(entries.toTypedArray())
	}

	/**
	 * Reading "-30" gives -1800000; writing truncates toward zero, so 90000 stores "1".
	 */
	var offsetMillis: Long
		get() = value.toInt() * 60000L
		set(value) {this.value = (value / 60000L).toString()}
}
