/*
 * Holds int constants, one per boolean, named after the flag each stands for. They include
 * screen-shape flags such as round, small, large, tall and wide, and defaults for alarm settings.
 * Being static final primitives, each value is inlined into callers when they are compiled, so
 * code compiled earlier keeps the old number until it is rebuilt.
 */
package name.raltelio.common.ui;

public final class BoolResIds {
  public static final int abc_action_bar_embed_tabs = 2131034116;
  public static final int abc_allow_stacked_button_bar = 2131034117;
  public static final int abc_config_actionMenuItemAllCaps = 2131034118;
  public static final int alarm_in_silent_mode_default = 2131034119;
  public static final int alarm_turns_screen_on_default = 2131034120;
  public static final int alarm_use_system_volume_default = 2131034121;
  public static final int channel_supports_upgrades = 2131034124;
  public static final int hide_camera_warning = 2131034130;
  public static final int hide_compass_warning = 2131034131;
  public static final int should_show_oss_licenses = 2131034227;
  public static final int is_round = 2131034134;
  public static final int is_large = 2131034133;
  public static final int is_small = 2131034135;
  public static final int is_tall = 2131034136;
  public static final int is_wide = 2131034138;
  public static final int is_xlarge = 2131034139;
  public static final int config_materialPreferenceIconSpaceReserved = 2131034125;
  public static final int export_for_debug = 2131034129;
}
