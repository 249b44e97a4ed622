/*
 * Binds seven names to ascending int constants from 2131951616 to 2131951636, with unassigned
 * values between most entries, such as 2131951617 through 2131951619.
 */
package com.garvatec.android.resources;

public final class XmlIds {
    public static final int about = 2131951616;
    public static final int date_time_config = 2131951620;
    public static final int location_config = 2131951622;
    public static final int log_provider = 2131951623;
    public static final int settings_clock_face = 2131951627;
    public static final int settings_globe_face = 2131951630;
    public static final int timezones = 2131951636;
}
