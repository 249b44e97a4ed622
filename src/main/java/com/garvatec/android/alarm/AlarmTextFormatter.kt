/*
 * Builds the user-visible text for alarms tied to sun and moon events, and for the clock that an
 * alarm time belongs to. describeAlarm passes the label from getAlarmLabel into describeEvent,
 * which adds either the configured offset or the live distance from the event. describeAlarmTime
 * uses formatTime and formatTimeShort to render times on another zone's wall clock. The object
 * keeps no state, so its calls can come in any order.
 */
package com.garvatec.android.alarm

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.text.format.DateUtils

import com.garvatec.android.R
import com.garvatec.android.poly.ClockEntry
import com.garvatec.android.poly.LocalZone

import name.raltelio.common.spacetime.DateTimeUtility
import name.raltelio.common.spacetime.DateTimeUtility.AbbreviationType
import name.raltelio.common.ui.TimeFormatter

import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.base.BaseDateTime
import org.joda.time.format.DateTimeFormat

object AlarmTextFormatter {
    @JvmStatic
    fun describeAlarm(resources: Resources, alarm: Alarm, abbrev: AbbreviationType, useRelative: Boolean): CharSequence {
        return describeEvent(resources, alarm,
                getAlarmLabel(resources, alarm).toString(), abbrev, useRelative)
    }

    @JvmStatic
    fun getAlarmLabel(resources: Resources, alarm: Alarm): CharSequence {
        // An "at" alarm has no astronomical event, so its label is empty, and describeEvent
        // returns empty text for it too.
        if ("at" == alarm.eventType)
            return ""
        val s = StringBuilder()
        // Types beginning with s get a sun symbol and types beginning with m get a moon symbol; an
        // unmatched type such as "sx" yields only the symbol and a space.
        if (alarm.eventType.startsWith("s")) {
            s.append("\u2600 ")
        } else if (alarm.eventType.startsWith("m")) {
            s.append("\uD83C\uDF19 ")
        }
        var label = when (alarm.eventType) {
            "sz" -> resources.getString(R.string.solar_transit)
            "sn" -> resources.getString(R.string.solar_nadir)
            "sr" -> resources.getString(R.string.sun_rise)
            "ss" -> resources.getString(R.string.sun_set)
            "mz" -> resources.getString(R.string.lunar_transit)
            "mn" -> resources.getString(R.string.lunar_nadir)
            "mr" -> resources.getString(R.string.moon_rise)
            "ms" -> resources.getString(R.string.moon_set)
            else -> ""
        }
        s.append(label)
        return s
    }

    @SuppressLint("DefaultLocale")
    @JvmStatic
    fun describeEvent(resources: Resources, alarm: Alarm, eventName: String,
                      durationAbbrev: AbbreviationType, useRelative: Boolean): CharSequence {
        if ("at" == alarm.eventType)
            return ""
        var offset: Long
        var result = eventName
        // Relative mode subtracts the event time, computed for the alarm zone's location, from the
        // current time, so a negative offset means the event is still ahead and a positive one
        // means it has passed.
        if (useRelative) {
            val now = System.currentTimeMillis()
            val start = Alarm.buildEventContact(alarm.eventType, alarm.zone.getLocation(), now)
            offset = now - start.time
        } else {
            offset = alarm.offsetMillis
        }
        // Offsets under one minute in either direction leave the bare event name; for example,
        // -660000 ms passes this check and, when not relative, goes through the before format with
        // the lowercased name.
        if (Math.abs(offset) >= 60000) {
            val duration = DateTimeUtility.formatDuration(offset, resources,
                    durationAbbrev, false)
            if (useRelative) {
                if (offset < 0) {
                    result = resources.getString(R.string.`in`, result, duration)
                } else {
                    result = resources.getString(R.string.ago, result, duration)
                }
            } else {
                if (offset < 0) {
                    // -11 minutes (before sun rise)
                    result = resources.getString(R.string.before, duration, result.lowercase())
                } else {
                    // +11 minutes (after sun rise)
                    result = resources.getString(R.string.after, duration, result.lowercase())
                }
            }
        }
        return result
    }

    @JvmStatic
    fun describeAlarmTime(context: Context, eventType: String, clockEntry: ClockEntry, time: Long, withDate: Boolean = false): CharSequence {
        val text = StringBuilder()
        val res = context.resources
        // Shows the date with an abbreviated month, and adds the weekday only when the is_wide
        // resource is true.
        val formatArgs = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH or if (res != null && res.getBoolean(R.bool.is_wide))
                DateUtils.FORMAT_SHOW_WEEKDAY else 0
        val timeDateTime = DateTime(time, clockEntry.zone)
        // The date prefix appears only when the time falls on a different day in the clock's zone
        // than today in the default zone, and never for "at" alarms.
        if ("at" != eventType && timeDateTime.toLocalDate() != LocalDate()) {
            text.append(formatTime(context, timeDateTime, formatArgs))
            text.append(' ')
        }
        if (clockEntry.isCurrentLocation)
            text.append(context.getText(R.string.local))
        else
            text.append(context.getString(R.string.in_name,
                    clockEntry.getShortName(context, time)))
        // For a clock that is not the current location, withDate appends the same moment in the
        // local zone after a bullet separator.
        if (withDate && !clockEntry.isCurrentLocation) {
            val localTime = formatTimeShort(context, DateTime(time, LocalZone.getTimeZone(context)))
            text.append(" \u2022 ")
            text.append(context.getString(R.string.in_local, localTime))
        }
        return text
    }

    @JvmStatic
    fun formatTime(context: Context?, instant: BaseDateTime, flags: Int): String {
        val millis: Long = instant.millis
        // formatDateTime renders in the default zone, so the millis are shifted by the gap between
        // the two offsets; with the instant in UTC+2 and the default zone at UTC, 7200000 ms are
        // added and the text shows the UTC+2 wall time.
        return DateUtils.formatDateTime(context,
                millis + (instant.zone.getOffset(millis) - DateTimeUtility.defaultTimeZone()!!.getOffset(millis)),
                flags)
    }

    @JvmStatic
    fun formatTimeShort(context: Context?, time: BaseDateTime?): String {
        // The pattern follows the device's 24-hour setting, and a null time gives an empty string.
        val pattern = if (TimeFormatter.is24HourFormat(context)) "HH:mm" else "h:mm aa"
        return if (time == null)
            ""
        else
            DateTimeFormat.forPattern(pattern).print(time)
    }

}
