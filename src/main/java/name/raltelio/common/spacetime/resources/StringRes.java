/*
 * Holds five named int string constants in rising order, inlined into callers as compile-time
 * constants.
 */
package name.raltelio.common.spacetime.resources;

public final class StringRes {

   public static final int about = 2131951616;
   public static final int date_time_config = 2131951620;
   public static final int location_config = 2131951622;
   public static final int log_provider = 2131951623;
   public static final int timezones = 2131951636;
}
