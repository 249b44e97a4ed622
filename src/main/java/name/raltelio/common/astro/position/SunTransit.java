package name.raltelio.common.astro.position;

import android.location.Location;

/**
 * The Sun's position at its meridian transit: the body class a transit search builds when the
 * caller keeps the result as the day's solar noon.
 */
public class SunTransit extends SunPosition {

    public SunTransit(long timeMillis, Location where) {
        super(timeMillis, where);
    }
}
