/*
 * Holds named int constants, one per color entry, all distinct. The values rise in the text order
 * of the names, not in line order, and the sequence has gaps, so no value can be worked out from
 * another by counting. As compile-time constants they are inlined into callers, which keep the old
 * values until recompiled.
 */
package name.raltelio.common.spacetime.resources;

public final class ColorRes {

   /**
    * This is the one pair whose _dark line comes before _light. In every light/dark pair the _dark
    * value is one lower, even where _light is written first. For example,
    * abc_hint_foreground_material_light is 2131099654 and its _dark partner is 2131099653.
    */
   public static final int abc_background_cache_hint_selector_material_dark = 2131099648;
   public static final int abc_background_cache_hint_selector_material_light = 2131099649;
   public static final int abc_btn_colored_borderless_text_material = 2131099650;
   public static final int abc_btn_colored_text_material = 2131099651;
   public static final int abc_color_highlight_material = 2131099652;
   public static final int abc_hint_foreground_material_light = 2131099654;
   public static final int abc_hint_foreground_material_dark = 2131099653;
   public static final int abc_input_method_navigation_guard = 2131099655;
   public static final int abc_primary_text_disable_only_material_light = 2131099657;
   public static final int abc_primary_text_disable_only_material_dark = 2131099656;
   public static final int abc_primary_text_material_light = 2131099659;
   public static final int abc_primary_text_material_dark = 2131099658;
   /**
    * The base name abc_search_url_text is one below its _normal, _pressed and _selected variants,
    * which follow in that order as 2131099661 to 2131099663.
    */
   public static final int abc_search_url_text = 2131099660;
   public static final int abc_search_url_text_normal = 2131099661;
   public static final int abc_search_url_text_pressed = 2131099662;
   public static final int abc_search_url_text_selected = 2131099663;
   public static final int abc_secondary_text_material_light = 2131099665;
   public static final int abc_secondary_text_material_dark = 2131099664;
   public static final int abc_tint_btn_checkable = 2131099666;
   public static final int abc_tint_default = 2131099667;
   public static final int abc_tint_edittext = 2131099668;
   public static final int abc_tint_seek_thumb = 2131099669;
   public static final int abc_tint_spinner = 2131099670;
   public static final int abc_tint_switch_track = 2131099671;
   public static final int about_title_text = 2131099672;
   public static final int accent_material_light = 2131099674;
   public static final int accent_material_dark = 2131099673;
   public static final int background_floating_material_light = 2131099676;
   public static final int background_floating_material_dark = 2131099675;
   public static final int background_material_light = 2131099678;
   public static final int background_material_dark = 2131099677;
   public static final int black = 2131099679;
   public static final int bright_foreground_disabled_material_light = 2131099681;
   public static final int bright_foreground_disabled_material_dark = 2131099680;
   public static final int bright_foreground_inverse_material_light = 2131099683;
   public static final int bright_foreground_inverse_material_dark = 2131099682;
   public static final int bright_foreground_material_light = 2131099685;
   public static final int bright_foreground_material_dark = 2131099684;
   /**
    * button_material_dark, at 2131099690, comes five above bright_foreground_material_light at
    * 2131099685, one of the gaps in the sequence.
    */
   public static final int button_material_light = 2131099691;
   public static final int button_material_dark = 2131099690;
   public static final int button_panel_background = 2131099692;
   /**
    * The bare common_google_signin_btn_text_dark is listed after its variants but holds
    * 2131099698, one below _dark_default. Likewise _light, at 2131099703, sits below
    * _light_default, because the shorter name sorts first.
    */
   public static final int common_google_signin_btn_text_dark_default = 2131099699;
   public static final int common_google_signin_btn_text_dark_disabled = 2131099700;
   public static final int common_google_signin_btn_text_dark_focused = 2131099701;
   public static final int common_google_signin_btn_text_dark_pressed = 2131099702;
   public static final int common_google_signin_btn_text_dark = 2131099698;
   public static final int common_google_signin_btn_text_light_default = 2131099704;
   public static final int common_google_signin_btn_text_light_disabled = 2131099705;
   public static final int common_google_signin_btn_text_light_focused = 2131099706;
   public static final int common_google_signin_btn_text_light_pressed = 2131099707;
   public static final int common_google_signin_btn_text_light = 2131099703;
   public static final int common_google_signin_btn_tint = 2131099708;
   /**
    * dark_gray, at 2131099709, is followed by a gap up to default_theme_accent at 2131099715. The
    * five default_theme_* values then run without gaps.
    */
   public static final int dark_gray = 2131099709;
   public static final int default_theme_accent = 2131099715;
   public static final int default_theme_primary = 2131099716;
   public static final int default_theme_primary_dark = 2131099717;
   public static final int default_theme_primary_light = 2131099718;
   public static final int default_theme_ripple = 2131099719;
   /**
    * The seven dialog_* values run without gaps from 2131099733 to 2131099739, in name order.
    */
   public static final int dialog_button_panel = 2131099733;
   public static final int dialog_button_text = 2131099734;
   public static final int dialog_disabled_text = 2131099735;
   public static final int dialog_divider = 2131099736;
   public static final int dialog_edit_text = 2131099737;
   public static final int dialog_text = 2131099738;
   public static final int dialog_title = 2131099739;
   public static final int dim_foreground_disabled_material_light = 2131099741;
   public static final int dim_foreground_disabled_material_dark = 2131099740;
   public static final int dim_foreground_material_light = 2131099743;
   public static final int dim_foreground_material_dark = 2131099742;
   public static final int disabled = 2131099744;
   public static final int error_color_material_light = 2131099746;
   public static final int error_color_material_dark = 2131099745;
   /**
    * focus_colors sorts before focused because the underscore comes before the letter e, which
    * gives 2131099747 and 2131099748.
    */
   public static final int focus_colors = 2131099747;
   public static final int focused = 2131099748;
   public static final int foreground_material_light = 2131099750;
   public static final int foreground_material_dark = 2131099749;
   /**
    * gray is one below gray_fab_symbol, whose _disabled and _enabled variants follow at 2131099754
    * and 2131099755.
    */
   public static final int gray = 2131099752;
   public static final int gray_fab_symbol = 2131099753;
   public static final int gray_fab_symbol_disabled = 2131099754;
   public static final int gray_fab_symbol_enabled = 2131099755;
   public static final int hemisphere_inactive = 2131099756;
   public static final int highlighted_text_material_light = 2131099758;
   public static final int highlighted_text_material_dark = 2131099757;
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
   /**
    * material_grey_50 holds 2131099776, above _100 (2131099774) and _300 (2131099775), because the
    * suffixes are ordered as text, not as numbers. The lines here are listed in numeric order
    * instead.
    */
   public static final int material_grey_50 = 2131099776;
   public static final int material_grey_100 = 2131099774;
   public static final int material_grey_300 = 2131099775;
   public static final int material_grey_600 = 2131099777;
   public static final int material_grey_800 = 2131099778;
   public static final int material_grey_850 = 2131099779;
   public static final int material_grey_900 = 2131099780;
   /**
    * A long gap follows material_grey_900 at 2131099780, and the values resume here at 2131099814.
    */
   public static final int nav_item = 2131099814;
   public static final int nav_item_active = 2131099815;
   public static final int next_prev_normal = 2131099819;
   /**
    * no_location falls between next_prev_normal and notification_action_color_filter because the
    * underscore sorts before t. Their values are 2131099819, 2131099820 and 2131099821.
    */
   public static final int no_location = 2131099820;
   public static final int notification_action_color_filter = 2131099821;
   public static final int notification_icon_bg_color = 2131099822;
   public static final int preference_dialog_background = 2131099824;
   public static final int preference_fallback_accent_color = 2131099825;
   public static final int pressed = 2131099826;
   public static final int primary_dark_material_light = 2131099828;
   public static final int primary_dark_material_dark = 2131099827;
   public static final int primary_material_light = 2131099830;
   public static final int primary_material_dark = 2131099829;
   public static final int primary_text_default_material_light = 2131099832;
   public static final int primary_text_default_material_dark = 2131099831;
   public static final int primary_text_disabled_material_light = 2131099834;
   public static final int primary_text_disabled_material_dark = 2131099833;
   public static final int ripple_material_light = 2131099837;
   public static final int ripple_material_dark = 2131099836;
   public static final int secondary_text_default_material_light = 2131099840;
   public static final int secondary_text_default_material_dark = 2131099839;
   public static final int secondary_text_disabled_material_light = 2131099842;
   public static final int secondary_text_disabled_material_dark = 2131099841;
   /**
    * The switch_thumb pairs are listed as disabled, normal, then plain, but numbered disabled
    * (2131099845-46), plain (2131099847-48), then normal (2131099849-50), again following text
    * order.
    */
   public static final int switch_thumb_disabled_material_light = 2131099846;
   public static final int switch_thumb_disabled_material_dark = 2131099845;
   public static final int switch_thumb_normal_material_light = 2131099850;
   public static final int switch_thumb_normal_material_dark = 2131099849;
   public static final int switch_thumb_material_light = 2131099848;
   public static final int switch_thumb_material_dark = 2131099847;
   public static final int text_box_background = 2131099852;
   /**
    * The theme_* constants are separate from the default_theme_* ones, with different values. For
    * example, theme_primary is 2131099855 and default_theme_primary is 2131099716.
    */
   public static final int theme_accent = 2131099853;
   /**
    * theme_primary, at 2131099855, skips 2131099854 after theme_accent.
    */
   public static final int theme_primary = 2131099855;
   public static final int theme_primary_dark = 2131099856;
   public static final int theme_primary_light = 2131099857;
   public static final int theme_ripple = 2131099858;
   public static final int tooltip_background_dark = 2131099859;
   public static final int tooltip_background_light = 2131099860;
   public static final int transparent = 2131099861;
   /**
    * white, the last entry, is 2131099863, two above transparent.
    */
   public static final int white = 2131099863;
}
