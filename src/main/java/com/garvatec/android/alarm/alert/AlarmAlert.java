/*
 * Shows a firing alarm's label and time details over the lock screen, and lets the user snooze or
 * dismiss it with the buttons or with the volume, camera and focus keys. onCreate takes the Alarm
 * from the launching intent and sets the window flags. onStart draws the alert with displayAlert,
 * and half a second later AlertDelayHandler sets afterStopPending. If the activity then stops
 * without a snooze or dismiss, onStop posts a delayed message on afterStopHandler that dismisses
 * the alarm, posts a missed-alarm notification and finishes. onStart or
 * onRetainNonConfigurationInstance removes that message if either runs first. Snooze and dismiss
 * go through the static Klaxon methods.
 */
package com.garvatec.android.alarm.alert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garvatec.android.R;
import com.garvatec.android.alarm.Alarm;
import com.garvatec.android.alarm.AlarmScheduler;
import com.garvatec.android.alarm.AlarmTextFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.spacetime.DateTimeUtility;
import name.raltelio.common.ui.DigitalClock;

import org.joda.time.DateTime;

/**
 * Alarm Alert: pops alarm alert dialog.
 */
public class AlarmAlert extends Activity {

    private static final BaseApp.LogState logConfig = BaseApp.logState;

    /**
     * The alarm on screen. onNewIntent replaces it when an alarm with a different id arrives, and
     * afterStopHandler reads it.
     */
    protected Alarm alarm;

    /**
     * Taken from the volume_button_setting preference: 1 snoozes, 2 dismisses, and any other value
     * only swallows the key. The stored string must parse as an int, or onCreate throws
     * NumberFormatException.
     */
    private int volumeButtonAction;

    /**
     * Snooze and dismiss clear this before finish, so the onStop that follows posts no after-stop
     * message.
     */
    private boolean afterStopPending = false; // Set once the alert has been shown for a moment

    // Sets afterStopPending shortly after the alert is displayed
    private AlertDelayHandler delayHandler = new AlertDelayHandler(this);

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        // The action runs only on key release, so one press fires it once; the matching down event
        // is still consumed below.
        boolean down = action == KeyEvent.ACTION_UP;
        int keycode = event.getKeyCode();

        switch (keycode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                if (down) {
                    switch (volumeButtonAction) {
                        case 1:
                            snooze();
                            break;
                        case 2:
                            dismiss();
                    }
                }
                // Both down and up events of these keys are consumed, so they never reach the
                // system while the alert is in front.
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static String defaultVolumeButtonSetting;

    static {
        // Amazon builds default to "0", which does nothing on these keys; other builds default to
        // "2", which dismisses.
        if (BaseApp.isAmazon) {
            defaultVolumeButtonSetting = "0";
        } else {
            defaultVolumeButtonSetting = "2";
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        if (logConfig.enabled) {
            Log.d("AlarmAlert", "AlarmAlert.onCreate");
        }
        super.onCreate(bundle);
        // With no alarm extra there is nothing to show, so the activity closes at once.
        alarm = getIntent().getParcelableExtra("intent.extra.alarm");
        if (alarm == null) {
            finish();
            return;
        }

        // Get the volume/camera button behavior setting
        volumeButtonAction = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(this).getString(
                        "volume_button_setting",
                        defaultVolumeButtonSetting));

        // Show over the lock screen, keep the screen on and optionally turn it on
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Context context = this;
        SharedPreferences settings = BaseApp.getPreferences(context);
        final Window window = getWindow();
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        window.addFlags(flags);
        // FLAG_TURN_SCREEN_ON is added only when the alarm_turns_screen_on preference, or its
        // resource default, is true.
        if (settings
                .getBoolean(
                        "alarm_turns_screen_on",
                        this.getResources().getBoolean(
                                R.bool.alarm_turns_screen_on_default))) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        if (logConfig.enabled) {
            Log.d("AlarmAlert", "onNewIntent, action = " + action);
        }
        if (Klaxon.ACTION_ALARM.equals(action)) {
            Alarm newAlarm = null;
            // getParcelableExtra may throw on an extra that cannot be unparcelled
            try {
                newAlarm = intent
                        .getParcelableExtra("intent.extra.alarm");
            } catch (Throwable e) {
                return;
            }
            if (newAlarm == null) {
                return;
            }
            // Report the old alarm as missed, show this one
            if (newAlarm.alarmId != alarm.alarmId) {
                // An alarm with the same id is ignored. A different one reports the current alarm
                // as missed, takes its place and redraws through onStart.
                Klaxon.showMissedNotification(this, alarm);
                alarm = newAlarm;
                onStart();
            }
        } else if (Klaxon.ACTION_DONE.equals(action)) {
            Window window = getWindow();
            // ACTION_DONE only lets the screen turn off again; the alert stays open.
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (logConfig.enabled) {
            Log.d("AlarmAlert", "onRetainNonConfigurationInstance");
        }
        if (!Alerter.fullScreenSupported) {
            // A configuration change stops and recreates the activity, so the pending after-stop
            // message is dropped here and a rotation does not dismiss the alarm.
            afterStopHandler.removeMessages(0);
        }
        return null;
    }

    @Override
    protected void onStart() {
        if (!Alerter.fullScreenSupported) {
            // Returning within 200 ms of onStop cancels the pending dismissal posted there.
            afterStopHandler.removeMessages(0);
        }
        if (logConfig.enabled) {
            Log.d("AlarmAlert", "onStart");
        }
        super.onStart();
        // The view is rebuilt on every start. The 500 ms message posted next arms
        // afterStopPending, so a stop during those first 500 ms does not count as leaving the
        // alert. Snooze is disabled when AlarmScheduler no longer returns an alarm for this id.
        displayAlert(alarm);

        // Give the user a moment to realize what has happened
        delayHandler.sendEmptyMessageDelayed(0, 500);

        // Disable the snooze button if needed
        if (AlarmScheduler.getAlarm(this, alarm.alarmId) == null) {
            ((Button) findViewById(R.id.snooze)).setEnabled(false);
        }
    }

    @Override
    protected void onStop() {
        if (logConfig.enabled) {
            Log.d("AlarmAlert", "onStop");
        }
        if (afterStopPending && !Alerter.fullScreenSupported) {
            // Example: pressing Home a second after onStart posts the message, and 200 ms later
            // the alarm is dismissed and reported as missed.
            afterStopHandler.sendEmptyMessageDelayed(0, 200);
        }
        super.onStop();
    }

    /**
     * Does nothing when Alerter.fullScreenSupported is true. Otherwise it stops the klaxon, posts
     * the missed notification and closes the alert.
     */
    protected Handler afterStopHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            if (Alerter.fullScreenSupported) {
                return false;
            }
            if (logConfig.enabled) {
                Log.d("AlarmAlert", "AfterStopHandler.handle");
            }
            Klaxon.dismiss(AlarmAlert.this, alarm);
            Klaxon.showMissedNotification(AlarmAlert.this, alarm);
            AlarmAlert.this.finish();
            return false;
        }
    });

    /**
     * Handles the 500 ms message posted in onStart by setting afterStopPending on the activity it
     * is given.
     */
    private static class AlertDelayHandler extends
            Utility.WeakHandler<AlarmAlert> {

        public AlertDelayHandler(AlarmAlert referent) {
            super(referent);
        }

        @Override
        protected void onMessage(AlarmAlert activity, Message msg) {
            activity.afterStopPending = true;
        }
    }

    
    /**
     * Inflates a fresh layout on every call, so onNewIntent can redraw the screen for a new alarm.
     * Snooze takes the initial focus.
     */
    protected void displayAlert(Alarm alarm) {
        setContentView(LayoutInflater.from(this).inflate(R.layout.alarm_alert,
                null));
        Button snooze = (Button) findViewById(R.id.snooze);
        snooze.requestFocus();
        snooze.setOnClickListener(view -> snooze());
        Button dismiss = (Button) findViewById(R.id.dismiss);
        dismiss.setOnClickListener(view -> dismiss());
        CharSequence label = alarm.getLabel(this);
        // Set the label
        ((TextView) findViewById(R.id.alert_title)).setText(label);
        List<CharSequence> zoneLines = new ArrayList<CharSequence>();
        DigitalClock clock = (DigitalClock) findViewById(R.id.digital_clock);
        // "at" alarms show a live clock in the alarm's time zone. A zone line is added only when
        // that zone is not the current location.
        if (alarm.eventType.equals("at")) {
            clock.setVisibility(View.VISIBLE);
            clock.setTimeZone(alarm.zone.getZone().getID());
            findViewById(R.id.event).setVisibility(View.GONE);
            if (!alarm.zone.isCurrentLocation()) {
                zoneLines
                        .add(AlarmTextFormatter.describeAlarmTime(this, alarm.eventType, alarm.zone,
                                System.currentTimeMillis(), false));
            }
        } else {
            // Other event types hide the clock and show the event label. They add the event
            // description if it is non-empty, then the event's short time followed by its
            // description, computed from now.
            clock.setVisibility(View.GONE);
            TextView events = (TextView) findViewById(R.id.event);
            events.setVisibility(View.VISIBLE);
            events.setText(AlarmTextFormatter.getAlarmLabel(getResources(), alarm));
            CharSequence eType = AlarmTextFormatter.describeEvent(
                    getResources(), alarm, "", DateTimeUtility.AbbreviationType.ABBREV_MINUTES, true);
            if (!TextUtils.isEmpty(eType)) {
                zoneLines.add(eType);
            }
            Date eDate = Alarm.buildEventContact(alarm.eventType,
                    alarm.zone.getLocation(), System.currentTimeMillis());
            zoneLines.add(AlarmTextFormatter.formatTimeShort(this,
                    new DateTime(eDate.getTime(), alarm.zone.getZone()))
                    + " "
                    + AlarmTextFormatter.describeAlarmTime(this, alarm.eventType, alarm.zone, eDate.getTime(), true));
        }
        TextView zoneDescription = (TextView) findViewById(R.id.zone);
        // With no lines the zone view is hidden; otherwise the lines are joined with no separator.
        if (zoneLines.isEmpty()) {
            zoneDescription.setVisibility(View.GONE);
        } else {
            zoneDescription.setText(Utility.join(zoneLines, ""));
            zoneDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears afterStopPending before finish, so the onStop that follows does not also report the
     * alarm as missed.
     */
    protected void snooze() {
        if (logConfig.enabled) {
            Log.d("AlarmAlert", "snooze");
        }
        Klaxon.snooze(this, alarm);
        afterStopPending = false;
        finish();
    }


    /**
     * Same sequence as snooze, but ends the alarm through Klaxon.dismiss instead of rescheduling
     * it.
     */
    protected void dismiss() {
        if (logConfig.enabled) {
            Log.d("AlarmAlert", "dismiss");
        }
        Klaxon.dismiss(this, alarm);
        afterStopPending = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored; the alarm has to be snoozed or dismissed
        return;
    }

}
