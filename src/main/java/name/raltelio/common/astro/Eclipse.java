package name.raltelio.common.astro;

import android.annotation.SuppressLint;

import name.raltelio.common.Utility;
import name.raltelio.common.astro.position.CelestialPosition;
import name.raltelio.common.astro.Ephemeris.HorizonAngles;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.position.SunPosition;

/**
 * Subclass of an AstroEvent to track eclipses at a full moon, built from the formulas in Meeus.
 */

public class Eclipse extends AstroEvent {
    // Half width (in millis) of the total eclipse.
    public long totalHalfDuration = 0;
    // Half width (in millis) of the partial eclipse.
    public long partialHalfDuration = 0;
    // Half width (in millis) of the penumbral eclipse.
    public long penumbraHalfDuration = 0;
    // Magnitude of the eclipse at greatest obscuration.
    public double magnitude;

    // Angular radii used to compute the overlap; recalculated for each eclipse.
    public float moonRadius = 0.25f;
    public float sunRadius = 0.6793987f;

    private long time;

    /**
     * Given a MoonPhase event, check whether there is an eclipse at the nearby full moon.
     *
     * @param phase MoonPhase near the eclipse
     * @param recurse Recalculate once from the computed time of greatest eclipse.
     * @return the eclipse, or null if there is none
     */

    public static Eclipse find(MoonPhase phase, boolean recurse) {
        // calculate returns null when there is no eclipse, so the time adjustment runs only on a
        // found eclipse.
        Eclipse ecl = calculate(phase, recurse);
        if (ecl != null) {
            ecl.adjustTime(recurse);
        }
        return ecl;
    }

    /**
     * With advance set, the pass repeats once from the computed peak with advance cleared, so the
     * recursion is never deeper than one level.
     */
    private static Eclipse calculate(MoonPhase phase, boolean advance) {
        MoonPosition obs = new MoonPosition(phase.timeMillis, null);
        CelestialPosition solar = new SunPosition(phase.timeMillis, null);
        float dec = (float) Math.toDegrees(solar.declination + obs.latitude);
        float raDiff = (float) Utility.normalizeDegrees(Math.toDegrees(solar.rightAscension - obs.rightAscension) - 180);
        // Early exit: beyond this combined offset of the sun no eclipse is computed and null is
        // returned.
        if (Math.hypot(dec, raDiff) > 2.1772f) {
            return null;
        }
        // Lunation number of the full moon, and the time in Julian centuries.
        double k = MoonPhase.computePhase(phase.timeMillis,0.5f);
        double T = k / 1236.85;
        double Tsq = T * T;
        double Tcub = T * Tsq;
        double Tquad = T * Tcub;
        double jde = 2.45155009766E6 + (29.530588861 * k) + (0.00015437 * Tsq) - (1.5e-7 * Tcub) + (7.3e-10 * Tquad);
        double e = (1 - (0.002516 * T) - (0.000074 * Tsq));
        double m1 = Math.toRadians(Utility.normalizeDegreesPositive(2.5534 + (29.1053567 * k) - (0.0000014 * Tsq) - (0.00000011 * Tcub)));
        double m2 = Math.toRadians(Utility.normalizeDegreesPositive(201.5643 + (385.81693528 * k) + (0.0107582 * Tsq) + (0.00001238 * Tcub) - (0.000000058 * Tquad)));
        double f = Utility.normalizeDegreesPositive(160.7108 + (390.67050284 * k) - (0.0016118 * Tsq) - (0.00000227 * Tcub) + (0.000000011 * Tquad));
        double om = Math.toRadians(Utility.normalizeDegreesPositive(124.7746 - (1.56375588 * k) + (0.0020672 * Tsq) + (0.00000215 * Tcub)));
        // The corrected f feeds p, gamma and corr below, so it must be adjusted before any of
        // them.
        f = Math.toRadians(f - 0.02665 * Math.sin(om));
        double a1 = Math.toRadians(299.77 + (0.107408 * k) - (0.009173 * Tsq));
        double p = 0.2070 * e * Math.sin(m1) + 0.0024 * e * Math.sin(2 * m1) - 0.0392 * Math.sin(m2)
                + 0.0116 * Math.sin(2 * m2) - 0.0073 * e * Math.sin(m1 + m2) + 0.0067 * e * Math.sin(m2 - m1)
                + 0.0118 * Math.sin(2 * f);
        double q = 5.2207 - 0.0048 * e * Math.cos(m1) + 0.0020 * e * Math.cos(2 * m1) - 0.3299 * Math.cos(m2)
                - 0.0060 * e * Math.cos(m1 + m2) + 0.0041 * e * Math.cos(m2 - m1);
        double gamma = (p * Math.cos(f) + q * Math.sin(f)) * (1 - 0.0048 * Math.abs(Math.cos(f)));
        double u = 0.0059 + 0.0046 * e * Math.cos(m1) - 0.0182 * Math.cos(m2) + 0.0004 * Math.cos(2 * m2)
                - 0.0005 * Math.cos(m1 + m2);
        double corr = -0.4065 * Math.sin(m2) + 0.1727 * e * Math.sin(m1) + 0.0161 * Math.sin(2 * m2)
                - 0.0097 * Math.sin(2 * f) + 0.0073 * e * Math.sin(m2 - m1) - 0.0050 * e * Math.sin(m1 + m2)
                - 0.0023 * Math.sin(m2 - 2 * f) + 0.0021 * e * Math.sin(2 * m1) + 0.0012 * Math.sin(m2 + 2 * f)
                + 0.0006 * e * Math.sin(2 * m2 + m1) - 0.0004 * Math.sin(3 * m2) - 0.0003 * e * Math.sin(m1 + 2 * f)
                + 0.0003 * Math.sin(a1) - 0.0002 * e * Math.sin(m1 - 2 * f) - 0.0002 * e * Math.sin(2 * m2 - m1)
                - 0.0002 * Math.sin(om);
        double eclipseJde = jde + corr;
        long peak = Ephemeris.julianToMillis(eclipseJde);

        // Only the second pass builds the Eclipse, so its coords and time come from the moon phase
        // at the first pass's peak.
        if (advance)
            return calculate(new MoonPhase(peak), false);

        Eclipse ecl = new Eclipse();
        ecl.coords = new EclipseCoords(raDiff, dec);
        ecl.time = phase.timeMillis;
        ecl.peakTime = peak;

        double l2 = 1.0128 - u;  // Partial eclipse
        double l1 = 0.4678 - u;  // Total eclipse
        double y = 0.5458 + (0.04 * Math.cos(m2));
        double lp = 1.5573 + u;  // Penumbral eclipse
        // Compute the half duration of various "flavors" of the eclipse.
        final double hourMillis = 60 * 60 * 1000.0;
        // Converts a half duration in hours, sqrt(L² - gamma²) / y, to millis. For sqrt = 0.5 and
        // y = 0.5458: 0.916 h, or about 3,297,900 ms.
        double scale = hourMillis / y;
        double gammaSq = gamma * gamma;
        // When gamma² exceeds L² the square root is NaN and the cast gives 0, so that eclipse
        // flavor has no duration.
        ecl.penumbraHalfDuration = (long) (Math.sqrt(lp * lp - gammaSq) * scale);
        ecl.partialHalfDuration = (long) (Math.sqrt(l2 * l2 - gammaSq) * scale);
        ecl.totalHalfDuration = (long) (scale * Math.sqrt(l1 * l1 - gammaSq));

        // A zero penumbral half duration always lands here, because no time difference is below 0.
        if(Math.abs(ecl.time - ecl.peakTime) >= ecl.penumbraHalfDuration)
            return null; // Nothing to see here!

        ecl.moonRadius = 3.584734E8f / ((float) obs.distance * 6378.14f) / 3600.0f;
        ecl.sunRadius = (float) (0.7403f - u) * (ecl.moonRadius / 0.27241f);

        HorizonAngles hor = obs.getHorizon();
        obs.setSiderealTime(phase.phaseFraction);
        double hz = Math.cos(Math.toRadians(hor.start - hor.end));
        double yang = hor.mean;

        // Uses the partial-eclipse limit l2, so it can be negative for a purely penumbral eclipse.
        ecl.magnitude = (l2 - Math.abs(gamma)) / 0.545;
        return ecl;
    }

    /**
     * Distance below which the moon's disc lies wholly inside the shadow.
     */
    public float getUmbraRadius() {
        return sunRadius - moonRadius ;
    }

    /**
     * Distance beyond which the two discs no longer overlap.
     */
    public float getPenumbraRadius() {
        return sunRadius + moonRadius;
    }

    /**
     * Overlap margin as a fraction of the moon's diameter. With moon 0.25, sun 0.68 and distance
     * 0.73: 0.2 / 0.5 = 0.4.
     */
    public float getObscuration() {
        if (coords.getLength() > getPenumbraRadius())
            return 0.0f;
        else if (coords.getLength() > getUmbraRadius())
            return getOverlapMargin() / (moonRadius * 2);
        else
            return 1.0f;
    }

    private void adjustTime(boolean isTransiting) {
        if (isPartialAt(time)) {
            // Recompute the eclipse magnitude for the corrected sun and moon sizes.
            Eclipse now;
            // Same minute as the peak: reuse this eclipse instead of computing it again.
            if (time / 60000 == peakTime / 60000)
                now = this;
            else
                now = calculate(new MoonPhase(peakTime), false);
            if (now != null) {
                float localMagnitude = (float) now.magnitude / (now.getOverlapMargin() / (now.moonRadius * 2.0f));
                coords.setLength(sunRadius + moonRadius - localMagnitude * getOverlapMargin());
            }
        }
    }

    public boolean isPartialAt(long t) {
        // Partial and total are exclusive, and both bounds are strict.
        return !isTotalAt(t) && Math.abs(t - peakTime) < partialHalfDuration;
    }

    public boolean isTotalAt(long t) {
        return Math.abs(t - peakTime) < totalHalfDuration;
    }

    public long getTime() {
        // A time of 0 means unset; the peak time is then cached in its place.
        if (time == 0)
            time = peakTime;
        return time;
    }

    private float getOverlapMargin() {
        return moonRadius + sunRadius - coords.getLength();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("%1.0f%% total at %tc", getObscuration() * 100, getTime());
    }

}
