/*
 * Defines 1101 named int constants and nothing else: no method, no state that changes, no call
 * order. Every value has the high half 0x7f10, and the low half runs from 0x0000 to 0x04be. Values
 * rise strictly down the list while names rise in character-code order, so no two constants are
 * equal. The low halves are not contiguous: 114 of the 1215 slots in that span have no constant
 * here. Each field is a static final int set from a literal, so Java treats it as a constant
 * expression, copies its value into every class that reads it, and accepts it as a switch case
 * label.
 */
package com.garvatec.android.resources;

/**
 * The class is final and has only static members, so callers read values as StringIds.name and
 * never need an instance. Because it is final, no subclass can declare a same-named field that
 * hides one of these constants. All values are distinct, so any set of them can share one switch
 * statement without a duplicate case label error.
 */
public final class StringIds
{
	
	/**
	 * This is the smallest value in the list: 0x7f100000, which is 2131755008 in decimal. The
	 * largest, at the end, is 0x7f1004be, which is 2131755008 + 1214 = 2131756222. Every constant
	 * therefore lies between those two. All are positive ints about 15.7 million below
	 * Integer.MAX_VALUE (2147483647). A test such as id > 0 holds for each of them, and none needs
	 * widening to long.
	 */
	public final static int a_little = 0x7f100000;

	/**
	 * The value is copied into reading classes at compile time, so changing a literal here has no
	 * effect on callers that were already compiled until they are rebuilt too. Between a_little
	 * (0x7f100000) and a_lot (0x7f100001) the step is exactly one, because nothing sorts between
	 * the two names.
	 */
	public final static int a_lot = 0x7f100001;

	/**
	 * The abc_ entries start here and fill 27 consecutive slots, 0x7f100002 through 0x7f10001c,
	 * with no gap. They come after a_lot because '_' (0x5F) sorts before 'b' (0x62). That is also
	 * why both a_ names take the first two slots.
	 */
	public final static int abc_action_bar_home_description = 0x7f100002;

	public final static int abc_action_bar_up_description = 0x7f100003;

	public final static int abc_action_menu_overflow_description = 0x7f100004;

	public final static int abc_action_mode_done = 0x7f100005;

	public final static int abc_activity_chooser_view_see_all = 0x7f100006;

	public final static int abc_activitychooserview_choose_application = 0x7f100007;

	/**
	 * The _off and _on pair are adjacent: abc_capital_off is 0x7f100008 and abc_capital_on is
	 * 0x7f100009. Off comes first only because 'f' sorts before 'n'. The order of the values says
	 * nothing about which state is the default.
	 */
	public final static int abc_capital_off = 0x7f100008;

	public final static int abc_capital_on = 0x7f100009;

	public final static int abc_menu_alt_shortcut_label = 0x7f10000a;

	public final static int abc_menu_ctrl_shortcut_label = 0x7f10000b;

	public final static int abc_menu_delete_shortcut_label = 0x7f10000c;

	public final static int abc_menu_enter_shortcut_label = 0x7f10000d;

	public final static int abc_menu_function_shortcut_label = 0x7f10000e;

	public final static int abc_menu_meta_shortcut_label = 0x7f10000f;

	/**
	 * The hex digits carry here: abc_menu_meta_shortcut_label is 0x7f10000f (low half 15) and this
	 * one is 0x7f100010 (16). Two hex digits change, but the step is still +1. Compare IDs as
	 * ints, not by eye or by the length of their hex text.
	 */
	public final static int abc_menu_shift_shortcut_label = 0x7f100010;

	public final static int abc_menu_space_shortcut_label = 0x7f100011;

	public final static int abc_menu_sym_shortcut_label = 0x7f100012;

	public final static int abc_prepend_shortcut_label = 0x7f100013;

	public final static int abc_search_hint = 0x7f100014;

	public final static int abc_searchview_description_clear = 0x7f100015;

	public final static int abc_searchview_description_query = 0x7f100016;

	public final static int abc_searchview_description_search = 0x7f100017;

	public final static int abc_searchview_description_submit = 0x7f100018;

	public final static int abc_searchview_description_voice = 0x7f100019;

	public final static int abc_shareactionprovider_share_with = 0x7f10001a;

	public final static int abc_shareactionprovider_share_with_application = 0x7f10001b;

	public final static int abc_toolbar_collapse_description = 0x7f10001c;

	/**
	 * about_title is 0x7f10001d and about_title_en, on the next entry, is 0x7f10001e. Nothing
	 * sorts between a name and that name plus _en, so the _en variant sits one above its base. The
	 * same holds for app_name (0x7f100051) and app_name_en (0x7f100052). Code that reads the _en
	 * variant should name the field rather than compute base + 1. The +1 only holds while no other
	 * name sorts between the two.
	 */
	public final static int about_title = 0x7f10001d;

	public final static int about_title_en = 0x7f10001e;

	public final static int above_horizon = 0x7f10001f;

	public final static int accept = 0x7f100020;

	public final static int acquiring = 0x7f100021;

	public final static int action_na = 0x7f100022;

	public final static int add = 0x7f100023;

	/**
	 * add_alarm is 0x7f100025, two above add (0x7f100023). No constant here has 0x7f100024; it is
	 * the first of the 114 unused slots. Adding 1 to a known ID does not always give the next
	 * listed constant. Here add + 1 matches nothing, and add_alarm is add + 2.
	 */
	public final static int add_alarm = 0x7f100025;

	public final static int add_location = 0x7f100026;

	public final static int add_time_zone = 0x7f100027;

	public final static int after = 0x7f100028;

	public final static int ago = 0x7f100029;

	public final static int agree = 0x7f10002a;

	/**
	 * The alarm group runs from alarm (0x7f10002b) to alarms (0x7f100047) in 29 consecutive slots.
	 * 0x47 − 0x2b + 1 = 29, which equals the number of fields in this stretch, so no slot inside
	 * it is unused. alarms comes last because the shorter prefix alarm_ already covers every entry
	 * before it, and '_' sorts before 's'.
	 */
	public final static int alarm = 0x7f10002b;

	public final static int alarm_alert_alert_silenced = 0x7f10002c;

	public final static int alarm_alert_dismiss_text = 0x7f10002d;

	public final static int alarm_alert_snooze_set = 0x7f10002e;

	public final static int alarm_alert_snooze_text = 0x7f10002f;

	public final static int alarm_button_description = 0x7f100030;

	public final static int alarm_in_silent_mode_novibrate = 0x7f100031;

	public final static int alarm_in_silent_mode_summary = 0x7f100032;

	public final static int alarm_in_silent_mode_title = 0x7f100033;

	public final static int alarm_in_silent_mode_vibrate = 0x7f100034;

	public final static int alarm_klaxon_service_desc = 0x7f100035;

	public final static int alarm_list_title = 0x7f100036;

	public final static int alarm_missed_title = 0x7f100037;

	public final static int alarm_notify_snooze_label = 0x7f100038;

	public final static int alarm_notify_snooze_text = 0x7f100039;

	public final static int alarm_notify_text = 0x7f10003a;

	public final static int alarm_offset = 0x7f10003b;

	public final static int alarm_repeat = 0x7f10003c;

	public final static int alarm_snoozed_title = 0x7f10003d;

	public final static int alarm_sub_lapsed = 0x7f10003e;

	public final static int alarm_turns_screen_on_summary = 0x7f10003f;

	public final static int alarm_turns_screen_on_title = 0x7f100040;

	public final static int alarm_type = 0x7f100041;

	public final static int alarm_type_default = 0x7f100042;

	public final static int alarm_upcoming_title = 0x7f100043;

	public final static int alarm_vibrate = 0x7f100044;

	public final static int alarm_volume_summary = 0x7f100045;

	public final static int alarm_volume_title = 0x7f100046;

	public final static int alarms = 0x7f100047;

	public final static int alert = 0x7f100048;

	/**
	 * am (0x7f100049) and am_abbrev (0x7f10004a) are adjacent, as are pm (0x7f1001ef) and
	 * pm_abbrev (0x7f1001f0). The two pairs, however, are 0x1a6 (422) slots apart. Each ID has to
	 * be named directly; no fixed offset links the am pair to the pm pair.
	 */
	public final static int am = 0x7f100049;

	public final static int am_abbrev = 0x7f10004a;

	public final static int analog = 0x7f10004b;

	public final static int analog_clock_title = 0x7f10004c;

	public final static int analog_gadget = 0x7f10004d;

	public final static int app_alarm = 0x7f10004e;

	public final static int app_alarms = 0x7f10004f;

	public final static int app_download_url = 0x7f100050;

	public final static int app_name = 0x7f100051;

	public final static int app_name_en = 0x7f100052;

	/**
	 * app_title, app_title_free and app_title_pro take three consecutive slots, 0x7f100053,
	 * 0x7f100054 and 0x7f100055. The same +1 spacing between a _free name and its _pro name recurs
	 * several times below. It comes from sorting, so in each pair pro = free + 1 only as listed.
	 */
	public final static int app_title = 0x7f100053;

	public final static int app_title_free = 0x7f100054;

	public final static int app_title_pro = 0x7f100055;

	public final static int app_web_address = 0x7f100056;

	public final static int appbar_scrolling_view_behavior = 0x7f100057;

	public final static int applying_clouds = 0x7f100058;

	public final static int applying_ice = 0x7f100059;

	public final static int applying_shadow = 0x7f10005a;

	public final static int ar_long_name = 0x7f10005b;

	public final static int ar_rationale_both = 0x7f10005c;

	public final static int ar_rationale_camera = 0x7f10005d;

	public final static int ar_rationale_location = 0x7f10005e;

	public final static int ar_short_name = 0x7f10005f;

	public final static int are_you_sure = 0x7f100060;

	public final static int auto_silence_never = 0x7f100061;

	public final static int auto_silence_title = 0x7f100062;

	public final static int automatic = 0x7f100063;

	public final static int back_btn_hint = 0x7f100064;

	/**
	 * This value is 0x7f100066, one slot past back_btn_hint at 0x7f100064. Slot 0x7f100065 holds
	 * no constant here, so a loop from one known ID to another can land on a value this class does
	 * not define.
	 */
	public final static int battery_charging_level = 0x7f100066;

	public final static int bearing = 0x7f100067;

	public final static int before = 0x7f100068;

	public final static int before_now = 0x7f100069;

	public final static int below_horizon = 0x7f10006a;

	public final static int black_moon = 0x7f10006b;

	public final static int blank_location_warning = 0x7f10006c;

	public final static int blank_zone_warning = 0x7f10006d;

	public final static int blue_moon = 0x7f10006e;

	public final static int bottom_sheet_behavior = 0x7f10006f;

	public final static int buy = 0x7f100070;

	public final static int buy_intent = 0x7f100071;

	public final static int by_name = 0x7f100072;

	public final static int calibration_message = 0x7f100073;

	public final static int camera_paused = 0x7f100074;

	public final static int camera_view_disclaimer = 0x7f100075;

	public final static int cancel = 0x7f100076;

	public final static int cant_connect_to_camera = 0x7f100077;

	public final static int cant_create = 0x7f100078;

	public final static int cant_display_globe = 0x7f100079;

	public final static int cant_display_map = 0x7f10007a;

	public final static int cant_find_zone = 0x7f10007b;

	public final static int cant_geocode = 0x7f10007c;

	public final static int cant_get_location = 0x7f10007d;

	public final static int cant_load_purchase_items = 0x7f10007e;

	public final static int cant_open_app = 0x7f10007f;

	public final static int cant_open_lwp_picker = 0x7f100080;

	public final static int cant_open_settings = 0x7f100081;

	public final static int cant_save_location = 0x7f100082;

	public final static int cant_save_widget = 0x7f100083;

	public final static int cant_send_log = 0x7f100084;

	public final static int cant_uninstall = 0x7f100085;

	public final static int caution = 0x7f100086;

	public final static int changelog_header = 0x7f100087;

	public final static int changelog_url = 0x7f100088;

	public final static int changelog_versionName = 0x7f100089;

	public final static int channel_name = 0x7f10008a;

	public final static int character_counter_content_description = 0x7f10008b;

	public final static int character_counter_pattern = 0x7f10008c;

	public final static int check_network = 0x7f10008d;

	/**
	 * clock is 0x7f10008f, two above check_network (0x7f10008d), so slot 0x7f10008e is unused. The
	 * clock entries that follow run without a gap up to clock_title_pro at 0x7f100096.
	 */
	public final static int clock = 0x7f10008f;

	public final static int clock_instructions = 0x7f100090;

	public final static int clock_title = 0x7f100091;

	public final static int clock_title_external = 0x7f100092;

	/**
	 * clock_title_external_free (0x7f100093) comes before clock_title_free (0x7f100095) because
	 * 'e' sorts before 'f'. The order is by characters, not by any grouping of the names.
	 * clock_title_external_pro (0x7f100094) therefore falls between the two free variants.
	 */
	public final static int clock_title_external_free = 0x7f100093;

	public final static int clock_title_external_pro = 0x7f100094;

	public final static int clock_title_free = 0x7f100095;

	public final static int clock_title_pro = 0x7f100096;

	public final static int close = 0x7f100097;

	public final static int colon = 0x7f100098;

	public final static int comment_msg = 0x7f100099;

	public final static int comment_msg_amazon = 0x7f10009a;

	public final static int comment_msg_google = 0x7f10009b;

	public final static int comment_no = 0x7f10009c;

	public final static int comment_title = 0x7f10009d;

	public final static int comment_yes = 0x7f10009e;

	/**
	 * The common_ entries fill 18 consecutive slots from 0x7f10009f to 0x7f1000b0, with no gap.
	 * The count matches 0xb0 − 0x9f + 1 = 18, so the block contains no unused value.
	 */
	public final static int common_google_play_services_enable_button = 0x7f10009f;

	public final static int common_google_play_services_enable_text = 0x7f1000a0;

	public final static int common_google_play_services_enable_title = 0x7f1000a1;

	public final static int common_google_play_services_install_button = 0x7f1000a2;

	public final static int common_google_play_services_install_text = 0x7f1000a3;

	public final static int common_google_play_services_install_title = 0x7f1000a4;

	public final static int common_google_play_services_notification_channel_name = 0x7f1000a5;

	public final static int common_google_play_services_notification_ticker = 0x7f1000a6;

	public final static int common_google_play_services_unknown_issue = 0x7f1000a7;

	public final static int common_google_play_services_unsupported_text = 0x7f1000a8;

	public final static int common_google_play_services_update_button = 0x7f1000a9;

	public final static int common_google_play_services_update_text = 0x7f1000aa;

	public final static int common_google_play_services_update_title = 0x7f1000ab;

	public final static int common_google_play_services_updating_text = 0x7f1000ac;

	public final static int common_google_play_services_wear_update_text = 0x7f1000ad;

	public final static int common_open_on_phone = 0x7f1000ae;

	public final static int common_signin_button_text = 0x7f1000af;

	public final static int common_signin_button_text_long = 0x7f1000b0;

	public final static int compass = 0x7f1000b1;

	public final static int compass_title = 0x7f1000b2;

	public final static int compass_warning_text = 0x7f1000b3;

	public final static int compose_above_here = 0x7f1000b4;

	/**
	 * conflict_option_0 is 0x7f1000b5 and conflict_option_1 is 0x7f1000b6. An index i of 0 or 1
	 * maps to conflict_option_0 + i here. For example, i = 1 gives 0x7f1000b6. The mapping holds
	 * only for these two suffixes; a third suffix would not follow from this arithmetic.
	 */
	public final static int conflict_option_0 = 0x7f1000b5;

	public final static int conflict_option_1 = 0x7f1000b6;

	public final static int contact = 0x7f1000b7;

	public final static int control_set_alarm = 0x7f1000b8;

	public final static int control_set_alarm_with_existing = 0x7f1000b9;

	public final static int copy = 0x7f1000ba;

	public final static int copyrights = 0x7f1000bc;

	public final static int creating_shadow = 0x7f1000bd;

	public final static int currently = 0x7f1000be;

	public final static int currently_name = 0x7f1000bf;

	/**
	 * The date entries from here down to date_title run in eight consecutive slots, 0x7f1000c0 to
	 * 0x7f1000c7. Character order puts date_format_both, date_format_date and date_format_dow
	 * together, ahead of date_label.
	 */
	public final static int date = 0x7f1000c0;

	public final static int date_format_both = 0x7f1000c1;

	public final static int date_format_date = 0x7f1000c2;

	public final static int date_format_dow = 0x7f1000c3;

	public final static int date_label = 0x7f1000c4;

	public final static int date_time = 0x7f1000c5;

	public final static int date_time_title = 0x7f1000c6;

	public final static int date_title = 0x7f1000c7;

	public final static int dawn = 0x7f1000c8;

	public final static int day = 0x7f1000c9;

	public final static int day_abbrev = 0x7f1000ca;

	public final static int day_concat = 0x7f1000cb;

	public final static int day_length = 0x7f1000cc;

	public final static int days = 0x7f1000cd;

	public final static int deactivate = 0x7f1000ce;

	public final static int decimal_degrees = 0x7f1000cf;

	public final static int declination_is = 0x7f1000d0;

	public final static int default_label = 0x7f1000d1;

	public final static int default_ringtone_setting_title = 0x7f1000d2;

	/**
	 * delete is 0x7f1000d4, two above default_ringtone_setting_title (0x7f1000d2), so slot
	 * 0x7f1000d3 is unused. The delete_ entries that follow run without a gap to delete_zone_title
	 * at 0x7f1000db.
	 */
	public final static int delete = 0x7f1000d4;

	public final static int delete_alarm = 0x7f1000d5;

	public final static int delete_alarm_confirm = 0x7f1000d6;

	public final static int delete_alarm_confo = 0x7f1000d7;

	public final static int delete_multi_alarm_confo = 0x7f1000d8;

	public final static int delete_multi_zone_confo = 0x7f1000d9;

	public final static int delete_zone_confo = 0x7f1000da;

	public final static int delete_zone_title = 0x7f1000db;

	public final static int denied = 0x7f1000dc;

	public final static int deny = 0x7f1000dd;

	public final static int desk_clock_button_description = 0x7f1000de;

	public final static int dev_email_address = 0x7f1000df;

	/**
	 * digital is 0x7f1000e1, two above the entry before it at 0x7f1000df, so slot 0x7f1000e0 is
	 * unused. That is the sixth unused slot counting from the top of the list.
	 */
	public final static int digital = 0x7f1000e1;

	public final static int digital_time = 0x7f1000e2;

	public final static int disable_alarm = 0x7f1000e3;

	public final static int disabled_in_system = 0x7f1000e4;

	public final static int dismiss = 0x7f1000e5;

	public final static int dismiss_alarm = 0x7f1000e6;

	public final static int dismiss_all = 0x7f1000e7;

	public final static int dismiss_multi_message = 0x7f1000e8;

	public final static int dismiss_single_message = 0x7f1000e9;

	public final static int dismiss_single_title = 0x7f1000ea;

	/**
	 * distance_unit_auto, distance_unit_km and distance_unit_miles take three consecutive slots,
	 * 0x7f1000eb to 0x7f1000ed. Their order is alphabetical. A chooser that needs another order
	 * must list the constants explicitly rather than sort them by value.
	 */
	public final static int distance_unit_auto = 0x7f1000eb;

	public final static int distance_unit_km = 0x7f1000ec;

	public final static int distance_unit_miles = 0x7f1000ed;

	public final static int done = 0x7f1000ee;

	public final static int download_failed = 0x7f1000ef;

	public final static int downloading_basemap = 0x7f1000f0;

	public final static int downloading_citylights = 0x7f1000f1;

	public final static int downloading_clouds = 0x7f1000f2;

	public final static int downloading_ice = 0x7f1000f3;

	/**
	 * The dst_ group has seven entries in consecutive slots, dst_active 0x7f1000f4 through
	 * dst_starts 0x7f1000fa. dst_ends comes before dst_format and dst_starts comes after dst_none
	 * purely by character order.
	 */
	public final static int dst_active = 0x7f1000f4;

	public final static int dst_ends = 0x7f1000f5;

	public final static int dst_format = 0x7f1000f6;

	public final static int dst_inactive = 0x7f1000f7;

	public final static int dst_name = 0x7f1000f8;

	public final static int dst_none = 0x7f1000f9;

	public final static int dst_starts = 0x7f1000fa;

	public final static int dusk = 0x7f1000fb;

	public final static int earlier = 0x7f1000fc;

	public final static int earlier_short = 0x7f1000fd;

	public final static int east = 0x7f1000fe;

	/**
	 * The carry crosses a hex digit here: east_abbrev is 0x7f1000ff and eastnortheast_abbrev, on
	 * the next entry, is 0x7f100100. The step is +1 although three digits of the low half change.
	 */
	public final static int east_abbrev = 0x7f1000ff;

	public final static int eastnortheast_abbrev = 0x7f100100;

	public final static int eastsoutheast_abbrev = 0x7f100101;

	public final static int eclipse = 0x7f100102;

	public final static int eclipses = 0x7f100103;

	public final static int edit = 0x7f100104;

	public final static int edit_time_zone = 0x7f100105;

	public final static int email = 0x7f100106;

	public final static int enable_alarm = 0x7f100107;

	public final static int ends_in = 0x7f100108;

	public final static int error = 0x7f100109;

	public final static int every_day = 0x7f10010a;

	public final static int expand_button_title = 0x7f10010b;

	public final static int fab_transformation_scrim_behavior = 0x7f10010c;

	public final static int fab_transformation_sheet_behavior = 0x7f10010d;

	public final static int facebook_url = 0x7f10010e;

	/**
	 * find_accel_text is 0x7f100112, four above the entry just before it at 0x7f10010e. The three
	 * slots 0x7f10010f to 0x7f100111 hold no constant here. The next entry, first_quarter, at
	 * 0x7f100114, skips one more slot.
	 */
	public final static int find_accel_text = 0x7f100112;

	public final static int first_quarter = 0x7f100114;

	/**
	 * format_12_hour (0x7f100115) and format_24_hour (0x7f100116) are adjacent because their names
	 * differ at one digit and '1' sorts before '2'. The values carry no hour count; they are only
	 * distinct IDs.
	 */
	public final static int format_12_hour = 0x7f100115;

	public final static int format_24_hour = 0x7f100116;

	public final static int format_dow = 0x7f100117;

	public final static int format_dow_abbrev = 0x7f100118;

	public final static int format_widget_date = 0x7f100119;

	public final static int from_now = 0x7f10011a;

	public final static int full = 0x7f10011b;

	public final static int full_moon = 0x7f10011c;

	public final static int full_wday_month_day_no_year = 0x7f10011d;

	public final static int gallery_button_description = 0x7f10011e;

	/**
	 * generating_imagery is 0x7f100120, two above gallery_button_description at 0x7f10011e, so
	 * slot 0x7f10011f is unused.
	 */
	public final static int generating_imagery = 0x7f100120;

	public final static int geocentric = 0x7f100121;

	public final static int geocode_fail = 0x7f100122;

	public final static int geocode_hint = 0x7f100123;

	public final static int geocode_multiple = 0x7f100124;

	public final static int geocoding = 0x7f100125;

	public final static int globe = 0x7f100126;

	public final static int globe_finished_loading = 0x7f100127;

	public final static int globe_still_loading = 0x7f100128;

	public final static int globe_title = 0x7f100129;

	public final static int globe_title_external = 0x7f10012a;

	public final static int globe_title_external_free = 0x7f10012b;

	public final static int globe_title_external_pro = 0x7f10012c;

	public final static int globe_wallpaper_descr = 0x7f10012d;

	public final static int go_to = 0x7f10012e;

	/**
	 * This value is 0x7f100133, five above go_to at 0x7f10012e. The four slots 0x7f10012f to
	 * 0x7f100132 have no constant here. That is the widest unused stretch so far down the list.
	 */
	public final static int googleplus_url = 0x7f100133;

	public final static int gps_only = 0x7f100134;

	public final static int have_you_tried = 0x7f100135;

	public final static int help = 0x7f100136;

	public final static int help_title = 0x7f100137;

	public final static int hide_bottom_view_on_scroll_behavior = 0x7f100138;

	public final static int hide_clock = 0x7f100139;

	public final static int home_button_description = 0x7f10013a;

	public final static int hour = 0x7f10013b;

	public final static int hour_abbrev = 0x7f10013c;

	public final static int hours = 0x7f10013d;

	public final static int iab_fail = 0x7f10013e;

	/**
	 * in is not a Java reserved word, so it is legal as a field name, as are set, zone and the
	 * other short names here. Reserved words such as int or default could not be used as names,
	 * which is why none of them appear bare.
	 */
	public final static int in = 0x7f10013f;

	public final static int in_local = 0x7f100140;

	public final static int in_map_queue = 0x7f100141;

	public final static int in_name = 0x7f100142;

	/**
	 * install (0x7f100143) follows in_local, in_map_queue and in_name (0x7f100140 to 0x7f100142)
	 * because '_' (0x5F) sorts before 's' (0x73). So every in_ name precedes install even though
	 * install reads as a single word.
	 */
	public final static int install = 0x7f100143;

	public final static int install_lwp_action = 0x7f100144;

	public final static int install_lwp_other = 0x7f100145;

	public final static int install_wallpaper = 0x7f100146;

	public final static int invalid_coord = 0x7f100147;

	public final static int invalid_coords = 0x7f100148;

	public final static int invalid_date_time = 0x7f100149;

	public final static int item_code_live_layers = 0x7f10014a;

	public final static int item_list = 0x7f10014b;

	public final static int joda_time_android_date_time = 0x7f10014c;

	public final static int joda_time_android_preposition_for_date = 0x7f10014d;

	public final static int joda_time_android_preposition_for_time = 0x7f10014e;

	public final static int joda_time_android_relative_time = 0x7f10014f;

	public final static int label = 0x7f100150;

	public final static int last = 0x7f100151;

	public final static int last_quarter = 0x7f100152;

	public final static int later = 0x7f100153;

	public final static int later_short = 0x7f100154;

	public final static int layers = 0x7f100155;

	public final static int license_content_error = 0x7f100156;

	public final static int license_is_loading = 0x7f100157;

	public final static int license_list_is_loading = 0x7f100158;

	/**
	 * The loading entries fill 12 consecutive slots, 0x7f100159 to 0x7f100164. loading_ellipses
	 * falls between loading_clouds and loading_globe only by character order.
	 */
	public final static int loading = 0x7f100159;

	public final static int loading_basemap = 0x7f10015a;

	public final static int loading_citylights = 0x7f10015b;

	public final static int loading_clouds = 0x7f10015c;

	public final static int loading_ellipses = 0x7f10015d;

	public final static int loading_globe = 0x7f10015e;

	public final static int loading_ice = 0x7f10015f;

	public final static int loading_map = 0x7f100160;

	public final static int loading_purchase_items = 0x7f100161;

	public final static int loading_ringtone = 0x7f100162;

	public final static int loading_sea_surface = 0x7f100163;

	public final static int loading_shadow = 0x7f100164;

	public final static int local = 0x7f100165;

	public final static int local_time = 0x7f100166;

	public final static int local_time_is = 0x7f100167;

	public final static int local_tz_version_title = 0x7f100168;

	public final static int locating = 0x7f100169;

	/**
	 * location is 0x7f10016a, and the location_ names follow up to location_settings_title at
	 * 0x7f100172 with no gap. location is shorter than each of its _-suffixed relatives, so it
	 * comes before all of them.
	 */
	public final static int location = 0x7f10016a;

	public final static int location_denied = 0x7f10016b;

	public final static int location_limit_reached = 0x7f10016c;

	public final static int location_mode_high_accuracy_description = 0x7f10016d;

	public final static int location_na = 0x7f10016e;

	public final static int location_rationale = 0x7f10016f;

	public final static int location_rationale_default = 0x7f100170;

	public final static int location_rationale_time = 0x7f100171;

	public final static int location_settings_title = 0x7f100172;

	public final static int log_subdir = 0x7f100173;

	public final static int longer = 0x7f100174;

	public final static int lookup = 0x7f100175;

	public final static int lunar_nadir = 0x7f100176;

	public final static int lunar_transit = 0x7f100177;

	public final static int lwp_author = 0x7f100178;

	public final static int lwp_context_descr = 0x7f100179;

	public final static int lwp_disabled = 0x7f10017a;

	public final static int lwp_globe_context_uri = 0x7f10017b;

	public final static int lwp_map_context_uri = 0x7f10017c;

	public final static int manage = 0x7f10017d;

	public final static int manage_subs = 0x7f10017e;

	public final static int map = 0x7f10017f;

	public final static int map_tile_name = 0x7f100180;

	public final static int map_title = 0x7f100181;

	public final static int map_title_external = 0x7f100182;

	public final static int map_title_external_free = 0x7f100183;

	public final static int map_title_external_pro = 0x7f100184;

	public final static int map_wallpaper_descr = 0x7f100185;

	public final static int maximum_eclipse = 0x7f100186;

	/**
	 * The menu group starts with menu at 0x7f100187. The menu_ entries follow without a gap
	 * through menu_style at 0x7f100191. menu_item_dock_settings lands between menu_fullscreen and
	 * menu_location by character order.
	 */
	public final static int menu = 0x7f100187;

	public final static int menu_clock_mode = 0x7f100188;

	public final static int menu_compass_mode = 0x7f100189;

	public final static int menu_date = 0x7f10018a;

	public final static int menu_desk_clock = 0x7f10018b;

	public final static int menu_edit_alarm = 0x7f10018c;

	public final static int menu_find_moon = 0x7f10018d;

	public final static int menu_fullscreen = 0x7f10018e;

	public final static int menu_item_dock_settings = 0x7f10018f;

	public final static int menu_location = 0x7f100190;

	public final static int menu_style = 0x7f100191;

	public final static int midnight = 0x7f100192;

	public final static int midnight_abbrev = 0x7f100193;

	public final static int minute = 0x7f100194;

	public final static int minute_abbrev = 0x7f100195;

	public final static int minutes = 0x7f100196;

	/**
	 * The moon names fill 12 consecutive slots, from moon (0x7f100197) to moonset (0x7f1001a2).
	 * moon_set (0x7f10019f) and moonset (0x7f1001a2) are different constants three slots apart.
	 * Every moon_ name sorts before moonrise because '_' is below 'r'. Code must not treat the two
	 * spellings as one ID.
	 */
	public final static int moon = 0x7f100197;

	public final static int moon_age_label = 0x7f100198;

	public final static int moon_currently = 0x7f100199;

	public final static int moon_phase = 0x7f10019a;

	public final static int moon_rise = 0x7f10019b;

	public final static int moon_rise_and_set = 0x7f10019c;

	public final static int moon_rise_time = 0x7f10019d;

	public final static int moon_sentence = 0x7f10019e;

	public final static int moon_set = 0x7f10019f;

	public final static int moon_set_time = 0x7f1001a0;

	public final static int moonrise = 0x7f1001a1;

	public final static int moonset = 0x7f1001a2;

	public final static int more = 0x7f1001a3;

	public final static int more_soon = 0x7f1001a4;

	public final static int mtrl_chip_close_icon_content_description = 0x7f1001a5;

	public final static int music_button_description = 0x7f1001a6;

	public final static int my_location = 0x7f1001a7;

	public final static int nbsp = 0x7f1001a8;

	public final static int never = 0x7f1001a9;

	/**
	 * new_moon is 0x7f1001aa, while first_quarter is 0x7f100114, full_moon 0x7f10011c,
	 * last_quarter 0x7f100152, waning_crescent 0x7f10038d and waxing_crescent 0x7f100392. Value
	 * order follows the names, not any cycle the names suggest. A sequence that needs these in a
	 * set order has to list them one by one.
	 */
	public final static int new_moon = 0x7f1001aa;

	public final static int next = 0x7f1001ab;

	public final static int night_length = 0x7f1001ac;

	public final static int nightmode_button_description = 0x7f1001ad;

	public final static int no = 0x7f1001ae;

	public final static int no_future_clouds = 0x7f1001af;

	public final static int no_licenses_available = 0x7f1001b0;

	public final static int no_location = 0x7f1001b1;

	public final static int no_location_action = 0x7f1001b2;

	public final static int no_locations = 0x7f1001b3;

	public final static int no_market = 0x7f1001b4;

	public final static int no_market_amazon = 0x7f1001b5;

	public final static int no_market_google = 0x7f1001b6;

	public final static int no_settings = 0x7f1001b7;

	public final static int no_upgrades = 0x7f1001b8;

	public final static int none = 0x7f1001b9;

	public final static int noon = 0x7f1001ba;

	public final static int noon_abbrev = 0x7f1001bb;

	public final static int north = 0x7f1001bc;

	public final static int north_abbrev = 0x7f1001bd;

	/**
	 * northeast_abbrev is 0x7f1001be and northnortheast_abbrev is 0x7f1001bf. In value order,
	 * north_abbrev, northeast_abbrev and northnortheast_abbrev come in that sequence because 'e'
	 * sorts before 'n'. An array indexed by compass sector must therefore be built from the names,
	 * not by walking values upward from north_abbrev.
	 */
	public final static int northeast_abbrev = 0x7f1001be;

	public final static int northnortheast_abbrev = 0x7f1001bf;

	public final static int northnorthwest_abbrev = 0x7f1001c0;

	public final static int northwest_abbrev = 0x7f1001c1;

	public final static int not_again = 0x7f1001c2;

	public final static int not_now = 0x7f1001c3;

	public final static int not_set = 0x7f1001c4;

	public final static int not_supported_by_launcher = 0x7f1001c5;

	public final static int notice = 0x7f1001c6;

	public final static int notif_channel_other_title = 0x7f1001c7;

	public final static int notifications = 0x7f1001c8;

	public final static int now = 0x7f1001c9;

	/**
	 * ok (0x7f1001ca) and ok_got_it (0x7f1001cb) are adjacent. The shorter name always comes first
	 * when one name is a prefix of another and the rest begins with '_', as it does here.
	 */
	public final static int ok = 0x7f1001ca;

	public final static int ok_got_it = 0x7f1001cb;

	public final static int optional = 0x7f1001cc;

	public final static int oss_license_title = 0x7f1001cd;

	public final static int oss_licenses = 0x7f1001ce;

	public final static int other_location = 0x7f1001cf;

	public final static int parentheses = 0x7f1001d0;

	public final static int partial = 0x7f1001d1;

	/**
	 * partial (0x7f1001d1), partial_eclipse (0x7f1001d2) and partial_lunar_eclipse (0x7f1001d3)
	 * sit in a row. The same pattern recurs for total at 0x7f100374 to 0x7f100376, so each pair of
	 * name families is spaced by one within itself. The two families are not a fixed distance
	 * apart.
	 */
	public final static int partial_eclipse = 0x7f1001d2;

	public final static int partial_lunar_eclipse = 0x7f1001d3;

	public final static int password = 0x7f1001d4;

	public final static int password_toggle_content_description = 0x7f1001d5;

	public final static int path_password_eye = 0x7f1001d6;

	public final static int path_password_eye_mask_strike_through = 0x7f1001d7;

	public final static int path_password_eye_mask_visible = 0x7f1001d8;

	public final static int path_password_strike_through = 0x7f1001d9;

	public final static int payload_key = 0x7f1001da;

	public final static int penumbral = 0x7f1001db;

	public final static int penumbral_eclipse = 0x7f1001dc;

	/**
	 * percentage is 0x7f1001dd and percentage_with_tenths is 0x7f1001de. These are two separate
	 * IDs; neither value encodes the precision.
	 */
	public final static int percentage = 0x7f1001dd;

	public final static int percentage_with_tenths = 0x7f1001de;

	public final static int permission_settings_extra = 0x7f1001df;

	public final static int permissions = 0x7f1001e0;

	public final static int pitch_ad_free = 0x7f1001e1;

	public final static int pitch_alarms = 0x7f1001e2;

	/**
	 * pitch_from_10 (0x7f1001e3) sorts before pitch_from_5 (0x7f1001e4) because text comparison
	 * sees '1' before '5', not 10 after 5. pitch_locations_10 and pitch_locations_5 (0x7f1001e7,
	 * 0x7f1001e8) follow the same rule.
	 */
	public final static int pitch_from_10 = 0x7f1001e3;

	public final static int pitch_from_5 = 0x7f1001e4;

	public final static int pitch_from_pro = 0x7f1001e5;

	public final static int pitch_live_layers = 0x7f1001e6;

	public final static int pitch_locations_10 = 0x7f1001e7;

	public final static int pitch_locations_5 = 0x7f1001e8;

	public final static int pitch_locations_unlimited = 0x7f1001e9;

	public final static int place = 0x7f1001ea;

	public final static int place_hint = 0x7f1001eb;

	public final static int please_enter_city = 0x7f1001ec;

	public final static int please_select_action = 0x7f1001ed;

	public final static int please_wait = 0x7f1001ee;

	public final static int pm = 0x7f1001ef;

	public final static int pm_abbrev = 0x7f1001f0;

	/**
	 * The pref_ group starts here: 206 entries from 0x7f1001f1 to 0x7f100314, a span of 292 slots.
	 * 86 of those slots have no constant here, which is most of the 114 unused slots in the list.
	 */
	public final static int pref_about_title = 0x7f1001f1;

	public final static int pref_alarm_notification_summary = 0x7f1001f2;

	public final static int pref_alarm_notification_title = 0x7f1001f3;

	public final static int pref_alarm_title = 0x7f1001f4;

	/**
	 * pref_ambient_title is 0x7f1001f6, two above pref_alarm_title at 0x7f1001f4. Slot 0x7f1001f5
	 * is the first unused slot inside the pref_ range.
	 */
	public final static int pref_ambient_title = 0x7f1001f6;

	public final static int pref_analytics_summary = 0x7f1001f7;

	public final static int pref_app_version_title = 0x7f1001f8;

	public final static int pref_ar_title = 0x7f1001f9;

	public final static int pref_background_title = 0x7f1001fa;

	/**
	 * pref_build_id_title is 0x7f1001fc, and the entry before it is 0x7f1001fa. Slot 0x7f1001fb is
	 * unused.
	 */
	public final static int pref_build_id_title = 0x7f1001fc;

	public final static int pref_camera_az_el_title = 0x7f1001fd;

	public final static int pref_category_alarms = 0x7f1001fe;

	public final static int pref_category_background_layers = 0x7f1001ff;

	public final static int pref_category_camera = 0x7f100200;

	public final static int pref_category_clock = 0x7f100201;

	public final static int pref_category_general = 0x7f100202;

	public final static int pref_category_globe = 0x7f100203;

	public final static int pref_category_map = 0x7f100204;

	public final static int pref_category_rotation = 0x7f100205;

	public final static int pref_category_surface_layers = 0x7f100206;

	public final static int pref_center_title = 0x7f100207;

	public final static int pref_citylights_summary = 0x7f100208;

	public final static int pref_citylights_title = 0x7f100209;

	/**
	 * This value is 0x7f100211, eight above pref_citylights_title (0x7f100209). The seven slots
	 * 0x7f10020a to 0x7f100210 hold no constant here.
	 */
	public final static int pref_clock_option_disclaimer = 0x7f100211;

	public final static int pref_clock_orientation_default = 0x7f100212;

	public final static int pref_clock_orientation_dialog_title = 0x7f100213;

	public final static int pref_clock_orientation_summary = 0x7f100214;

	public final static int pref_clock_orientation_title = 0x7f100215;

	/**
	 * pref_clock_style_default is 0x7f100217, two above pref_clock_orientation_title at
	 * 0x7f100215. Slot 0x7f100216 is unused.
	 */
	public final static int pref_clock_style_default = 0x7f100217;

	public final static int pref_clock_style_dialog_title = 0x7f100218;

	public final static int pref_clock_style_title = 0x7f100219;

	public final static int pref_clock_title = 0x7f10021a;

	public final static int pref_clocktype_dialog_title = 0x7f10021b;

	public final static int pref_clocktype_summary = 0x7f10021c;

	public final static int pref_clocktype_title = 0x7f10021d;

	public final static int pref_clouds_summary = 0x7f10021e;

	public final static int pref_clouds_title = 0x7f10021f;

	/**
	 * pref_compass_baseline_default is 0x7f100224, five above pref_clouds_title at 0x7f10021f. The
	 * four slots 0x7f100220 to 0x7f100223 are unused.
	 */
	public final static int pref_compass_baseline_default = 0x7f100224;

	public final static int pref_compass_baseline_title = 0x7f100225;

	public final static int pref_complication = 0x7f100226;

	public final static int pref_cpu_title = 0x7f100227;

	/**
	 * pref_dark_ambient_summary is 0x7f10022c, five above pref_cpu_title at 0x7f100227. That
	 * leaves another four-slot stretch, 0x7f100228 to 0x7f10022b.
	 */
	public final static int pref_dark_ambient_summary = 0x7f10022c;

	public final static int pref_dark_ambient_title = 0x7f10022d;

	public final static int pref_data_download_never = 0x7f10022e;

	public final static int pref_data_download_title = 0x7f10022f;

	public final static int pref_data_download_warning = 0x7f100230;

	public final static int pref_date_display_default = 0x7f100231;

	/**
	 * pref_date_title is 0x7f100233 and pref_dawn_dusk_alt_default is 0x7f100235. With
	 * pref_date_display_default at 0x7f100231, two single slots, 0x232 and 0x234, are skipped in
	 * quick succession.
	 */
	public final static int pref_date_title = 0x7f100233;

	public final static int pref_dawn_dusk_alt_default = 0x7f100235;

	public final static int pref_dawn_dusk_alt_dialog_title = 0x7f100236;

	public final static int pref_dawn_dusk_alt_title = 0x7f100237;

	/**
	 * pref_day_gradient_title is 0x7f10023b, four above pref_dawn_dusk_alt_title at 0x7f100237.
	 * Three slots, 0x7f100238 to 0x7f10023a, have no constant here.
	 */
	public final static int pref_day_gradient_title = 0x7f10023b;

	public final static int pref_day_title = 0x7f10023c;

	public final static int pref_debug_title = 0x7f10023d;

	public final static int pref_default_activity_default = 0x7f10023e;

	public final static int pref_default_activity_title = 0x7f10023f;

	public final static int pref_device_name_title = 0x7f100240;

	public final static int pref_distance_unit_title = 0x7f100241;

	public final static int pref_doubletap_title = 0x7f100242;

	public final static int pref_email_dev_title = 0x7f100243;

	public final static int pref_enable_logging_summary = 0x7f100244;

	public final static int pref_enable_logging_title = 0x7f100245;

	public final static int pref_extra_data_default = 0x7f100246;

	public final static int pref_extra_data_title = 0x7f100247;

	public final static int pref_facebook_summary = 0x7f100248;

	public final static int pref_facebook_title = 0x7f100249;

	/**
	 * The pref_globe_ entries fill 35 consecutive slots, 0x7f10024a to 0x7f10026c, with no gap.
	 * 0x26c − 0x24a + 1 = 35, which matches the fields listed down to pref_globe_zoom_in_title.
	 */
	public final static int pref_globe_accel_na = 0x7f10024a;

	public final static int pref_globe_accel_summary = 0x7f10024b;

	public final static int pref_globe_accel_title = 0x7f10024c;

	public final static int pref_globe_atmo_title = 0x7f10024d;

	public final static int pref_globe_auto_rotation_summary = 0x7f10024e;

	public final static int pref_globe_auto_rotation_title = 0x7f10024f;

	public final static int pref_globe_center_default = 0x7f100250;

	public final static int pref_globe_citylights_summary = 0x7f100251;

	public final static int pref_globe_citylights_title = 0x7f100252;

	public final static int pref_globe_clouds_summary = 0x7f100253;

	public final static int pref_globe_clouds_title = 0x7f100254;

	public final static int pref_globe_day_title = 0x7f100255;

	public final static int pref_globe_ew_summary = 0x7f100256;

	public final static int pref_globe_ew_title = 0x7f100257;

	public final static int pref_globe_gyro_summary = 0x7f100258;

	public final static int pref_globe_gyro_title = 0x7f100259;

	public final static int pref_globe_ice_summary = 0x7f10025a;

	public final static int pref_globe_ice_title = 0x7f10025b;

	public final static int pref_globe_lwp_rotation_summary = 0x7f10025c;

	public final static int pref_globe_lwp_rotation_title = 0x7f10025d;

	public final static int pref_globe_moon_title = 0x7f10025e;

	public final static int pref_globe_multitouch_title = 0x7f10025f;

	public final static int pref_globe_ns_summary = 0x7f100260;

	public final static int pref_globe_ns_title = 0x7f100261;

	public final static int pref_globe_orientation_default = 0x7f100262;

	public final static int pref_globe_orientation_summary = 0x7f100263;

	public final static int pref_globe_orientation_title = 0x7f100264;

	public final static int pref_globe_shadow_summary = 0x7f100265;

	public final static int pref_globe_shadow_title = 0x7f100266;

	public final static int pref_globe_stars_title = 0x7f100267;

	public final static int pref_globe_sun_title = 0x7f100268;

	public final static int pref_globe_title = 0x7f100269;

	public final static int pref_globe_wallpaper_summary = 0x7f10026a;

	public final static int pref_globe_wallpaper_title = 0x7f10026b;

	public final static int pref_globe_zoom_in_title = 0x7f10026c;

	public final static int pref_googleplus_summary = 0x7f10026d;

	public final static int pref_googleplus_title = 0x7f10026e;

	public final static int pref_heap_title = 0x7f10026f;

	public final static int pref_hide_calibration_summary = 0x7f100270;

	public final static int pref_hide_calibration_title = 0x7f100271;

	public final static int pref_home_panel_default = 0x7f100272;

	public final static int pref_home_panel_title = 0x7f100273;

	public final static int pref_ice_summary = 0x7f100274;

	public final static int pref_ice_title = 0x7f100275;

	/**
	 * pref_interval_default is 0x7f100278, three above pref_ice_title at 0x7f100275. Slots
	 * 0x7f100276 and 0x7f100277 are unused.
	 */
	public final static int pref_interval_default = 0x7f100278;

	public final static int pref_interval_dialog = 0x7f100279;

	public final static int pref_interval_summary = 0x7f10027a;

	public final static int pref_interval_title = 0x7f10027b;

	/**
	 * This value is 0x7f100287, twelve above pref_interval_title at 0x7f10027b. The eleven slots
	 * 0x7f10027c to 0x7f100286 have no constant here, the second-widest unused stretch in the
	 * list.
	 */
	public final static int pref_labels_title = 0x7f100287;

	/**
	 * pref_latitude_title is 0x7f10028a and pref_labels_title is 0x7f100287, so 0x288 and 0x289
	 * are skipped. The next entry, at 0x28b, leaves two more unused slots before 0x28e.
	 */
	public final static int pref_latitude_title = 0x7f10028a;

	public final static int pref_launcher_pkg_title = 0x7f10028b;

	public final static int pref_local_zone_device_title = 0x7f10028e;

	/**
	 * pref_local_zone_location_title is 0x7f100290, two above pref_local_zone_device_title at
	 * 0x7f10028e. Slot 0x7f10028f is unused.
	 */
	public final static int pref_local_zone_location_title = 0x7f100290;

	public final static int pref_location_coarse_summary = 0x7f100291;

	public final static int pref_location_coarse_title = 0x7f100292;

	public final static int pref_location_dialog = 0x7f100293;

	public final static int pref_location_display_default = 0x7f100294;

	public final static int pref_location_display_dialog = 0x7f100295;

	public final static int pref_location_display_summary = 0x7f100296;

	public final static int pref_location_display_title = 0x7f100297;

	public final static int pref_location_fine_summary = 0x7f100298;

	public final static int pref_location_fine_title = 0x7f100299;

	public final static int pref_location_layer_default = 0x7f10029a;

	public final static int pref_location_manual_summary = 0x7f10029b;

	public final static int pref_location_manual_title = 0x7f10029c;

	/**
	 * pref_location_title (0x7f10029e), pref_longitude_title (0x7f10029f) and
	 * pref_map_center_default (0x7f1002a1) skip 0x29d and 0x2a0. Latitude and longitude titles are
	 * 21 slots apart (0x28a and 0x29f), so no offset links one to the other.
	 */
	public final static int pref_location_title = 0x7f10029e;

	public final static int pref_longitude_title = 0x7f10029f;

	public final static int pref_map_center_default = 0x7f1002a1;

	/**
	 * pref_map_projection_default is 0x7f1002a5, four above pref_map_center_default at 0x7f1002a1.
	 * Slots 0x7f1002a2 to 0x7f1002a4 are unused.
	 */
	public final static int pref_map_projection_default = 0x7f1002a5;

	public final static int pref_map_projection_title = 0x7f1002a6;

	/**
	 * pref_map_title is 0x7f1002a9, three above pref_map_projection_title at 0x7f1002a6. Slots
	 * 0x7f1002a7 and 0x7f1002a8 are skipped.
	 */
	public final static int pref_map_title = 0x7f1002a9;

	public final static int pref_map_wallpaper_summary = 0x7f1002aa;

	public final static int pref_map_wallpaper_title = 0x7f1002ab;

	public final static int pref_markers_title = 0x7f1002ac;

	public final static int pref_max_texture_title = 0x7f1002ad;

	public final static int pref_minute_hand_summary = 0x7f1002ae;

	public final static int pref_minute_hand_title = 0x7f1002af;

	public final static int pref_moon_path_summary = 0x7f1002b0;

	public final static int pref_moon_path_title = 0x7f1002b1;

	public final static int pref_moon_summary = 0x7f1002b2;

	public final static int pref_moon_title = 0x7f1002b3;

	public final static int pref_na_summary = 0x7f1002b4;

	public final static int pref_network_all_summary = 0x7f1002b5;

	public final static int pref_network_all_title = 0x7f1002b6;

	public final static int pref_network_wifi_home_summary = 0x7f1002b7;

	public final static int pref_network_wifi_home_title = 0x7f1002b8;

	public final static int pref_network_wifi_summary = 0x7f1002b9;

	public final static int pref_network_wifi_title = 0x7f1002ba;

	public final static int pref_networks_title = 0x7f1002bb;

	public final static int pref_none = 0x7f1002bc;

	public final static int pref_notify_title = 0x7f1002bd;

	public final static int pref_numbers_summary = 0x7f1002be;

	public final static int pref_numbers_title = 0x7f1002bf;

	public final static int pref_numbers_title_compass = 0x7f1002c0;

	public final static int pref_open_source_title = 0x7f1002c1;

	public final static int pref_os_version_title = 0x7f1002c2;

	public final static int pref_package_name_title = 0x7f1002c3;

	public final static int pref_permission_denied = 0x7f1002c4;

	public final static int pref_placename_instructions = 0x7f1002c5;

	public final static int pref_placename_title = 0x7f1002c6;

	/**
	 * pref_rim_title is 0x7f1002ca, four above pref_placename_title at 0x7f1002c6. Slots
	 * 0x7f1002c7 to 0x7f1002c9 have no constant here.
	 */
	public final static int pref_rim_title = 0x7f1002ca;

	public final static int pref_sea_title = 0x7f1002cb;

	public final static int pref_second_hand_title = 0x7f1002cc;

	public final static int pref_send_log_request = 0x7f1002cd;

	public final static int pref_send_log_summary = 0x7f1002ce;

	public final static int pref_send_log_title = 0x7f1002cf;

	/**
	 * pref_shadow_summary is 0x7f1002d4, five above pref_send_log_title at 0x7f1002cf, so four
	 * slots are unused. pref_solar_noon_summary at 0x7f1002da, below, skips four more after
	 * pref_shadow_title.
	 */
	public final static int pref_shadow_summary = 0x7f1002d4;

	public final static int pref_shadow_title = 0x7f1002d5;

	public final static int pref_solar_noon_summary = 0x7f1002da;

	public final static int pref_solar_noon_title = 0x7f1002db;

	/**
	 * The five pref_style_ entries take consecutive slots 0x7f1002dc to 0x7f1002e0, in character
	 * order: classic, material, ouroboros, plain, wave. A style index chosen by position in this
	 * list would follow that order only as long as the names keep it.
	 */
	public final static int pref_style_classic = 0x7f1002dc;

	public final static int pref_style_material = 0x7f1002dd;

	public final static int pref_style_ouroboros = 0x7f1002de;

	public final static int pref_style_plain = 0x7f1002df;

	public final static int pref_style_wave = 0x7f1002e0;

	public final static int pref_sun_rise_set_title = 0x7f1002e1;

	public final static int pref_sun_summary = 0x7f1002e2;

	public final static int pref_sun_title = 0x7f1002e3;

	/**
	 * pref_system_datetime_summary is 0x7f1002e5, two above pref_sun_title at 0x7f1002e3. Slot
	 * 0x7f1002e4 is unused.
	 */
	public final static int pref_system_datetime_summary = 0x7f1002e5;

	public final static int pref_system_datetime_title = 0x7f1002e6;

	public final static int pref_system_info_title = 0x7f1002e7;

	public final static int pref_system_title = 0x7f1002e8;

	public final static int pref_system_tz_title = 0x7f1002e9;

	public final static int pref_system_tz_version_title = 0x7f1002ea;

	public final static int pref_timezone_area_title = 0x7f1002eb;

	public final static int pref_timezone_auto_summary = 0x7f1002ec;

	public final static int pref_timezone_auto_title = 0x7f1002ed;

	public final static int pref_watch_face_sync_title = 0x7f1002ef;

	public final static int pref_website_title = 0x7f1002f0;

	/**
	 * This value is 0x7f1002ff, fifteen above pref_website_title at 0x7f1002f0. The fourteen slots
	 * 0x7f1002f1 to 0x7f1002fe form the widest unused stretch in the list.
	 */
	public final static int pref_widget_day_gradient_summary = 0x7f1002ff;

	public final static int pref_widget_day_gradient_title = 0x7f100300;

	/**
	 * pref_widget_format_default is 0x7f100306, six above pref_widget_day_gradient_title at
	 * 0x7f100300. Five slots are unused. pref_work_offline_always_summary at 0x7f10030f, below,
	 * then skips six more.
	 */
	public final static int pref_widget_format_default = 0x7f100306;

	public final static int pref_widget_format_dialog_title = 0x7f100307;

	public final static int pref_widget_format_title = 0x7f100308;

	/**
	 * The pref_work_offline_ entries form three summary/title pairs in slots 0x7f10030f to
	 * 0x7f100314. In each pair the summary is one below the title because "summary" sorts before
	 * "title". For example, the never pair is 0x313 and 0x314.
	 */
	public final static int pref_work_offline_always_summary = 0x7f10030f;

	public final static int pref_work_offline_always_title = 0x7f100310;

	public final static int pref_work_offline_dnd_summary = 0x7f100311;

	public final static int pref_work_offline_dnd_title = 0x7f100312;

	public final static int pref_work_offline_never_summary = 0x7f100313;

	public final static int pref_work_offline_never_title = 0x7f100314;

	/**
	 * preference_copied (0x7f100315) follows every pref_ entry because '_' (0x5F) sorts before 'e'
	 * (0x65). So the pref_ group ends at 0x7f100314 even though this name also starts with "pref".
	 */
	public final static int preference_copied = 0x7f100315;

	public final static int preferences_license_summary = 0x7f100316;

	public final static int privacy_policy = 0x7f100317;

	public final static int product_id_key = 0x7f100318;

	/**
	 * provider_auto is 0x7f10031a and provider_gps is 0x7f10031c. Each skips one slot, after
	 * product_id_key (0x7f100318) and after provider_auto respectively. The provider_ entries from
	 * provider_gps onward are consecutive up to provider_singular at 0x7f100320.
	 */
	public final static int provider_auto = 0x7f10031a;

	public final static int provider_gps = 0x7f10031c;

	public final static int provider_history = 0x7f10031d;

	public final static int provider_manual = 0x7f10031e;

	public final static int provider_network = 0x7f10031f;

	public final static int provider_singular = 0x7f100320;

	public final static int purchase = 0x7f100321;

	public final static int purchase_fail = 0x7f100322;

	public final static int purchase_fail_subject = 0x7f100323;

	public final static int purchase_key = 0x7f100324;

	public final static int purchase_title = 0x7f100325;

	public final static int refresh = 0x7f100326;

	public final static int remove_ads = 0x7f100327;

	/**
	 * The five res_name_ entries take consecutive slots 0x7f100328 to 0x7f10032c in character
	 * order: clouds, ice, lights, sea, surface.
	 */
	public final static int res_name_clouds = 0x7f100328;

	public final static int res_name_ice = 0x7f100329;

	public final static int res_name_lights = 0x7f10032a;

	public final static int res_name_sea = 0x7f10032b;

	public final static int res_name_surface = 0x7f10032c;

	public final static int restart = 0x7f10032d;

	public final static int revert = 0x7f10032e;

	public final static int rise = 0x7f10032f;

	/**
	 * same is 0x7f100337, eight above rise at 0x7f10032f. The seven slots 0x7f100330 to 0x7f100336
	 * have no constant here.
	 */
	public final static int same = 0x7f100337;

	public final static int schedule = 0x7f100338;

	public final static int sd_disabled_features = 0x7f100339;

	public final static int sd_disabled_msg = 0x7f10033a;

	public final static int sd_warning_settings = 0x7f10033b;

	public final static int sd_warning_text = 0x7f10033c;

	public final static int search = 0x7f10033d;

	public final static int search_menu_title = 0x7f10033e;

	public final static int second_abbrev = 0x7f10033f;

	public final static int select_action = 0x7f100340;

	public final static int select_automatically = 0x7f100341;

	public final static int select_time_zone = 0x7f100342;

	public final static int sendlog_password = 0x7f100343;

	public final static int set = 0x7f100344;

	public final static int set_alarm = 0x7f100345;

	public final static int set_location = 0x7f100346;

	public final static int settings = 0x7f100347;

	public final static int settings_title = 0x7f100348;

	public final static int sha1with = 0x7f100349;

	public final static int shorter = 0x7f10034a;

	public final static int show_clock = 0x7f10034b;

	public final static int sig_failed = 0x7f10034c;

	public final static int signature_key = 0x7f10034d;

	public final static int silent_alarm_summary = 0x7f10034e;

	public final static int snooze_duration_title = 0x7f10034f;

	public final static int solar_nadir = 0x7f100350;

	public final static int solar_transit = 0x7f100351;

	public final static int sort = 0x7f100352;

	public final static int sound = 0x7f100353;

	/**
	 * south (0x7f100354) and its five abbrev entries fill 0x7f100354 to 0x7f100359 without a gap.
	 * As with the north group, southeast_abbrev precedes southsoutheast_abbrev by character order,
	 * not compass order.
	 */
	public final static int south = 0x7f100354;

	public final static int south_abbrev = 0x7f100355;

	public final static int southeast_abbrev = 0x7f100356;

	public final static int southsoutheast_abbrev = 0x7f100357;

	public final static int southsouthwest_abbrev = 0x7f100358;

	public final static int southwest_abbrev = 0x7f100359;

	public final static int specific_time = 0x7f10035a;

	public final static int splines = 0x7f10035b;

	public final static int square_brackets = 0x7f10035c;

	public final static int started = 0x7f10035d;

	public final static int starting = 0x7f10035e;

	public final static int static_db_version_title = 0x7f10035f;

	public final static int status_bar_notification_info_overflow = 0x7f100360;

	public final static int style = 0x7f100361;

	public final static int sub_period = 0x7f100362;

	public final static int subtract = 0x7f100363;

	public final static int summary_collapsed_preference_list = 0x7f100364;

	/**
	 * The sun_ entries take four consecutive slots, 0x7f100365 to 0x7f100368. sun_rise_and_set
	 * comes between sun_rise and sun_set because it extends sun_rise.
	 */
	public final static int sun_currently = 0x7f100365;

	public final static int sun_rise = 0x7f100366;

	public final static int sun_rise_and_set = 0x7f100367;

	public final static int sun_set = 0x7f100368;

	public final static int supermoon = 0x7f100369;

	public final static int supermoon_badge = 0x7f10036a;

	public final static int the_local_zone = 0x7f10036b;

	public final static int this_app = 0x7f10036c;

	/**
	 * time (0x7f10036d), time_in, time_in_label and time_in_name run consecutively to 0x7f100370.
	 * time_in_label and time_in_name are distinct IDs that sort by their last word.
	 */
	public final static int time = 0x7f10036d;

	public final static int time_in = 0x7f10036e;

	public final static int time_in_label = 0x7f10036f;

	public final static int time_in_name = 0x7f100370;

	public final static int today = 0x7f100371;

	public final static int tomorrow = 0x7f100372;

	public final static int topocentric = 0x7f100373;

	public final static int total = 0x7f100374;

	public final static int total_eclipse = 0x7f100375;

	public final static int total_lunar_eclipse = 0x7f100376;

	public final static int try_again = 0x7f100377;

	public final static int twilight_length = 0x7f100378;

	/**
	 * unclear_option_0 is 0x7f100379 and unclear_option_1 is 0x7f10037a. Index arithmetic works
	 * here as it does for the conflict_option pair: base + i for i in 0..1.
	 */
	public final static int unclear_option_0 = 0x7f100379;

	public final static int unclear_option_1 = 0x7f10037a;

	public final static int uninstall = 0x7f10037b;

	public final static int uninstall_free_from_free = 0x7f10037c;

	public final static int uninstall_free_from_pro = 0x7f10037d;

	public final static int update = 0x7f10037e;

	public final static int upgrade = 0x7f10037f;

	public final static int use_current = 0x7f100380;

	public final static int use_current_date = 0x7f100381;

	public final static int use_sendlog = 0x7f100382;

	public final static int user_db_version_title = 0x7f100383;

	public final static int utc = 0x7f100384;

	/**
	 * v7_preference_off (0x7f100385) and v7_preference_on (0x7f100386) are adjacent, off first
	 * because 'f' sorts before 'n'. As with the abc_capital pair, the order of the values says
	 * nothing about which state applies.
	 */
	public final static int v7_preference_off = 0x7f100385;

	public final static int v7_preference_on = 0x7f100386;

	public final static int verifying_cache = 0x7f100387;

	public final static int volume_button_dialog_title = 0x7f100388;

	public final static int volume_button_setting_summary = 0x7f100389;

	public final static int volume_button_setting_title = 0x7f10038a;

	public final static int wait_for_imagery = 0x7f10038b;

	public final static int wallpaper_set = 0x7f10038c;

	/**
	 * waning_crescent (0x7f10038d) and waning_gibbous (0x7f10038e) come before warning
	 * (0x7f10038f) and then the waxing pair (0x7f100392, 0x7f100393). Unrelated names can sit
	 * between entries that belong together.
	 */
	public final static int waning_crescent = 0x7f10038d;

	public final static int waning_gibbous = 0x7f10038e;

	public final static int warning = 0x7f10038f;

	public final static int watch_face_settings = 0x7f100390;

	public final static int wave_tile_name = 0x7f100391;

	public final static int waxing_crescent = 0x7f100392;

	public final static int waxing_gibbous = 0x7f100393;

	public final static int weather_fetch_failure = 0x7f100394;

	/**
	 * west (0x7f100395) and its three abbrev entries run consecutively to 0x7f100398.
	 * westnorthwest_abbrev precedes westsouthwest_abbrev by character order.
	 */
	public final static int west = 0x7f100395;

	public final static int west_abbrev = 0x7f100396;

	public final static int westnorthwest_abbrev = 0x7f100397;

	public final static int westsouthwest_abbrev = 0x7f100398;

	/**
	 * widget_config_title and the three widget_name_ entries take consecutive slots 0x7f100399 to
	 * 0x7f10039c. widget_name_clock, widget_name_digital and widget_name_globe are in character
	 * order.
	 */
	public final static int widget_config_title = 0x7f100399;

	public final static int widget_name_clock = 0x7f10039a;

	public final static int widget_name_digital = 0x7f10039b;

	public final static int widget_name_globe = 0x7f10039c;

	public final static int will_retry = 0x7f10039d;

	public final static int yes = 0x7f10039e;

	public final static int yesterday = 0x7f10039f;

	/**
	 * zone is 0x7f1003a0, and the numbered zone families follow. Their numeric suffixes are
	 * compared as text, so the value order does not follow the suffix numbers.
	 */
	public final static int zone = 0x7f1003a0;

	/**
	 * zone_base_abbrev_51 is the only abbrev entry, at 0x7f1003a1. Its suffix, 51, is also the
	 * only zone_base_name_ suffix with no zone_city_name_ entry. Code that reads all three
	 * families for one suffix must therefore handle 51 as a case of its own.
	 */
	public final static int zone_base_abbrev_51 = 0x7f1003a1;

	/**
	 * The zone_base_name_ entries fill 116 consecutive slots, 0x7f1003a3 to 0x7f100416. Slot
	 * 0x7f1003a2, just before them, is unused. The suffixes are sparse: for example, 9, 11, 12, 15
	 * and 16 are absent. A loop over suffixes 1..139 would hit names that do not exist here.
	 */
	public final static int zone_base_name_1 = 0x7f1003a3;

	public final static int zone_base_name_10 = 0x7f1003a4;

	/**
	 * zone_base_name_104 (0x7f1003a5) comes before zone_base_name_106 but after zone_base_name_10
	 * (0x7f1003a4). Text order places 1, 10, 104 in sequence ahead of 13 and 2.
	 */
	public final static int zone_base_name_104 = 0x7f1003a5;

	public final static int zone_base_name_106 = 0x7f1003a6;

	public final static int zone_base_name_107 = 0x7f1003a7;

	public final static int zone_base_name_108 = 0x7f1003a8;

	public final static int zone_base_name_110 = 0x7f1003a9;

	public final static int zone_base_name_113 = 0x7f1003aa;

	public final static int zone_base_name_114 = 0x7f1003ab;

	public final static int zone_base_name_115 = 0x7f1003ac;

	public final static int zone_base_name_116 = 0x7f1003ad;

	public final static int zone_base_name_117 = 0x7f1003ae;

	public final static int zone_base_name_118 = 0x7f1003af;

	public final static int zone_base_name_119 = 0x7f1003b0;

	public final static int zone_base_name_121 = 0x7f1003b1;

	public final static int zone_base_name_122 = 0x7f1003b2;

	public final static int zone_base_name_123 = 0x7f1003b3;

	public final static int zone_base_name_124 = 0x7f1003b4;

	public final static int zone_base_name_125 = 0x7f1003b5;

	public final static int zone_base_name_126 = 0x7f1003b6;

	public final static int zone_base_name_128 = 0x7f1003b7;

	public final static int zone_base_name_129 = 0x7f1003b8;

	public final static int zone_base_name_13 = 0x7f1003b9;

	public final static int zone_base_name_130 = 0x7f1003ba;

	public final static int zone_base_name_131 = 0x7f1003bb;

	public final static int zone_base_name_132 = 0x7f1003bc;

	public final static int zone_base_name_135 = 0x7f1003bd;

	public final static int zone_base_name_136 = 0x7f1003be;

	public final static int zone_base_name_137 = 0x7f1003bf;

	public final static int zone_base_name_138 = 0x7f1003c0;

	public final static int zone_base_name_139 = 0x7f1003c1;

	public final static int zone_base_name_14 = 0x7f1003c2;

	public final static int zone_base_name_17 = 0x7f1003c3;

	public final static int zone_base_name_18 = 0x7f1003c4;

	public final static int zone_base_name_19 = 0x7f1003c5;

	/**
	 * zone_base_name_2 is 0x7f1003c6, which is larger than zone_base_name_139 at 0x7f1003c1. A
	 * suffix cannot be turned into an ID by arithmetic: 2 sorts after 139 as text.
	 */
	public final static int zone_base_name_2 = 0x7f1003c6;

	public final static int zone_base_name_20 = 0x7f1003c7;

	public final static int zone_base_name_21 = 0x7f1003c8;

	public final static int zone_base_name_22 = 0x7f1003c9;

	public final static int zone_base_name_23 = 0x7f1003ca;

	public final static int zone_base_name_24 = 0x7f1003cb;

	public final static int zone_base_name_25 = 0x7f1003cc;

	public final static int zone_base_name_26 = 0x7f1003cd;

	public final static int zone_base_name_27 = 0x7f1003ce;

	public final static int zone_base_name_28 = 0x7f1003cf;

	public final static int zone_base_name_29 = 0x7f1003d0;

	public final static int zone_base_name_3 = 0x7f1003d1;

	public final static int zone_base_name_30 = 0x7f1003d2;

	public final static int zone_base_name_31 = 0x7f1003d3;

	public final static int zone_base_name_32 = 0x7f1003d4;

	public final static int zone_base_name_33 = 0x7f1003d5;

	public final static int zone_base_name_34 = 0x7f1003d6;

	public final static int zone_base_name_35 = 0x7f1003d7;

	public final static int zone_base_name_36 = 0x7f1003d8;

	public final static int zone_base_name_37 = 0x7f1003d9;

	public final static int zone_base_name_38 = 0x7f1003da;

	public final static int zone_base_name_39 = 0x7f1003db;

	public final static int zone_base_name_4 = 0x7f1003dc;

	public final static int zone_base_name_40 = 0x7f1003dd;

	public final static int zone_base_name_41 = 0x7f1003de;

	public final static int zone_base_name_42 = 0x7f1003df;

	public final static int zone_base_name_43 = 0x7f1003e0;

	public final static int zone_base_name_44 = 0x7f1003e1;

	public final static int zone_base_name_45 = 0x7f1003e2;

	public final static int zone_base_name_46 = 0x7f1003e3;

	public final static int zone_base_name_47 = 0x7f1003e4;

	public final static int zone_base_name_48 = 0x7f1003e5;

	public final static int zone_base_name_49 = 0x7f1003e6;

	public final static int zone_base_name_5 = 0x7f1003e7;

	public final static int zone_base_name_50 = 0x7f1003e8;

	/**
	 * zone_base_name_51 is 0x7f1003e9. It has no city counterpart, so zone_base_name_52
	 * (0x7f1003ea) pairs with zone_city_name_52 at an offset of 0x73, while the suffixes before 51
	 * pair at 0x74.
	 */
	public final static int zone_base_name_51 = 0x7f1003e9;

	public final static int zone_base_name_52 = 0x7f1003ea;

	public final static int zone_base_name_53 = 0x7f1003eb;

	public final static int zone_base_name_55 = 0x7f1003ec;

	public final static int zone_base_name_57 = 0x7f1003ed;

	public final static int zone_base_name_58 = 0x7f1003ee;

	public final static int zone_base_name_59 = 0x7f1003ef;

	public final static int zone_base_name_6 = 0x7f1003f0;

	public final static int zone_base_name_60 = 0x7f1003f1;

	public final static int zone_base_name_61 = 0x7f1003f2;

	public final static int zone_base_name_62 = 0x7f1003f3;

	public final static int zone_base_name_63 = 0x7f1003f4;

	public final static int zone_base_name_64 = 0x7f1003f5;

	public final static int zone_base_name_65 = 0x7f1003f6;

	public final static int zone_base_name_66 = 0x7f1003f7;

	public final static int zone_base_name_67 = 0x7f1003f8;

	public final static int zone_base_name_68 = 0x7f1003f9;

	public final static int zone_base_name_69 = 0x7f1003fa;

	public final static int zone_base_name_7 = 0x7f1003fb;

	public final static int zone_base_name_70 = 0x7f1003fc;

	public final static int zone_base_name_71 = 0x7f1003fd;

	public final static int zone_base_name_72 = 0x7f1003fe;

	public final static int zone_base_name_73 = 0x7f1003ff;

	public final static int zone_base_name_74 = 0x7f100400;

	public final static int zone_base_name_75 = 0x7f100401;

	public final static int zone_base_name_76 = 0x7f100402;

	public final static int zone_base_name_77 = 0x7f100403;

	public final static int zone_base_name_78 = 0x7f100404;

	public final static int zone_base_name_79 = 0x7f100405;

	public final static int zone_base_name_8 = 0x7f100406;

	public final static int zone_base_name_80 = 0x7f100407;

	public final static int zone_base_name_81 = 0x7f100408;

	public final static int zone_base_name_82 = 0x7f100409;

	public final static int zone_base_name_83 = 0x7f10040a;

	public final static int zone_base_name_85 = 0x7f10040b;

	public final static int zone_base_name_86 = 0x7f10040c;

	public final static int zone_base_name_87 = 0x7f10040d;

	public final static int zone_base_name_88 = 0x7f10040e;

	public final static int zone_base_name_89 = 0x7f10040f;

	public final static int zone_base_name_90 = 0x7f100410;

	public final static int zone_base_name_92 = 0x7f100411;

	public final static int zone_base_name_94 = 0x7f100412;

	public final static int zone_base_name_95 = 0x7f100413;

	public final static int zone_base_name_96 = 0x7f100414;

	public final static int zone_base_name_97 = 0x7f100415;

	public final static int zone_base_name_98 = 0x7f100416;

	/**
	 * The zone_city_name_ entries fill 115 consecutive slots, 0x7f100417 to 0x7f100489.
	 * zone_city_name_1 is zone_base_name_1 + 0x74 (0x3a3 + 0x74 = 0x417), but that offset holds
	 * only for suffixes that sort before 51.
	 */
	public final static int zone_city_name_1 = 0x7f100417;

	public final static int zone_city_name_10 = 0x7f100418;

	public final static int zone_city_name_104 = 0x7f100419;

	public final static int zone_city_name_106 = 0x7f10041a;

	public final static int zone_city_name_107 = 0x7f10041b;

	public final static int zone_city_name_108 = 0x7f10041c;

	public final static int zone_city_name_110 = 0x7f10041d;

	public final static int zone_city_name_113 = 0x7f10041e;

	public final static int zone_city_name_114 = 0x7f10041f;

	public final static int zone_city_name_115 = 0x7f100420;

	public final static int zone_city_name_116 = 0x7f100421;

	public final static int zone_city_name_117 = 0x7f100422;

	public final static int zone_city_name_118 = 0x7f100423;

	public final static int zone_city_name_119 = 0x7f100424;

	public final static int zone_city_name_121 = 0x7f100425;

	public final static int zone_city_name_122 = 0x7f100426;

	public final static int zone_city_name_123 = 0x7f100427;

	public final static int zone_city_name_124 = 0x7f100428;

	public final static int zone_city_name_125 = 0x7f100429;

	public final static int zone_city_name_126 = 0x7f10042a;

	public final static int zone_city_name_128 = 0x7f10042b;

	public final static int zone_city_name_129 = 0x7f10042c;

	public final static int zone_city_name_13 = 0x7f10042d;

	public final static int zone_city_name_130 = 0x7f10042e;

	public final static int zone_city_name_131 = 0x7f10042f;

	public final static int zone_city_name_132 = 0x7f100430;

	public final static int zone_city_name_135 = 0x7f100431;

	public final static int zone_city_name_136 = 0x7f100432;

	public final static int zone_city_name_137 = 0x7f100433;

	public final static int zone_city_name_138 = 0x7f100434;

	public final static int zone_city_name_139 = 0x7f100435;

	public final static int zone_city_name_14 = 0x7f100436;

	public final static int zone_city_name_17 = 0x7f100437;

	public final static int zone_city_name_18 = 0x7f100438;

	public final static int zone_city_name_19 = 0x7f100439;

	public final static int zone_city_name_2 = 0x7f10043a;

	public final static int zone_city_name_20 = 0x7f10043b;

	public final static int zone_city_name_21 = 0x7f10043c;

	public final static int zone_city_name_22 = 0x7f10043d;

	public final static int zone_city_name_23 = 0x7f10043e;

	public final static int zone_city_name_24 = 0x7f10043f;

	public final static int zone_city_name_25 = 0x7f100440;

	public final static int zone_city_name_26 = 0x7f100441;

	public final static int zone_city_name_27 = 0x7f100442;

	public final static int zone_city_name_28 = 0x7f100443;

	public final static int zone_city_name_29 = 0x7f100444;

	public final static int zone_city_name_3 = 0x7f100445;

	public final static int zone_city_name_30 = 0x7f100446;

	public final static int zone_city_name_31 = 0x7f100447;

	public final static int zone_city_name_32 = 0x7f100448;

	public final static int zone_city_name_33 = 0x7f100449;

	public final static int zone_city_name_34 = 0x7f10044a;

	public final static int zone_city_name_35 = 0x7f10044b;

	public final static int zone_city_name_36 = 0x7f10044c;

	public final static int zone_city_name_37 = 0x7f10044d;

	public final static int zone_city_name_38 = 0x7f10044e;

	public final static int zone_city_name_39 = 0x7f10044f;

	public final static int zone_city_name_4 = 0x7f100450;

	public final static int zone_city_name_40 = 0x7f100451;

	public final static int zone_city_name_41 = 0x7f100452;

	public final static int zone_city_name_42 = 0x7f100453;

	public final static int zone_city_name_43 = 0x7f100454;

	public final static int zone_city_name_44 = 0x7f100455;

	public final static int zone_city_name_45 = 0x7f100456;

	public final static int zone_city_name_46 = 0x7f100457;

	public final static int zone_city_name_47 = 0x7f100458;

	public final static int zone_city_name_48 = 0x7f100459;

	public final static int zone_city_name_49 = 0x7f10045a;

	public final static int zone_city_name_5 = 0x7f10045b;

	public final static int zone_city_name_50 = 0x7f10045c;

	/**
	 * zone_city_name_52 is 0x7f10045d, directly after zone_city_name_50 at 0x7f10045c. Here 0x45d
	 * − 0x3ea = 0x73, one less than the offset used for earlier suffixes. Any base-to-city mapping
	 * has to name each pair, or look it up by name, rather than add a constant.
	 */
	public final static int zone_city_name_52 = 0x7f10045d;

	public final static int zone_city_name_53 = 0x7f10045e;

	public final static int zone_city_name_55 = 0x7f10045f;

	public final static int zone_city_name_57 = 0x7f100460;

	public final static int zone_city_name_58 = 0x7f100461;

	public final static int zone_city_name_59 = 0x7f100462;

	public final static int zone_city_name_6 = 0x7f100463;

	public final static int zone_city_name_60 = 0x7f100464;

	public final static int zone_city_name_61 = 0x7f100465;

	public final static int zone_city_name_62 = 0x7f100466;

	public final static int zone_city_name_63 = 0x7f100467;

	public final static int zone_city_name_64 = 0x7f100468;

	public final static int zone_city_name_65 = 0x7f100469;

	public final static int zone_city_name_66 = 0x7f10046a;

	public final static int zone_city_name_67 = 0x7f10046b;

	public final static int zone_city_name_68 = 0x7f10046c;

	public final static int zone_city_name_69 = 0x7f10046d;

	public final static int zone_city_name_7 = 0x7f10046e;

	public final static int zone_city_name_70 = 0x7f10046f;

	public final static int zone_city_name_71 = 0x7f100470;

	public final static int zone_city_name_72 = 0x7f100471;

	public final static int zone_city_name_73 = 0x7f100472;

	public final static int zone_city_name_74 = 0x7f100473;

	public final static int zone_city_name_75 = 0x7f100474;

	public final static int zone_city_name_76 = 0x7f100475;

	public final static int zone_city_name_77 = 0x7f100476;

	public final static int zone_city_name_78 = 0x7f100477;

	public final static int zone_city_name_79 = 0x7f100478;

	public final static int zone_city_name_8 = 0x7f100479;

	public final static int zone_city_name_80 = 0x7f10047a;

	public final static int zone_city_name_81 = 0x7f10047b;

	public final static int zone_city_name_82 = 0x7f10047c;

	public final static int zone_city_name_83 = 0x7f10047d;

	public final static int zone_city_name_85 = 0x7f10047e;

	public final static int zone_city_name_86 = 0x7f10047f;

	public final static int zone_city_name_87 = 0x7f100480;

	public final static int zone_city_name_88 = 0x7f100481;

	public final static int zone_city_name_89 = 0x7f100482;

	public final static int zone_city_name_90 = 0x7f100483;

	public final static int zone_city_name_92 = 0x7f100484;

	public final static int zone_city_name_94 = 0x7f100485;

	public final static int zone_city_name_95 = 0x7f100486;

	public final static int zone_city_name_96 = 0x7f100487;

	public final static int zone_city_name_97 = 0x7f100488;

	public final static int zone_city_name_98 = 0x7f100489;

	/**
	 * The zone_dst_name_ entries fill 45 consecutive slots, 0x7f10048b to 0x7f1004b7, after the
	 * unused slot 0x7f10048a. Each of their 45 suffixes also has a zone_base_name_ and a
	 * zone_city_name_ entry. Most base suffixes have no dst entry, so a dst lookup for an
	 * arbitrary suffix may find nothing.
	 */
	public final static int zone_dst_name_110 = 0x7f10048b;

	public final static int zone_dst_name_113 = 0x7f10048c;

	public final static int zone_dst_name_115 = 0x7f10048d;

	public final static int zone_dst_name_119 = 0x7f10048e;

	public final static int zone_dst_name_121 = 0x7f10048f;

	public final static int zone_dst_name_123 = 0x7f100490;

	public final static int zone_dst_name_129 = 0x7f100491;

	public final static int zone_dst_name_13 = 0x7f100492;

	public final static int zone_dst_name_130 = 0x7f100493;

	public final static int zone_dst_name_131 = 0x7f100494;

	public final static int zone_dst_name_132 = 0x7f100495;

	public final static int zone_dst_name_17 = 0x7f100496;

	public final static int zone_dst_name_21 = 0x7f100497;

	public final static int zone_dst_name_25 = 0x7f100498;

	public final static int zone_dst_name_27 = 0x7f100499;

	public final static int zone_dst_name_28 = 0x7f10049a;

	public final static int zone_dst_name_32 = 0x7f10049b;

	public final static int zone_dst_name_33 = 0x7f10049c;

	public final static int zone_dst_name_34 = 0x7f10049d;

	public final static int zone_dst_name_38 = 0x7f10049e;

	public final static int zone_dst_name_41 = 0x7f10049f;

	public final static int zone_dst_name_42 = 0x7f1004a0;

	public final static int zone_dst_name_43 = 0x7f1004a1;

	public final static int zone_dst_name_44 = 0x7f1004a2;

	public final static int zone_dst_name_47 = 0x7f1004a3;

	/**
	 * zone_dst_name_5 (0x7f1004a4) sits between zone_dst_name_47 (0x7f1004a3) and zone_dst_name_52
	 * (0x7f1004a5) because text order compares '5' with '4' first, and then the shorter name
	 * before the longer.
	 */
	public final static int zone_dst_name_5 = 0x7f1004a4;

	public final static int zone_dst_name_52 = 0x7f1004a5;

	public final static int zone_dst_name_53 = 0x7f1004a6;

	public final static int zone_dst_name_55 = 0x7f1004a7;

	public final static int zone_dst_name_57 = 0x7f1004a8;

	public final static int zone_dst_name_59 = 0x7f1004a9;

	public final static int zone_dst_name_62 = 0x7f1004aa;

	public final static int zone_dst_name_63 = 0x7f1004ab;

	public final static int zone_dst_name_64 = 0x7f1004ac;

	public final static int zone_dst_name_65 = 0x7f1004ad;

	public final static int zone_dst_name_68 = 0x7f1004ae;

	public final static int zone_dst_name_71 = 0x7f1004af;

	public final static int zone_dst_name_72 = 0x7f1004b0;

	public final static int zone_dst_name_74 = 0x7f1004b1;

	public final static int zone_dst_name_79 = 0x7f1004b2;

	public final static int zone_dst_name_8 = 0x7f1004b3;

	public final static int zone_dst_name_80 = 0x7f1004b4;

	public final static int zone_dst_name_86 = 0x7f1004b5;

	public final static int zone_dst_name_89 = 0x7f1004b6;

	public final static int zone_dst_name_95 = 0x7f1004b7;

	public final static int zone_hint = 0x7f1004b8;

	public final static int zone_label = 0x7f1004b9;

	/**
	 * zone_lookup is 0x7f1004bc, three above zone_label at 0x7f1004b9. Slots 0x7f1004ba and
	 * 0x7f1004bb are the last unused ones in the list.
	 */
	public final static int zone_lookup = 0x7f1004bc;

	public final static int zone_lookup_fail = 0x7f1004bd;

	/**
	 * This is the largest value, 0x7f1004be, low half 1214. 1215 slots from 0x0000 to 0x04be hold
	 * 1101 constants, which leaves the 114 unused slots. Any range check over these IDs must take
	 * 0x7f1004be as its inclusive upper bound.
	 */
	public final static int zoom_accel_text = 0x7f1004be;


}
