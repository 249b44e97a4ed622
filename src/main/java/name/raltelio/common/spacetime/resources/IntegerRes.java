/*
 * Holds named int constants, one per integer entry, all distinct and listed in rising order with
 * gaps. As compile-time constants they are inlined into callers, so changed values need the
 * callers recompiled.
 */
package name.raltelio.common.spacetime.resources;

public final class IntegerRes {

   public static final int abc_config_activityDefaultDur = 2131361792;
   public static final int abc_config_activityShortDur = 2131361793;
   public static final int cancel_button_image_alpha = 2131361796;
   public static final int changelog_versionCode = 2131361797;
   public static final int config_tooltipAnimTime = 2131361798;
   public static final int convertor_settings = 2131361799;
   /**
    * These follow text order too: default_latitude precedes default_longitude, which precedes
    * default_refresh_distance.
    */
   public static final int default_latitude = 2131361801;
   public static final int default_longitude = 2131361802;
   public static final int default_refresh_distance = 2131361803;
   public static final int dialog_icon_visibility = 2131361806;
   public static final int distance_unit_factor = 2131361807;
   public static final int google_play_services_version = 2131361808;
   public static final int progress_bar_max = 2131361817;
   public static final int status_bar_notification_info_maxnum = 2131361819;
}
