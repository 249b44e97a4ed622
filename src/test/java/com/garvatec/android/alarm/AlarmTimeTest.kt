/*
 * Checks Alarm's trigger-time calculations and the DaysOfWeek mask under a pinned Robolectric
 * clock. Each test first sets SystemClock to Saturday 2030-06-22 00:00 in London. It then asks
 * calculateForEvent for sunrise or sunset at Greenwich, or calculateForTime for a clock time, and
 * compares the answer with DateTime values in the same zone. Event times are compared as doubles
 * with a two-minute tolerance, while clock times must match exactly.
 */
package com.garvatec.android.alarm

import android.location.Location
import android.os.SystemClock
import com.garvatec.android.AppTestRunner
import com.garvatec.android.poly.FixedZone
import name.raltelio.common.geo.NamedPlace
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants.FRIDAY
import org.joda.time.DateTimeConstants.MONDAY
import org.joda.time.DateTimeConstants.SATURDAY
import org.joda.time.DateTimeConstants.SUNDAY
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["com.garvatec.android", "org.joda.time"])
class AlarmTimeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val london = DateTimeZone.forID("Europe/London")

    /** Robolectric clock set to a Saturday, 2030-06-22 00:00 in London. */
    private fun saturdayMidnight(): DateTime {
        // 22 June 2030 falls on a Saturday; 00:00 there is BST, so the instant is 21 June 23:00
        // UTC.
        val start = DateTime(2030, 6, 22, 0, 0, london)
        SystemClock.setCurrentTimeMillis(start.millis)
        return start
    }

    private fun greenwich(): FixedZone {
        val where = Location("manual").apply { latitude = 51.4769; longitude = 0.0 }
        // Greenwich at longitude 0 and latitude 51.4769, with id 5 and the London zone.
        return FixedZone(app, 5, "Europe/London", NamedPlace("Greenwich", where))
    }

    @Test
    fun sunriseAlarmFiresAtSunrisePlusItsOffset() {
        saturdayMidnight()
        // sunrise at Greenwich on 22 June 2030 is 04:43 BST
        val sunrise = Alarm.calculateForEvent("sr", 0, DaysOfWeek(), greenwich())
        assertEquals(DateTime(2030, 6, 22, 4, 43, london).millis.toDouble(), sunrise.millis.toDouble(), 2 * 60000.0)
        // 30 minutes before sunset, on Mondays only: Monday 24 June, sunset 21:22 BST
        val monday = DaysOfWeek().apply { setDay(MONDAY, true) }
        // Monday 24 June is two days after the Saturday start; sunset at 21:22 minus 30 minutes
        // gives the expected 20:52.
        val beforeSunset = Alarm.calculateForEvent("ss", -30 * 60000L, monday, greenwich())
        assertEquals(DateTime(2030, 6, 24, 20, 52, london).millis.toDouble(), beforeSunset.millis.toDouble(), 2 * 60000.0)
    }

    @Test
    fun repeatDaysPickTheNextSelectedDay() {
        val start = saturdayMidnight()
        // Joda's MONDAY..FRIDAY are 1..5, so this sets five days, and the mask 0x1f has exactly
        // its low five bits set.
        val weekdays = DaysOfWeek().apply { for (d in MONDAY..FRIDAY) setDay(d, true) }
        assertEquals(0x1f, weekdays.mask)
        // Saturday: a weekday alarm at 06:30 next rings on Monday
        assertEquals(start.plusDays(2).withTime(6, 30, 0, 0), Alarm.calculateForTime(6, 30, weekdays, greenwich()))
        // no days: the next 06:30 (today); a passed time rolls to tomorrow
        assertEquals(start.withTime(6, 30, 0, 0), Alarm.calculateForTime(6, 30, DaysOfWeek(), greenwich()))
        val weekend = DaysOfWeek().apply { setDay(SATURDAY, true); setDay(SUNDAY, true) }
        // Saturday is selected and 06:30 is still ahead of midnight, so today comes before Sunday.
        assertEquals(start.withTime(6, 30, 0, 0), Alarm.calculateForTime(6, 30, weekend, greenwich()))
        // describe with false names the single day; with true and all seven bits of 0x7f set, it
        // returns the every_day string.
        assertEquals("Saturday", DaysOfWeek().apply { setDay(SATURDAY, true) }.describe(app, false))
        assertEquals(app.getString(com.garvatec.android.R.string.every_day),
            DaysOfWeek(0x7f).describe(app, true))
        assertTrue(weekdays.getDays().containsAll(listOf(MONDAY, FRIDAY)))
    }
}
