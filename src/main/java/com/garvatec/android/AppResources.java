package com.garvatec.android;

/**
 * Resource ids by table, for callers that reach the id tables through one holder. Each nested
 * class names the ids its callers read; the values come from the tables in
 * com.garvatec.android.resources, and drawables from R.
 */
public final class AppResources {

    public static final class BooleanIds {
        public static final int pref_globe_sun_default = com.garvatec.android.resources.BooleanIds.pref_globe_sun_default;
        public static final int pref_l8n_ampm_default = com.garvatec.android.resources.BooleanIds.pref_l8n_ampm_default;
        public static final int pref_l8n_times_default = com.garvatec.android.resources.BooleanIds.pref_l8n_times_default;
        public static final int pref_moon_path_default = com.garvatec.android.resources.BooleanIds.pref_moon_path_default;
    }

    public static final class IntegerIds {
        public static final int default_latitude = com.garvatec.android.resources.IntegerIds.default_latitude;
        public static final int default_longitude = com.garvatec.android.resources.IntegerIds.default_longitude;
        public static final int max_equirectangular_width = com.garvatec.android.resources.IntegerIds.max_equirectangular_width;
    }

    public static final class StringIds {
        public static final int cant_save_location = com.garvatec.android.resources.StringIds.cant_save_location;
        public static final int download_failed = com.garvatec.android.resources.StringIds.download_failed;
        public static final int pref_clock_orientation_default = com.garvatec.android.resources.StringIds.pref_clock_orientation_default;
        public static final int pref_clock_style_default = com.garvatec.android.resources.StringIds.pref_clock_style_default;
    }

    /** The xml (preference screen) ids. */
    public static final class XmlIds {
        public static final int settings_clock_face = com.garvatec.android.resources.XmlIds.settings_clock_face;
    }

    public static final class DrawableIds {
        public static final int outline_e_1024_512 = com.garvatec.android.resources.DrawableIds.outline_e_1024_512;
    }
}
