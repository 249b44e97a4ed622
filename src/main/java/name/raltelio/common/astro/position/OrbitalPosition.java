package name.raltelio.common.astro.position;

import android.location.Location;

import java.lang.reflect.InvocationTargetException;

import name.raltelio.common.astro.Ephemeris;

/**
 * Place of a body as seen by an observer: local sidereal time, altitude and azimuth (corrected
 * for parallax, not for refraction), parallactic angle, and the hour angle at which the body
 * crosses a given altitude. Without an observer location only the geocentric values are set, and
 * altitude and azimuth are NaN.
 */
public abstract class OrbitalPosition extends CelestialPosition {

    protected final Location location;
    /** Local sidereal time, radians; Greenwich sidereal time when there is no observer. */
    public double siderealTime;
    protected double altitude = Double.NaN;
    protected double azimuth = Double.NaN;

    protected OrbitalPosition(long timeMillis, Location where) {
        super(timeMillis);
        location = where;
        siderealTime = greenwichSiderealTime;
        if (where != null)
            setSiderealTime(greenwichSiderealTime + Math.toRadians(where.getLongitude()));
    }

    /**
     * Builds the position of the body class (a subclass with a (long, Location) constructor) at
     * the time and place.
     */
    public static OrbitalPosition create(Class<? extends OrbitalPosition> bodyClass, long timeMillis, Location where) {
        try {
            return bodyClass.getConstructor(long.class, Location.class).newInstance(timeMillis, where);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("no position for " + bodyClass, e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("no position for " + bodyClass, e.getCause());
        }
    }

    /** Sets the local sidereal time, in radians, and recomputes altitude and azimuth from it. */
    public void setSiderealTime(double localSiderealTime) {
        siderealTime = localSiderealTime;
        if (location == null)
            return;
        double phi = Math.toRadians(location.getLatitude());
        double hourAngle = siderealTime - rightAscension;
        double sinAlt = Math.sin(phi) * Math.sin(declination)
                + Math.cos(phi) * Math.cos(declination) * Math.cos(hourAngle);
        double geocentric = Math.asin(sinAlt);
        // parallax in altitude: sin p = sin(horizontal parallax) * cos(altitude)
        altitude = geocentric - Math.asin(Math.cos(geocentric) / distance);
        azimuth = Ephemeris.normalizeRadiansPositive(Math.atan2(-Math.cos(declination) * Math.sin(hourAngle),
                Math.sin(declination) * Math.cos(phi) - Math.cos(declination) * Math.sin(phi) * Math.cos(hourAngle)));
    }

    public Location getLocation() {
        return location;
    }

    /** Without an observer, the sub-point's latitude; with one, the altitude. */
    @Override
    public double getLatitudeRadians() {
        return location == null ? latitude : altitude;
    }

    /**
     * Without an observer, the sub-point's longitude; with one, the direction of the body counted
     * from west through north (the azimuth plus π/2), so that adding π gives the turn of the lit
     * side on a north-up disc for ShadowGraphics.
     */
    @Override
    public double getLongitudeRadians() {
        return location == null ? longitude : azimuth + Math.PI / 2;
    }

    /** Altitude above the horizon, radians. */
    public double getAltitude() {
        return altitude;
    }

    /** Azimuth, radians east of north within [0, 2π). */
    public double getAzimuth() {
        return azimuth;
    }

    /** The azimuth as a compass bearing, radians east of north. */
    public double getBearing() {
        return azimuth;
    }

    /**
     * Parallactic angle (Meeus 14.1), in degrees: the angle at the body between the directions
     * to the celestial pole and to the zenith. It depends on place and time only, not on the
     * phase passed by the Moon's callers.
     */
    public double getParallacticAngle(double phaseFraction) {
        if (location == null)
            return 0.0;
        double phi = Math.toRadians(location.getLatitude());
        double hourAngle = siderealTime - rightAscension;
        return Math.toDegrees(Math.atan2(Math.sin(hourAngle),
                Math.tan(phi) * Math.cos(declination) - Math.sin(declination) * Math.cos(hourAngle)));
    }

    /**
     * Hour angle, in radians, at which the body crosses the altitude whose sine is sinh0, seen
     * from the latitude with the given sine and cosine (Meeus 15.1, with the body's horizontal
     * parallax added to the altitude). Positive infinity when the body stays below that altitude
     * all day, negative infinity when it stays above it.
     */
    public double riseSetAngle(double sinh0, double sinlt, double coslt) {
        double h0 = Math.asin(sinh0) + Math.asin(1.0 / distance);
        double cosH = (Math.sin(h0) - sinlt * Math.sin(declination)) / (coslt * Math.cos(declination));
        if (cosH > 1.0)
            return Double.POSITIVE_INFINITY;
        if (cosH < -1.0)
            return Double.NEGATIVE_INFINITY;
        return Math.acos(cosH);
    }

    /** Azimuths of rising and setting, and of the transit, for the observer's latitude. */
    public Ephemeris.HorizonAngles getHorizon() {
        double phi = location == null ? 0.0 : Math.toRadians(location.getLatitude());
        Ephemeris.HorizonAngles angles = new Ephemeris.HorizonAngles();
        double cosA = Math.sin(declination) / Math.cos(phi);
        angles.start = Math.abs(cosA) > 1.0 ? Double.NaN : Math.toDegrees(Math.acos(cosA));
        angles.end = 360.0 - angles.start;
        angles.mean = declination > phi ? 0.0 : 180.0;
        return angles;
    }
}
