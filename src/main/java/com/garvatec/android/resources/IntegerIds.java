/*
 * Binds 25 names to distinct int constants from 2131361792 to 2131361819, with no methods or state
 * beyond them. As in ColorIds, names are in ASCII order and values rise with that order, skipping
 * 2131361800, 2131361810 and 2131361812.
 */
package com.garvatec.android.resources;

public final class IntegerIds {
    /**
     * Capital letters inside a name take part in the ordering: 'D' sorts before 'S', so
     * activityDefaultDur gets 2131361792 and activityShortDur gets the next value.
     */
    public static final int abc_config_activityDefaultDur = 2131361792;
    public static final int abc_config_activityShortDur = 2131361793;
    public static final int app_bar_elevation_anim_duration = 2131361794;
    public static final int bottom_sheet_slide_duration = 2131361795;
    public static final int cancel_button_image_alpha = 2131361796;
    public static final int changelog_versionCode = 2131361797;
    public static final int config_tooltipAnimTime = 2131361798;
    public static final int convertor_settings = 2131361799;
    /**
     * The value is not a coordinate: 2131361801 lies far outside the -90 to 90 degree range of a
     * latitude, so it cannot be used as one directly.
     */
    public static final int default_latitude = 2131361801;
    public static final int default_longitude = 2131361802;
    public static final int default_refresh_distance = 2131361803;
    public static final int design_snackbar_text_max_lines = 2131361804;
    public static final int design_tab_indicator_anim_duration_ms = 2131361805;
    public static final int dialog_icon_visibility = 2131361806;
    public static final int distance_unit_factor = 2131361807;
    public static final int google_play_services_version = 2131361808;
    public static final int hide_password_duration = 2131361809;
    public static final int max_equirectangular_width = 2131361811;
    public static final int mtrl_btn_anim_delay_ms = 2131361813;
    public static final int mtrl_btn_anim_duration_ms = 2131361814;
    public static final int mtrl_chip_anim_duration = 2131361815;
    public static final int mtrl_tab_indicator_anim_duration_ms = 2131361816;
    public static final int progress_bar_max = 2131361817;
    public static final int show_password_duration = 2131361818;
    public static final int status_bar_notification_info_maxnum = 2131361819;
}
