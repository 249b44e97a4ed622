package name.raltelio.common.astro;

/**
 * Time and angle helpers shared by the position classes: Julian day numbers, Julian centuries,
 * Greenwich sidereal time and the obliquity of the ecliptic (Meeus, Astronomical Algorithms,
 * chapters 7, 12 and 22). Times are milliseconds UTC.
 */
public final class Ephemeris {

    /** Julian day of the Unix epoch, 1970-01-01 00:00 UTC. */
    private static final double JULIAN_DAY_AT_EPOCH = 2440587.5;
    /** Julian day of the standard epoch J2000.0. */
    private static final double J2000 = 2451545.0;
    private static final double DAY_MILLIS = 86400000.0;

    private Ephemeris() {
    }

    /**
     * The rising and setting azimuths of a body, and its azimuth at transit, in degrees east of
     * north. Start and end are NaN when the body does not cross the horizon that day.
     */
    public static class HorizonAngles {
        public double start;
        public double end;
        public double mean;
    }

    public static double millisToJulian(long millis) {
        return millis / DAY_MILLIS + JULIAN_DAY_AT_EPOCH;
    }

    public static long julianToMillis(double julianDay) {
        return Math.round((julianDay - JULIAN_DAY_AT_EPOCH) * DAY_MILLIS);
    }

    /**
     * Julian centuries of Terrestrial Time since J2000.0, for the body positions: UTC plus ΔT from
     * the Espenak-Meeus polynomial for 2005-2050 (about 70 s now, 59 s in 1990).
     */
    public static double julianCenturies(long millis) {
        double years = (millis / DAY_MILLIS - 10957.5) / 365.25;
        double deltaT = 62.92 + years * (0.32217 + years * 0.005589);
        return (millisToJulian(millis) + deltaT / 86400.0 - J2000) / 36525.0;
    }

    /** Greenwich mean sidereal time, in radians within [0, 2π) (Meeus 12.4). */
    public static double greenwichSiderealTime(long millis) {
        double days = millisToJulian(millis) - J2000;
        double t = days / 36525.0;
        double degrees = 280.46061837 + 360.98564736629 * days + 0.000387933 * t * t
                - t * t * t / 38710000.0;
        return normalizeRadiansPositive(Math.toRadians(degrees));
    }

    /** Mean longitude of the Moon's ascending node, in radians (Meeus 22). */
    static double ascendingNode(double t) {
        return Math.toRadians(125.04452 - 1934.136261 * t);
    }

    /** True obliquity of the ecliptic, in radians: mean obliquity (Meeus 22.2) plus nutation. */
    public static double obliquity(double t) {
        double meanDegrees = 23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0;
        return Math.toRadians(meanDegrees + 0.00256 * Math.cos(ascendingNode(t)));
    }

    /** Nutation in longitude (main term), in radians. */
    public static double nutationInLongitude(double t) {
        return Math.toRadians(-0.00478 * Math.sin(ascendingNode(t)));
    }

    public static double normalizeRadiansPositive(double value) {
        double remainder = value % (2 * Math.PI);
        return remainder < 0 ? remainder + 2 * Math.PI : remainder;
    }

    /** Into (-π, π]. */
    public static double normalizeRadians(double value) {
        double positive = normalizeRadiansPositive(value);
        return positive > Math.PI ? positive - 2 * Math.PI : positive;
    }
}
