package name.raltelio.common.astro

import com.garvatec.android.AppTestRunner
import name.raltelio.common.astro.position.MoonPosition
import name.raltelio.common.astro.position.SunPosition
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class PositionTest {
    private fun utc(y: Int, mo: Int, d: Int, h: Int, mi: Int) =
        DateTime(y, mo, d, h, mi, Astronomy.TIME_ZONE).millis

    /** Longitudes compared on the circle, in degrees. */
    private fun assertLongitude(expected: Double, actual: Double, delta: Double) =
        assertEquals(0.0, Math.IEEEremainder(actual - expected, 360.0), delta)

    @Test
    fun subsolarPointAtEquinoxAndSolstice() {
        // March equinox 2024-03-20 03:06 UTC; the equation of time (-7.5 min) puts Greenwich
        // noon at 12:07.5, so the Sun stands over 135.4° E.
        val equinox = Astronomy.getSubsolarPoint(utc(2024, 3, 20, 3, 6))
        assertEquals(0.0, equinox.latitude, 0.02)
        assertLongitude(135.4, equinox.longitude, 0.3)
        // June solstice 2024-06-20 20:51 UTC: over the Tropic of Cancer, near 132.4° W.
        val solstice = Astronomy.getSubsolarPoint(utc(2024, 6, 20, 20, 51))
        assertEquals(23.44, solstice.latitude, 0.02)
        assertLongitude(-132.4, solstice.longitude, 0.3)
        // The ecliptic pole is 90° minus the obliquity from the equator.
        assertEquals(66.56, Astronomy.getEclipticPole(utc(2024, 6, 20, 20, 51)).latitude, 0.01)
    }

    @Test
    fun sunAndMoonMatchMeeusExamples() {
        // Meeus example 25.a, 1992-10-13 0h: apparent RA 198.38083°, declination -7.78507°.
        val sun = SunPosition(utc(1992, 10, 13, 0, 0), null)
        assertLongitude(198.38083, Math.toDegrees(sun.rightAscension), 0.01)
        assertEquals(-7.78507, Math.toDegrees(sun.declination), 0.01)
        // Meeus example 47.a, 1992-04-12 0h: RA 134.688470°, declination 13.768368°, 368409.7 km.
        val moon = MoonPosition(utc(1992, 4, 12, 0, 0), null)
        assertLongitude(134.68847, Math.toDegrees(moon.rightAscension), 0.05)
        assertEquals(13.768368, Math.toDegrees(moon.declination), 0.05)
        assertEquals(368409.7, moon.distance * 6378.14, 50.0)
    }
}
