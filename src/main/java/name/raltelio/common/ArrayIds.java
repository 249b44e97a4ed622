/*
 * Integer IDs of string-array resources, passed to Resources.getStringArray (as
 * BaseApp.getChangelogItems does); each must equal the ID the resource compiler assigned, or the
 * wrong array loads.
 */
package name.raltelio.common;

/** Array resource IDs. */
public final class ArrayIds {
	public static final int
		snooze_duration_entries = 2130903092,
		changelog_items = 2130903048,
		distance_unit_entries = 2130903061,
		pref_home_panel_entries = 2130903083,	pref_home_panel_values = 2130903084,
		auto_silence_entries = 2130903044,	auto_silence_values = 2130903045,
		alarm_set = 2130903041,
		snooze_duration_values = 2130903093,
		volume_button_setting_entries = 2130903094, volume_button_setting_values = 2130903095,
		dawn_dusk_alt_entries = 2130903057, dawn_dusk_alt_values = 2130903058,
		lwp_transition_blacklist = 2130903071,
		lwp_home_left_launchers = 2130903070;
}
