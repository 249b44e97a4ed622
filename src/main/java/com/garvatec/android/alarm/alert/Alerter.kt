/*
 * Raises an alarm alert in two steps: sendAlert always starts the Klaxon service with the alarm
 * and the alert Activity class name, and each subclass adds its own way of showing that Activity.
 * createAlerter picks the subclass from fullScreenSupported. alertClass is lateinit, so a subclass
 * must set it before sendAlert reads it.
 */
package com.garvatec.android.alarm.alert

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.garvatec.android.alarm.Alarm

import name.raltelio.common.BaseApp

/**
 * The Alerter class is responsible for sending out the alert.
 */
abstract class Alerter(context: Context) {
    /**
     * Held as the application context so the alerter can start services and activities without
     * keeping a caller's Activity alive.
     */
    protected val appContext: Context = context.applicationContext
    lateinit var alertClass: String

    open fun sendAlert(alarm: Alarm) {
        if (log.enabled)
            Log.d("Alerter", "Alerter.sendAlert: $alarm")
        val killKlaxon = Intent(appContext, Klaxon::class.java)
                .setAction("klaxon_start")
                .putExtra("intent.extra.alarm", alarm)
                .putExtra("intent.extra.alertClass", alertClass)
        // From Android O on, the service is started as a foreground service, which obliges it to
        // call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            appContext.startService(killKlaxon)
        else
            appContext.startForegroundService(killKlaxon)
    }

    companion object {
        val log = BaseApp.logState

        /**
         * Full screen alarm alerts need API 21 and are not used on Amazon devices.
         */
        @JvmField
        val fullScreenSupported = (Build.VERSION.SDK_INT >= 21
		        && !BaseApp.isAmazon)

        @JvmStatic
        fun createAlerter(context: Context): Alerter =
                if (fullScreenSupported)
                    NotificationAlerter(context)
                else
                    NonNotificationAlerter(context)

        /**
         * Clears alarm notification manually.
         */
        @JvmStatic
        fun cancelNotification(context: Context, alarm: Alarm) {
            if (log.enabled)
                Log.d("Alerter", "Alerter.cancelNotification: $alarm")
            // Dismiss the notification.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The alarm id doubles as the notification id, matching the id that
            // NotificationAlerter posts with.
            nm.cancel(alarm.alarmId)
        }

        /**
         * This is the intent for the given alert Activity.
         */
        fun createAlertIntent(context: Context, alertClass: String, alarm: Alarm?): Intent {
            // FLAG_ACTIVITY_NEW_TASK is needed because callers start this intent from an
            // application context rather than from an Activity.
            return Intent("com.garvatec.android.alarm.ALARM_ALERT").setClassName(context, alertClass)
                    .putExtra("intent.extra.alarm", alarm)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        }
    }
}
