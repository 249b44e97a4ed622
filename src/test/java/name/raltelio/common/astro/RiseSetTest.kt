package name.raltelio.common.astro

import android.location.Location
import com.garvatec.android.AppTestRunner
import name.raltelio.common.astro.position.MoonPosition
import name.raltelio.common.astro.position.SunPosition
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class RiseSetTest {
    private val twoMinutes = 120_000L
    private val horizon = -0.0145444099

    private fun utc(y: Int, mo: Int, d: Int, h: Int, mi: Int) =
        DateTime(y, mo, d, h, mi, Astronomy.TIME_ZONE).millis

    private fun place(lat: Double, lon: Double) = Location("test").apply { latitude = lat; longitude = lon }

    /** Solar noon from mid-day, then rise (flags 6) and set (flags 7) from noon, as the data view searches. */
    private fun sunDay(where: Location, midday: Long): Triple<Long, Long, Long> {
        val noon = LocalContact(SunPosition::class.java, Math.PI / 2, midday, where, 0).position.time
        return Triple(LocalContact(SunPosition::class.java, horizon, noon, where, 6).time, noon,
            LocalContact(SunPosition::class.java, horizon, noon, where, 7).time)
    }

    @Test
    fun sunriseNoonAndSunsetMatchTheAlmanac() {
        // London, 2024-06-21: sunrise 04:43, noon 13:02, sunset 21:21 BST (UTC+1).
        val (rise, noon, set) = sunDay(place(51.5074, -0.1278), utc(2024, 6, 21, 12, 0))
        assertEquals(utc(2024, 6, 21, 3, 43).toDouble(), rise.toDouble(), twoMinutes.toDouble())
        assertEquals(utc(2024, 6, 21, 12, 2).toDouble(), noon.toDouble(), twoMinutes.toDouble())
        assertEquals(utc(2024, 6, 21, 20, 21).toDouble(), set.toDouble(), twoMinutes.toDouble())
        // Sydney, 2024-12-21: sunrise 05:41, noon 12:53, sunset 20:05 AEDT (UTC+11).
        val (sRise, sNoon, sSet) = sunDay(place(-33.8688, 151.2093), utc(2024, 12, 21, 2, 0))
        assertEquals(utc(2024, 12, 20, 18, 41).toDouble(), sRise.toDouble(), twoMinutes.toDouble())
        assertEquals(utc(2024, 12, 21, 1, 53).toDouble(), sNoon.toDouble(), twoMinutes.toDouble())
        assertEquals(utc(2024, 12, 21, 9, 5).toDouble(), sSet.toDouble(), twoMinutes.toDouble())
        // Tromsø in the polar night: no crossing that day, so the searches step out of it, to the
        // last sunset in late November and the first sunrise in mid-January.
        val (pRise, _, pSet) = sunDay(place(69.65, 18.96), utc(2024, 12, 21, 11, 0))
        assertTrue(pRise > utc(2025, 1, 10, 0, 0) && pRise < utc(2025, 1, 20, 0, 0))
        assertTrue(pSet > utc(2024, 11, 22, 0, 0) && pSet < utc(2024, 12, 1, 0, 0))
        // The Moon is searched the same way: it crosses the meridian between its rise and set.
        val london = place(51.5074, -0.1278)
        val transit = LocalContact(MoonPosition::class.java, Math.PI / 2, utc(2024, 6, 22, 0, 0), london, 0).time
        val moonSet = LocalContact(MoonPosition::class.java, horizon, transit, london, 7).time
        val moonRise = LocalContact(MoonPosition::class.java, horizon, transit, london, 6).time
        assertTrue(moonRise < transit && transit < moonSet)
    }
}
