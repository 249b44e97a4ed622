/*
 * Builds the short texts that label a clock's day relative to today and a zone's UTC offset.
 * loadSettings copies two preferences into shared object state, and formatDayLabel reads that
 * state on every call, so settings must be loaded first and reloaded after they change. The offset
 * functions take no settings: formatZoneLabel and formatOffsetMillis both lead to formatUtcOffset,
 * which turns fractional hours into a sign, hours and zero-padded minutes.
 */
package com.garvatec.android.poly

import android.content.Context
import com.garvatec.android.ClockTimeFormat
import com.garvatec.android.R
import name.raltelio.common.ResourcePrefs
import name.raltelio.common.Utility
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import java.util.Locale

/**
 * Formats day labels and zone labels for use in the various
 * display areas.
 */
object DayLabelFormatter {

    /**
     * Preference value that picks the date pattern and decides whether relative words and weekday
     * forms are used; it stays null until loadSettings runs.
     */
    private var displayMode: String? = null
    private var alwaysShowDay: Boolean = false

    fun loadSettings(settings: ResourcePrefs) {
        displayMode = settings.getStringOrResource("date_display", R.string.pref_date_display_default)
        // This is forced to false when the mode is exactly "ynt", whatever the stored flag says. A
        // mode that only contains "ynt" keeps the stored flag.
        alwaysShowDay = "ynt" != displayMode && settings.getBooleanOrResource("always_show_day", R.bool.pref_always_show_day_default)
    }

    /**
     * Format the day in a user-friendly fashion.
     * @param millis clock day in milliseconds or 0 (if no clock)
     * @return formatted day, or null if there is no clock or if it's today and the day isn't always shown
     */
    @JvmStatic
    fun formatDayLabel(context: Context, millis: Long, zone: DateTimeZone, isSmall: Boolean = context.resources.getBoolean(R.bool.is_small)): String? {
        // A zero value means there is no clock, so no label is produced.
        if (millis == 0L) {
            return null
        }

        // Today is taken in the device's zone but the clock's day in its own zone, so the two
        // calendar dates can differ. For example, device date 10 Mar and clock date 11 Mar give a
        // difference of 1.
        val deviceZone = LocalZone.getTimeZone(context)
        val deviceNow = DateTime(System.currentTimeMillis(), deviceZone)

        val pivotDate = DateTime(millis, zone)
        val currLocalDate = deviceNow.toLocalDate()
        val pivotLocalDate = pivotDate.toLocalDate()
        val inCurrentYear = currLocalDate.year == pivotLocalDate.year
        val resources = context.resources
        val locale = Utility.getSupportedLocale()
        // A null or unknown mode falls back to the weekday pattern. Each chosen pattern is passed
        // the same Calendar three times, so it may reference up to three date fields.
        val dateFormat = when (displayMode) {
            "date" -> resources.getString(R.string.date_format_date)
            "both" -> resources.getString(R.string.date_format_both)
            else -> resources.getString(R.string.date_format_dow)
        }
        val pivotCal = pivotDate.toCalendar(Locale.getDefault())
        val days = Days.daysBetween(currLocalDate, pivotLocalDate)
        val needsRelative = displayMode?.contains("ynt") ?: false
        val needsDow = displayMode?.contains("dow") ?: false
        // Branches on whole calendar days from the device's today to the clock's day; a negative
        // difference means the clock is behind.
        return when (days.days) {
            -1 -> if (needsRelative)  // yesterday
                resources.getString(R.string.yesterday)
            else
                String.format(locale, dateFormat, pivotCal, pivotCal, pivotCal)
            // The current day gets no label unless alwaysShowDay is set.
            0 -> if (alwaysShowDay)
                String.format(locale, dateFormat, pivotCal, pivotCal, pivotCal)
            else
                null
            1 -> if (needsRelative)  // tomorrow
                resources.getString(R.string.tomorrow)
            else
                String.format(locale, dateFormat, pivotCal, pivotCal, pivotCal)
            -4, -3, -2, 2, 3, 4 -> String.format(locale, dateFormat, pivotCal, pivotCal, pivotCal)
            -5, -6, -7 -> if (!isSmall) {
                if (needsRelative || needsDow) {  // "last Sun"
                    val dateFormatShortDow =
                        if (resources.getBoolean(R.bool.is_large))
                            resources.getString(R.string.format_dow)
                        else
                            resources.getString(R.string.format_dow_abbrev)
                    val dateStringShortDow = String.format(locale, dateFormatShortDow, pivotCal)
                    resources.getString(R.string.last) + ' ' + dateStringShortDow
                } else {
                    String.format(locale, dateFormat, pivotCal, pivotCal, pivotCal)
                }
            } else if (inCurrentYear) {
                String.format(locale, "%tb %te", pivotCal, pivotCal)
            } else {
                if (isSmall) {
                    String.format(locale, "%tF", pivotCal)
                } else {
                    String.format(locale, "%tb %te, %tY", pivotCal, pivotCal, pivotCal)
                }
            }
            5, 6, 7 -> if (!isSmall) {
                if (needsRelative || needsDow) {  // "next Sun"
                    val dateFormatShortDow =
                        if (resources.getBoolean(R.bool.is_large))
                            resources.getString(R.string.format_dow)
                        else
                            resources.getString(R.string.format_dow_abbrev)
                    val dateStringShortDow = String.format(locale, dateFormatShortDow, pivotCal)
                    resources.getString(R.string.next) + ' ' + dateStringShortDow
                } else {
                    String.format(locale, dateFormat, pivotCal, pivotCal, pivotCal)
                }
            } else if (inCurrentYear) {
                String.format(locale, "%tb %te", pivotCal, pivotCal)
            } else {
                if (isSmall) {
                    String.format(locale, "%tF", pivotCal)
                } else {
                    String.format(locale, "%tb %te, %tY", pivotCal, pivotCal, pivotCal)
                }
            }
            else -> if (inCurrentYear)
                String.format(locale, "%tb %te", pivotCal, pivotCal)
            else {
                if (isSmall) {
                    String.format(locale, "%tF", pivotCal)
                } else {
                    String.format(locale, "%tb %te, %tY", pivotCal, pivotCal, pivotCal)
                }
            }
        }
    }

    /**
     * Format millisecond offset in a user-friendly fashion.
     * @param millis milliseconds
     */
    @JvmStatic
    fun formatOffsetMillis(context: Context?, millis: Int): String {
        // Converts milliseconds to fractional hours, for example 19800000 / 3600000 = 5.5.
        return formatUtcOffset(context, (java.lang.Float.valueOf(millis.toFloat()) / 3600000L).toFloat())
    }

    /**
     * Format hour offset in a user-friendly fashion.
     * @param hour hours
     */
    @JvmStatic
    fun formatUtcOffset(context: Context?, hour: Float): String {
        // English digits are used unless localized times are enabled.
        val locale =
                if (ClockTimeFormat.localizedTimes) Locale.getDefault() else Locale.ENGLISH
        val utc = context?.getString(R.string.utc) ?: "UTC"
        // Hours are truncated toward zero and minutes come from the absolute remainder. For
        // example, 5.5 gives "UTC+5:30" and -3.5 gives -3 and |-210 % 60| = 30, which gives
        // "UTC-3:30".
        return String.format(locale, "%s%+d:%02d", utc,
                hour.toInt(), Math.abs(hour * 60f % 60).toInt())
    }

    /**
     * Format the name/offset of the zone in a user-friendly fashion.
     * @param millis milliseconds
     */
    @JvmStatic
    fun formatZoneLabel(context: Context?, name: String?, millis: Int): String {
        // Without a name only the offset is shown.
        return if (name == null)
            formatOffsetMillis(context, millis)
        else {
            val utc = context?.getString(R.string.utc) ?: "UTC"
            // A name ending in the UTC label is returned unchanged. Any other name is prefixed
            // with the formatted offset and a bullet.
            if (!name.endsWith(utc))
                String.format("%s \u2022 %s", formatOffsetMillis(context, millis), name)
            else
                name
        }
    }

}
