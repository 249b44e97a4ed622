/*
 * Maps names of array resources to fixed int ids, held as public static final constants in a final
 * class with no methods. Because each value is a literal, the Java compiler copies it into every
 * class that reads it, so a caller compiled against an older number keeps that number until it is
 * recompiled. @SuppressWarnings("ALL") silences every inspection on the class.
 */
package com.garvatec.android.resources;

/**
 * Resource ids of the array resources.
 */
@SuppressWarnings("ALL")
public final class ArrayIds {
    /**
     * From this first constant through pref_ambient_values the values rise by exactly one each
     * line, 2130903040 to 2130903075, and every name is distinct, so no two constants share an id.
     */
    public static final int alarm_offset_values = 2130903040;
    public static final int alarm_set = 2130903041;
    public static final int alarm_type_entries = 2130903042;
    public static final int alarm_type_values = 2130903043;
    public static final int auto_silence_entries = 2130903044;
    public static final int auto_silence_values = 2130903045;
    public static final int center_preference = 2130903046;
    public static final int center_preference_values = 2130903047;
    public static final int changelog_items = 2130903048;
    public static final int changelog_items_free = 2130903049;
    public static final int changelog_items_pro = 2130903050;
    public static final int clock_orientation_preference = 2130903051;
    public static final int clock_orientation_preference_values = 2130903052;
    public static final int clocktype_preference = 2130903053;
    public static final int clocktype_preference_values = 2130903054;
    public static final int compass_baseline_entries = 2130903055;
    public static final int compass_baseline_values = 2130903056;
    public static final int dawn_dusk_alt_entries = 2130903057;
    public static final int dawn_dusk_alt_values = 2130903058;
    public static final int default_activity_preference = 2130903059;
    public static final int default_activity_preference_values = 2130903060;
    public static final int distance_unit_entries = 2130903061;
    public static final int globe_orientation_preference = 2130903062;
    public static final int globe_orientation_preference_values = 2130903063;
    public static final int interval_preference = 2130903064;
    public static final int interval_preference_values = 2130903065;
    public static final int item_codes_one_off = 2130903066;
    public static final int item_codes_subscription = 2130903067;
    public static final int location_layer_preference = 2130903068;
    public static final int location_layer_preference_values = 2130903069;
    public static final int lwp_home_left_launchers = 2130903070;
    public static final int lwp_transition_blacklist = 2130903071;
    public static final int map_projection_preference = 2130903072;
    public static final int map_projection_preference_values = 2130903073;
    public static final int pref_ambient_entries = 2130903074;
    public static final int pref_ambient_values = 2130903075;
    /**
     * The sequence skips one integer before this constant (2130903076), again before
     * pref_date_display_values (2130903079) and before pref_widget_format_entries (2130903087), so
     * those three numbers belong to no constant here and ids cannot be walked by adding one.
     */
    public static final int pref_clock_style_entries = 2130903077;
    public static final int pref_clock_style_values = 2130903078;
    public static final int pref_date_display_values = 2130903080;
    public static final int pref_extra_data_entries = 2130903081;
    public static final int pref_extra_data_values = 2130903082;
    public static final int pref_home_panel_entries = 2130903083;
    public static final int pref_home_panel_values = 2130903084;
    public static final int pref_stack_style_entries = 2130903085;
    public static final int pref_stack_style_values = 2130903086;
    public static final int pref_widget_format_entries = 2130903088;
    public static final int pref_widget_format_values = 2130903089;
    public static final int pref_widget_style_entries = 2130903090;
    public static final int pref_widget_style_values = 2130903091;
    public static final int snooze_duration_entries = 2130903092;
    public static final int snooze_duration_values = 2130903093;
    public static final int volume_button_setting_entries = 2130903094;
    /**
     * This is the largest value in the class; many entries and values constants sit side by side
     * with ids one apart, as this pair does, though no code here links one constant to another.
     */
    public static final int volume_button_setting_values = 2130903095;
}
