/*
 * Formatting and time helpers built on Android resources and Joda-Time. formatDuration splits a
 * millisecond span into days, hours and minutes and hands each part to appendUnit, which picks an
 * abbreviated or a plural resource string according to AbbreviationType. formatCompactDuration
 * formats seconds with fixed abbreviations. defaultTimeZone maps the JVM default zone to a Joda
 * zone, and daysBetween counts calendar days.
 */
package name.raltelio.common.spacetime

import android.content.res.Resources
import name.raltelio.common.PluralIds
import name.raltelio.common.StringIds
import name.raltelio.common.spacetime.DateTimeUtility.AbbreviationType.*
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToLong

object DateTimeUtility {
    /**
     * ABBREV_MINUTES abbreviates only the minutes part; days and hours then use full plural
     * strings.
     */
    enum class AbbreviationType { ABBREV_NONE, ABBREV_MINUTES, ABBREV_ALL }

    @JvmStatic
    fun formatDuration(
        ms: Long, resources: Resources,
        abbreviate: AbbreviationType, addPreposition: Boolean
    ): String {
        val result = StringBuilder()
        // The sign is dropped, so negative spans format the same as positive ones.
        val absMs = abs(ms)

        // Duration in minutes.
        var mins = (absMs.toDouble() / 60000L).roundToLong()

        // Duration in hours.
        var hours = mins / 60

        // Duration in days.
        var days = hours / 24

        // Days and hours are either fully abbreviated or not at all.
        val dayHourAbbrev = if (abbreviate != ABBREV_ALL) ABBREV_NONE else ABBREV_ALL

        // Days are shown from 25 hours on.
        if (absMs >= 90000000L) {
            appendUnit(
                result, days.toInt(), dayHourAbbrev, resources,
                StringIds.day_abbrev,
                if (addPreposition) PluralIds.day_present else PluralIds.day
            )
            // Only the hours beyond whole days are kept. For example, 90,000,000 ms gives days 1
            // and hours 25 % 24 = 1, which formats as 1 day, 1 hour, with no minutes.
            hours %= 24
        }
        // Below 25 hours the hours are not reduced, so 86,400,000 ms prints as 24 hours rather
        // than as a day.
        if (hours >= 1) {
            if (absMs >= 90000000L) {
                result.append(", ")
            }
            appendUnit(
                result,
                hours.toInt(),
                dayHourAbbrev,
                resources,
                StringIds.hour_abbrev,
                PluralIds.hour
            )
        }
        if (absMs < 90000000L) {
            mins %= 60
            // Minutes are skipped only when they are zero, some hours are shown, and abbreviation
            // is on. For example, 3,600,000 ms gives only 1 hour with ABBREV_MINUTES, but with
            // ABBREV_NONE it also adds a zero-minute part.
            if (mins != 0L || hours == 0L ||
                abbreviate == ABBREV_NONE
            ) {
                if (hours > 0) {
                    result.append(", ")
                }
                // A nonzero span that rounds to 0 minutes, such as 20,000 ms, prints as '<'
                // followed by a one-minute unit; exactly 0 ms prints a zero-minute unit instead.
                if (mins == 0L && hours == 0L && absMs != 0L) {
                    result.append('<')
                    appendUnit(
                        result, 1, abbreviate, resources,
                        StringIds.minute_abbrev,
                        PluralIds.minute
                    )
                } else {
                    appendUnit(
                        result,
                        mins.toInt(),
                        abbreviate,
                        resources,
                        StringIds.minute_abbrev,
                        PluralIds.minute
                    )
                }
            }
        }
        return result.toString()
    }

    // Duration is given in seconds.
    @JvmStatic
    fun formatCompactDuration(duration: Long, resources: Resources): CharSequence {
        // The sign is ignored. For example, 125 gives 2, the minute abbreviation and a comma, then
        // 5 and the second abbreviation; anything under 60 seconds shows only the seconds part.
        val secs = abs(duration)
        val buff = StringBuilder()
        if (secs >= 60) {
            buff.append(secs / 60).append(' ')
                .append(resources.getString(StringIds.minute_abbrev)).append(", ")
        }
        return buff.append(secs % 60).append(' ')
            .append(resources.getString(StringIds.second_abbrev))
    }

    /**
     * Appends one number-and-unit part. ABBREV_ALL joins the value and the abbreviation with no
     * space, ABBREV_MINUTES joins them with a non-breaking space, and ABBREV_NONE or null use the
     * plural string with the value as both the quantity and the format argument.
     */
    fun appendUnit(
        sb: StringBuilder, value: Int, abbreviate: AbbreviationType?,
        resources: Resources, abbreviation: Int, full: Int
    ) {
        when (abbreviate) {
            ABBREV_ALL -> sb.append(value).append(resources.getString(abbreviation))
            ABBREV_MINUTES -> sb.append(value).append('\u00a0') // nbsp
                .append(resources.getString(abbreviation))

            ABBREV_NONE -> sb.append(resources.getQuantityString(full, value, value))
            else -> sb.append(resources.getQuantityString(full, value, value))
        }
    }

    @JvmStatic
    fun defaultTimeZone(): DateTimeZone? {
        val tz = TimeZone.getDefault()
        var id: String
        // Ids longer than three characters that start with UTC lose that prefix, so an id such as
        // UTC+05:00 is passed to Joda as +05:00.
        id = if (tz.id.length > 3 && tz.id.startsWith("UTC")) {
            tz.id.substring(3)
        } else {
            tz.id
        }
        var dateTimeZone: DateTimeZone
        dateTimeZone = try {
            DateTimeZone.forID(id)
        } catch (e: IllegalArgumentException) {
            // Fall back to Joda's own default zone.
            return DateTimeZone.getDefault()
        }
        return dateTimeZone
    }

    @JvmStatic
    fun daysBetween(startDate: DateTime, endDate: DateTime): Int {
        // Each time is turned into a local date in its own zone before counting, so the time of
        // day is ignored: 23:00 one evening to 01:00 the next day counts as 1.
        return Days.daysBetween(startDate.toLocalDate(), endDate.toLocalDate()).days
    }
}
