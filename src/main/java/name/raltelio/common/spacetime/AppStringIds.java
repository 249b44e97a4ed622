/*
 * Maps names to fixed int identifiers, which other code passes around in place of literal text;
 * nothing here turns an identifier back into text. Most fields are constant variables initialized
 * where they are declared, so javac copies each value into every class that reads it, and such a
 * read never initializes this class. Thirty-five fields are blank finals instead, filled only by
 * the static initializer at the end, which runs once when the class is first initialized; reads of
 * those fields go through the class at run time. Values largely rise with the names' character
 * order, underscore sorting before letters.
 */
package name.raltelio.common.spacetime;

/**
 * String resource IDs.
 */
public final class AppStringIds {

	/**
	 * Smallest literal in the class. The largest, zone_lookup_fail at 2131756221, is 1213 above
	 * it, so the span holds 1214 possible values, while there are 717 fields; the values between
	 * neighbouring fields therefore sometimes jump by more than one.
	 */
	public static final int a_little = 2131755008;
	/**
	 * Exactly one above a_little. Because this is a constant variable, it can appear as a switch
	 * case label or an annotation element, and callers compiled against it keep the old number if
	 * this literal is edited until they are recompiled too.
	 */
	public static final int a_lot = 2131755009;
	/**
	 * From a_little at 2131755008 through about_title at 2131755037, thirty fields take thirty
	 * back-to-back values with no jump, so each entry here is its predecessor plus one, e.g. this
	 * one is a_lot plus one.
	 */
	public static final int abc_action_bar_home_description = 2131755010;
	public static final int abc_action_bar_up_description = 2131755011;
	public static final int abc_action_menu_overflow_description = 2131755012;
	public static final int abc_action_mode_done = 2131755013;
	public static final int abc_activity_chooser_view_see_all = 2131755014;
	public static final int abc_activitychooserview_choose_application = 2131755015;
	public static final int abc_capital_off = 2131755016;
	public static final int abc_capital_on = 2131755017;
	public static final int abc_menu_alt_shortcut_label = 2131755018;
	public static final int abc_menu_ctrl_shortcut_label = 2131755019;
	public static final int abc_menu_delete_shortcut_label = 2131755020;
	public static final int abc_menu_enter_shortcut_label = 2131755021;
	public static final int abc_menu_function_shortcut_label = 2131755022;
	public static final int abc_menu_meta_shortcut_label = 2131755023;
	public static final int abc_menu_shift_shortcut_label = 2131755024;
	public static final int abc_menu_space_shortcut_label = 2131755025;
	public static final int abc_menu_sym_shortcut_label = 2131755026;
	public static final int abc_prepend_shortcut_label = 2131755027;
	public static final int abc_search_hint = 2131755028;
	public static final int abc_searchview_description_clear = 2131755029;
	public static final int abc_searchview_description_query = 2131755030;
	public static final int abc_searchview_description_search = 2131755031;
	public static final int abc_searchview_description_submit = 2131755032;
	public static final int abc_searchview_description_voice = 2131755033;
	public static final int abc_shareactionprovider_share_with = 2131755034;
	public static final int abc_shareactionprovider_share_with_application = 2131755035;
	public static final int abc_toolbar_collapse_description = 2131755036;
	/**
	 * Ends the unbroken run that started at a_little. The next field, action_na, sits five higher
	 * at 2131755042, the first place where neighbouring fields are not one apart.
	 */
	public static final int about_title = 2131755037;
	public static final int action_na = 2131755042;
	public static final int add_alarm = 2131755045;
	public static final int add_location = 2131755046;
	public static final int after = 2131755048;
	public static final int ago = 2131755049;
	public static final int agree = 2131755050;
	/**
	 * The alarm_ names climb mostly by one, but the step is not uniform: alarm_snoozed_title is
	 * 2131755069 and alarm_turns_screen_on_summary is 2131755071, and alarm_type at 2131755073 is
	 * followed by alarm_upcoming_title at 2131755075.
	 */
	public static final int alarm_alert_alert_silenced = 2131755052;
	public static final int alarm_alert_dismiss_text = 2131755053;
	public static final int alarm_alert_snooze_set = 2131755054;
	public static final int alarm_alert_snooze_text = 2131755055;
	public static final int alarm_button_description = 2131755056;
	public static final int alarm_in_silent_mode_novibrate = 2131755057;
	public static final int alarm_in_silent_mode_summary = 2131755058;
	public static final int alarm_in_silent_mode_title = 2131755059;
	public static final int alarm_in_silent_mode_vibrate = 2131755060;
	public static final int alarm_klaxon_service_desc = 2131755061;
	public static final int alarm_list_title = 2131755062;
	public static final int alarm_missed_title = 2131755063;
	public static final int alarm_notify_snooze_label = 2131755064;
	public static final int alarm_notify_snooze_text = 2131755065;
	public static final int alarm_notify_text = 2131755066;
	public static final int alarm_offset = 2131755067;
	public static final int alarm_repeat = 2131755068;
	public static final int alarm_snoozed_title = 2131755069;
	public static final int alarm_turns_screen_on_summary = 2131755071;
	public static final int alarm_turns_screen_on_title = 2131755072;
	public static final int alarm_type = 2131755073;
	public static final int alarm_upcoming_title = 2131755075;
	public static final int alarm_vibrate = 2131755076;
	public static final int alarm_volume_summary = 2131755077;
	public static final int alarm_volume_title = 2131755078;
	public static final int alert = 2131755080;
	public static final int am = 2131755081;
	public static final int am_abbrev = 2131755082;
	public static final int analog = 2131755083;
	public static final int analog_gadget = 2131755085;
	public static final int app_alarm = 2131755086;
	public static final int app_alarms = 2131755087;
	public static final int app_download_url = 2131755088;
	/**
	 * app_name and app_name_en are one apart because app_name sorts directly before app_name_en,
	 * the underscore coming ahead of any letter that could follow.
	 */
	public static final int app_name = 2131755089;
	public static final int app_name_en = 2131755090;
	public static final int app_title = 2131755091;
	public static final int app_web_address = 2131755094;
	public static final int auto_silence_never = 2131755105;
	public static final int auto_silence_title = 2131755106;
	public static final int automatic = 2131755107;
	public static final int back_btn_hint = 2131755108;
	public static final int battery_charging_level = 2131755110;
	public static final int before = 2131755112;
	public static final int before_now = 2131755113;
	/**
	 * Blank final: no initializer, so the compiler demands exactly one assignment to it in the
	 * static block, rejecting both zero and two. It is not a constant expression, so it cannot be
	 * a switch case label, and its value 2131755115 is read from the class at run time. That value
	 * still lies between before_now (2131755113) and buy (2131755120), keeping the name order of
	 * the values.
	 */
	public static final int black_moon;
	/**
	 * Another blank final, assigned 2131755118 in the static block; it lands between black_moon
	 * and buy, so it keeps the name-ordered value sequence even though the number appears only
	 * further down the file.
	 */
	public static final int blue_moon;
	public static final int buy = 2131755120;
	public static final int by_name = 2131755122;
	public static final int cancel = 2131755126;
	public static final int cant_geocode = 2131755132;
	public static final int cant_open_app = 2131755135;
	public static final int cant_open_lwp_picker = 2131755136;
	public static final int cant_open_settings = 2131755137;
	public static final int cant_send_log = 2131755140;
	public static final int caution = 2131755142;
	public static final int changelog_header = 2131755143;
	public static final int changelog_url = 2131755144;
	public static final int changelog_versionName = 2131755145;
	public static final int channel_name = 2131755146;
	public static final int clock_instructions = 2131755152;
	public static final int close = 2131755159;
	public static final int colon = 2131755160;
	public static final int comment_msg = 2131755161;
	public static final int comment_msg_amazon = 2131755162;
	public static final int comment_msg_google = 2131755163;
	public static final int comment_no = 2131755164;
	public static final int comment_title = 2131755165;
	public static final int comment_yes = 2131755166;
	/**
	 * The fifteen names with this prefix hold the consecutive values 2131755167 through
	 * 2131755181, each exactly one above the line before, ending at
	 * common_google_play_services_wear_update_text.
	 */
	public static final int common_google_play_services_enable_button = 2131755167;
	public static final int common_google_play_services_enable_text = 2131755168;
	public static final int common_google_play_services_enable_title = 2131755169;
	public static final int common_google_play_services_install_button = 2131755170;
	public static final int common_google_play_services_install_text = 2131755171;
	public static final int common_google_play_services_install_title = 2131755172;
	public static final int common_google_play_services_notification_channel_name = 2131755173;
	public static final int common_google_play_services_notification_ticker = 2131755174;
	public static final int common_google_play_services_unknown_issue = 2131755175;
	public static final int common_google_play_services_unsupported_text = 2131755176;
	public static final int common_google_play_services_update_button = 2131755177;
	public static final int common_google_play_services_update_text = 2131755178;
	public static final int common_google_play_services_update_title = 2131755179;
	public static final int common_google_play_services_updating_text = 2131755180;
	public static final int common_google_play_services_wear_update_text = 2131755181;
	public static final int common_open_on_phone = 2131755182;
	public static final int common_signin_button_text = 2131755183;
	public static final int common_signin_button_text_long = 2131755184;
	public static final int compose_above_here = 2131755188;
	public static final int contact = 2131755191;
	public static final int control_set_alarm = 2131755192;
	public static final int control_set_alarm_with_existing = 2131755193;
	public static final int copy = 2131755194;
	public static final int copyrights = 2131755196;
	public static final int currently = 2131755198;
	public static final int currently_name = 2131755199;
	/**
	 * date is 2131755200 while date_time is 2131755205, so fields adjacent in the file can be
	 * several values apart; no value is implied by a field's position alone.
	 */
	public static final int date = 2131755200;
	public static final int date_time = 2131755205;
	public static final int date_time_title = 2131755206;
	public static final int dawn = 2131755208;
	public static final int day = 2131755209;
	public static final int day_abbrev = 2131755210;
	public static final int day_concat = 2131755211;
	public static final int days = 2131755213;
	public static final int deactivate = 2131755214;
	public static final int decimal_degrees = 2131755215;
	public static final int default_label = 2131755217;
	public static final int default_ringtone_setting_title = 2131755218;
	public static final int delete = 2131755220;
	public static final int delete_alarm = 2131755221;
	public static final int delete_alarm_confirm = 2131755222;
	public static final int denied = 2131755228;
	public static final int deny = 2131755229;
	public static final int desk_clock_button_description = 2131755230;
	public static final int dev_email_address = 2131755231;
	public static final int digital = 2131755233;
	public static final int disable_alarm = 2131755235;
	public static final int disabled_in_system = 2131755236;
	public static final int dismiss = 2131755237;
	public static final int dismiss_alarm = 2131755238;
	public static final int dismiss_all = 2131755239;
	public static final int dismiss_multi_message = 2131755240;
	public static final int dismiss_single_message = 2131755241;
	public static final int dismiss_single_title = 2131755242;
	/**
	 * The three distance_unit_ fields are consecutive, 2131755243, 2131755244 and 2131755245,
	 * running auto, km, miles in name order rather than in any order of size.
	 */
	public static final int distance_unit_auto = 2131755243;
	public static final int distance_unit_km = 2131755244;
	public static final int distance_unit_miles = 2131755245;
	public static final int done = 2131755246;
	public static final int dusk = 2131755259;
	public static final int east = 2131755262;
	/**
	 * Three blank finals in a row, assigned 2131755263, 2131755264 and 2131755265 in the static
	 * block. They continue straight on from east at 2131755262, so the run of four climbs by one
	 * even though only east is a constant variable.
	 */
	public static final int east_abbrev;
	public static final int eastnortheast_abbrev;
	public static final int eastsoutheast_abbrev;
	public static final int eclipse = 2131755266;
	public static final int eclipses = 2131755267;
	public static final int email = 2131755270;
	public static final int enable_alarm = 2131755271;
	public static final int ends_in = 2131755272;
	public static final int error = 2131755273;
	public static final int every_day = 2131755274;
	public static final int expand_button_title = 2131755275;
	public static final int facebook_url = 2131755278;
	/**
	 * Blank final set to 2131755284 in the static block, one below format_12_hour at 2131755285.
	 * Code that switches on phase names cannot use this field as a case label and must compare
	 * with if or equals-style checks instead.
	 */
	public static final int first_quarter;
	public static final int format_12_hour = 2131755285;
	public static final int format_24_hour = 2131755286;
	public static final int from_now = 2131755290;
	/**
	 * full and full_moon are both blank finals, set to 2131755291 and 2131755292. With from_now at
	 * 2131755290 and full_wday_month_day_no_year at 2131755293 around them, four neighbours climb
	 * by one across the mix of constant and non-constant fields.
	 */
	public static final int full;
	public static final int full_moon;
	public static final int full_wday_month_day_no_year = 2131755293;
	public static final int gallery_button_description = 2131755294;
	public static final int generating_imagery = 2131755296;
	public static final int geocentric = 2131755297;
	public static final int geocode_fail = 2131755298;
	public static final int geocode_multiple = 2131755300;
	public static final int geocoding = 2131755301;
	public static final int globe = 2131755302;
	public static final int googleplus_url = 2131755315;
	public static final int gps_only = 2131755316;
	/**
	 * Declared before have_you_tried yet holding the larger value: 2131755321 against 2131755317.
	 * The values follow name order (have before hide) while the declarations do not, so
	 * declaration order and value order part here.
	 */
	public static final int hide_clock = 2131755321;
	public static final int have_you_tried = 2131755317;
	/**
	 * help at 2131755318 directly follows have_you_tried, and home_button_description resumes at
	 * 2131755322 just after hide_clock, confirming the values are arranged by name rather than by
	 * their place in the file.
	 */
	public static final int help = 2131755318;
	public static final int home_button_description = 2131755322;
	public static final int hour = 2131755323;
	public static final int hour_abbrev = 2131755324;
	public static final int hours = 2131755325;
	public static final int iab_fail = 2131755326;
	public static final int in = 2131755327;
	public static final int in_local = 2131755328;
	public static final int in_name = 2131755330;
	public static final int install = 2131755331;
	public static final int invalid_coord = 2131755335;
	public static final int invalid_coords = 2131755336;
	public static final int invalid_date_time = 2131755337;
	/**
	 * The four joda_time_android_ fields take 2131755340 to 2131755343 without a gap.
	 */
	public static final int joda_time_android_date_time = 2131755340;
	public static final int joda_time_android_preposition_for_date = 2131755341;
	public static final int joda_time_android_preposition_for_time = 2131755342;
	public static final int joda_time_android_relative_time = 2131755343;
	public static final int label = 2131755344;
	/**
	 * Blank final assigned 2131755346; label sits two below at 2131755344, so one value between
	 * them belongs to no field here.
	 */
	public static final int last_quarter;
	public static final int layers = 2131755349;
	public static final int loading = 2131755353;
	public static final int loading_ellipses = 2131755357;
	public static final int loading_ringtone = 2131755362;
	public static final int local = 2131755365;
	public static final int locating = 2131755369;
	public static final int location_mode_high_accuracy_description = 2131755373;
	/**
	 * Neighbours of different kinds: this blank final gets 2131755375 from the static block, while
	 * location_rationale_default on the next line is the constant 2131755376. Only the latter can
	 * serve as a case label, and only a read of this one can trigger class initialization.
	 */
	public static final int location_rationale;
	public static final int location_rationale_default = 2131755376;
	public static final int log_subdir = 2131755379;
	public static final int lwp_author = 2131755384;
	public static final int lwp_context_descr = 2131755385;
	public static final int lwp_disabled = 2131755386;
	public static final int manage = 2131755389;
	public static final int manage_subs = 2131755390;
	public static final int map = 2131755391;
	public static final int maximum_eclipse = 2131755398;
	public static final int menu = 2131755399;
	public static final int menu_desk_clock = 2131755403;
	public static final int menu_edit_alarm = 2131755404;
	public static final int menu_item_dock_settings = 2131755407;
	public static final int midnight = 2131755410;
	public static final int midnight_abbrev = 2131755411;
	public static final int minute = 2131755412;
	public static final int minute_abbrev = 2131755413;
	public static final int minutes = 2131755414;
	public static final int moon = 2131755415;
	public static final int moon_age_label = 2131755416;
	public static final int moon_phase = 2131755418;
	public static final int moon_rise = 2131755419;
	public static final int moon_rise_and_set = 2131755420;
	public static final int moon_rise_time = 2131755421;
	/**
	 * Blank final given 2131755422, which slots between moon_rise_time (2131755421) and moon_set
	 * (2131755423), filling the one-step run among the moon_ names.
	 */
	public static final int moon_sentence;
	public static final int moon_set = 2131755423;
	public static final int moon_set_time = 2131755424;
	public static final int more = 2131755427;
	public static final int music_button_description = 2131755430;
	public static final int my_location = 2131755431;
	public static final int nbsp = 2131755432;
	public static final int never = 2131755433;
	/**
	 * Blank final assigned 2131755434, three above never at 2131755433 minus two intervening
	 * values; nightmode_button_description follows at 2131755437.
	 */
	public static final int new_moon;
	public static final int nightmode_button_description = 2131755437;
	public static final int no = 2131755438;
	public static final int no_location = 2131755441;
	public static final int no_location_action = 2131755442;
	public static final int no_locations = 2131755443;
	public static final int no_market = 2131755444;
	public static final int no_market_amazon = 2131755445;
	public static final int no_market_google = 2131755446;
	public static final int no_settings = 2131755447;
	public static final int none = 2131755449;
	public static final int noon = 2131755450;
	public static final int noon_abbrev = 2131755451;
	public static final int north = 2131755452;
	/**
	 * Five blank finals, assigned 2131755453 through 2131755457 in the static block, continuing
	 * one-by-one from north at 2131755452; not_again at 2131755458 carries the run on.
	 */
	public static final int north_abbrev;
	public static final int northeast_abbrev;
	public static final int northnortheast_abbrev;
	public static final int northnorthwest_abbrev;
	public static final int northwest_abbrev;
	public static final int not_again = 2131755458;
	public static final int not_now = 2131755459;
	public static final int not_set = 2131755460;
	public static final int not_supported_by_launcher = 2131755461;
	public static final int notice = 2131755462;
	public static final int notif_channel_other_title = 2131755463;
	public static final int notifications = 2131755464;
	public static final int ok = 2131755466;
	public static final int oss_licenses = 2131755470;
	public static final int other_location = 2131755471;
	public static final int parentheses = 2131755472;
	public static final int partial = 2131755473;
	public static final int partial_eclipse = 2131755474;
	/**
	 * Blank final 2131755475, between partial_eclipse (2131755474) and password (2131755476). The
	 * eclipse-type names of this kind are split: partial_eclipse and total_eclipse are constants,
	 * partial_lunar_eclipse and total_lunar_eclipse are not.
	 */
	public static final int partial_lunar_eclipse;
	public static final int password = 2131755476;
	public static final int payload_key = 2131755482;
	public static final int penumbral = 2131755483;
	/**
	 * penumbral_eclipse, percentage and percentage_with_tenths are blank finals holding 2131755484
	 * to 2131755486; with penumbral at 2131755483 and permission_settings_extra at 2131755487 on
	 * either side, five values climb by one.
	 */
	public static final int penumbral_eclipse;
	public static final int percentage;
	public static final int percentage_with_tenths;
	public static final int permission_settings_extra = 2131755487;
	public static final int permissions = 2131755488;
	public static final int please_wait = 2131755502;
	public static final int pm = 2131755503;
	public static final int pm_abbrev = 2131755504;
	/**
	 * The pref_ fields are far from consecutive: pref_build_id_title is 2131755516 but
	 * pref_cpu_title is 2131755559, a step of 43, so arithmetic from one pref_ value to another
	 * cannot be used to find an identifier.
	 */
	public static final int pref_about_title = 2131755505;
	public static final int pref_alarm_notification_summary = 2131755506;
	public static final int pref_alarm_notification_title = 2131755507;
	public static final int pref_alarm_title = 2131755508;
	public static final int pref_app_version_title = 2131755512;
	public static final int pref_build_id_title = 2131755516;
	public static final int pref_cpu_title = 2131755559;
	public static final int pref_dawn_dusk_alt_dialog_title = 2131755574;
	public static final int pref_dawn_dusk_alt_title = 2131755575;
	public static final int pref_debug_title = 2131755581;
	public static final int pref_device_name_title = 2131755584;
	public static final int pref_distance_unit_title = 2131755585;
	public static final int pref_email_dev_title = 2131755587;
	public static final int pref_enable_logging_summary = 2131755588;
	public static final int pref_enable_logging_title = 2131755589;
	public static final int pref_facebook_summary = 2131755592;
	public static final int pref_facebook_title = 2131755593;
	public static final int pref_googleplus_summary = 2131755629;
	public static final int pref_googleplus_title = 2131755630;
	public static final int pref_heap_title = 2131755631;
	public static final int pref_home_panel_default = 2131755634;
	public static final int pref_home_panel_title = 2131755635;
	public static final int pref_interval_default = 2131755640;
	public static final int pref_latitude_title = 2131755658;
	public static final int pref_launcher_pkg_title = 2131755659;
	public static final int pref_local_zone_device_title = 2131755662;
	public static final int pref_local_zone_location_title = 2131755664;
	public static final int pref_location_coarse_summary = 2131755665;
	public static final int pref_location_coarse_title = 2131755666;
	public static final int pref_location_dialog = 2131755667;
	public static final int pref_location_fine_summary = 2131755672;
	public static final int pref_location_fine_title = 2131755673;
	public static final int pref_location_manual_summary = 2131755675;
	public static final int pref_location_manual_title = 2131755676;
	public static final int pref_location_title = 2131755678;
	public static final int pref_longitude_title = 2131755679;
	public static final int pref_max_texture_title = 2131755693;
	public static final int pref_na_summary = 2131755700;
	public static final int pref_notify_title = 2131755709;
	public static final int pref_open_source_title = 2131755713;
	public static final int pref_os_version_title = 2131755714;
	public static final int pref_package_name_title = 2131755715;
	public static final int pref_permission_denied = 2131755716;
	public static final int pref_placename_instructions = 2131755717;
	public static final int pref_placename_title = 2131755718;
	public static final int pref_send_log_request = 2131755725;
	public static final int pref_send_log_summary = 2131755726;
	public static final int pref_send_log_title = 2131755727;
	public static final int pref_system_datetime_summary = 2131755749;
	public static final int pref_system_datetime_title = 2131755750;
	public static final int pref_system_info_title = 2131755751;
	public static final int pref_system_title = 2131755752;
	public static final int pref_system_tz_title = 2131755753;
	public static final int pref_system_tz_version_title = 2131755754;
	public static final int pref_website_title = 2131755760;
	public static final int preference_copied = 2131755797;
	public static final int privacy_policy = 2131755799;
	public static final int product_id_key = 2131755800;
	public static final int provider_auto = 2131755802;
	public static final int provider_gps = 2131755804;
	public static final int provider_history = 2131755805;
	public static final int provider_manual = 2131755806;
	public static final int provider_network = 2131755807;
	public static final int provider_singular = 2131755808;
	public static final int purchase = 2131755809;
	public static final int purchase_fail = 2131755810;
	public static final int purchase_fail_subject = 2131755811;
	public static final int purchase_key = 2131755812;
	public static final int refresh = 2131755814;
	public static final int restart = 2131755821;
	public static final int revert = 2131755822;
	public static final int rise = 2131755823;
	public static final int schedule = 2131755832;
	public static final int sd_disabled_features = 2131755833;
	public static final int sd_disabled_msg = 2131755834;
	public static final int sd_warning_settings = 2131755835;
	public static final int sd_warning_text = 2131755836;
	public static final int search_menu_title = 2131755838;
	public static final int second_abbrev = 2131755839;
	public static final int sendlog_password = 2131755843;
	public static final int set = 2131755844;
	public static final int set_alarm = 2131755845;
	public static final int set_location = 2131755846;
	public static final int settings = 2131755847;
	public static final int sha1with = 2131755849;
	public static final int show_clock = 2131755851;
	public static final int sig_failed = 2131755852;
	public static final int signature_key = 2131755853;
	public static final int silent_alarm_summary = 2131755854;
	public static final int snooze_duration_title = 2131755855;
	public static final int sort = 2131755858;
	public static final int sound = 2131755859;
	public static final int south = 2131755860;
	/**
	 * Five blank finals, set to 2131755861 through 2131755865, extending south at 2131755860 in
	 * the same one-step pattern as the north_ and east_ groups; square_brackets resumes at
	 * 2131755868.
	 */
	public static final int south_abbrev;
	public static final int southeast_abbrev;
	public static final int southsoutheast_abbrev;
	public static final int southsouthwest_abbrev;
	public static final int southwest_abbrev;
	public static final int square_brackets = 2131755868;
	public static final int started = 2131755869;
	public static final int status_bar_notification_info_overflow = 2131755872;
	public static final int style = 2131755873;
	public static final int summary_collapsed_preference_list = 2131755876;
	public static final int sun_rise = 2131755878;
	public static final int sun_rise_and_set = 2131755879;
	public static final int sun_set = 2131755880;
	/**
	 * Blank final set to 2131755881; supermoon_badge right after it is the constant 2131755882,
	 * another spot where adjacent related names differ in whether they are compile-time constants.
	 */
	public static final int supermoon;
	public static final int supermoon_badge = 2131755882;
	public static final int this_app = 2131755884;
	public static final int time = 2131755885;
	public static final int time_in = 2131755886;
	public static final int time_in_name = 2131755888;
	public static final int today = 2131755889;
	public static final int tomorrow = 2131755890;
	public static final int topocentric = 2131755891;
	public static final int total = 2131755892;
	public static final int total_eclipse = 2131755893;
	/**
	 * Blank final assigned 2131755894, between total_eclipse (2131755893) and try_again
	 * (2131755895).
	 */
	public static final int total_lunar_eclipse;
	public static final int try_again = 2131755895;
	public static final int uninstall = 2131755899;
	public static final int update = 2131755902;
	public static final int upgrade = 2131755903;
	public static final int use_current = 2131755904;
	public static final int use_sendlog = 2131755906;
	public static final int v7_preference_off = 2131755909;
	public static final int v7_preference_on = 2131755910;
	public static final int volume_button_dialog_title = 2131755912;
	public static final int volume_button_setting_summary = 2131755913;
	public static final int volume_button_setting_title = 2131755914;
	/**
	 * Declared ahead of the waning_ fields but larger than both: 2131755919 against 2131755917 and
	 * 2131755918. By name, waning comes before warning, so the values again follow names while the
	 * file order differs.
	 */
	public static final int warning = 2131755919;
	public static final int waning_crescent;
	public static final int waning_gibbous;
	/**
	 * The two waxing_ blank finals take 2131755922 and 2131755923; weather_fetch_failure continues
	 * at 2131755924.
	 */
	public static final int waxing_crescent;
	public static final int waxing_gibbous;
	public static final int weather_fetch_failure = 2131755924;
	public static final int west = 2131755925;
	/**
	 * Three blank finals, 2131755926 to 2131755928, following west at 2131755925; yes resumes at
	 * 2131755934.
	 */
	public static final int west_abbrev;
	public static final int westnorthwest_abbrev;
	public static final int westsouthwest_abbrev;
	public static final int yes = 2131755934;
	public static final int yesterday = 2131755935;
	public static final int zone = 2131755936;
	/**
	 * The only abbrev field among the zone_ names, and its suffix 51 matches zone_base_name_51.
	 * Its value 2131755937 is one above zone at 2131755936, and the next field, zone_base_name_1,
	 * is two higher at 2131755939.
	 */
	public static final int zone_base_abbrev_51 = 2131755937;
	/**
	 * Suffixes run in character order, not numeric order: _1, _10, _104, then _13 after _139 comes
	 * _14, and so on. A suffix number therefore gives no rank; for instance _19 is 2131755973 and
	 * _2 is 2131755974.
	 */
	public static final int zone_base_name_1 = 2131755939;
	public static final int zone_base_name_10 = 2131755940;
	public static final int zone_base_name_104 = 2131755941;
	public static final int zone_base_name_106 = 2131755942;
	public static final int zone_base_name_107 = 2131755943;
	public static final int zone_base_name_108 = 2131755944;
	public static final int zone_base_name_110 = 2131755945;
	public static final int zone_base_name_113 = 2131755946;
	public static final int zone_base_name_114 = 2131755947;
	public static final int zone_base_name_115 = 2131755948;
	public static final int zone_base_name_116 = 2131755949;
	public static final int zone_base_name_117 = 2131755950;
	public static final int zone_base_name_118 = 2131755951;
	public static final int zone_base_name_119 = 2131755952;
	public static final int zone_base_name_121 = 2131755953;
	public static final int zone_base_name_122 = 2131755954;
	public static final int zone_base_name_123 = 2131755955;
	public static final int zone_base_name_124 = 2131755956;
	public static final int zone_base_name_125 = 2131755957;
	public static final int zone_base_name_126 = 2131755958;
	public static final int zone_base_name_128 = 2131755959;
	public static final int zone_base_name_129 = 2131755960;
	public static final int zone_base_name_13 = 2131755961;
	public static final int zone_base_name_130 = 2131755962;
	public static final int zone_base_name_131 = 2131755963;
	public static final int zone_base_name_132 = 2131755964;
	public static final int zone_base_name_135 = 2131755965;
	public static final int zone_base_name_136 = 2131755966;
	public static final int zone_base_name_137 = 2131755967;
	public static final int zone_base_name_138 = 2131755968;
	public static final int zone_base_name_139 = 2131755969;
	public static final int zone_base_name_14 = 2131755970;
	public static final int zone_base_name_17 = 2131755971;
	public static final int zone_base_name_18 = 2131755972;
	public static final int zone_base_name_19 = 2131755973;
	/**
	 * Shows the character ordering at work: zone_base_name_2 comes straight after
	 * zone_base_name_19 and is one higher, while zone_base_name_20 follows at 2131755975.
	 */
	public static final int zone_base_name_2 = 2131755974;
	public static final int zone_base_name_20 = 2131755975;
	public static final int zone_base_name_21 = 2131755976;
	public static final int zone_base_name_22 = 2131755977;
	public static final int zone_base_name_23 = 2131755978;
	public static final int zone_base_name_24 = 2131755979;
	public static final int zone_base_name_25 = 2131755980;
	public static final int zone_base_name_26 = 2131755981;
	public static final int zone_base_name_27 = 2131755982;
	public static final int zone_base_name_28 = 2131755983;
	public static final int zone_base_name_29 = 2131755984;
	public static final int zone_base_name_3 = 2131755985;
	public static final int zone_base_name_30 = 2131755986;
	public static final int zone_base_name_31 = 2131755987;
	public static final int zone_base_name_32 = 2131755988;
	public static final int zone_base_name_33 = 2131755989;
	public static final int zone_base_name_34 = 2131755990;
	public static final int zone_base_name_35 = 2131755991;
	public static final int zone_base_name_36 = 2131755992;
	public static final int zone_base_name_37 = 2131755993;
	public static final int zone_base_name_38 = 2131755994;
	public static final int zone_base_name_39 = 2131755995;
	public static final int zone_base_name_4 = 2131755996;
	public static final int zone_base_name_40 = 2131755997;
	public static final int zone_base_name_41 = 2131755998;
	public static final int zone_base_name_42 = 2131755999;
	public static final int zone_base_name_43 = 2131756000;
	public static final int zone_base_name_44 = 2131756001;
	public static final int zone_base_name_45 = 2131756002;
	public static final int zone_base_name_46 = 2131756003;
	public static final int zone_base_name_47 = 2131756004;
	public static final int zone_base_name_48 = 2131756005;
	public static final int zone_base_name_49 = 2131756006;
	public static final int zone_base_name_5 = 2131756007;
	public static final int zone_base_name_50 = 2131756008;
	/**
	 * Holds 2131756009; unlike every other suffix between 1 and 98 in this family, no
	 * zone_city_name_51 field exists, so city lookups for this suffix have no identifier in this
	 * class.
	 */
	public static final int zone_base_name_51 = 2131756009;
	public static final int zone_base_name_52 = 2131756010;
	public static final int zone_base_name_53 = 2131756011;
	public static final int zone_base_name_55 = 2131756012;
	public static final int zone_base_name_57 = 2131756013;
	public static final int zone_base_name_58 = 2131756014;
	public static final int zone_base_name_59 = 2131756015;
	public static final int zone_base_name_6 = 2131756016;
	public static final int zone_base_name_60 = 2131756017;
	public static final int zone_base_name_61 = 2131756018;
	public static final int zone_base_name_62 = 2131756019;
	public static final int zone_base_name_63 = 2131756020;
	public static final int zone_base_name_64 = 2131756021;
	public static final int zone_base_name_65 = 2131756022;
	public static final int zone_base_name_66 = 2131756023;
	public static final int zone_base_name_67 = 2131756024;
	public static final int zone_base_name_68 = 2131756025;
	public static final int zone_base_name_69 = 2131756026;
	public static final int zone_base_name_7 = 2131756027;
	public static final int zone_base_name_70 = 2131756028;
	public static final int zone_base_name_71 = 2131756029;
	public static final int zone_base_name_72 = 2131756030;
	public static final int zone_base_name_73 = 2131756031;
	public static final int zone_base_name_74 = 2131756032;
	public static final int zone_base_name_75 = 2131756033;
	public static final int zone_base_name_76 = 2131756034;
	public static final int zone_base_name_77 = 2131756035;
	public static final int zone_base_name_78 = 2131756036;
	public static final int zone_base_name_79 = 2131756037;
	public static final int zone_base_name_8 = 2131756038;
	public static final int zone_base_name_80 = 2131756039;
	public static final int zone_base_name_81 = 2131756040;
	public static final int zone_base_name_82 = 2131756041;
	public static final int zone_base_name_83 = 2131756042;
	public static final int zone_base_name_85 = 2131756043;
	public static final int zone_base_name_86 = 2131756044;
	public static final int zone_base_name_87 = 2131756045;
	public static final int zone_base_name_88 = 2131756046;
	public static final int zone_base_name_89 = 2131756047;
	public static final int zone_base_name_90 = 2131756048;
	public static final int zone_base_name_92 = 2131756049;
	public static final int zone_base_name_94 = 2131756050;
	public static final int zone_base_name_95 = 2131756051;
	public static final int zone_base_name_96 = 2131756052;
	public static final int zone_base_name_97 = 2131756053;
	public static final int zone_base_name_98 = 2131756054;
	/**
	 * Same suffix set as the base family minus 51. Here the gap to the matching base name is 116
	 * (2131756055 minus 2131755939), and that gap holds through suffix 50.
	 */
	public static final int zone_city_name_1 = 2131756055;
	public static final int zone_city_name_10 = 2131756056;
	public static final int zone_city_name_104 = 2131756057;
	public static final int zone_city_name_106 = 2131756058;
	public static final int zone_city_name_107 = 2131756059;
	public static final int zone_city_name_108 = 2131756060;
	public static final int zone_city_name_110 = 2131756061;
	public static final int zone_city_name_113 = 2131756062;
	public static final int zone_city_name_114 = 2131756063;
	public static final int zone_city_name_115 = 2131756064;
	public static final int zone_city_name_116 = 2131756065;
	public static final int zone_city_name_117 = 2131756066;
	public static final int zone_city_name_118 = 2131756067;
	public static final int zone_city_name_119 = 2131756068;
	public static final int zone_city_name_121 = 2131756069;
	public static final int zone_city_name_122 = 2131756070;
	public static final int zone_city_name_123 = 2131756071;
	public static final int zone_city_name_124 = 2131756072;
	public static final int zone_city_name_125 = 2131756073;
	public static final int zone_city_name_126 = 2131756074;
	public static final int zone_city_name_128 = 2131756075;
	public static final int zone_city_name_129 = 2131756076;
	public static final int zone_city_name_13 = 2131756077;
	public static final int zone_city_name_130 = 2131756078;
	public static final int zone_city_name_131 = 2131756079;
	public static final int zone_city_name_132 = 2131756080;
	public static final int zone_city_name_135 = 2131756081;
	public static final int zone_city_name_136 = 2131756082;
	public static final int zone_city_name_137 = 2131756083;
	public static final int zone_city_name_138 = 2131756084;
	public static final int zone_city_name_139 = 2131756085;
	public static final int zone_city_name_14 = 2131756086;
	public static final int zone_city_name_17 = 2131756087;
	public static final int zone_city_name_18 = 2131756088;
	public static final int zone_city_name_19 = 2131756089;
	public static final int zone_city_name_2 = 2131756090;
	public static final int zone_city_name_20 = 2131756091;
	public static final int zone_city_name_21 = 2131756092;
	public static final int zone_city_name_22 = 2131756093;
	public static final int zone_city_name_23 = 2131756094;
	public static final int zone_city_name_24 = 2131756095;
	public static final int zone_city_name_25 = 2131756096;
	public static final int zone_city_name_26 = 2131756097;
	public static final int zone_city_name_27 = 2131756098;
	public static final int zone_city_name_28 = 2131756099;
	public static final int zone_city_name_29 = 2131756100;
	public static final int zone_city_name_3 = 2131756101;
	public static final int zone_city_name_30 = 2131756102;
	public static final int zone_city_name_31 = 2131756103;
	public static final int zone_city_name_32 = 2131756104;
	public static final int zone_city_name_33 = 2131756105;
	public static final int zone_city_name_34 = 2131756106;
	public static final int zone_city_name_35 = 2131756107;
	public static final int zone_city_name_36 = 2131756108;
	public static final int zone_city_name_37 = 2131756109;
	public static final int zone_city_name_38 = 2131756110;
	public static final int zone_city_name_39 = 2131756111;
	public static final int zone_city_name_4 = 2131756112;
	public static final int zone_city_name_40 = 2131756113;
	public static final int zone_city_name_41 = 2131756114;
	public static final int zone_city_name_42 = 2131756115;
	public static final int zone_city_name_43 = 2131756116;
	public static final int zone_city_name_44 = 2131756117;
	public static final int zone_city_name_45 = 2131756118;
	public static final int zone_city_name_46 = 2131756119;
	public static final int zone_city_name_47 = 2131756120;
	public static final int zone_city_name_48 = 2131756121;
	public static final int zone_city_name_49 = 2131756122;
	public static final int zone_city_name_5 = 2131756123;
	public static final int zone_city_name_50 = 2131756124;
	/**
	 * After the absent suffix 51 the base-to-city gap falls to 115: zone_base_name_52 is
	 * 2131756010 and this field is 2131756125. No single offset maps a base identifier to its city
	 * identifier across the whole family.
	 */
	public static final int zone_city_name_52 = 2131756125;
	public static final int zone_city_name_53 = 2131756126;
	public static final int zone_city_name_55 = 2131756127;
	public static final int zone_city_name_57 = 2131756128;
	public static final int zone_city_name_58 = 2131756129;
	public static final int zone_city_name_59 = 2131756130;
	public static final int zone_city_name_6 = 2131756131;
	public static final int zone_city_name_60 = 2131756132;
	public static final int zone_city_name_61 = 2131756133;
	public static final int zone_city_name_62 = 2131756134;
	public static final int zone_city_name_63 = 2131756135;
	public static final int zone_city_name_64 = 2131756136;
	public static final int zone_city_name_65 = 2131756137;
	public static final int zone_city_name_66 = 2131756138;
	public static final int zone_city_name_67 = 2131756139;
	public static final int zone_city_name_68 = 2131756140;
	public static final int zone_city_name_69 = 2131756141;
	public static final int zone_city_name_7 = 2131756142;
	public static final int zone_city_name_70 = 2131756143;
	public static final int zone_city_name_71 = 2131756144;
	public static final int zone_city_name_72 = 2131756145;
	public static final int zone_city_name_73 = 2131756146;
	public static final int zone_city_name_74 = 2131756147;
	public static final int zone_city_name_75 = 2131756148;
	public static final int zone_city_name_76 = 2131756149;
	public static final int zone_city_name_77 = 2131756150;
	public static final int zone_city_name_78 = 2131756151;
	public static final int zone_city_name_79 = 2131756152;
	public static final int zone_city_name_8 = 2131756153;
	public static final int zone_city_name_80 = 2131756154;
	public static final int zone_city_name_81 = 2131756155;
	public static final int zone_city_name_82 = 2131756156;
	public static final int zone_city_name_83 = 2131756157;
	public static final int zone_city_name_85 = 2131756158;
	public static final int zone_city_name_86 = 2131756159;
	public static final int zone_city_name_87 = 2131756160;
	public static final int zone_city_name_88 = 2131756161;
	public static final int zone_city_name_89 = 2131756162;
	public static final int zone_city_name_90 = 2131756163;
	public static final int zone_city_name_92 = 2131756164;
	public static final int zone_city_name_94 = 2131756165;
	public static final int zone_city_name_95 = 2131756166;
	public static final int zone_city_name_96 = 2131756167;
	public static final int zone_city_name_97 = 2131756168;
	/**
	 * Last city field at 2131756169; zone_dst_name_110 starts at 2131756171, skipping one value.
	 */
	public static final int zone_city_name_98 = 2131756169;
	/**
	 * Forty-five dst fields, each with a suffix also present among zone_base_name_ fields. The
	 * offset from the matching base name varies: 226 for suffix 110 (2131756171 minus 2131755945)
	 * but 217 for suffix 13 (2131756178 minus 2131755961).
	 */
	public static final int zone_dst_name_110 = 2131756171;
	public static final int zone_dst_name_113 = 2131756172;
	public static final int zone_dst_name_115 = 2131756173;
	public static final int zone_dst_name_119 = 2131756174;
	public static final int zone_dst_name_121 = 2131756175;
	public static final int zone_dst_name_123 = 2131756176;
	public static final int zone_dst_name_129 = 2131756177;
	public static final int zone_dst_name_13 = 2131756178;
	public static final int zone_dst_name_130 = 2131756179;
	public static final int zone_dst_name_131 = 2131756180;
	public static final int zone_dst_name_132 = 2131756181;
	public static final int zone_dst_name_17 = 2131756182;
	public static final int zone_dst_name_21 = 2131756183;
	public static final int zone_dst_name_25 = 2131756184;
	public static final int zone_dst_name_27 = 2131756185;
	public static final int zone_dst_name_28 = 2131756186;
	public static final int zone_dst_name_32 = 2131756187;
	public static final int zone_dst_name_33 = 2131756188;
	public static final int zone_dst_name_34 = 2131756189;
	public static final int zone_dst_name_38 = 2131756190;
	public static final int zone_dst_name_41 = 2131756191;
	public static final int zone_dst_name_42 = 2131756192;
	public static final int zone_dst_name_43 = 2131756193;
	public static final int zone_dst_name_44 = 2131756194;
	public static final int zone_dst_name_47 = 2131756195;
	/**
	 * Suffix 5 sorts after 47 and before 52 in character order, so its value 2131756196 sits
	 * between theirs.
	 */
	public static final int zone_dst_name_5 = 2131756196;
	public static final int zone_dst_name_52 = 2131756197;
	public static final int zone_dst_name_53 = 2131756198;
	public static final int zone_dst_name_55 = 2131756199;
	public static final int zone_dst_name_57 = 2131756200;
	public static final int zone_dst_name_59 = 2131756201;
	public static final int zone_dst_name_62 = 2131756202;
	public static final int zone_dst_name_63 = 2131756203;
	public static final int zone_dst_name_64 = 2131756204;
	public static final int zone_dst_name_65 = 2131756205;
	public static final int zone_dst_name_68 = 2131756206;
	public static final int zone_dst_name_71 = 2131756207;
	public static final int zone_dst_name_72 = 2131756208;
	public static final int zone_dst_name_74 = 2131756209;
	public static final int zone_dst_name_79 = 2131756210;
	public static final int zone_dst_name_8 = 2131756211;
	public static final int zone_dst_name_80 = 2131756212;
	public static final int zone_dst_name_86 = 2131756213;
	public static final int zone_dst_name_89 = 2131756214;
	public static final int zone_dst_name_95 = 2131756215;
	/**
	 * Largest value in the class, six above zone_dst_name_95. It leaves 15727426 below
	 * Integer.MAX_VALUE, so adding an offset bigger than that to it would overflow into a negative
	 * int.
	 */
	public static final int zone_lookup_fail = 2131756221;

	static {
		// The static block runs once, during class initialization, after the constant fields above
		// have their values. Each line here is the sole assignment the compiler permits for its
		// blank final; dropping one fails compilation with an uninitialized-variable error. Even
		// though the right-hand sides are literals, these fields stay non-constant because their
		// declarations lack initializers.
		black_moon = 2131755115;
		blue_moon = 2131755118;
		east_abbrev = 2131755263;
		eastnortheast_abbrev = 2131755264;
		eastsoutheast_abbrev = 2131755265;
		// A read of AppStringIds.first_quarter from another class goes to the field at run time
		// and triggers this initializer on first use, whereas a read of a constant such as a_lot
		// is replaced by its number at compile time.
		first_quarter = 2131755284;
		full = 2131755291;
		full_moon = 2131755292;
		last_quarter = 2131755346;
		location_rationale = 2131755375;
		moon_sentence = 2131755422;
		new_moon = 2131755434;
		north_abbrev = 2131755453;
		northeast_abbrev = 2131755454;
		northnortheast_abbrev = 2131755455;
		northnorthwest_abbrev = 2131755456;
		northwest_abbrev = 2131755457;
		partial_lunar_eclipse = 2131755475;
		penumbral_eclipse = 2131755484;
		// percentage and percentage_with_tenths end up one apart, 2131755485 and 2131755486,
		// matching the name order of their declarations.
		percentage = 2131755485;
		percentage_with_tenths = 2131755486;
		south_abbrev = 2131755861;
		southeast_abbrev = 2131755862;
		southsoutheast_abbrev = 2131755863;
		southsouthwest_abbrev = 2131755864;
		southwest_abbrev = 2131755865;
		// Nothing in this block reads any field, so the order of these assignments has no effect
		// on the resulting values; they are listed in the same name order as the declarations.
		supermoon = 2131755881;
		total_lunar_eclipse = 2131755894;
		waning_crescent = 2131755917;
		waning_gibbous = 2131755918;
		waxing_crescent = 2131755922;
		waxing_gibbous = 2131755923;
		west_abbrev = 2131755926;
		westnorthwest_abbrev = 2131755927;
		// Final assignment, 2131755928. After this line the class is fully initialized, and all 35
		// blank finals hold fixed values for the rest of the run.
		westsouthwest_abbrev = 2131755928;
	}
}
