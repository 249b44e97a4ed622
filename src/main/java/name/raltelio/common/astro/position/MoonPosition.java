/*
 * Computes the Moon's geocentric ecliptic longitude, latitude and distance for one time by summing
 * periodic terms over four angles, D, M, M' and F. The inherited constructors then turn these into
 * right ascension, declination, the sub-point and, given an observer, altitude and azimuth. Each
 * table row holds integer multiples of the four angles, and their weighted sum is the argument of
 * one sine or cosine term. computeEcliptic runs inside the CelestialPosition constructor, before
 * any field of this class is set, so it relies only on static constants and its argument.
 */
package name.raltelio.common.astro.position;

import android.location.Location;

import name.raltelio.common.astro.Ephemeris;

/**
 * Position of the Moon, the body that the clock faces, maps, alarms and phase calculations
 * follow beside the Sun. Ecliptic coordinates come from the main periodic terms of Meeus
 * chapter 47 (about 0.01 degree in longitude and latitude).
 */
public class MoonPosition extends OrbitalPosition {

    /** Mean Earth-Moon distance term of Meeus 47, in km. */
    private static final double MEAN_DISTANCE_KM = 385000.56;
    /**
     * Dividing by this radius gives distance in equatorial Earth radii, the unit riseSetAngle and
     * setSiderealTime expect when they take asin(1 / distance) as the parallax. At the mean
     * distance that is 385000.56 / 6378.14 ≈ 60.36.
     */
    private static final double EARTH_RADIUS_KM = 6378.14;

    /** Multiples of D, M, M', F; longitude (1e-6 degree) and distance (1e-3 km) coefficients. */
    private static final int[][] LONGITUDE_DISTANCE_TERMS = {
            {0, 0, 1, 0, 6288774, -20905355},
            {2, 0, -1, 0, 1274027, -3699111},
            {2, 0, 0, 0, 658314, -2955968},
            {0, 0, 2, 0, 213618, -569925},
            {0, 1, 0, 0, -185116, 48888},
            {0, 0, 0, 2, -114332, -3149},
            {2, 0, -2, 0, 58793, 246158},
            {2, -1, -1, 0, 57066, -152138},
            {2, 0, 1, 0, 53322, -170733},
            {2, -1, 0, 0, 45758, -204586},
            {0, 1, -1, 0, -40923, -129620},
            {1, 0, 0, 0, -34720, 108743},
            {0, 1, 1, 0, -30383, 104755},
            {2, 0, 0, -2, 15327, 10321},
            {0, 0, 1, 2, -12528, 0},
            {0, 0, 1, -2, 10980, 79661},
            {4, 0, -1, 0, 10675, -34782},
            {0, 0, 3, 0, 10034, -23210},
            {4, 0, -2, 0, 8548, -21636},
            {2, 1, -1, 0, -7888, 24208},
            {2, 1, 0, 0, -6766, 30824},
            {1, 0, -1, 0, -5163, -8379},
            {1, 1, 0, 0, 4987, -16675},
            {2, -1, 1, 0, 4036, -12831},
            {2, 0, 2, 0, 3994, -10445},
            {4, 0, 0, 0, 3861, -11650},
            {2, 0, -3, 0, 3665, 14403},
            {0, 1, -2, 0, -2689, -7003},
            {2, 0, -1, 2, -2602, 0},
            {2, -1, -2, 0, 2390, 10056},
            {1, 0, 1, 0, -2348, 6322},
            {2, -2, 0, 0, 2236, -9884},
    };

    /** Multiples of D, M, M', F; latitude coefficient (1e-6 degree). */
    private static final int[][] LATITUDE_TERMS = {
            {0, 0, 0, 1, 5128122},
            {0, 0, 1, 1, 280602},
            {0, 0, 1, -1, 277693},
            {2, 0, 0, -1, 173237},
            {2, 0, -1, 1, 55413},
            {2, 0, -1, -1, 46271},
            {2, 0, 0, 1, 32573},
            {0, 0, 2, 1, 17198},
            {2, 0, 1, -1, 9266},
            {0, 0, 2, -1, 8822},
            {2, -1, 0, -1, 8216},
            {2, 0, -2, -1, 4324},
            {2, 0, 1, 1, 4200},
            {2, 1, 0, -1, -3359},
            {2, -1, -1, 1, 2463},
            {2, -1, 0, 1, 2211},
            {2, -1, -1, -1, 2065},
            {0, 1, -1, -1, -1870},
            {4, 0, -1, -1, 1828},
            {0, 1, 0, 1, -1794},
            {0, 0, 0, 3, -1749},
            {0, 1, -1, 1, -1565},
            {1, 0, 0, 1, -1491},
            {0, 1, 1, 1, -1475},
            {0, 1, 1, -1, -1410},
            {0, 1, 0, -1, -1344},
            {1, 0, 0, -1, -1335},
            {0, 0, 3, 1, 1107},
            {4, 0, 0, -1, 1021},
            {4, 0, -1, 1, 833},
    };

    /**
     * The super call already computes every position field, because CelestialPosition calls
     * computeEcliptic from its own constructor.
     */
    public MoonPosition(long timeMillis, Location where) {
        super(timeMillis, where);
    }

    @Override
    protected void computeEcliptic(double t) {
        // Kept in degrees because the longitude sum, in millionths of a degree, is added to it
        // before conversion; lp below is its radian copy for the additive terms.
        double meanLongitude = 218.3164477 + t * (481267.88123421 + t * (-0.0015786 + t * (1.0 / 538841 - t / 65194000)));
        double d = Math.toRadians(297.8501921 + t * (445267.1114034 + t * (-0.0018819 + t * (1.0 / 545868 - t / 113065000))));
        double m = Math.toRadians(357.5291092 + t * (35999.0502909 + t * (-0.0001536 + t / 24490000)));
        double mMoon = Math.toRadians(134.9633964 + t * (477198.8675055 + t * (0.0087414 + t * (1.0 / 69699 - t / 14712000))));
        double f = Math.toRadians(93.2720950 + t * (483202.0175233 + t * (-0.0036539 + t * (-1.0 / 3526000 + t / 863310000))));
        // Three additional angles, used only by the fixed terms added after the table loops.
        double a1 = Math.toRadians(119.75 + 131.849 * t);
        double a2 = Math.toRadians(53.09 + 479264.290 * t);
        double a3 = Math.toRadians(313.45 + 481266.484 * t);
        // Scales down every term that contains M, once for each multiple of it; at t = 0 it is
        // exactly 1.
        double e = 1 - t * (0.002516 + t * 0.0000074);
        double lp = Math.toRadians(meanLongitude);

        // sumL and sumB are in millionths of a degree and sumR in thousandths of a km, matching
        // the table coefficients.
        double sumL = 0, sumR = 0, sumB = 0;
        for (int[] term : LONGITUDE_DISTANCE_TERMS) {
            double arg = term[0] * d + term[1] * m + term[2] * mMoon + term[3] * f;
            // The power is the absolute multiple of M: the row {2, -1, -1, 0, ...} is weighted by
            // e, and {2, -2, 0, 0, ...} by e squared.
            double factor = Math.pow(e, Math.abs(term[1]));
            sumL += term[4] * factor * Math.sin(arg);
            // Distance terms use the cosine of the same argument, so a row with a zero distance
            // coefficient adds to longitude only.
            sumR += term[5] * factor * Math.cos(arg);
        }
        for (int[] term : LATITUDE_TERMS) {
            double arg = term[0] * d + term[1] * m + term[2] * mMoon + term[3] * f;
            sumB += term[4] * Math.pow(e, Math.abs(term[1])) * Math.sin(arg);
        }
        // Fixed terms that do not fit the table layout, in the same millionths of a degree.
        sumL += 3958 * Math.sin(a1) + 1962 * Math.sin(lp - f) + 318 * Math.sin(a2);
        sumB += -2235 * Math.sin(lp) + 382 * Math.sin(a3) + 175 * Math.sin(a1 - f)
                + 175 * Math.sin(a1 + f) + 127 * Math.sin(lp - mMoon) - 115 * Math.sin(lp + mMoon);

        // Adding nutation makes this the apparent longitude; the result is wrapped into [0, 2π).
        eclipticLongitude = Ephemeris.normalizeRadiansPositive(Math.toRadians(meanLongitude + sumL / 1e6)
                + Ephemeris.nutationInLongitude(t));
        // Latitude takes no nutation term.
        eclipticLatitude = Math.toRadians(sumB / 1e6);
        // sumR / 1000 converts thousandths of a km to km before the sum is divided by the Earth
        // radius.
        distance = (MEAN_DISTANCE_KM + sumR / 1000) / EARTH_RADIUS_KM;
    }
}
