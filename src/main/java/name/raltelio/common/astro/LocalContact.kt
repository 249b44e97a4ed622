package name.raltelio.common.astro

import android.location.Location
import android.text.format.DateUtils
import name.raltelio.common.BaseApp
import name.raltelio.common.Utility
import name.raltelio.common.astro.position.OrbitalPosition
import name.raltelio.common.astro.position.MoonPosition
import java.util.Date

/**
 * Compute time when a celestial [OrbitalPosition] makes contact with (that is, crosses) a given altitude,
 * observed from the provided location near time given by [estimate], in milliseconds UTC.
 */
open class LocalContact : Date {

    /** An orbit-aware position model computed by [OrbitalPosition.create] at the planet/moon/sun's specific date and location.  */
    lateinit var position: OrbitalPosition
        /**
         * Set only by the search constructor; reading it on an instance built with the time-only
         * constructor throws, since the lateinit property is never assigned there.
         */
        private set

    var altitude: Double = 0.0
        set // horizonAngle or any other measure, in radians, at which this contact occurs

    /**
     * For subclasses that already know the time; altitude stays 0 and position is never assigned.
     */
    protected constructor(time: Long) : super(time)

    /**
     * Shows the altitude in degrees, then the Date text.
     */
    override fun toString(): String {
        return Math.toDegrees(altitude).toString() + "\u00b0 at " + super.toString()
    }

    /**
     * Compute the event time of interest (such as sunrise or sunset) for the given position and date.
     *
     * @param bodyClass the class of [OrbitalPosition] for the body of interest (moon, sun, or planet)
     * @param horizonAngle the altitude of interest, in radians; values beyond ±1.57 search for the meridian crossing
     * @param estimate the starting point for the search, in milliseconds UTC
     * @param where the observer's location
     * @param what bit flags: 1 = the setting crossing (else the rising one), 2 = extra iterations scaled by latitude, 4 = keep the exact time
     */
    constructor(bodyClass: Class<out OrbitalPosition>, horizonAngle: Double, estimate: Long, where: Location, what: Int) {
        var time = estimate
        // Compute a fresh hour angle: angular distance, in degrees, from the orbital position to the meridian.
        val hourAngle = { Utility.normalizeDegrees(Math.toDegrees(position!!.rightAscension - position!!.siderealTime)) }
        val isExtendedResult = what and 2 > 0
        // The Moon (MoonPosition) gets 6 extra passes and other bodies 2. Flag 2 adds 2×|latitude|, truncated: at
        // latitude 45.7 that adds 91.
        var iterations = if (bodyClass == MoonPosition::class.java) 6 else 2
        if (isExtendedResult) iterations += (2 * Math.abs(where.latitude)).toInt()

        // 1.57 is just under π/2, so only ±π/2 (or beyond) takes the meridian branch.
        val isFixedAltitude = (Math.abs(horizonAngle) > 1.57) // ±90°
        if (isFixedAltitude) {
            var locAdjust: Double
            do {
                position = OrbitalPosition.create(bodyClass, time, where)
                locAdjust = hourAngle()
                // -π/2 shifts the target hour angle by 180°, so the loop converges on the meridian
                // crossing opposite the one +π/2 finds.
                if (horizonAngle == -Math.PI / 2)
                    locAdjust = Utility.normalizeDegrees(locAdjust + 180)
                // 239344 ms is one degree of hour angle (a sidereal day divided by 360). For
                // example, 1° moves the time about 3 min 59 s, and the 0.005° stop limit is about
                // 1.2 s.
                time += (239344L * locAdjust).toLong() // convert the hour angle into millis of sidereal time
            } while (Math.abs(locAdjust) > 0.005 && --iterations >= 0) // iterate till change is < 0.005°
            // Here altitude is the body's actual altitude at the crossing, not the horizonAngle
            // argument.
            altitude = position!!.altitude
        } else {
            // Adjust non-fixed altitude (such as sunrise/sunset times) for observer's latitude and body's seasonal declination
            val inTheMorning = what and 1
            // +1 searches the setting side (after the transit), and -1 the rising side.
            val direction = if (inTheMorning > 0) 1 else -1

            altitude = horizonAngle
            val sinh0 = Math.sin(horizonAngle)
            val sinlt = Math.sin(Math.toRadians(where.latitude))
            val coslt = Math.cos(Math.toRadians(where.latitude))

            // 0 means no restart yet and no finite step. Later it holds the time before the last
            // finite step, so the loop test measures the step size.
            var slowAdjust: Long = 0
            do {
                position = OrbitalPosition.create(bodyClass, time, where)
                // If the body starts below the target altitude on the wrong side of its culmination,
                // restart the search one day from the other culmination
                if (slowAdjust == 0L) {
                    if (position!!.altitude < horizonAngle) {
                        // Each nested search runs with flags 0, so it has no extra iterations and
                        // its result is rounded to the minute.
                        val upperCulmination = LocalContact(bodyClass, -Math.PI / 2, estimate, where, 0)
                        if (inTheMorning > 0) {
                            if (estimate > upperCulmination.time) {
                                val lowerCulmination = LocalContact(bodyClass, Math.PI / 2, estimate, where, 0)
                                // 86,400,000 ms is one day. Setting slowAdjust to 1 blocks a
                                // second restart and keeps |time - slowAdjust| large, so the loop
                                // continues. `continue` skips the iteration decrement.
                                time = lowerCulmination.time - DateUtils.DAY_IN_MILLIS
                                slowAdjust = 1
                                continue
                            }
                        } else if (estimate < upperCulmination.time) {
                            val lowerCulmination = LocalContact(bodyClass, Math.PI / 2, estimate, where, 0)
                            time = lowerCulmination.time + DateUtils.DAY_IN_MILLIS
                            slowAdjust = 1
                            continue
                        }
                    }
                }

                val timeAdjust = position!!.riseSetAngle(sinh0, sinlt, coslt)
                val newTime: Long
                // With an infinite riseSetAngle result, no crossing is computed this pass. The
                // time moves one day by sign and direction, and slowAdjust is left unchanged, so
                // this pass cannot end the loop.
                if (java.lang.Double.isInfinite(timeAdjust))
                    newTime = time - (Math.signum(timeAdjust) * direction * DateUtils.DAY_IN_MILLIS).toLong()
                else {
                    // Moves to the meridian, then moves direction × timeAdjust degrees away from
                    // it. Both are converted at 239344 ms per degree.
                    newTime = time + (239344L * hourAngle()).toLong() +
                            direction * (239344L * Math.toDegrees(timeAdjust)).toLong()
                    slowAdjust = time
                }

                --iterations
                time = newTime
            } while (Math.abs(time - slowAdjust) > 10000 && iterations >= 0) // iterate till difference is < 10 sec
        }

        // flag 4 keeps the exact time; otherwise round to the minute
        val timeValue: Long
        // Uses the position's own epoch time, not `time`, which already holds the next unused
        // estimate.
        if (what and 4 > 0)
            timeValue = position!!.time
        else
            timeValue = Utility.roundToInterval(position!!.time, 60)
        setTime(timeValue)
    }

    companion object {
        private val log = BaseApp.DOLOG
    }
}
