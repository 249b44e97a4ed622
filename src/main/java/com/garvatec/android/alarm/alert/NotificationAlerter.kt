/*
 * Always targets the full-screen alert Activity and shows it through a notification built by
 * AlarmNotifications, using the alarm id as the notification id.
 */
package com.garvatec.android.alarm.alert

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log

import com.garvatec.android.alarm.Alarm
import com.garvatec.android.alarm.ui.AlarmNotifications

/**
 * On most Android devices, alarm Notifications are the usual way to launch alarm activities.
 */
@TargetApi(17)
class NotificationAlerter(context: Context) : Alerter(context) {
    init {
        alertClass = AlarmAlertFullScreen::class.java.name
    }

    @TargetApi(21)
    override fun sendAlert(alarm: Alarm) {
        super.sendAlert(alarm)
        if (log.enabled)
            Log.d("Alerter", "NotificationAlerter.sendAlert: $alarm")
        // The notification is posted here only before Android O; from O on, this method does
        // nothing beyond what the base class does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(alarm.alarmId,
				AlarmNotifications.buildAlertNotification(appContext, alertClass, alarm))
        }
	}
}
