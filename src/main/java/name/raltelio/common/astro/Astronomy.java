package name.raltelio.common.astro;

import android.location.Location;

import org.joda.time.DateTimeZone;

import name.raltelio.common.astro.position.SunPosition;

/**
 * Whole-Earth helpers: the zone astronomical tables are kept in, the sub-solar point, and the
 * point under the north pole of the ecliptic.
 */
public final class Astronomy {

    /** Phase tables and astronomical times are in UTC. */
    public static final DateTimeZone TIME_ZONE = DateTimeZone.UTC;

    private Astronomy() {
    }

    /** The point on the Earth with the Sun at its zenith. */
    public static Location getSubsolarPoint(long timeMillis) {
        return new SunPosition(timeMillis, null).getSubpoint();
    }

    /**
     * The point on the Earth under the north pole of the ecliptic (right ascension 18h,
     * declination 90° minus the obliquity): about 66.6° north, turning once a sidereal day.
     */
    public static Location getEclipticPole(long timeMillis) {
        double t = Ephemeris.julianCenturies(timeMillis);
        Location pole = new Location("ecliptic pole");
        pole.setLatitude(90.0 - Math.toDegrees(Ephemeris.obliquity(t)));
        pole.setLongitude(Math.toDegrees(Ephemeris.normalizeRadians(
                1.5 * Math.PI - Ephemeris.greenwichSiderealTime(timeMillis))));
        pole.setTime(timeMillis);
        return pole;
    }
}
