/*
 * Checks MoonPhase and PhaseEvent against computed full moons, new moons and lunar eclipses, with
 * times built in Astronomy.TIME_ZONE and compared as millis. PhaseEvent takes a MoonPhase and a
 * direction: 1 finds the next principal phase and -1 the previous one. Its fraction is 0.0 for a
 * new moon and 0.5 for a full moon. The tests also cover the text descriptions and the
 * synodic-month estimate that finding an event leaves on the MoonPhase.
 */
package name.raltelio.common.astro

import com.garvatec.android.AppTestRunner
import name.raltelio.common.spacetime.AppStringIds
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class MoonPhaseTest {
    /**
     * Two minutes in milliseconds, the tolerance for the phase times.
     */
    private val twoMinutes = 120_000L

    /**
     * Builds an instant in the zone the astronomy code uses, as epoch milliseconds.
     */
    private fun utc(y: Int, mo: Int, d: Int, h: Int, mi: Int) =
        DateTime(y, mo, d, h, mi, Astronomy.TIME_ZONE).millis

    @Test
    fun phaseEventsFindTheNextFullAndLastNewMoon() {
        val context = RuntimeEnvironment.getApplication()
        // Full moon 2024-03-25 07:00 UTC, new moon 2024-03-10 09:00 UTC (no bundled table: computed).
        val full = PhaseEvent(context, MoonPhase(utc(2024, 3, 20, 0, 0)), 1)
        // Starting from 2024-03-20, direction 1 lands on the full moon five days later, at
        // fraction 0.5 of the cycle.
        assertEquals(0.5f, full.fraction)
        assertEquals(utc(2024, 3, 25, 7, 0).toDouble(), full.time.toDouble(), twoMinutes.toDouble())
        // Direction -1 from the same start goes back to the new moon of 2024-03-10, at fraction
        // 0.0.
        val new = PhaseEvent(context, MoonPhase(utc(2024, 3, 20, 0, 0)), -1)
        assertEquals(0.0f, new.fraction)
        assertEquals(utc(2024, 3, 10, 9, 0).toDouble(), new.time.toDouble(), twoMinutes.toDouble())
        // Phase fraction and illuminated fraction are different scales: phase 0.5 is a fully lit
        // disc, 1.0.
        assertEquals(1.0f, MoonPhase(full.time).illuminatedFraction, 0.001f)
        // Descriptions name the phase by illuminated fraction and waxing or waning.
        assertEquals("The moon is 10% full (Waxing crescent)",
            MoonPhase.describeAt(context, 0.1, MoonPhase.PhaseDescriptionType.FULL_SENTENCE))
        // The expected percentages agree with an illumination of (1 − cos 2πp)/2 for phase p. So
        // 0.1 gives about 10%, 0.75 gives 50%, and 0.468 gives 99.0%.
        assertEquals("50% full (Last quarter)",
            MoonPhase.describeAt(context, 0.75, MoonPhase.PhaseDescriptionType.TEXT_AND_PERCENTAGE))
        // The precise form shows one decimal and no phase name.
        assertEquals("99.0% full", MoonPhase.describeAt(context, 0.468, MoonPhase.PhaseDescriptionType.PRECISE_PERCENTAGE))
    }

    @Test
    fun lunarEclipsesAreNamedAtTheirFullMoons() {
        val context = RuntimeEnvironment.getApplication()
        // Total lunar eclipse of 2025-03-14: greatest at 06:59 UTC, umbral magnitude 1.178.
        val total = MoonPhase(utc(2025, 3, 14, 6, 59)).getSpecialNames(context, 0)
        assertTrue(total.contains(AppStringIds.total_lunar_eclipse))
        // The umbral magnitude must be within 0.01 of 1.178.
        assertEquals(1.178, total.eclipse.magnitude, 0.01)
        // The computed peak must be within three minutes of 06:59.
        assertEquals(utc(2025, 3, 14, 6, 59).toDouble(), total.eclipse.peakTime.toDouble(), 3 * 60_000.0)
        // 2024-03-25 was penumbral only; the full moon of 2024-04-23 had no eclipse.
        val penumbral = MoonPhase(utc(2024, 3, 25, 7, 13)).getSpecialNames(context, 0)
        assertTrue(penumbral.contains(AppStringIds.penumbral_eclipse))
        // A full moon with no eclipse has a null eclipse rather than an empty one.
        assertNull(MoonPhase(utc(2024, 4, 23, 23, 49)).getSpecialNames(context, 0).eclipse)
    }

    @Test
    fun nextFullMoonRefinesTheSynodicMonth() {
        // Waxing moon 2024-07-15, full moon 2024-07-21 10:17 UTC: the month estimate is about 29.5 days.
        val moon = MoonPhase(utc(2024, 7, 15, 0, 0))
        // The result is not kept; constructing the event refines synodicMonthMillis on the
        // MoonPhase passed in.
        PhaseEvent(RuntimeEnvironment.getApplication(), moon, 1)
        // Converted to days and allowed to fall anywhere within one day of 29.53.
        assertEquals(29.53, moon.synodicMonthMillis / 86_400_000.0, 1.0)
    }

    @Test
    fun nextNewMoonLeavesTheWaningMoonAsItWas() {
        val context = RuntimeEnvironment.getApplication()
        // Waning gibbous 2024-03-31; the next new moon is 2024-04-08 18:21 UTC (computed).
        val moon = MoonPhase(utc(2024, 3, 31, 0, 0))
        // On a waning moon, direction 1 reaches the new moon first, so fraction is 0.0 here, not
        // 0.5.
        val new = PhaseEvent(context, moon, 1)
        assertEquals(0.0f, new.fraction)
        assertEquals(utc(2024, 4, 8, 18, 21).toDouble(), new.time.toDouble(), twoMinutes.toDouble())
        // After the search, the same MoonPhase still describes its own date, waning gibbous.
        assertEquals("Waning gibbous", moon.describe(context, MoonPhase.PhaseDescriptionType.TEXT_ONLY))
    }
}
