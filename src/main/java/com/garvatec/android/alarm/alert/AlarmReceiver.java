package com.garvatec.android.alarm.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.util.Log;

import com.garvatec.android.alarm.Alarm;
import com.garvatec.android.alarm.AlarmScheduler;

import java.util.Date;

import name.raltelio.common.BaseApp;

/**
 * {@link BroadcastReceiver} that invokes alarm alerts and cancels snoozes
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final BaseApp.LogState logConfig = BaseApp.logState;

    /**
     * Triggers an alert and sets the next alarm in chain.
     */
    private void handleAlarm(Context context, Alarm alarm) {
        if (alarm == null) {
            Log.e("AlarmReceiver", "Failed to parse the alarm from the intent");
            // Schedule the next alarm in chain
            AlarmScheduler.scheduleNext(context);
            return;
        }

        // Clean up any snooze
        AlarmScheduler.cancelSnoozeFor(context, alarm.alarmId);

        // Schedule the next occurrence of a repeating alarm
        if (alarm.isRepeating()) {
            AlarmScheduler.scheduleNext(context);
        } else {
            // Disable this one-time alarm
            AlarmScheduler.setAlarmEnabled(context, alarm.alarmId, false);
        }

        long now = System.currentTimeMillis();

        if (logConfig.enabled) Log.v("AlarmReceiver", "Received alarm set for " + new Date(alarm.nextTriggerMillis));
        // Alarms more than half an hour late are not shown
        if (now > alarm.nextTriggerMillis + 1800000L) {
            Log.i("AlarmReceiver", "Ignoring stale alarm");
            return;
        }

        // Close any open system dialogs
        Intent closeAlertDialogs = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        context.sendBroadcast(closeAlertDialogs);

        // Show the alert
        Alerter alerter = Alerter.createAlerter(context);
        alerter.sendAlert(alarm);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (logConfig.enabled) {
            Log.d("AlarmReceiver", "onReceive: " + intent.getAction());
        }
        Alarm alarm = null;
        if (Klaxon.ACTION_ALARM.equals(intent.getAction())) {
            int id = intent.getIntExtra("_id", -1);
            if (id == -1) return;
            alarm = AlarmScheduler.getAlarm(context, id);
            handleAlarm(context, alarm);
        } else if ("com.garvatec.android.alarm.CANCEL_SNOOZE".equals(intent.getAction())) {
            AlarmScheduler.snooze(context, -1, -1L );
        } else {
            // Extras that cannot be unparcelled are ignored
            try {
                alarm = intent.getParcelableExtra("intent.extra.alarm");
            } catch (BadParcelableException e) {
            }
            handleAlarm(context, alarm);
        }
    }
}
