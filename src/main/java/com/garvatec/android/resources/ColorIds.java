/*
 * Binds 208 names to distinct int constants, so code can write a name where the number is needed.
 * The class has no methods and no state beyond these values, so nothing has to be called or set up
 * in any order. Every value lies between 2131099648 and 2131099863. Entries are listed in ASCII
 * order of name, and the values rise strictly with that order, which keeps each value unique. Each
 * field is a static final int set from a literal, so it is a compile-time constant that javac
 * copies into every class that uses it; editing a number here changes those classes only after
 * they are recompiled.
 */
package com.garvatec.android.resources;

/**
 * Declared final so it cannot be subclassed. No constructor is written, so Java supplies a public
 * no-argument one, but an instance would carry nothing because every field is static.
 */
public final class ColorIds {
    /**
     * The lowest value in this class. Each following entry is one higher than the one above it,
     * except where a gap is noted, so a name's place in the sorted list fixes its number:
     * abc_btn_colored_text_material sits three entries below and holds 2131099648 + 3 =
     * 2131099651.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131099648;
    public static final int abc_background_cache_hint_selector_material_light = 2131099649;
    public static final int abc_btn_colored_borderless_text_material = 2131099650;
    public static final int abc_btn_colored_text_material = 2131099651;
    public static final int abc_color_highlight_material = 2131099652;
    /**
     * Names that differ only in a _dark or _light suffix sit next to each other with _dark first,
     * because 'd' sorts before 'l'; here _dark gets 2131099653 and _light gets the next value,
     * 2131099654.
     */
    public static final int abc_hint_foreground_material_dark = 2131099653;
    public static final int abc_hint_foreground_material_light = 2131099654;
    public static final int abc_input_method_navigation_guard = 2131099655;
    /**
     * This name comes before abc_primary_text_material_dark because, after the shared prefix, the
     * 'd' of disable sorts before the 'm' of material, so its value 2131099656 is two below
     * 2131099658.
     */
    public static final int abc_primary_text_disable_only_material_dark = 2131099656;
    public static final int abc_primary_text_disable_only_material_light = 2131099657;
    public static final int abc_primary_text_material_dark = 2131099658;
    public static final int abc_primary_text_material_light = 2131099659;
    /**
     * A bare name sorts ahead of every longer name that extends it, so abc_search_url_text at
     * 2131099660 precedes its _normal, _pressed and _selected variants at 2131099661 to
     * 2131099663.
     */
    public static final int abc_search_url_text = 2131099660;
    public static final int abc_search_url_text_normal = 2131099661;
    public static final int abc_search_url_text_pressed = 2131099662;
    public static final int abc_search_url_text_selected = 2131099663;
    public static final int abc_secondary_text_material_dark = 2131099664;
    public static final int abc_secondary_text_material_light = 2131099665;
    public static final int abc_tint_btn_checkable = 2131099666;
    public static final int abc_tint_default = 2131099667;
    public static final int abc_tint_edittext = 2131099668;
    public static final int abc_tint_seek_thumb = 2131099669;
    public static final int abc_tint_spinner = 2131099670;
    public static final int abc_tint_switch_track = 2131099671;
    public static final int about_title_text = 2131099672;
    public static final int accent_material_dark = 2131099673;
    public static final int accent_material_light = 2131099674;
    public static final int background_floating_material_dark = 2131099675;
    public static final int background_floating_material_light = 2131099676;
    public static final int background_material_dark = 2131099677;
    public static final int background_material_light = 2131099678;
    public static final int black = 2131099679;
    public static final int bright_foreground_disabled_material_dark = 2131099680;
    public static final int bright_foreground_disabled_material_light = 2131099681;
    public static final int bright_foreground_inverse_material_dark = 2131099682;
    public static final int bright_foreground_inverse_material_light = 2131099683;
    public static final int bright_foreground_material_dark = 2131099684;
    public static final int bright_foreground_material_light = 2131099685;
    /**
     * Values jump from 2131099685 on the line above to 2131099690 here, so 2131099686 through
     * 2131099689 belong to no name in this class, and a number in that range compared against
     * these constants matches none of them.
     */
    public static final int button_material_dark = 2131099690;
    public static final int button_material_light = 2131099691;
    public static final int button_panel_background = 2131099692;
    public static final int cardview_dark_background = 2131099693;
    public static final int cardview_light_background = 2131099694;
    public static final int cardview_shadow_end_color = 2131099695;
    public static final int cardview_shadow_start_color = 2131099696;
    /**
     * 2131099697 is skipped between cardview_shadow_start_color and this entry; the run that
     * follows rises by one up to common_google_signin_btn_tint at 2131099708.
     */
    public static final int common_google_signin_btn_text_dark = 2131099698;
    public static final int common_google_signin_btn_text_dark_default = 2131099699;
    public static final int common_google_signin_btn_text_dark_disabled = 2131099700;
    public static final int common_google_signin_btn_text_dark_focused = 2131099701;
    public static final int common_google_signin_btn_text_dark_pressed = 2131099702;
    /**
     * Every _dark variant of this group precedes every _light one, because the comparison reaches
     * dark versus light before any later suffix is looked at: _dark_pressed at 2131099702 still
     * comes before _light at 2131099703.
     */
    public static final int common_google_signin_btn_text_light = 2131099703;
    public static final int common_google_signin_btn_text_light_default = 2131099704;
    public static final int common_google_signin_btn_text_light_disabled = 2131099705;
    public static final int common_google_signin_btn_text_light_focused = 2131099706;
    public static final int common_google_signin_btn_text_light_pressed = 2131099707;
    public static final int common_google_signin_btn_tint = 2131099708;
    public static final int dark_gray = 2131099709;
    public static final int date_card_background = 2131099710;
    public static final int dawn_dusk_material = 2131099711;
    public static final int day_sky_classic = 2131099712;
    public static final int day_sky_lowbit = 2131099713;
    public static final int day_sky_material = 2131099714;
    public static final int default_theme_accent = 2131099715;
    public static final int default_theme_primary = 2131099716;
    public static final int default_theme_primary_dark = 2131099717;
    public static final int default_theme_primary_light = 2131099718;
    public static final int default_theme_ripple = 2131099719;
    public static final int design_bottom_navigation_shadow_color = 2131099720;
    public static final int design_default_color_primary = 2131099721;
    public static final int design_default_color_primary_dark = 2131099722;
    public static final int design_error = 2131099723;
    public static final int design_fab_shadow_end_color = 2131099724;
    public static final int design_fab_shadow_mid_color = 2131099725;
    public static final int design_fab_shadow_start_color = 2131099726;
    public static final int design_fab_stroke_end_inner_color = 2131099727;
    public static final int design_fab_stroke_end_outer_color = 2131099728;
    public static final int design_fab_stroke_top_inner_color = 2131099729;
    public static final int design_fab_stroke_top_outer_color = 2131099730;
    public static final int design_snackbar_background_color = 2131099731;
    public static final int design_tint_password_toggle = 2131099732;
    public static final int dialog_button_panel = 2131099733;
    public static final int dialog_button_text = 2131099734;
    public static final int dialog_disabled_text = 2131099735;
    public static final int dialog_divider = 2131099736;
    public static final int dialog_edit_text = 2131099737;
    public static final int dialog_text = 2131099738;
    public static final int dialog_title = 2131099739;
    public static final int dim_foreground_disabled_material_dark = 2131099740;
    public static final int dim_foreground_disabled_material_light = 2131099741;
    public static final int dim_foreground_material_dark = 2131099742;
    public static final int dim_foreground_material_light = 2131099743;
    public static final int disabled = 2131099744;
    public static final int error_color_material_dark = 2131099745;
    public static final int error_color_material_light = 2131099746;
    /**
     * focus_colors precedes focused because underscore, character code 95, sorts below 'e', code
     * 101, so it holds 2131099747 against 2131099748.
     */
    public static final int focus_colors = 2131099747;
    public static final int focused = 2131099748;
    public static final int foreground_material_dark = 2131099749;
    public static final int foreground_material_light = 2131099750;
    /**
     * 2131099751 is skipped after foreground_material_light at 2131099750, so gray starts a new
     * run at 2131099752.
     */
    public static final int gray = 2131099752;
    public static final int gray_fab_symbol = 2131099753;
    public static final int gray_fab_symbol_disabled = 2131099754;
    public static final int gray_fab_symbol_enabled = 2131099755;
    public static final int hemisphere_inactive = 2131099756;
    public static final int highlighted_text_material_dark = 2131099757;
    public static final int highlighted_text_material_light = 2131099758;
    public static final int hour_hand = 2131099759;
    public static final int length_card_background = 2131099760;
    public static final int light_gray = 2131099761;
    public static final int list_activated = 2131099762;
    public static final int list_item_background = 2131099763;
    public static final int list_item_text_primary = 2131099764;
    public static final int list_item_text_secondary = 2131099765;
    public static final int list_normal = 2131099766;
    public static final int material_accent = 2131099767;
    public static final int material_blue_grey_800 = 2131099768;
    public static final int material_blue_grey_900 = 2131099769;
    public static final int material_blue_grey_950 = 2131099770;
    public static final int material_deep_teal_200 = 2131099771;
    public static final int material_deep_teal_500 = 2131099772;
    public static final int material_divider = 2131099773;
    public static final int material_grey_100 = 2131099774;
    public static final int material_grey_300 = 2131099775;
    /**
     * Digits are compared as characters, not as numbers, so material_grey_50 lands after
     * material_grey_300 and before material_grey_600, taking 2131099776 between 2131099775 and
     * 2131099777.
     */
    public static final int material_grey_50 = 2131099776;
    public static final int material_grey_600 = 2131099777;
    public static final int material_grey_800 = 2131099778;
    public static final int material_grey_850 = 2131099779;
    public static final int material_grey_900 = 2131099780;
    public static final int minute_hand = 2131099781;
    public static final int moon_card_color = 2131099782;
    public static final int mtrl_bottom_nav_colored_item_tint = 2131099783;
    public static final int mtrl_bottom_nav_item_tint = 2131099784;
    public static final int mtrl_btn_bg_color_disabled = 2131099785;
    public static final int mtrl_btn_bg_color_selector = 2131099786;
    public static final int mtrl_btn_ripple_color = 2131099787;
    public static final int mtrl_btn_stroke_color_selector = 2131099788;
    public static final int mtrl_btn_text_btn_ripple_color = 2131099789;
    public static final int mtrl_btn_text_color_disabled = 2131099790;
    public static final int mtrl_btn_text_color_selector = 2131099791;
    public static final int mtrl_btn_transparent_bg_color = 2131099792;
    public static final int mtrl_chip_background_color = 2131099793;
    public static final int mtrl_chip_close_icon_tint = 2131099794;
    public static final int mtrl_chip_ripple_color = 2131099795;
    public static final int mtrl_chip_text_color = 2131099796;
    public static final int mtrl_fab_ripple_color = 2131099797;
    public static final int mtrl_scrim_color = 2131099798;
    public static final int mtrl_tabs_colored_ripple_color = 2131099799;
    public static final int mtrl_tabs_icon_color_selector = 2131099800;
    public static final int mtrl_tabs_icon_color_selector_colored = 2131099801;
    public static final int mtrl_tabs_legacy_text_color_selector = 2131099802;
    public static final int mtrl_tabs_ripple_color = 2131099803;
    public static final int mtrl_text_btn_text_color_selector = 2131099804;
    public static final int mtrl_textinput_default_box_stroke_color = 2131099805;
    public static final int mtrl_textinput_disabled_color = 2131099806;
    public static final int mtrl_textinput_filled_box_default_background_color = 2131099807;
    public static final int mtrl_textinput_hovered_box_stroke_color = 2131099808;
    public static final int nav_drawer_background = 2131099809;
    /**
     * 2131099810 is skipped after nav_drawer_background at 2131099809, and nav_icon_disabled
     * resumes the run at 2131099811.
     */
    public static final int nav_icon_disabled = 2131099811;
    public static final int nav_icon_enabled = 2131099812;
    public static final int nav_icon_selected = 2131099813;
    public static final int nav_item = 2131099814;
    public static final int nav_item_active = 2131099815;
    public static final int nav_item_active_hover = 2131099816;
    public static final int nav_item_focused = 2131099817;
    public static final int nav_item_hover = 2131099818;
    public static final int next_prev_normal = 2131099819;
    public static final int no_location = 2131099820;
    public static final int notification_action_color_filter = 2131099821;
    public static final int notification_icon_bg_color = 2131099822;
    /**
     * 2131099823 is skipped after notification_icon_bg_color at 2131099822, so
     * preference_dialog_background takes 2131099824 and the run continues unbroken to the end of
     * the class.
     */
    public static final int preference_dialog_background = 2131099824;
    public static final int preference_fallback_accent_color = 2131099825;
    public static final int pressed = 2131099826;
    public static final int primary_dark_material_dark = 2131099827;
    public static final int primary_dark_material_light = 2131099828;
    public static final int primary_material_dark = 2131099829;
    public static final int primary_material_light = 2131099830;
    public static final int primary_text_default_material_dark = 2131099831;
    public static final int primary_text_default_material_light = 2131099832;
    public static final int primary_text_disabled_material_dark = 2131099833;
    public static final int primary_text_disabled_material_light = 2131099834;
    public static final int pro_only = 2131099835;
    public static final int ripple_material_dark = 2131099836;
    public static final int ripple_material_light = 2131099837;
    /**
     * second_hand precedes secondary_text_default_material_dark because underscore, code 95, sorts
     * below 'a', code 97, so it holds the lower value: 2131099838 against 2131099839.
     */
    public static final int second_hand = 2131099838;
    public static final int secondary_text_default_material_dark = 2131099839;
    public static final int secondary_text_default_material_light = 2131099840;
    public static final int secondary_text_disabled_material_dark = 2131099841;
    public static final int secondary_text_disabled_material_light = 2131099842;
    public static final int shortcut_background = 2131099843;
    public static final int sunriset_card_background = 2131099844;
    public static final int switch_thumb_disabled_material_dark = 2131099845;
    public static final int switch_thumb_disabled_material_light = 2131099846;
    public static final int switch_thumb_material_dark = 2131099847;
    public static final int switch_thumb_material_light = 2131099848;
    public static final int switch_thumb_normal_material_dark = 2131099849;
    public static final int switch_thumb_normal_material_light = 2131099850;
    public static final int system_chrome = 2131099851;
    public static final int text_box_background = 2131099852;
    public static final int theme_accent = 2131099853;
    public static final int theme_accent_light = 2131099854;
    public static final int theme_primary = 2131099855;
    public static final int theme_primary_dark = 2131099856;
    public static final int theme_primary_light = 2131099857;
    public static final int theme_ripple = 2131099858;
    public static final int tooltip_background_dark = 2131099859;
    public static final int tooltip_background_light = 2131099860;
    public static final int transparent = 2131099861;
    public static final int unselected_marker = 2131099862;
    /**
     * The highest value here, 2131099863, is below the lowest value in IntegerIds, 2131361792, so
     * no constant in this class equals one there. The largest int, 2147483647, is only 16383784
     * above this value, so adding two of these constants, or adding a large offset to one,
     * overflows int; they suit equality tests and switch case labels, not arithmetic.
     */
    public static final int white = 2131099863;
}
