package name.raltelio.common.astro.position;

import android.location.Location;

import name.raltelio.common.astro.Ephemeris;

/**
 * Geocentric place of a body at one time: apparent right ascension and declination, ecliptic
 * longitude and latitude, distance, and the point on the Earth that has the body at its zenith
 * (the sub-point). Angles are radians.
 */
public abstract class CelestialPosition {

    /** Apparent right ascension, radians within [0, 2π). */
    public double rightAscension;
    /** Apparent declination, radians. */
    public double declination;
    /** Longitude of the sub-point, radians east within (-π, π]. */
    public double longitude;
    /** Latitude of the sub-point (the geocentric declination), radians. */
    public double latitude;
    /** Distance from the Earth's centre, in equatorial Earth radii (6378.14 km). */
    public double distance;
    /** Apparent ecliptic longitude, radians within [0, 2π). */
    public double eclipticLongitude;
    /** Ecliptic latitude, radians. */
    public double eclipticLatitude;

    protected final long timeMillis;
    /** Greenwich mean sidereal time at timeMillis, radians. */
    protected final double greenwichSiderealTime;

    protected CelestialPosition(long timeMillis) {
        this.timeMillis = timeMillis;
        double t = Ephemeris.julianCenturies(timeMillis);
        computeEcliptic(t);
        double obliquity = Ephemeris.obliquity(t);
        double sinLon = Math.sin(eclipticLongitude);
        rightAscension = Ephemeris.normalizeRadiansPositive(Math.atan2(
                sinLon * Math.cos(obliquity) - Math.tan(eclipticLatitude) * Math.sin(obliquity),
                Math.cos(eclipticLongitude)));
        declination = Math.asin(Math.sin(eclipticLatitude) * Math.cos(obliquity)
                + Math.cos(eclipticLatitude) * Math.sin(obliquity) * sinLon);
        greenwichSiderealTime = Ephemeris.greenwichSiderealTime(timeMillis);
        longitude = Ephemeris.normalizeRadians(rightAscension - greenwichSiderealTime);
        latitude = declination;
    }

    /**
     * Sets eclipticLongitude, eclipticLatitude and distance for the time t, in Julian centuries
     * since J2000.0.
     */
    protected abstract void computeEcliptic(double t);

    public double getDeclination() {
        return declination;
    }

    /** The sub-point, where the body stands at the zenith. */
    public Location getSubpoint() {
        Location subpoint = new Location("sub-point");
        subpoint.setLatitude(Math.toDegrees(latitude));
        subpoint.setLongitude(Math.toDegrees(longitude));
        subpoint.setTime(timeMillis);
        return subpoint;
    }

    public double getLatitudeRadians() {
        return latitude;
    }

    public double getLongitudeRadians() {
        return longitude;
    }

    public long getTime() {
        return timeMillis;
    }

    public long getTimeMillis() {
        return timeMillis;
    }
}
