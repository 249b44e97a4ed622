/*
 * Drawable resource ids as plain int constants, each copied from its R.drawable field, so callers
 * can name these images through this class instead of R.
 */
package com.garvatec.android.resources;

import com.garvatec.android.R;

/**
 * Resource ids of the drawables that are decoded as bitmaps, taken from R.
 */
public final class DrawableIds {
    /**
     * Each value is the id assigned in R for that build, so it can change whenever resources are
     * added or removed; use it at run time only and never store the number.
     */
    public static final int compass_center_classic = R.drawable.compass_center_classic;
    public static final int compass_center_material = R.drawable.compass_center_material;
    public static final int moon_s_112 = R.drawable.moon_s_112;
    public static final int noon_sun_classic = R.drawable.noon_sun_classic;
    public static final int noon_sun_material = R.drawable.noon_sun_material;
    public static final int noon_sun_material_ambient = R.drawable.noon_sun_material_ambient;
    public static final int outline_e_1024_512 = R.drawable.outline_e_1024_512;
    public static final int stars_north = R.drawable.stars_north;
    public static final int stars_south = R.drawable.stars_south;
    public static final int sun_rise_set_material = R.drawable.sun_rise_set_material;
}
