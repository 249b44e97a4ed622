package com.garvatec.android;

import android.content.Context;

import com.garvatec.android.AppResources.BooleanIds;

import java.util.Calendar;
import java.util.Locale;

import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.ui.TimeFormatter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Formatter class for absolute time and offset.
 */

public class ClockTimeFormat extends TimeFormatter {

    /**
     * Static, so each new formatter resets this flag for every static formatting call.
     */
    public static boolean localizedTimes =false;

    /**
     * Loads the time localization preferences.
     * @param context -UI context
     */
    public ClockTimeFormat(Context context){
        super(context);

        ResourcePrefs resPrefs=new ResourcePrefs(context);
        resPrefs.getBooleanOrResource("l8n_ampm", BooleanIds.pref_l8n_ampm_default);
        localizedTimes =resPrefs.getBooleanOrResource("l8n_times", BooleanIds.pref_l8n_times_default);
    }

    /**
     * Output the UTC offset of the given time's zone, with no city/country identification.
     * @param timePoint -point in time to format offset for
     * @return e.g., UTC-1:30
     */
    public static String formatZoneOffset(DateTime timePoint){
        DateTimeZone localZone=timePoint.getZone();

        return formatOffsetMillis(localZone.getOffset(timePoint.getMillis()));
    }
    
    public static String formatOffsetMillis(int offsetMillis){
        // For example, -5400000 ms gives -1.5 hours.
        float deltaHours =offsetMillis/3600000f;
        return formatOffsetHours(deltaHours);
    }
    
    public static String formatOffsetHours(float offset){
        // The cast truncates toward zero. For 5.75, the hour is 5 and 345 % 60 gives 45, so
        // "UTC+5:45". For -1.5, -90 % 60 is -30, and abs gives "UTC-1:30".
        int effectiveDelta=(int)offset;
        int extraMinutes=(int)Math.abs(60f *(offset)%60);

        // With localization off, English keeps the digits and sign ASCII.
        Locale currentLocale=localizedTimes ?Locale.getDefault(): Locale.ENGLISH;
        return String.format(currentLocale,"UTC%+d:%02d",effectiveDelta,extraMinutes);
    }

    /**
     * Formats the given time; mode bit 1 adds seconds, mode bit 2 omits the AM/PM suffix.
     */
    @Override
    public String formatTime(Calendar timeValue,int mode) {
        // %tk is the 0–23 hour and %tl the 1–12 hour; the same Calendar fills each positional
        // argument.
        String formatString = use24Hour? "%1$tk:%2$tM" : "%1$tl:%2$tM";
        if ((mode & 1) > 0) formatString += ":%3$tS";
        String timeString = localizedTimes? String.format(formatString,timeValue,timeValue,timeValue):
                String.format(Locale.US,formatString,timeValue,timeValue,timeValue);
        // The AM/PM suffix is added only for the 12-hour clock, and only when mode bit 2 is clear.
        if ((mode & 2) ==0 && !use24Hour)
            timeString += formatAmPm(timeValue);
        return timeString;
    }
}
