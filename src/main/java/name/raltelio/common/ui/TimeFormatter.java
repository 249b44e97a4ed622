/*
 * Formats a time of day as hours and minutes, following the system 12/24-hour setting. That
 * setting is read once at construction and read again only when refreshUse24Hour is called.
 */
package name.raltelio.common.ui;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.base.BaseDateTime;

public class TimeFormatter {
  /*
  Flags: 1 adds seconds, 2 leaves out AM/PM, 4 zero-pads the hour in 24-hour format.
   */

  protected Context context;
  /**
   * Cached result of the system 12/24-hour check, used by every later format call.
   */
  protected boolean use24Hour = false;

  public TimeFormatter(Context context) {
    this.context = context.getApplicationContext();
    refreshUse24Hour();
  }

  public static boolean is24HourFormat(Context context) {
    return new TimeFormatter(context).is24Hour();
  }

  public boolean refreshUse24Hour() {
    use24Hour = DateFormat.is24HourFormat(context);
    return use24Hour;
  }

  public String formatTime(BaseDateTime time) {
    return formatTime(time.toCalendar(Locale.getDefault()), 0);
  }

  public String formatTime(BaseDateTime time, int flags) {
    return formatTime(time.toCalendar(Locale.getDefault()), flags);
  }

  /**
   * All three format arguments are the same Calendar. For 9:05 in 24-hour mode, flag 4 gives
   * "09:05" and no flag gives "9:05". In 12-hour mode the result is "9:05", a non-breaking space
   * and the locale's AM/PM marker, unless flag 2 is set.
   */
  @Deprecated
  public String formatTime(Calendar time, int flags) {
    String format;
    if (use24Hour) {
      if ((flags & 4) > 0) {
        format = "%1$tH:%2$tM";
      } else {
        format = "%1$tk:%2$tM";
      }
    } else {
      format = "%1$tl:%2$tM";
    }
    if ((flags & 1) > 0) format += ":%3$tS";
    String out = String.format(format, time, time, time);
    if (((flags & 2) > 0) || use24Hour) {
      return out;
    }
    return out + "\u00A0" + formatAmPm(time);
  }

  @Deprecated
  public String formatAmPm(Calendar time) {
    return String.format("%Tp", time);
  }

  public boolean is24Hour() {
    return use24Hour;
  }
}
