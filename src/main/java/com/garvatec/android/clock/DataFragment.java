/*
 * Shows a clock view alongside sun and moon data for the selected place and the clock's date. Size
 * callbacks choose a wide or tall layout. A posted task swaps that layout into the root and
 * rebinds the buttons, menus and clock view. updateText then fills the time-zone, daylight-saving,
 * sun, twilight and moon rows, or a no-location prompt, while time broadcasts, day-step buttons
 * and popup-menu choices rebuild the ClockSpecs or write preferences and redraw. Call order
 * matters: activity and preferences are set in onActivityCreated, the specs and listeners in
 * onStart, and the clock view only once a layout is attached.
 */
package com.garvatec.android.clock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.DateTimeDialog;
import com.garvatec.android.PrefSyncService;
import com.garvatec.android.R;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.poly.ClockEntry;
import com.garvatec.android.poly.DayLabelFormatter;
import com.garvatec.android.poly.EditClockDialog;
import com.garvatec.android.poly.LocalSettingsFragment;
import com.garvatec.android.poly.LocationMgmtActivity;
import com.garvatec.android.poly.TimeChangeBus;

import java.util.ArrayList;
import java.util.Locale;

import name.raltelio.common.BaseApp;
import name.raltelio.common.PermissionRequestor;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.Utility;
import name.raltelio.common.astro.LocalContact;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.astro.PhaseEvent;
import name.raltelio.common.astro.position.OrbitalPosition;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.position.SunPosition;
import name.raltelio.common.dialog.TitledDialogBuilder;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.spacetime.DateTimeUtility;
import name.raltelio.common.spacetime.TimeChangeReceiver;
import name.raltelio.common.ui.IntQuadListener;
import name.raltelio.common.ui.ResizeEvent;
import name.raltelio.common.ui.SizedRelativeLayout;
import name.raltelio.common.ui.TimeFormatter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static java.lang.Math.abs;

/**
 * Clock display
 */
public class DataFragment extends Fragment
        implements LocationUtils.NameListener, TimeChangeReceiver.TimeChangeListener, PopupMenu.OnMenuItemClickListener,
                                 View.OnClickListener, IntQuadListener {
    private static final String TAG = "DataFragment";
    /**
     * Shared logging switch; every Log.d call in this class is guarded by its enabled flag.
     */
    private static final BaseApp.LogState logConfig = name.raltelio.common.BaseApp.logState;
    // standard altitude of the horizon for rise and set events, in radians
    private static final double HORIZON_ALTITUDE = -0.0145444099;

    // layout choice made from the fragment's width
    private static final class LayoutMode {
        /**
         * UNKNOWN lasts until the first non-empty size callback, and updateText does nothing while
         * the mode is UNKNOWN.
         */
        static final int UNKNOWN = 0;
        /**
         * WIDE is negative, so the posted layout swap can pick the horizontal layout with a sign
         * test; TALL picks the vertical one.
         */
        static final int WIDE = -1;
        static final int TALL = 1;
    }

    /**
     * Rebuilt in onStart and on each handled time broadcast; while it is null, updateText hides
     * the text rows.
     */
    private ClockSpecs clockSpecs = null;
    /**
     * Reset to UNKNOWN in onCreateView and set by onIntsChanged; a resize that keeps the same mode
     * does not rebuild the views.
     */
    private int layoutMode = LayoutMode.UNKNOWN;
    /**
     * Passes time broadcasts to onTimeChanged; registered in onStart and unregistered in onStop.
     */
    private TimeChangeBus timeChangeBus = new TimeChangeBus(this, 0xFFFF);
    /**
     * True once the compass warning has been shown in this fragment or the user chose to hide it,
     * so showCompassWarning opens it at most once.
     */
    private boolean compassWarningShown = false;
    /**
     * Both orientation layouts are inflated once in onCreateView and kept; onIntsChanged moves one
     * of them into rootLayout.
     */
    private View verticalLayout;
    private View horizontalLayout;
    /**
     * Holds the active layout as its only child and reports its size changes to onIntsChanged.
     */
    private SizedRelativeLayout rootLayout;
    /**
     * Scrolling container whose bottom padding follows the ad container height delivered by
     * ResizeEvent.
     */
    private View scroller;
    /**
     * Clock view taken from the attached layout; null until the first layout swap and again after
     * onDestroy, which the lifecycle methods check.
     */
    public GarvaTec clock;

    private ImageButton stylesButton;
    private ImageButton layersButton;
    private ImageButton prevDayButton;
    private ImageButton nextDayButton;
    private PopupMenu stylesMenu;
    private PopupMenu layersMenu;
    /**
     * Style items are cached so the styles menu can behave like a radio group in onClick and
     * onMenuItemClick.
     */
    private MenuItem classicItem;
    private MenuItem materialItem;
    private MenuItem waveItem;
    private MenuItem ouroborosItem;
    /**
     * Selected place, fetched again at the start of each updateText; null means no place is
     * selected, and onTimeChanged then rebuilds for any clock change.
     */
    private ClockEntry currentClock = null;
    private Thread updateThread = null;
    private GlobeActivity activity;
    private ResourcePrefs preferences;
    private TimeFormatter windowHelper;
    /**
     * Day of year of the displayed clock time, set by updateText; the event rows compare against
     * it to decide whether to show a date.
     */
    private long lastDayOfYear;
    /**
     * Chosen from boolean resources in onActivityCreated. The span style formats lengths and the
     * moon age; the delta style formats the relative in and ago phrases.
     */
    private DateTimeUtility.AbbreviationType spanAbbreviation;
    private DateTimeUtility.AbbreviationType deltaAbbreviation;
    /**
     * Watch-face preference sync. It is created in onActivityCreated, started in onStart only when
     * the sync preference is on, and stopped in onStop.
     */
    private PrefSyncService.SyncClient prefSync;

    /**
     * Hides the four data areas when there is nothing to compute. The NullPointerException catch
     * lets it run when the attached view tree lacks these views, because findViewById then returns
     * null.
     */
    private void hideText() {
        if (logConfig.enabled)
            Log.d(TAG, "hideText");
        try {
            rootLayout.findViewById(R.id.location_area).setVisibility(GONE);
            rootLayout.findViewById(R.id.sun_area).setVisibility(GONE);
            rootLayout.findViewById(R.id.length_area).setVisibility(GONE);
            rootLayout.findViewById(R.id.moon_area).setVisibility(GONE);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Restarts the clock view, fills the text rows and tells the activity which mode label to
     * show. Callers must already have set clock, since it is used without a check.
     */
    private void refreshClock() {
        clock.resume();
        updateText();
        activity.selectMode(clock.getCompassMode() ? R.string.compass : R.string.clock);
    }

    /**
     * Wires the layers and styles buttons to their popup menus, with this fragment handling both
     * the clicks and the menu choices. It runs after every layout swap because each layout carries
     * its own buttons, and it does nothing while no activity is attached.
     */
    private void setupMenus() {
        if (activity == null) return;
        layersButton = rootLayout.findViewById(R.id.layers);
        layersButton.setOnClickListener(this);
        layersMenu = new PopupMenu(activity, layersButton);
        layersMenu.inflate(R.menu.menu_clock_layers);
        layersMenu.setOnMenuItemClickListener(this);

        stylesButton = rootLayout.findViewById(R.id.styles);
        stylesButton.setOnClickListener(this);
        stylesMenu = new PopupMenu(activity, stylesButton);
        // Icons in the styles menu are turned on through MenuBuilder when the menu is one. The
        // NoSuchMethodError catch leaves the menu without icons when that method is absent at run
        // time.
        if (stylesMenu.getMenu() instanceof MenuBuilder)
            try {
                ((MenuBuilder) stylesMenu.getMenu()).setOptionalIconsVisible(true);
            } catch (NoSuchMethodError ignored) {
            }
        stylesMenu.inflate(R.menu.menu_clock_styles);
        stylesMenu.setOnMenuItemClickListener(this);
        // Style items are looked up after inflation, and onClick and onMenuItemClick check them
        // against the stored style.
        Menu menu = stylesMenu.getMenu();
        classicItem = menu.findItem(R.id.menu_classic);
        materialItem = menu.findItem(R.id.menu_material);
        waveItem = menu.findItem(R.id.menu_wave);
        ouroborosItem = menu.findItem(R.id.menu_ouroboros);
    }

    /**
     * Shows a notice when the device has no compass sensor, unless it was already shown or hidden
     * by preference. Ticking the dialog's checkbox before pressing OK stores hide_compass_warning,
     * which onActivityCreated folds into compassWarningShown on later creations. The clock heading
     * is then reset to zero.
     */
    private void showCompassWarning() {
        if (!clock.hasCompassSensor && !compassWarningShown) {
            View checkboxLayout = LayoutInflater.from(activity).inflate(R.layout.checkbox_dialog, null);
            TextView textView = checkboxLayout.findViewById(R.id.text);
            textView.setText(R.string.compass_warning_text);
            AlertDialog.Builder builder = new TitledDialogBuilder(activity);
            builder.setView(checkboxLayout);
            builder.setPositiveButton(R.string.ok, (dialog1, which) -> {
                if (((CheckBox) checkboxLayout.findViewById(R.id.checkbox)).isChecked())
                    preferences.edit().putBoolean("hide_compass_warning", true).apply();
                dialog1.dismiss();
            });
            builder.create().show();
            compassWarningShown = true;
            clock.setHeading(0);
        }
    }

    /**
     * Rebuilds every text row from clockSpecs for the clock's date and place. It returns early
     * until a layout is attached, hides all rows when the specs or the clock are missing, and
     * shows a no-location prompt when the specs have no location. Otherwise it computes the solar
     * and lunar events, the day and night lengths and the moon phase and age, showing times in
     * clock mode and bearings or altitudes in compass mode.
     */
    @SuppressLint("SetTextI18n")
    private void updateText() {
        // location_area exists only after onIntsChanged has added one of the two layouts, so this
        // check stops the method from working on an empty root.
        if (rootLayout == null || layoutMode == LayoutMode.UNKNOWN ||
                rootLayout.findViewById(R.id.location_area) == null) return;

        Resources resources = getResources();

        if (clockSpecs == null || clock == null) {
            hideText();
            return;
        }

        boolean compassMode = clock.getCompassMode();

        if (logConfig.enabled)
            Log.d(TAG, "updateText...");

        if (updateThread != null) {
            updateThread.interrupt();
        }

        // Fetched again on each call so the zone label and the no-location prompt match the
        // current selection.
        currentClock = ClockHelper.getSelectedPlace(getContext());

        // Reused for several rows below, and each row clears it before appending.
        SpannableStringBuilder sb = new SpannableStringBuilder();

        DateTime clockTime = clockSpecs.time;
        long nowMillis = System.currentTimeMillis();
        // Relative in and ago deltas appear only when the clock time is within 25 hours of the
        // real time. One tap on next day moves the time 24 hours ahead and keeps them; a second
        // tap moves it 48 hours ahead and hides them.
        boolean runNow = abs(nowMillis - clockTime.getMillis()) < 25 * DateUtils.HOUR_IN_MILLIS;
        // Stored before any formatting, because formatTime and the delta checks below read it.
        lastDayOfYear = clockTime.getDayOfYear();
        // Settings are loaded when the specs report they are not, before values such as showDate,
        // dawnDuskAlt and clockStyle are read.
        if (!clockSpecs.loaded)
            clockSpecs.loadSettings(getContext());
        // Compass bearings below are shifted by this value, the negated magnetic declination in
        // radians.
        double heading = Math.toRadians(-clockSpecs.getMagneticDeclination());
        clockSpecs.setCompassMode(false);
        Location loc = clockSpecs.getLocation();

        DateTimeZone locZone = clockSpecs.getZone();

        // Device zone, used for the label only when no place is selected.
        DateTimeZone devZone = DateTimeZone.getDefault();
        StringBuilder sb1 = new StringBuilder();

        if (compassMode || !clockSpecs.showDate)
            sb1.append(net.danlew.android.joda.DateUtils.formatDateTime(getContext(), clockTime,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        // In clock mode the label gets the zone after any date line. With no place it shows the
        // device zone name and offset, for zone IDs starting with Etc the place's zone
        // description, and otherwise the place's zone name.
        if (!compassMode) {
            if (compassMode || !clockSpecs.showDate)
                sb1.append('\n');
            if (currentClock == null)
                sb1.append(DayLabelFormatter.formatZoneLabel(getContext(), devZone.getName(clockTime.getMillis()), devZone.getOffset(clockTime.getMillis())));
            else if (locZone.getID().startsWith("Etc"))
                sb1.append(currentClock.getZoneDescription(activity, clockTime.getMillis()));
            else
                sb1.append(currentClock.getZoneName(activity, clockTime.getMillis()));
        }
        TextView zoneNameView = rootLayout.findViewById(R.id.zone_name);
        zoneNameView.setText(sb1);
        if (compassMode)
            rootLayout.findViewById(R.id.zone_info).setVisibility(GONE);
        else {
            // Joda's nextTransition returns its argument when the zone has no later transition,
            // and the next test treats that as no DST.
            long nowOffset = locZone.nextTransition(clockTime.getMillis());
            if (nowOffset == clockTime.getMillis()) { // no upcoming transition
                sb.append(getString(R.string.dst_format,
                        getString(R.string.dst_name),
                        getString(R.string.dst_none)));
            } else {
                CharSequence zoneDate = formatDelta(new DateTime(nowOffset, locZone));
                // Size of the change, read one millisecond on either side of the transition. A
                // move from +1:00 to +2:00 gives +3,600,000 ms and the add string; the reverse
                // change gives a negative value and the subtract string.
                long dstValue = locZone.getOffset(nowOffset + 1) - locZone.getOffset(nowOffset - 1);
                String dstLength = DateTimeUtility.formatDuration(dstValue, resources, DateTimeUtility.AbbreviationType.ABBREV_MINUTES, false);
                int dstEventId;
                // A standard offset now means the next transition starts DST; otherwise the next
                // transition ends it.
                if (locZone.isStandardOffset(clockTime.getMillis())) {
                    // DST not in effect now
                    sb.append(getString(R.string.dst_format,
                            getString(R.string.dst_name),
                            getString(R.string.dst_inactive)));
                    dstEventId = R.string.dst_starts;
                } else {
                    sb.append(getString(R.string.dst_format,
                            getString(R.string.dst_name),
                            getString(R.string.dst_active)));
                    dstEventId = R.string.dst_ends;
                }
                if (dstValue > 0)
                    sb.append('\n').append(getString(dstEventId,
                            zoneDate, getString(R.string.add, dstLength)));
                else
                    sb.append('\n').append(getString(dstEventId,
                            zoneDate, getString(R.string.subtract, dstLength)));
            }
            TextView zoneInfoView = rootLayout.findViewById(R.id.zone_info);
            zoneInfoView.setText(sb);
            zoneInfoView.setVisibility(VISIBLE);
        }

        // Without a location only the prompt rows are set up and the day-step buttons are hidden.
        // The rest of the method needs coordinates, so it is skipped.
        if (loc == null) {
            setupNoLocation(currentClock);
            prevDayButton.setVisibility(GONE);
            nextDayButton.setVisibility(GONE);
            return;
        }

        // Enabled again here because setupNoLocation disables it.
        layersButton.setEnabled(true);
        prevDayButton.setVisibility(VISIBLE);
        nextDayButton.setVisibility(VISIBLE);

        // calculate the solar transit, then the UTC times of sunrise and sunset around it
        LocalContact midpoint = new LocalContact(SunPosition.class,
                Math.PI / 2, clockSpecs.getMidpoint(), loc, 0);
        // The transit time anchors the rise, set, dawn, dusk and nadir searches below, so all of
        // them refer to the same solar day.
        OrbitalPosition solarTransit = midpoint.getPosition();
        long nSolarNoon = solarTransit.getTime();
        LocalContact sunRise = new LocalContact(SunPosition.class,
                HORIZON_ALTITUDE, nSolarNoon, loc, 6);
        LocalContact sunSet = new LocalContact(SunPosition.class,
                HORIZON_ALTITUDE, nSolarNoon, loc, 7);
        long rise = sunRise.getTime();
        long set = sunSet.getTime();
        // When set is not after rise, the length is a day plus the difference. Rise at 20:00 UTC
        // and set at 04:00 UTC give 24 h + (4 h − 20 h) = 8 h; rise at 06:00 and set at 18:00 give
        // 12 h.
        long lengthMillis = (rise < set) ? (set - rise) :
                DateUtils.DAY_IN_MILLIS + (set - rise);
        // The sunrise instant passed through roundToInterval; sunriseCal and the sunrise delta are
        // built from it.
        long roundedSunriseMillis = Utility.roundToInterval(rise, 60L);
        // The sunset instant passed through roundToInterval; sunsetCal and the sunset delta are
        // built from it.
        long roundedSunsetMillis = Utility.roundToInterval(set, 60L);
        // Thirty seconds are added before the instant becomes a calendar time, so 12:04:40 is held
        // as 12:05:10; the nadir and lunar times below get the same shift.
        DateTime solarNoonCal = new DateTime(nSolarNoon +
                DateUtils.MINUTE_IN_MILLIS / 2, locZone);

        // now start displaying data

        sb.clear();

        TextView solarNoonView = rootLayout.findViewById(R.id.solar_transit);
        solarNoonView.setVisibility(VISIBLE);
        solarNoonView.setOnClickListener(null);
        // Compass mode shows the sun's altitude at transit, and clock mode shows its local time.
        if (compassMode) {
            sb.clear();
            sb.append(getString(R.string.colon, getString(R.string.solar_transit),
                    formatDegrees((float) Math.toDegrees(solarTransit.getAltitude()))));
            if (solarTransit.getAltitude() > HORIZON_ALTITUDE)
                sb.append(getString(R.string.above_horizon));
            else
                sb.append(getString(R.string.below_horizon));
            solarNoonView.setText(sb);
        } else {
            solarNoonView.setText(getString(R.string.colon, getString(R.string.solar_transit),
                    formatTime(solarNoonCal, true).trim()));
        }
        TextView noonDeltaView = rootLayout.findViewById(R.id.solar_transit_delta);
        noonDeltaView.setOnClickListener(null);
        // Transit rows use daysBetween, while the rise and set rows compare day of year. More than
        // one day from the clock time shows a date; otherwise a relative delta appears when runNow
        // holds, and nothing appears when it does not.
        if (DateTimeUtility.daysBetween(clockTime, solarNoonCal) > 1) {
            noonDeltaView.setText(formatDelta(solarNoonCal));
            noonDeltaView.setVisibility(VISIBLE);
        } else if (runNow) {
            noonDeltaView.setText(formatRelativeDelta(resources,
                    nSolarNoon, nowMillis));
            noonDeltaView.setVisibility(VISIBLE);
        } else
            noonDeltaView.setVisibility(GONE);

        View sunAreaLayout = rootLayout.findViewById(R.id.sun_area);
        sunAreaLayout.setVisibility(VISIBLE);
        sunAreaLayout.setOnClickListener(null);

        int sunColor = ClassicGraphics.SUN_YELLOW;
        // The material and ouroboros styles replace the default sun colour, and the rise and set
        // rows and their deltas all use the chosen colour.
        switch (clockSpecs.clockStyle) {
            case 'm':
            case 'o':
                sunColor = 0xFFFFA500;
                break;
        }
        rootLayout.findViewById(R.id.sun_riset_area).setVisibility(VISIBLE);

        TextView sunriseView = rootLayout.findViewById(R.id.sunrise);
        // Rule for the event rows: a day of year other than the clock's shows the event's date,
        // the same day shows in or ago when runNow holds, and otherwise the delta is hidden.
        DateTime sunriseCal = new DateTime(roundedSunriseMillis, locZone);
        // In compass mode the label's line breaks become spaces, and the second line holds the
        // rise bearing with the heading added.
        if (compassMode) {
            String s = getString(R.string.sun_rise);
            s = s.replaceAll("\n", " ");
            sunriseView.setText(s + "\n" + LocationUtils.formatBearing(activity, sunRise.getPosition().getBearing() + heading));
        } else {
            sunriseView.setText(getString(R.string.sun_rise) + formatTime(sunriseCal, false));
        }
        sunriseView.setTextColor(sunColor);
        TextView sunriseDelta = rootLayout.findViewById(R.id.sunrise_delta);
        if (sunriseCal.getDayOfYear() != lastDayOfYear) {
            sunriseDelta.setText(formatDelta(sunriseCal));
            sunriseDelta.setTextColor(sunColor);
            sunriseDelta.setVisibility(VISIBLE);
        } else if (runNow) {
            sunriseDelta.setText(formatRelativeDelta(resources, roundedSunriseMillis, nowMillis));
            sunriseDelta.setTextColor(sunColor);
            sunriseDelta.setVisibility(VISIBLE);
        } else {
            sunriseDelta.setVisibility(GONE);
        }

        TextView sunsetView = rootLayout.findViewById(R.id.sunset);
        DateTime sunsetCal = new DateTime(roundedSunsetMillis, locZone);
        if (compassMode) {
            String s = getString(R.string.sun_set);
            s = s.replaceAll("\n", " ");
            sunsetView.setText(s + "\n" + LocationUtils.formatBearing(activity, sunSet.getPosition().getBearing() + heading));
        } else {
            sunsetView.setText(getString(R.string.sun_set) + formatTime(sunsetCal, false));
        }
        sunsetView.setTextColor(sunColor);
        TextView sunsetDeltaView = rootLayout.findViewById(R.id.sunset_delta);
        if (sunsetCal.getDayOfYear() != lastDayOfYear) {
            sunsetDeltaView.setText(formatDelta(sunsetCal));
            sunsetDeltaView.setTextColor(sunColor);
            sunsetDeltaView.setVisibility(VISIBLE);
        } else if (runNow) {
            sunsetDeltaView.setText(formatRelativeDelta(resources, roundedSunsetMillis, nowMillis));
            sunsetDeltaView.setTextColor(sunColor);
            sunsetDeltaView.setVisibility(VISIBLE);
        } else {
            sunsetDeltaView.setVisibility(GONE);
        }

        // Compass mode hides dawn and dusk and reuses the day-length and night-length views for
        // the current bearing and altitude of the sun and the moon at the specs' time.
        if (compassMode) {
            rootLayout.findViewById(R.id.dawn).setVisibility(GONE);
            rootLayout.findViewById(R.id.dawn_delta).setVisibility(GONE);
            rootLayout.findViewById(R.id.dusk).setVisibility(GONE);
            rootLayout.findViewById(R.id.dusk_delta).setVisibility(GONE);
            rootLayout.findViewById(R.id.length_area).setVisibility(VISIBLE);
            OrbitalPosition pos = new SunPosition(clockSpecs.getTimeMillis(), loc);
            float sunAlt = (float) Math.toDegrees(pos.getAltitude());
            CharSequence sunPos = LocationUtils.formatBearing(activity, pos.getBearing() + heading);

            sb.clear();
            sb.append(getString(R.string.sun_currently))
                    .append(sunPos)
                    .append(",\n")
                    .append(formatDegrees(sunAlt));
            TextView daylengthView = rootLayout.findViewById(R.id.day_length);
            // The above or below text is decided by comparing with HORIZON_ALTITUDE rather than
            // zero.
            if (pos.getAltitude() > HORIZON_ALTITUDE) {
                sb.append(getString(R.string.above_horizon));
                daylengthView.setText(sb);
            } else {
                sb.append(getString(R.string.below_horizon));
                daylengthView.setText(sb);
            }
            daylengthView.setTextColor(resources.getColor(R.color.hour_hand));
            daylengthView.setVisibility(VISIBLE);
            pos = new MoonPosition(clockSpecs.getTimeMillis(), loc);
            float moonAlt = (float) Math.toDegrees(pos.getAltitude());
            CharSequence moonPos = LocationUtils.formatBearing(activity, pos.getBearing() + heading);

            sb.clear();
            sb.append(getString(R.string.moon_currently))
                    .append(moonPos)
                    .append(",\n")
                    .append(formatDegrees(moonAlt));
            TextView nightlengthView = rootLayout.findViewById(R.id.night_length);
            if (pos.getAltitude() > HORIZON_ALTITUDE) {
                sb.append(getString(R.string.above_horizon));
            } else {
                sb.append(getString(R.string.below_horizon));
            }
            nightlengthView.setText(sb);
            nightlengthView.setVisibility(VISIBLE);
        } else {
            rootLayout.findViewById(R.id.dawn).setVisibility(VISIBLE);
            rootLayout.findViewById(R.id.dawn_delta).setVisibility(VISIBLE);
            rootLayout.findViewById(R.id.dusk).setVisibility(VISIBLE);
            rootLayout.findViewById(R.id.dusk_delta).setVisibility(VISIBLE);
            // Zero means no comparison with tomorrow is shown.
            long stretchMillis = 0L;
            // Tomorrow's length is computed only when today's is shorter than a full day, using
            // searches anchored 24 hours after today's transit.
            if (lengthMillis < DateUtils.DAY_IN_MILLIS) {
                // compare with tomorrow's day length
                DateTime tomorrowTransitCal = new DateTime(nSolarNoon + DateUtils.DAY_IN_MILLIS, clockTime.getZone()); //take this as tomorrow's solar noon
                LocalContact tomorrowRise;
                LocalContact tomorrowSet;
                tomorrowRise = new LocalContact(SunPosition.class,
                        HORIZON_ALTITUDE, tomorrowTransitCal.getMillis(), loc, 6);
                tomorrowSet = new LocalContact(SunPosition.class,
                        HORIZON_ALTITUDE, tomorrowTransitCal.getMillis(), loc, 7);
                long nTomorrowRise = tomorrowRise.getTime();
                long nTomorrowSet = tomorrowSet.getTime();
                long tomorrowLength = (nTomorrowRise < nTomorrowSet) ? (nTomorrowSet - nTomorrowRise) :
                        DateUtils.DAY_IN_MILLIS + (nTomorrowSet - nTomorrowRise);
                // Positive when tomorrow is longer: 12 h 02 min tomorrow against 12 h 00 min today
                // gives +120,000 ms.
                stretchMillis = (tomorrowLength - lengthMillis);
                if (abs(stretchMillis) > DateUtils.HOUR_IN_MILLIS * 12) // implausible difference, ignore it
                    stretchMillis = 0L;
            }

            // calculate the UTC times of dawn and dusk, and the lengths of night and of twilight
            long dawn = new LocalContact(SunPosition.class,
                    clockSpecs.dawnDuskAlt, nSolarNoon, loc, 2).getTime();
            // Dawn and dusk use the stored dawnDuskAlt setting instead of the horizon altitude,
            // anchored on the same transit.
            long dusk = new LocalContact(SunPosition.class,
                    clockSpecs.dawnDuskAlt, nSolarNoon, loc, 3).getTime();
            // With dawn at 05:00 and dusk at 19:00 UTC, dawn is not after dusk, so night = 24 h +
            // (5 h − 19 h) = 10 h.
            long nightLength = (dawn > dusk) ? (dawn - dusk) :
                    DateUtils.DAY_IN_MILLIS + (dawn - dusk);
            long roundedDawnMinutes = Utility.roundToInterval(dawn, 60L);
            long roundedDuskMinutes = Utility.roundToInterval(dusk, 60L);

            TextView dawnView = rootLayout.findViewById(R.id.dawn);
            DateTime dawnCal = new DateTime(roundedDawnMinutes, locZone);
            dawnView.setText(getString(R.string.dawn) + formatTime(dawnCal, false));
            TextView dawnDeltaView = rootLayout.findViewById(R.id.dawn_delta);
            if (dawnCal.getDayOfYear() != lastDayOfYear) {
                dawnDeltaView.setText(formatDelta(dawnCal));
                dawnDeltaView.setVisibility(VISIBLE);
            } else if (runNow) {
                dawnDeltaView.setText(formatRelativeDelta(resources, roundedDawnMinutes, nowMillis));
                dawnDeltaView.setVisibility(VISIBLE);
            } else {
                dawnDeltaView.setVisibility(GONE);
            }

            TextView duskView = rootLayout.findViewById(R.id.dusk);
            DateTime duskCal = new DateTime(roundedDuskMinutes, locZone);
            duskView.setText(getString(R.string.dusk) + formatTime(duskCal, false));
            TextView duskDeltaView = rootLayout.findViewById(R.id.dusk_delta);
            if (duskCal.getDayOfYear() != lastDayOfYear) {
                duskDeltaView.setText(formatDelta(duskCal));
                duskDeltaView.setVisibility(VISIBLE);
            } else if (runNow) {
                duskDeltaView.setText(formatRelativeDelta(resources, roundedDuskMinutes, nowMillis));
                duskDeltaView.setVisibility(VISIBLE);
            } else {
                duskDeltaView.setVisibility(GONE);
            }

            rootLayout.findViewById(R.id.length_area).setVisibility(VISIBLE);
            sb.clear();

            TextView sunLengthView = rootLayout.findViewById(R.id.day_length);
            // A zero or negative length hides the day-length row.
            if (lengthMillis > 0L) {
                sb.append(getString(R.string.day_length)).append(' ')
                        .append(DateTimeUtility.formatDuration(lengthMillis, resources, spanAbbreviation, true));
                if (stretchMillis != 0L) {
                    sb.append("\n").append(Utility.capitalize(getString(R.string.tomorrow)));
                    sb.append(": ");
                    // The difference is passed in seconds with its sign, and the longer or shorter
                    // string carries the direction.
                    CharSequence diffLength = DateTimeUtility.formatCompactDuration(stretchMillis / DateUtils.SECOND_IN_MILLIS, resources);
                    if (stretchMillis >= 0L)
                        sb.append(getString(R.string.longer, diffLength));
                    else
                        sb.append(getString(R.string.shorter, diffLength));
                }
                sunLengthView.setText(sb);
                sunLengthView.setTextColor(ClassicGraphics.SKY_BLUE);
                sunLengthView.setVisibility(VISIBLE);
            } else
                sunLengthView.setVisibility(GONE);

            TextView nightLengthView = rootLayout.findViewById(R.id.night_length);
            // Night and twilight are shown only for a night length strictly between zero and a
            // full day.
            if (nightLength > 0L && nightLength < DateUtils.DAY_IN_MILLIS) {
                sb.clear();
                sb.append(getString(R.string.night_length)).append(' ')
                        .append(DateTimeUtility.formatDuration(nightLength, resources, spanAbbreviation, true));
                // Twilight is the rest of the day: a 12 h day and a 10 h night give 24 − (10 + 12)
                // = 2 h. A negative day length counts as zero.
                long twilight = DateUtils.DAY_IN_MILLIS - (nightLength + Math.max(0L, lengthMillis));
                sb.append('\n').append(getString(R.string.twilight_length)).append(' ')
                        .append(DateTimeUtility.formatDuration(twilight, resources, spanAbbreviation, true));
                nightLengthView.setText(sb);
                nightLengthView.setVisibility(VISIBLE);
            } else {
                nightLengthView.setVisibility(GONE);
            }
        }

        // solar nadir
        long nadirTime = nSolarNoon + DateUtils.HOUR_IN_MILLIS * 12;
        // When solarNoonCal.getHourOfDay() is 12 or more, the nadir search starts 12 h before noon instead of
        // 12 h after.
        if (solarNoonCal.getHourOfDay() >= 12)
            nadirTime = nSolarNoon - DateUtils.HOUR_IN_MILLIS * 12;
        // Searches toward an angle of −π/2, the opposite of the +π/2 transit search, from the
        // chosen start. With noon at 12:10 local the start is 00:10 that day; with noon at 11:50
        // it is 23:50.
        OrbitalPosition pSolarNadir = new LocalContact(SunPosition.class,
                -Math.PI / 2, nadirTime, loc, 0).getPosition();

        DateTime solarNadirCal = new DateTime(pSolarNadir.getTime() + DateUtils.MINUTE_IN_MILLIS / 2, locZone);
        TextView nadirView = rootLayout.findViewById(R.id.solar_nadir);
        nadirView.setVisibility(View.VISIBLE);
        if (compassMode) {
            // In compass mode the position is computed again at the found time to read its
            // altitude.
            pSolarNadir = new SunPosition(pSolarNadir.getTime(), loc);
            sb.clear();
            sb.append(getString(R.string.colon, getString(R.string.solar_nadir),
                    formatDegrees((float) Math.toDegrees(pSolarNadir.getAltitude()))));
            if (pSolarNadir.getAltitude() > HORIZON_ALTITUDE)
                sb.append(getString(R.string.above_horizon));
            else
                sb.append(getString(R.string.below_horizon));
            nadirView.setText(sb);
        } else {
            nadirView.setText(getString(R.string.colon, getString(R.string.solar_nadir), formatTime(solarNadirCal, true).trim()));
        }

        // Same date, relative or hidden choice as the solar transit delta.
        if (DateTimeUtility.daysBetween(clockTime, solarNadirCal) > 1) {
            TextView nadirDeltaView = rootLayout.findViewById(R.id.solar_nadir_delta);
            nadirDeltaView.setText(formatDelta(solarNadirCal));
            nadirDeltaView.setVisibility(VISIBLE);
        } else if (runNow) {
            TextView nadirDeltaView = rootLayout.findViewById(R.id.solar_nadir_delta);
            nadirDeltaView.setText(formatRelativeDelta(resources, pSolarNadir.getTime(), nowMillis));
            nadirDeltaView.setVisibility(VISIBLE);
        } else {
            rootLayout.findViewById(R.id.solar_nadir_delta).setVisibility(GONE);
        }

        // The phase at the specs' time drives both the phase row and the moon-age search.
        MoonPhase mpmoon = new MoonPhase(clockSpecs.getTimeMillis());

        TextView moonPhaseView = rootLayout.findViewById(R.id.moon_phase);
        // Both moon rows are filled only when the attached layout has the view.
        if (moonPhaseView != null) {
            StringBuilder phaseText = new StringBuilder(
                    mpmoon.describe(activity, MoonPhase.PhaseDescriptionType.FULL_PERCENTAGE));
            // Spanish and French text puts the bracketed name on its own line when is_large is
            // false; all other cases use a space.
            if (!resources.getBoolean(R.bool.is_large) &&
                    (Locale.getDefault().getLanguage().equals("es") || Locale.getDefault().getLanguage().equals("fr"))) {
                phaseText.append('\n');
            } else {
                phaseText.append(' ');
            }
            phaseText.append('(');
            ArrayList<Integer> descriptions = mpmoon.getSpecialNames(activity, 1);
            // The bracketed part is the first special name when there is one, and otherwise the
            // text-only phase description.
            if (descriptions.isEmpty()) {
                phaseText.append(mpmoon.describe(activity, MoonPhase.PhaseDescriptionType.TEXT_ONLY));
            } else {
                phaseText.append(resources.getString(descriptions.get(0)));
            }
            phaseText.append(')');
            moonPhaseView.setText(phaseText);
            moonPhaseView.setTextColor(Color.WHITE);
            moonPhaseView.setVisibility(VISIBLE);
        }

        TextView moonAgeView = rootLayout.findViewById(R.id.moon_age);
        if (moonAgeView != null) {
            // calculate first new moon before now
            MoonPhase mpfuture = mpmoon;
            // Steps back one PhaseEvent at a time, each built from the previous event's time,
            // until one has the new_moon type. The age is then the clock time minus that event's
            // time.
            PhaseEvent lastNewMoon = new PhaseEvent(null, mpfuture, -1);
            while (lastNewMoon.getPhaseType() != R.string.new_moon) {
                mpfuture = new MoonPhase(lastNewMoon.getTime());
                lastNewMoon = new PhaseEvent(null, mpfuture, -1);
            }
            sb.clear();
            sb.append(resources.getString(R.string.moon_age_label)).append(' ')
                    .append(DateTimeUtility.formatDuration(clockTime.getMillis() - lastNewMoon.getTime(),
                            resources, spanAbbreviation, true));
            moonAgeView.setText(sb);
            moonAgeView.setTextColor(Color.WHITE);
            moonAgeView.setVisibility(VISIBLE);
        }

        // The moon transit, and the primaryCoords and secondaryCoords used for moonrise and
        // moonset, are read from the specs after this call.
        clockSpecs.initMoon(0.0f);
        OrbitalPosition pLunarTransit = clockSpecs.getMoonTransit();
        // Same 30-second shift as the solar times, and the relative delta below uses the shifted
        // value.
        long lunarNoon = pLunarTransit.getTime() + DateUtils.MINUTE_IN_MILLIS / 2;
        DateTime lunarTransitCal = new DateTime(lunarNoon, locZone);
        sb.clear();
        TextView transitView = rootLayout.findViewById(R.id.lunar_transit);
        transitView.setVisibility(VISIBLE);
        if (compassMode) {
            sb.clear();
            sb.append(getString(R.string.colon, getString(R.string.lunar_transit),
                    formatDegrees((float) Math.toDegrees(pLunarTransit.getAltitude()))));
            if (pLunarTransit.getAltitude() > HORIZON_ALTITUDE)
                sb.append(getString(R.string.above_horizon));
            else
                sb.append(getString(R.string.below_horizon));
        } else {
            sb.append(getString(R.string.colon, getString(R.string.lunar_transit),
                    formatTime(lunarTransitCal, true).trim()));
            // Clock mode also appends the date here when the transit falls on another day of year.
            if (lunarTransitCal.getDayOfYear() != lastDayOfYear)
                sb.append(", ").append(formatDelta(lunarTransitCal));
        }
        transitView.setText(sb);
        TextView lTransitDeltaView = rootLayout.findViewById(R.id.lunar_transit_delta);
        if (DateTimeUtility.daysBetween(clockTime, lunarTransitCal) > 1) {
            lTransitDeltaView.setText(formatDelta(lunarTransitCal));
            lTransitDeltaView.setVisibility(VISIBLE);
        } else if (runNow) {
            lTransitDeltaView.setText(formatRelativeDelta(resources, lunarNoon, nowMillis));
            lTransitDeltaView.setVisibility(VISIBLE);
        } else {
            lTransitDeltaView.setVisibility(GONE);
        }

        // lunar nadir
        long halfLunarDayMillis = 12L * DateUtils.HOUR_IN_MILLIS + DateUtils.HOUR_IN_MILLIS / 2;
        // Starts the lunar nadir search half of a 25-hour span, 12 h 30 min, from transit. The
        // start is later when transit is before local noon and earlier otherwise, so a transit at
        // 14:00 starts the search at 01:30.
        long nLunarNadir = (lunarTransitCal.getHourOfDay() < 12) ?
                lunarNoon + halfLunarDayMillis : lunarNoon - halfLunarDayMillis;

        OrbitalPosition pLunarNadir = new LocalContact(MoonPosition.class,
                -Math.PI / 2, nLunarNadir, loc, 0).getPosition();
        DateTime lunarNadirCal = new DateTime(pLunarNadir.getTime() + DateUtils.MINUTE_IN_MILLIS / 2, locZone);
        TextView lNadirView = rootLayout.findViewById(R.id.lunar_nadir);
        lNadirView.setVisibility(View.VISIBLE);
        if (compassMode) {
            sb.clear();
            sb.append(getString(R.string.colon, getString(R.string.lunar_nadir),
                    formatDegrees((float) Math.toDegrees(pLunarNadir.getAltitude()))));
            if (pLunarNadir.getAltitude() > HORIZON_ALTITUDE)
                sb.append(getString(R.string.above_horizon));
            else
                sb.append(getString(R.string.below_horizon));
            lNadirView.setText(sb);
        } else {
            lNadirView.setText(getString(R.string.colon, getString(R.string.lunar_nadir),
                    formatTime(lunarNadirCal, true).trim()));
        }
        if (DateTimeUtility.daysBetween(clockTime, lunarNadirCal) > 1) {
            TextView lNadirDeltaView = rootLayout.findViewById(R.id.lunar_nadir_delta);
            lNadirDeltaView.setText(formatDelta(lunarNadirCal));
            lNadirDeltaView.setVisibility(VISIBLE);
        } else if (runNow) {
            TextView lNadirDeltaView = rootLayout.findViewById(R.id.lunar_nadir_delta);
            // Unlike the solar nadir delta, this delta adds the 30-second shift to the found time.
            lNadirDeltaView.setText(formatRelativeDelta(resources,
                    pLunarNadir.getTime() + DateUtils.MINUTE_IN_MILLIS / 2, nowMillis));
            lNadirDeltaView.setVisibility(VISIBLE);
        } else {
            rootLayout.findViewById(R.id.lunar_nadir_delta).setVisibility(GONE);
        }

        // Moonrise comes from primaryCoords and moonset from secondaryCoords. Each time goes
        // through roundToInterval before it is displayed and used for deltas.
        long moonriseMinutes = Utility.roundToInterval(clockSpecs.primaryCoords.getTime(), 60L);
        TextView moonriseView = rootLayout.findViewById(R.id.moonrise);
        DateTime moonriseCal = new DateTime(moonriseMinutes, locZone);
        // When a rise or set view is missing from the layout, that row is skipped, but the moon
        // area is still shown.
        if (moonriseView != null) {
            if (compassMode) {
                String s = getString(R.string.moonrise);
                s = s.replaceAll("\n", " ");
                moonriseView.setText(s + "\n" + LocationUtils.formatBearing(activity, clockSpecs.primaryCoords.getPosition().getBearing() + heading));
            } else {
                moonriseView.setText(getString(R.string.moonrise) + formatTime(moonriseCal, false));
            }
            moonriseView.setTextColor(Color.WHITE);
        }
        TextView mriseDeltaView = rootLayout.findViewById(R.id.moonrise_delta);
        if (mriseDeltaView != null) {
            if (moonriseCal.getDayOfYear() != lastDayOfYear) {
                mriseDeltaView.setText(formatDelta(moonriseCal));
                mriseDeltaView.setTextColor(Color.WHITE);
                mriseDeltaView.setVisibility(VISIBLE);
            } else if (runNow) {
                mriseDeltaView.setText(formatRelativeDelta(resources, moonriseMinutes, nowMillis));
                mriseDeltaView.setTextColor(Color.WHITE);
                mriseDeltaView.setVisibility(VISIBLE);
            } else {
                mriseDeltaView.setVisibility(GONE);
            }
        }
        rootLayout.findViewById(R.id.moon_area).setVisibility(VISIBLE);

        long moonsetTime = clockSpecs.secondaryCoords.getTime();
        moonsetTime = Utility.roundToInterval(moonsetTime, 60L);
        TextView moonsetView = rootLayout.findViewById(R.id.moonset);
        DateTime moonsetCal = new DateTime(moonsetTime, locZone);
        if (moonsetView != null) {
            if (compassMode) {
                String s = getString(R.string.moonset);
                s = s.replaceAll("\n", " ");
                moonsetView.setText(s + "\n" + LocationUtils.formatBearing(activity, clockSpecs.secondaryCoords.getPosition().getBearing() + heading));
            } else {
                moonsetView.setText(getString(R.string.moonset) + formatTime(moonsetCal, false));
            }
            moonsetView.setTextColor(Color.WHITE);
        }
        TextView msetDeltaView = rootLayout.findViewById(R.id.moonset_delta);
        if (msetDeltaView != null) {
            if (moonsetCal.getDayOfYear() != lastDayOfYear) {
                msetDeltaView.setText(formatDelta(moonsetCal));
                msetDeltaView.setTextColor(Color.WHITE);
                msetDeltaView.setVisibility(VISIBLE);
            } else if (runNow) {
                msetDeltaView.setText(formatRelativeDelta(resources, moonsetTime, nowMillis));
                msetDeltaView.setTextColor(Color.WHITE);
                msetDeltaView.setVisibility(VISIBLE);
            } else {
                msetDeltaView.setVisibility(GONE);
            }
        }

        if (logConfig.enabled)
            Log.d(TAG, "...updateText completed.");
    }

    /**
     * Answers from the clock view when one is attached, otherwise from the stored compass_mode
     * preference, and false before preferences exist; toString relies on it.
     */
    public boolean isCompassMode() {
        if (clock != null)
            return clock.getCompassMode();
        if (preferences != null)
            return preferences.getBoolean("compass_mode", false);
        return false;
    }

    /**
     * Runs after onCreateView and binds the activity, formatter, size listener, preference sync
     * and preferences that onStart and onResume need. It then picks the abbreviation styles and
     * may ask for location permission for a place that follows the device location.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (logConfig.enabled)
            Log.d(TAG, "onActivityCreated");

        activity = (GlobeActivity) getActivity();
        windowHelper = new TimeFormatter(activity);

        // From here on, size changes reach onIntsChanged, which attaches the first layout.
        rootLayout.setSizeChangeListener(this);

        prefSync = new PrefSyncService.SyncClient(getContext());
        prefSync.filter = new ClockHelper.CombinedPrefSyncFilter();

        preferences = new ResourcePrefs(activity);
        // Either a stored user choice or the resource default suppresses the compass warning.
        compassWarningShown |= preferences.getBoolean("hide_compass_warning",
                getResources().getBoolean(R.bool.hide_compass_warning));
        // clock is set only by the posted layout swap in onIntsChanged; while it is still null, no
        // warning is shown here.
        if (clock != null && clock.getCompassMode()) {
            showCompassWarning();
        }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        Resources resources = getResources();
        // The hours flag takes precedence over the minutes flag, and with neither set nothing is
        // abbreviated; the delta style follows the same order.
        if (resources.getBoolean(R.bool.abbreviate_span_hours))
            spanAbbreviation = DateTimeUtility.AbbreviationType.ABBREV_ALL;
        else if (resources.getBoolean(R.bool.abbreviate_span_minutes))
            spanAbbreviation = DateTimeUtility.AbbreviationType.ABBREV_MINUTES;
        else
            spanAbbreviation = DateTimeUtility.AbbreviationType.ABBREV_NONE;
        if (resources.getBoolean(R.bool.abbreviate_delta_hours))
            deltaAbbreviation = DateTimeUtility.AbbreviationType.ABBREV_ALL;
        else if (resources.getBoolean(R.bool.abbreviate_delta_minutes))
            deltaAbbreviation = DateTimeUtility.AbbreviationType.ABBREV_MINUTES;
        else
            deltaAbbreviation = DateTimeUtility.AbbreviationType.ABBREV_NONE;

        final ClockEntry currentLocation = ClockHelper.getSelectedPlace(activity);
        // The prompt needs all four conditions: the selected place is the device location, it is
        // not a user place, permission is missing, and no earlier prompt was recorded.
        if (currentLocation != null && currentLocation.isCurrentLocation() &&
                !currentLocation.isUserPlace() &&
                !DeviceLocation.hasLocationPermission(activity) &&
                !preferences.getBoolean("prompted_android.permission.ACCESS_FINE_LOCATION", false)) {

            AlertDialog.Builder builder = new TitledDialogBuilder(activity);
            builder.setMessage(R.string.location_rationale_time);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                PermissionRequestor.showRationaleAndRequest(activity,
                        getString(R.string.location_rationale_time));
                dialog.dismiss();
            });
            builder.create().show();
            // Recorded as soon as the dialog is shown, whichever button is pressed, so the prompt
            // does not appear again while the flag stays stored.
            preferences.putAny("prompted_android.permission.ACCESS_FINE_LOCATION", true);
        }
    }

    /**
     * Handles three kinds of button: the layers menu, the two day-step buttons and the styles
     * menu.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layers:
                // Layer items are refreshed from the specs each time before the menu opens,
                // because the style and the mode may have changed since it last opened.
                boolean clockMode = !clock.getCompassMode();
                Menu menu = layersMenu.getMenu();
                MenuItem solarNoon = menu.findItem(R.id.menu_solar_noon);
                MenuItem minuteHand = menu.findItem(R.id.menu_minute_hand);
                MenuItem numbers = menu.findItem(R.id.menu_numbers);
                MenuItem moonPath = menu.findItem(R.id.menu_moon_path);
                MenuItem rim = menu.findItem(R.id.menu_rim);
                MenuItem sunRiseSet = menu.findItem(R.id.menu_sun_rise_set);
                MenuItem background = menu.findItem(R.id.menu_background);
                MenuItem date = menu.findItem(R.id.menu_clock_date);
                // Solar noon and minute hand are offered only in clock mode.
                solarNoon.setVisible(clockMode);
                minuteHand.setVisible(clockMode);

                // Without a location the items keep their previous state, and setupNoLocation
                // disables the layers button in that case.
                if (clockSpecs.hasLocation()) {
                    numbers.setChecked(clockSpecs.showNumbers);
                    moonPath.setChecked(clockSpecs.showMoonPath);
                    sunRiseSet.setChecked(clockSpecs.showSunRiseSet);
                    solarNoon.setChecked(clockSpecs.showSolarNoon);
                    minuteHand.setChecked(clockSpecs.showMinuteHand);
                    rim.setChecked(clockSpecs.showRim);
                    background.setChecked(clockSpecs.showBackground);
                    if (clockMode) {
                        sunRiseSet.setVisible(true);
                        numbers.setTitle(R.string.pref_numbers_title);
                        date.setVisible(true);
                        date.setChecked(clockSpecs.showDate);
                    } else {
                        // In compass mode sun rise and set stays visible only for the classic
                        // style, and the date item is hidden.
                        sunRiseSet.setVisible(clockSpecs.clockStyle == 'c');
                        numbers.setTitle(R.string.pref_numbers_title_compass);
                        date.setVisible(false);
                    }
                    if (clock.specs.isWatch()) {
                        minuteHand.setTitle(R.string.digital_time);
                    } else {
                        minuteHand.setTitle(R.string.pref_minute_hand_title);
                    }
                    // The wave style turns sun rise/set and solar noon off and unchecks them, and
                    // the material style does the same for the rim. Only the menu items change
                    // here, not the stored settings.
                    if (clockSpecs.clockStyle == 'w') {
                        sunRiseSet.setEnabled(false);
                        solarNoon.setEnabled(false);
                        sunRiseSet.setChecked(false);
                        solarNoon.setChecked(false);
                    } else {
                        sunRiseSet.setEnabled(true);
                        solarNoon.setEnabled(true);
                    }
                    if (clockSpecs.clockStyle == 'm') {
                        rim.setEnabled(false);
                        rim.setChecked(false);
                    } else {
                        rim.setEnabled(true);
                    }
                }
                layersMenu.show();
                break;
            case R.id.prev_day:
            case R.id.next_day:
                // Steps one day in either direction from the clock's current date-time, which may
                // already be overridden.
                MutableDateTime prevTime = new MutableDateTime(ClockHelper.getClockDateTime(activity));
                if (view.getId() == R.id.prev_day) {
                    prevTime.add(Days.days(-1));
                } else {
                    prevTime.add(Days.days(1));
                }
                // The new time is applied through the global override and announced as
                // ACTION_TIME_CHANGED. onTimeChanged then rebuilds the specs and text, as it does
                // for a real clock change.
                ClockHelper.setTimeOverride(prevTime.getMillis());
                TimeChangeBus.broadcast(activity, new Intent(Intent.ACTION_TIME_CHANGED));
                break;
            // The check marks follow the stored clockStyle character, so exactly one style item is
            // checked when clockStyle matches one of the four.
            case R.id.styles:
                classicItem.setChecked(clockSpecs.clockStyle == 'c');
                materialItem.setChecked(clockSpecs.clockStyle == 'm');
                waveItem.setChecked(clockSpecs.clockStyle == 'w');
                ouroborosItem.setChecked(clockSpecs.clockStyle == 'o');
                stylesMenu.show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (logConfig.enabled)
            Log.d(TAG, "onCreate");
    }

    /**
     * Inflates the root and both orientation layouts up front, so later size changes only move
     * views. The root starts empty and layoutMode is reset, so the next non-zero size callback
     * attaches a layout; the EventBus registration pairs with onDestroyView.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (logConfig.enabled)
            Log.d(TAG, "onCreateView");

        layoutMode = LayoutMode.UNKNOWN;
        rootLayout = (SizedRelativeLayout) inflater.inflate(
                R.layout.data_fragment, container, false);
        horizontalLayout = inflater.inflate(
                R.layout.data_fragment_horizontal, container, false);
        verticalLayout = inflater.inflate(
                R.layout.data_fragment_vertical, container, false);
        EventBus.getDefault().register(this);
        return rootLayout;
    }

    /**
     * Drops the clock and activity references, and the posted layout swap returns early when
     * activity is null.
     */
    @Override
    public void onDestroy() {
        if (logConfig.enabled)
            Log.d(TAG, "onDestroy");
        if (updateThread != null)
            updateThread.interrupt();
        clock = null;
        activity = null;
        super.onDestroy();
    }

    /**
     * Pairs with the EventBus registration in onCreateView.
     */
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Receives ad container sizes on the main thread. In pane mode 0 it sets the scroller's bottom
     * padding to the event height, with zero left and right padding, and only when the height
     * differs from the current padding.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResizeEvent event) {
        if (logConfig.enabled)
            Log.d(TAG, "onEvent() called with: ResizeEvent = [" + event + "]");
        if (GlobeActivity.getPaneMode() == 0 &&
                scroller != null)
            if (event.getHeight() != scroller.getPaddingBottom())
                scroller.setPadding(0, scroller.getPaddingTop(), 0, event.getHeight());
    }

    /**
     * For a style item, checks exactly that item and applies its style. For a layer item, flips
     * its check mark and stores the new value under the matching preference key. Returns true for
     * each handled item and false otherwise.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean checked;

        // Computed before the check mark changes, so it is the new value for layer items; style
        // items ignore it.
        checked = !item.isChecked();

        switch (item.getItemId()) {
            case R.id.menu_classic:
            case R.id.menu_material:
            case R.id.menu_wave:
            case R.id.menu_ouroboros:
                classicItem.setChecked(item == classicItem);
                materialItem.setChecked(item == materialItem);
                waveItem.setChecked(item == waveItem);
                ouroborosItem.setChecked(item == ouroborosItem);
                break;
            default:
                item.setChecked(checked);
        }
        switch (item.getItemId()) {
            case R.id.menu_numbers:
                applyBooleanOption("numbers", checked);
                return true;
            case R.id.menu_clock_date:
                applyBooleanOption("clock_date", checked);
                return true;
            case R.id.menu_moon_path:
                applyBooleanOption("moon_path", checked);
                return true;
            case R.id.menu_rim:
                applyBooleanOption("rim", checked);
                return true;
            case R.id.menu_solar_noon:
                applyBooleanOption("solar_noon", checked);
                return true;
            case R.id.menu_sun_rise_set:
                applyBooleanOption("sun_rise_set", checked);
                return true;
            case R.id.menu_minute_hand:
                applyBooleanOption("minute_hand", checked);
                return true;
            case R.id.menu_background:
                applyBooleanOption("clock_background", checked);
                return true;
            // Each style choice also flags the activity for a widget update, as applyBooleanOption
            // does for the layer options.
            case R.id.menu_classic:
                setClockStyle('c');
                activity.needsWidgetUpdate = true;
                return true;
            case R.id.menu_material:
                setClockStyle('m');
                activity.needsWidgetUpdate = true;
                return true;
            case R.id.menu_wave:
                setClockStyle('w');
                activity.needsWidgetUpdate = true;
                return true;
            case R.id.menu_ouroboros:
                setClockStyle('o');
                activity.needsWidgetUpdate = true;
                return true;
        }
        return false;
    }

    /**
     * Pauses the clock view when one is attached; onResume resumes it through refreshClock.
     */
    @Override
    public void onPause() {
        if (logConfig.enabled)
            Log.d(TAG, "onPause");
        if (clock != null)
            clock.pause();

        super.onPause();
    }

    /**
     * Refreshes the clock only once a layout has been attached, then records the last_activity
     * preference; preferences must already be set by onActivityCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (logConfig.enabled)
            Log.d(TAG, "onResume");
        if (clock != null)
            refreshClock();
        preferences.edit().putInt("last_activity", 2).apply();
    }

    /**
     * Sets up the time subscription, the optional sync and new specs on each start; onStop
     * unregisters the time subscription and stops the sync client.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (logConfig.enabled)
            Log.d(TAG, "onStart, back stack = " + getActivity().getSupportFragmentManager().getBackStackEntryCount());

        windowHelper.refreshUse24Hour();
        if (preferences.getBoolean("watch_face_sync", getResources().getBoolean(
                R.bool.pref_watch_face_sync_default)))
            prefSync.start();
        timeChangeBus.register(activity);
        // New specs on each start, sized by the clock_size dimension, so the next updateText works
        // from specs built afresh.
        clockSpecs = new ClockSpecs(getContext(), getResources().getDimensionPixelSize(R.dimen.clock_size));
    }

    @Override
    public void onStop() {
        if (logConfig.enabled)
            Log.d(TAG, "onStop");

        timeChangeBus.unregister(getContext());
        prefSync.stop();

        super.onStop();
    }

    @Override
    public String toString() {
        return isCompassMode() ? "Compass" : "Clock";
    }

    /**
     * Maps the root's size to a layout mode: a width above data_frag_break_width is WIDE and any
     * other width is TALL. A zero width or height keeps the current mode, and only a change of
     * mode triggers the swap. For example, a width of 900 pixels against a break of 600 gives
     * WIDE.
     */
    @Override
    public void onIntsChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        int newLayoutMode = layoutMode;
        if (newWidth > 0 && newHeight > 0) {
            if (logConfig.enabled)
                Log.d(TAG, "onSizeChanged, " + newWidth + "x" + newHeight);

            if (newWidth > getResources().getDimension(R.dimen.data_frag_break_width))
                newLayoutMode = LayoutMode.WIDE;
            else
                newLayoutMode = LayoutMode.TALL;
        }
        if (newLayoutMode == layoutMode) {
            if (logConfig.enabled)
                Log.d(TAG, "onSizeChanged exiting, no change to layout");
            return;
        }
        layoutMode = newLayoutMode;
        // The swap is posted to the current thread's queue rather than run inside the size
        // callback. It rebinds everything that lives in the layouts: the day buttons, menus,
        // scroller, clock view and zone-name click.
        new Handler().post(() -> {
            // The fragment may have been destroyed before the posted task runs.
            if (activity == null)
                return;
            rootLayout.removeAllViews();

            if (layoutMode < 0) {
                rootLayout.addView(horizontalLayout);
            } else {
                rootLayout.addView(verticalLayout);
            }
            prevDayButton = rootLayout.findViewById(R.id.prev_day);
            prevDayButton.setOnClickListener(this);
            nextDayButton = rootLayout.findViewById(R.id.next_day);
            nextDayButton.setOnClickListener(this);
            setupMenus();
            scroller = rootLayout.findViewById(R.id.scroller);
            // Applies the ad container's current size at once, since a ResizeEvent may have
            // arrived before this scroller was bound.
            View adContainer = activity.findViewById(R.id.ad_container);
            if (adContainer != null)
                onEvent(new ResizeEvent(adContainer.getWidth(), adContainer.getHeight()));
            // Set again on each swap, because each layout has its own clock view.
            clock = rootLayout.findViewById(R.id.clock);
            refreshClock();
            TextView zoneName = rootLayout.findViewById(R.id.zone_name);
            // Tapping the zone name opens the date-time picker for the selected zone, passing the
            // current time only when the clock is not running in real time.
            zoneName.setOnClickListener(v -> {
                Intent picker = new Intent(getContext(), DateTimeDialog.class);
                picker = picker.putExtra("zone", ClockHelper.getSelectedId());
                if (!ClockHelper.isRealTime()) {
                    picker.putExtra("name.raltelio.common.date_time_value", ClockHelper.getNowMillis());
                }
                startActivity(picker, ActivityOptions.makeScaleUpAnimation(v,
                        v.getWidth() / 2, v.getHeight() / 2, 0, 0).toBundle());
                getActivity().overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit);
            });
        });
    }

    /**
     * Shows the compass warning when enabling, switches the clock, redraws the text and then lets
     * the activity lock the orientation; clock must already be attached.
     */
    public void setCompassMode(boolean enabled) {
        if (enabled)
            showCompassWarning();
        clock.setCompassMode(enabled);
        updateText();
        GlobeActivity helperActivity = (GlobeActivity) getActivity();
        helperActivity.lockOrientation(this);
    }

    /**
     * Tick, time-change and selection events rebuild the specs and text when a clock is attached,
     * then fall through to the clock-change handling. Clock change and delete events rebuild only
     * when no place is selected or the event's clock_luid matches the current clock; a missing
     * extra reads as −1.
     */
    @Override
    public void onTimeChanged(String action, Bundle extras) {
        if (logConfig.enabled)
            Log.d(TAG, "onTimeChanged, action = " + action);
        switch (action) {
            case Intent.ACTION_TIME_TICK:
            case Intent.ACTION_TIME_CHANGED:
            case "selection_changed":
                if (clock != null) {
                    clockSpecs = new ClockSpecs(getContext(), getResources().getDimensionPixelSize(R.dimen.clock_size));
                    updateText();
                }
                // fall through
            case "app.terratime.action.CLOCK_CHANGED":
            case "app.terratime.action.CLOCK_DELETED":
                int changedLuid = extras.getInt("clock_luid", -1);
                // The ID is boxed and compared with equals, so the check is by value.
                if (currentClock == null || Integer.valueOf(changedLuid).equals(currentClock.getClockId())) {
                    clockSpecs = new ClockSpecs(getContext(), getResources().getDimensionPixelSize(R.dimen.clock_size));
                    updateText();
                }
                break;
        }
    }

    /**
     * Stores one layer option and reloads the specs from preferences. The clock view reloads its
     * own specs only for names the clock sync filter does not accept, and the widget is flagged
     * for update. Only the date option in clock mode redraws the text, because updateText puts the
     * date in the zone label when the face hides it.
     */
    private void applyBooleanOption(String name, boolean value) {
        clock.updateIntervalMs = 0L;
        preferences.putAny(name, value);
        clockSpecs.loadSettings(getContext());
        if (!new ClockHelper.ClockPrefSyncFilter().accepts(name))
            clock.reloadSpecs(false);
        activity.needsWidgetUpdate = true;
        if ("clock_date".equals(name) && !isCompassMode())
            updateText();
    }

    /**
     * Does nothing when the style is unchanged. Otherwise it stores the style as a one-character
     * string, updates the clock's specs and face when a clock is attached, and redraws the text,
     * whose sun colour depends on the style.
     */
    public void setClockStyle(char style) {
        if (style != clockSpecs.clockStyle) {
            clockSpecs.clockStyle = style;
            preferences.edit().putString("clock_style", String.valueOf(style)).apply();
            if (clock != null) {
                clock.updateSpecs();
                clock.updateFace();
            }
            updateText();
        }
    }

    /**
     * Prefixes a space for 24-hour formats outside German and a line break otherwise. With
     * includeDate, the date goes on a new line when the day of year differs from the displayed day
     * by two or more. Day 100 against day 102 adds it and day 100 against 101 does not; 31
     * December against 1 January differs by 364 and adds it.
     */
    private String formatTime(DateTime time, boolean includeDate) {
        StringBuilder sb = new StringBuilder();
        if (!Locale.getDefault().getLanguage().equals("de") &&
                DateFormat.is24HourFormat(getContext()))
            sb.append(' ');
        else
            sb.append('\n');
        sb.append(windowHelper.formatTime(time));
        if (includeDate &&
                abs(lastDayOfYear - time.getDayOfYear()) >= 2) {
            sb.append('\n');
            sb.append(formatDelta(time));
        }
        return sb.toString();
    }

    /**
     * Medium date with no time part, from Joda's style pattern M-.
     */
    private CharSequence formatDelta(DateTime time) {
        return DateTimeFormat.forStyle("M-").print(time);
    }

    /**
     * Formats the absolute gap between an event and now with the delta abbreviation, then wraps it
     * in the in string for future events and the ago string otherwise, so an event at exactly now
     * reads as ago. The empty first argument can leave a double space, which is collapsed.
     */
    private String formatRelativeDelta(Resources resources, long time, long nowMillis) {
        String phrase = DateTimeUtility.formatDuration(abs(time - nowMillis),
                resources, deltaAbbreviation, false);
        if (time > nowMillis)
            return getString(R.string.in, "", phrase).replace("  ", " ");
        else
            return getString(R.string.ago, "", phrase).replace("  ", " ");
    }

    /**
     * Turns the sun area into a prompt whose transit and delta rows, like the area itself, open
     * place management with no place, the location dialog for the device location, or the clock
     * editor for a stored place. The nadir, length and moon areas are hidden, the layers button is
     * disabled and the clock face and hands are redrawn.
     */
    private void setupNoLocation(ClockEntry place) {
        View solarLabelView = rootLayout.findViewById(R.id.sun_area);
        final View.OnClickListener listener = v -> {
            final Intent placeList;
            if (place == null) {
                placeList = new Intent(getContext(), LocationMgmtActivity.class);
            } else if (place.isCurrentLocation()) {
                LocalSettingsFragment.showLocationDialog(getActivity(), false);
                return;
            } else {
                placeList = new Intent(getContext(), EditClockDialog.class);
                placeList.putExtra("clock_luid", place.getClockId());
            }
            startActivity(placeList, ActivityOptions.makeScaleUpAnimation(solarLabelView,
                    solarLabelView.getWidth() / 2, solarLabelView.getHeight() / 2,
                    0, 0).toBundle());
            activity.overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit);
        };
        solarLabelView.setVisibility(VISIBLE);
        solarLabelView.setOnClickListener(listener);

        TextView solarNoon = rootLayout.findViewById(R.id.solar_transit);
        if (place == null) {
            solarNoon.setText(R.string.no_locations);
        } else {
            solarNoon.setText(R.string.no_location);
        }
        solarNoon.setOnClickListener(listener);
        TextView solar_transit_delta = rootLayout.findViewById(R.id.solar_transit_delta);
        solar_transit_delta.setText(R.string.no_location_action);
        solar_transit_delta.setOnClickListener(listener);

        rootLayout.findViewById(R.id.sun_riset_area).setVisibility(GONE);
        rootLayout.findViewById(R.id.solar_nadir).setVisibility(GONE);
        rootLayout.findViewById(R.id.solar_nadir_delta).setVisibility(GONE);
        rootLayout.findViewById(R.id.length_area).setVisibility(GONE);
        rootLayout.findViewById(R.id.moon_area).setVisibility(GONE);

        layersButton.setEnabled(false);

        clock.updateFace();
        clock.updateHands();
    }

    /**
     * Prints the absolute value with one decimal and a trailing space and leaves the sign to the
     * above or below text that callers append, so −5.27 becomes 5.3° followed by a space.
     */
    private String formatDegrees(float deg) {
        return String.format(Locale.getDefault(), "%3.1f° ",
                abs(deg));
    }

    /**
     * Updates the activity's mode label on the UI thread when a non-empty place name arrives and
     * an activity is attached.
     */
    @Override
    public void onNameChanged(String name) {
        if (!TextUtils.isEmpty(name) && activity != null)
            activity.runOnUiThread(() -> activity.selectMode(clock.getCompassMode() ?
                    R.string.compass : R.string.clock));
    }
}
