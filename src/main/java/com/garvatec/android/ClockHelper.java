/*
 * Holds process-wide clock state (an optional time override and the selected saved place id) and
 * derives from it the current instant and the clock's DateTime in the selected place's zone,
 * falling back to the local zone. It also finds a stored or default location through the user
 * database. Selection changes go through setSelectedId, which broadcasts on TimeChangeBus and
 * persists the id. It also computes the equirectangular texture width once and supplies
 * preference-key filters for syncing.
 */
package com.garvatec.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.view.Display;
import android.view.WindowManager;

import com.garvatec.android.AppResources.IntegerIds;
import com.garvatec.android.poly.ClockEntry;
import com.garvatec.android.poly.LocalZone;
import com.garvatec.android.poly.TimeChangeBus;
import com.garvatec.android.poly.UserDatabase;

import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.Utility;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class ClockHelper {

    public final static byte[] keyBytes = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * The item passed to the purchase flow when the activity starts: none, so the flow only
     * connects the store channel and loads its items.
     */
    public final static String initKey = null;

    /**
     * Null means real time. Only setTimeOverride assigns a value. getNowMillis, isRealTime and
     * getClockDateTime all read it.
     */
    private static Long overrideMillis = null;
    /**
     * Null means no place is selected. Writing this field directly skips the broadcast and
     * persistence that setSelectedId performs.
     */
    public static Integer selectedId = null;
    /**
     * Zero means the width has not been computed yet.
     */
    public static int maxEquirectWidth = 0;

    /**
     * Falls back to "hyb" only when the key is absent. A present key is read with a null default.
     */
    public static String getClockType(SharedPreferences prefs) {
        return prefs.contains("clocktype")? prefs.getString("clocktype",null):"hyb";
    }

    public static long getNowMillis() {
        return overrideMillis==null? System.currentTimeMillis(): overrideMillis;
    }

    public static boolean isRealTime(){ return overrideMillis==null; }

    public static void clearTimeOverride(){ overrideMillis=null; }


    /**
     * Returns null without touching the database when nothing is selected. Otherwise it reloads
     * the entry on every call.
     */
    public static ClockEntry getSelectedPlace(Context ctx) {
        if (selectedId==null) return null;
        return UserDatabase.Companion.getInstance(ctx).loadZone(ctx, selectedId);
    }

    /**
     * @param ctx Context needed to load saved data for selection
     * @return Location of the selected place, or null if none is selected
     */
    public static Location getSelectedLocation(Context ctx){
        NamedPlace place=getSelectedNamedPlace(ctx);
        return place==null? null: place.getLocation();
    }

    /**
     * @param ctx Context needed to load saved data for selection
     * @return Saved user data for the selected place
     */
    public static NamedPlace getSelectedNamedPlace(Context ctx){
        ClockEntry entry=getSelectedPlace(ctx);
        return entry==null? null: entry.getPlace();
    }

    /**
     * Takes the location of the first user place in cursor order and ignores any later ones. If
     * there is none, it uses getDefaultLocation.
     */
    public static Location findStoredLocation(Context context) {
        Location storedLoc = null;
        Cursor cursor = UserDatabase.Companion.getInstance(context).queryAllZones();
        try {
            while (cursor.moveToNext()) {
                ClockEntry stored = UserDatabase.Companion.fromCursor(context, cursor, null);
                if (stored.isUserPlace()) {
                    storedLoc = stored.getLocation();
                    break;
                }
            }
        } finally {
            // Runs in finally so the cursor is closed even when fromCursor throws.
            if (cursor!=null) cursor.close();
        }
        if (storedLoc==null) storedLoc = getDefaultLocation(context);
        return storedLoc;
    }

    /**
     * @param context Widget context
     * @return Clock date and time in long date, short time style
     */

    public static CharSequence getDateTimeTitle(Context context) {

        // "LS" selects a long date with a short time. The value reflects the override and the
        // selected zone.
        String desc = DateTimeFormat.forStyle("LS").print(getClockDateTime(context));
        return desc;
    }

    public static int getMaxEquirectWidth(Context context) {
        // On a small heap this returns 1024 straight away, without caching it and without applying
        // the resource limit.
        if (Runtime.getRuntime().maxMemory() <= 44040192) {
            return 1024;
        }
        if (maxEquirectWidth == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();

            display.getSize(size);
            int bestWidth = Math.min(size.x, size.y);
            // Rounds the smaller screen side up to a power of two and then doubles it. For
            // example, 1080 gives log2 of about 10.08, the ceiling is 11, plus 1 is 12, so the
            // width is 4096 before the cap.
            bestWidth = (int) Math.pow(2, Math.ceil(Utility.log2(bestWidth)) + 1);
            int limit = context.getResources().getInteger(IntegerIds.max_equirectangular_width);
            // Cached for the life of the process, so later display changes are not picked up.
            maxEquirectWidth = Math.min(bestWidth, limit);
        }
        return maxEquirectWidth;
    }

    public static void setTimeOverride(long timeOverride) {
        // An override within five minutes of now counts as real time. For example, a value two
        // minutes ahead clears the override.
        if (Math.abs(timeOverride-System.currentTimeMillis())<300000) {
            overrideMillis = null;
        } else {
            overrideMillis = timeOverride;
        }
    }

    /**
     * The local-zone entry is used only when it is a user place. Otherwise the location comes from
     * integer resources, so the default is in whole degrees.
     */
    public static Location getDefaultLocation(Context context) {
        Location defaultLoc = null;
        ClockEntry entry = LocalZone.load(context);
        if (entry==null || !entry.isUserPlace()) {
            defaultLoc = LocationUtils.createLocation(
                    context.getResources().getInteger(IntegerIds.default_latitude),
                    context.getResources().getInteger(IntegerIds.default_longitude),
                    "default");
        } else {
            defaultLoc = entry.getLocation();
        }
        return defaultLoc;
    }

    public static DateTime getClockDateTime(Context context){
        DateTimeZone zone = null;
        // With a null context the selected place is skipped and null is passed on to LocalZone's
        // zone lookup.
        if (context!=null) {
            ClockEntry clockEntry = getSelectedPlace(context);
            if (clockEntry!=null)
                zone = clockEntry.getZone();
        }
        if (zone == null) {
            zone = LocalZone.Companion.getTimeZone(context);
        }
        // Uses the same time choice as getNowMillis, applied in the resolved zone.
        return new DateTime(overrideMillis!=null? overrideMillis: System.currentTimeMillis(),zone);
    }
    /**
     * Broadcasts in both cases. "selection_changed" and the write under "selected_id" happen only
     * when the id actually changes. Re-selecting the current id sends "selection_confirmed" and
     * persists nothing. The return value tells the caller which of the two happened.
     */
    public static boolean setSelectedId(Context context,Integer id){
        boolean idChanged = updateSelectedId(id);
        if (idChanged)
        {
            Intent updateResult = new Intent("selection_changed")
                    .putExtra("selected_id", id);
            TimeChangeBus.Companion.broadcast(context, updateResult);
            new ResourcePrefs(context).putAny("selected_id", id);
        } else {
            Intent updateResult = new Intent("selection_confirmed")
                    .putExtra("selected_id", id);
            TimeChangeBus.Companion.broadcast(context, updateResult);
        }
        return idChanged;
    }

    private static boolean updateSelectedId(Integer id) {
        // Compares without risking a null dereference. null to null is no change, null to 5 is a
        // change, and 5 to null is a change because equals(null) is false.
        boolean idChanged = selectedId == null ? id != null : !selectedId.equals(id);
        if (idChanged){
            selectedId = id;
        }
        return idChanged;
    }


    public static Integer getSelectedId() {
        return selectedId;
    }

    public static class CombinedPrefSyncFilter implements PrefSyncService.PrefSyncFilter {
        private PrefSyncService.PrefSyncFilter clockFilter = new ClockPrefSyncFilter();
        private PrefSyncService.PrefSyncFilter globeFilter = new GlobePrefSyncFilter();

        @Override
        public boolean accepts(String key) {
            // A key passes if either set accepts it. The clock set is checked first.
            return clockFilter.accepts(key) || globeFilter.accepts(key);
        }
    }

    public static class ClockPrefSyncFilter implements PrefSyncService.PrefSyncFilter {
        @Override
        public boolean accepts(String key) {
            // A null key throws NullPointerException from the string switch. Any key not listed is
            // rejected.
            switch (key) {
                case "clock_style":
                case "dawn_dusk_alt":
                case "clocktype":
                case "clock_orientation":
                case "moon_path":
                case "sun_rise_set":
                case "solar_noon":
                case "minute_hand":
                case "second_hand":
                case "numbers":
                case "clock_date":
                case "clock_background":
                case "dark_ambient":
                case "wear_api_level":
                case "enable_logging":
                    return true;
            }
            return false;
        }
    }

    public static class GlobePrefSyncFilter implements PrefSyncService.PrefSyncFilter {
        @Override
        public boolean accepts(String key) {
            // Accepts the globe keys plus "widget_day_gradient" and rejects everything else.
            switch (key) {
                case "globe_sea":
                case "globe_ice":
                case "globe_shadow":
                case "globe_citylights":
                case "globe_clouds":
                case "globe_atmo":
                case "globe_stars":
                case "globe_orientation":
                case "globe_center":
                case "globe_day":
                case "widget_day_gradient":
                case "globe_ambient":
                    return true;
            }
            return false;
        }
    }
}
