package name.raltelio.common.astro.position;

import android.location.Location;

import name.raltelio.common.astro.Ephemeris;

/**
 * Position of the Sun, from the low-precision solar coordinates of Meeus chapter 25 (about
 * 0.01 degree).
 */
public class SunPosition extends OrbitalPosition {

    /** One astronomical unit, in equatorial Earth radii. */
    private static final double AU_EARTH_RADII = 149597870.7 / 6378.14;

    public SunPosition(long timeMillis, Location where) {
        super(timeMillis, where);
    }

    @Override
    protected void computeEcliptic(double t) {
        double meanLongitude = 280.46646 + t * (36000.76983 + t * 0.0003032);
        double m = Math.toRadians(357.52911 + t * (35999.05029 - t * 0.0001537));
        double e = 0.016708634 - t * (0.000042037 + t * 0.0000001267);
        double center = (1.914602 - t * (0.004817 + t * 0.000014)) * Math.sin(m)
                + (0.019993 - t * 0.000101) * Math.sin(2 * m)
                + 0.000289 * Math.sin(3 * m);
        double trueAnomaly = m + Math.toRadians(center);
        // apparent longitude: aberration and nutation
        eclipticLongitude = Ephemeris.normalizeRadiansPositive(Math.toRadians(meanLongitude + center - 0.00569)
                + Ephemeris.nutationInLongitude(t));
        eclipticLatitude = 0.0;
        distance = 1.000001018 * (1 - e * e) / (1 + e * Math.cos(trueAnomaly)) * AU_EARTH_RADII;
    }
}
