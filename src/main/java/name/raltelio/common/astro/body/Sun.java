package name.raltelio.common.astro.body;

import android.location.Location;

import name.raltelio.common.astro.position.SunPosition;

/**
 * The Sun as a body whose events (rise, set, transit) are searched for.
 */
public class Sun extends SunPosition {

    public Sun(long timeMillis, Location where) {
        super(timeMillis, where);
    }
}
