/*
 * Starts the alert Activity directly, right after the base class starts the alert service, with no
 * notification involved.
 */
package com.garvatec.android.alarm.alert

import android.app.KeyguardManager
import android.content.Context
import android.util.Log

import com.garvatec.android.alarm.Alarm

/**
 * Only fires off the alert Activity; does not use Notifications.
 */
class NonNotificationAlerter(context: Context) : Alerter(context) {
    init {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // The keyguard state is read once, when the alerter is built, and the full-screen Activity
        // is chosen only if the device was locked at that moment.
        alertClass =
                if (km.isKeyguardLocked)
                    AlarmAlertFullScreen::class.java.name
                else
                    AlarmAlert::class.java.name
    }

    override fun sendAlert(alarm: Alarm) {
        super.sendAlert(alarm)
        if (log.enabled)
            Log.d("Alerter", "NonNotificationAlerter.sendAlert: $alarm")
        appContext.startActivity(createAlertIntent(appContext, alertClass, alarm))
    }

}
