/*
 * Builds and posts alarm notifications: an ongoing summary of upcoming alarms, the alert shown
 * while an alarm rings, and the channels these need on Android O and later. updateNotification and
 * clearNotification share one fixed ID for the summary, while cancelNotification and the alert's
 * pending intents are keyed by each alarm's alarmId. Both builders take their text from
 * buildAlarmText, whose style sets how much detail a line carries. Channels must exist before
 * posting on O and later, so builders call createChannelIfMissing first.
 */
package com.garvatec.android.alarm.ui

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import com.garvatec.android.R
import com.garvatec.android.alarm.Alarm
import com.garvatec.android.alarm.AlarmTextFormatter
import com.garvatec.android.alarm.alert.Alerter
import com.garvatec.android.alarm.alert.Klaxon
import name.raltelio.common.BaseApp
import name.raltelio.common.spacetime.DateTimeUtility
import org.joda.time.DateTime
import org.joda.time.base.BaseDateTime

object AlarmNotifications {

    /**
     * Detail levels for buildAlarmText: every style but CONCISE appends repeat days to the clock
     * time of a repeating "at" alarm, and only VERBOSE appends the label in parentheses.
     */
    enum class NotifTextStyle {
        CONCISE, SHOW_REPEAT, VERBOSE
    }

    private val log = BaseApp.DOLOG

    private const val TAG = "AlarmNotif"

    /**
     * Fixed ID of the upcoming-alarms summary, shared by updateNotification and clearNotification,
     * so each new post replaces the previous summary and one cancel removes it.
     */
    private const val ALARM_NOTIFICATION_ID = -703515130

    @JvmStatic
    fun createChannelIfMissing(context: Context, id: String?) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A channel is built only when the system has none with this ID, so repeated calls do
        // nothing; an ID outside the four names below yields no channel.
        if (nm.getNotificationChannel(id) == null) {
            val channel: NotificationChannel? = when (id) {
                "channel_alarm_alert" -> {
                    val c = NotificationChannel(
                        id,
                        context.getString(R.string.alarms),
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    // All four channels are silent at the channel level; only the alert channel
                    // shows full content on the lock screen, and the other three are private.
                    c.setSound(null, null)
                    c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                    c
                }

                "channel_alarm_upcoming" -> {
                    val c = NotificationChannel(
                        id,
                        context.getString(R.string.alarm_upcoming_title),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    c.setSound(null, null)
                    c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
                    c
                }

                "channel_alarm_snoozed" -> {
                    val c = NotificationChannel(
                        id,
                        context.getString(R.string.alarm_snoozed_title),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    c.setSound(null, null)
                    c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
                    c
                }

                "channel_alarm_missed" -> {
                    val c = NotificationChannel(
                        id,
                        context.getString(R.string.alarm_missed_title),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    c.setSound(null, null)
                    c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
                    c
                }

                else -> null
            }

            if (channel != null)
                nm.createNotificationChannel(channel)
        }
    }

    /**
     * Removes the upcoming-alarms summary.
     */
    @JvmStatic
    fun clearNotification(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(ALARM_NOTIFICATION_ID)
    }

    /**
     * Removes only the notification posted under this alarm's alarmId; the summary lives under its
     * own fixed ID and stays.
     */
    fun cancelNotification(context: Context, alarm: Alarm) {
        if (log.enabled) Log.d(TAG, "cancelNotification: $alarm")

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(alarm.alarmId)
    }

    @JvmStatic
    fun updateNotification(context: Context, vararg alarms: Alarm) {
        // On Android O and later the method returns here, so no summary is posted or cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return

        if (log.enabled) Log.d(TAG, "updateNotification: " + alarms.size)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // No alarms, or a single disabled alarm, means the summary is cancelled and nothing is
        // posted; otherwise each listed alarm's own notification is cleared before the summary is
        // rebuilt.
        if (alarms.isEmpty()) {
            if (log.enabled) Log.w(TAG, "Cannot update notification for killer callback")

            nm.cancel(ALARM_NOTIFICATION_ID)
            return
        } else if (alarms.size == 1 && !alarms[0].enabled) {
            nm.cancel(ALARM_NOTIFICATION_ID)
            return
        } else
            for (alarm in alarms)
                cancelNotification(context, alarm)

        val viewAlarmIntent = PendingIntent.getActivity(
            context, 0, Intent(context, AlarmActivity::class.java),
            0
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannelIfMissing(context, "channel_alarm_upcoming")

        val nb = NotificationCompat.Builder(context, "channel_alarm_alert")

        nb.setSmallIcon(notificationIcon)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            .setContentIntent(viewAlarmIntent)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            nb.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // The two branches below fill these differently: one alarm opens its edit screen and
        // dismisses a one-element ID array carrying the alarm itself, while several alarms open
        // the alarm list and dismiss all their IDs.
        val managerIntent = Intent()
        val dismissConfoIntent = Intent(context, DismissConfo::class.java)
        val actionSettingsText: String
        val actionDismissText: String

        if (alarms.size == 1) {
            // The timestamp is the alarm's next trigger time, so a one-alarm summary shows when it
            // will fire.
            nb.setWhen(alarms[0].nextTriggerMillis)

            // An unlabeled alarm gets the generic app title; a labeled one uses its label as title
            // with a generic subtext.
            if (TextUtils.isEmpty(alarms[0].label))
                nb.setContentTitle(context.getString(R.string.app_alarm))
            else {
                nb.setContentTitle(alarms[0].label)
                nb.setSubText(context.getString(R.string.alarm))
            }

            nb.setContentText(buildAlarmText(context, alarms[0], NotifTextStyle.VERBOSE))

            actionSettingsText = context.getString(R.string.menu_edit_alarm)
            managerIntent
                .setClass(context, AlarmConfigActivity::class.java)
                .putExtra("_id", alarms[0].alarmId)

            actionDismissText = context.getString(R.string.dismiss_alarm)
            dismissConfoIntent
                .putExtra("_id", intArrayOf(alarms[0].alarmId))
                .putExtra("intent.extra.alarm", alarms[0])
        } else {
            nb.setContentTitle(context.getString(R.string.app_alarms))

            val alarmIds: IntArray = IntArray(alarms.size)
            val shortTexts = arrayOfNulls<String>(alarms.size)
            val inboxStyle = NotificationCompat.InboxStyle()

            for (alarmIdx in alarms.indices) {
                alarmIds[alarmIdx] = alarms[alarmIdx].alarmId

                shortTexts[alarmIdx] =
                    buildAlarmText(context, alarms[alarmIdx], NotifTextStyle.CONCISE)

                // The expanded view gets full lines for the first five alarms and one "..." line
                // for the rest; with eight alarms that is five detailed lines plus "...", while
                // the collapsed text joins all eight concise texts with commas.
                if (alarmIdx < 5)
                    inboxStyle.addLine(
                        buildAlarmText(
                            context, alarms[alarmIdx],
                            NotifTextStyle.VERBOSE
                        )
                    )
                else if (alarmIdx == 5)
                    inboxStyle.addLine("...")
            }
            nb.setStyle(inboxStyle)

            nb.setContentText(TextUtils.join(", ", shortTexts))
            nb.setNumber(alarms.size)

            actionSettingsText = context.getString(R.string.pref_alarm_title)
            managerIntent.setClass(context, AlarmActivity::class.java)

            actionDismissText = context.getString(R.string.dismiss_all)
            dismissConfoIntent.putExtra("_id", alarmIds)
        }

        // Both use request code 0 with FLAG_UPDATE_CURRENT, so each post rewrites the extras of
        // the matching pending intent from an earlier post and the actions carry the current alarm
        // IDs.
        val launchManagerIntent =
            PendingIntent.getActivity(context, 0, managerIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val dismissPendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                dismissConfoIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        // Ongoing stops the summary from being swiped away; it goes only when cancelled or
        // replaced.
        nb.setOngoing(true)
            .addAction(R.drawable.ic_settings_white_24dp, actionSettingsText, launchManagerIntent)
            .addAction(R.drawable.ic_close_white_24dp, actionDismissText, dismissPendingIntent)

        val notification = nb.build()

        nm.notify(ALARM_NOTIFICATION_ID, notification)
    }

    @SuppressLint("DefaultLocale")
    @JvmStatic
    fun buildAlarmText(context: Context, alarm: Alarm, style: NotifTextStyle): String {
        // For "at" alarms the time is the next computed occurrence; for any other event type it is
        // the next event contact computed from now at the zone's location and shown in the zone's
        // time zone.
        val time: BaseDateTime = if (alarm.eventType == "at")
            alarm.computeNextTime()
        else {
            val contacts = Alarm.buildEventContact(
                alarm.eventType,
                alarm.zone.getLocation(),
                System.currentTimeMillis()
            )
            DateTime(contacts.getTime(), alarm.zone.zone)
        }

        val result = StringBuilder()
        var clockText: CharSequence = AlarmTextFormatter.formatTimeShort(context, time)

        // Event alarms get their description and a bullet before the clock text; repeat days are
        // added only for "at" alarms outside CONCISE, so a repeating "at" alarm in SHOW_REPEAT
        // gives clock time, repeat days, then the time description.
        if (alarm.eventType != "at") {
            val resources = context.resources
            result.append(
                AlarmTextFormatter.describeAlarm(
                    resources, alarm, DateTimeUtility.AbbreviationType.ABBREV_ALL,
                    true
                )
            )
            result.append(" \u2022 ")
        } else if (style != NotifTextStyle.CONCISE && alarm.isRepeating())
            clockText =
                clockText.toString() + " " + alarm.repeatDays.describe(context, false)

        result.append(clockText).append(' ')
            .append(
                AlarmTextFormatter.describeAlarmTime(
                    context, alarm.eventType, alarm.zone,
                    time.getMillis(), false
                )
            )

        // The label is added only in VERBOSE and when non-empty, trimmed of whitespace and control
        // characters at both ends, wrapped by the parentheses string.
        if (style == NotifTextStyle.VERBOSE && !TextUtils.isEmpty(alarm.label))
            result.append(' ')
                .append(context.getString(R.string.parentheses, alarm.label!!.trim { it <= ' ' }))

        return result.toString()
    }

    @JvmStatic
    fun buildAlertNotification(
        context: Context, alertClass: String,
        alarm: Alarm
    ): Notification {
        // Both actions target the Klaxon service with the alarm as an extra and use alarmId as
        // request code, so alerts for different alarms get separate pending intents.
        val serviceAction = Intent(context, Klaxon::class.java)
            .putExtra("intent.extra.alarm", alarm)
        val snoozeIntent = serviceAction.setAction("com.garvatec.android.alarm.ALARM_SNOOZE")

        val snoozePendingIntent = PendingIntent.getService(
            context, alarm.alarmId, snoozeIntent, 0
        )

        val dismissIntent = serviceAction.setAction("com.garvatec.android.alarm.ALARM_DISMISS")

        val dismissPendingIntent = PendingIntent.getService(
            context, alarm.alarmId, dismissIntent, 0
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannelIfMissing(context, "channel_alarm_alert")

        // Ongoing without auto-cancel keeps the alert from being swiped away or cleared by a tap,
        // and max priority with the alarm category and public visibility keeps it prominent, also
        // on the lock screen.
        val nb = NotificationCompat.Builder(context, "channel_alarm_alert")

        nb.setContentTitle(alarm.getLabel(context))
            .setContentText(buildAlarmText(context, alarm, NotifTextStyle.CONCISE))
            .setSmallIcon(notificationIcon)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(false)
            .setWhen(0)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            .setColor(
                ResourcesCompat.getColor(
                    context.resources, R.color.theme_accent,
                    context.theme
                )
            )
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(true)
            .addAction(
                R.drawable.ic_notif_snooze,
                context.resources.getString(R.string.alarm_alert_snooze_text),
                snoozePendingIntent
            )
            .addAction(
                R.drawable.ic_notif_dismiss,
                context.resources.getString(R.string.alarm_alert_dismiss_text),
                dismissPendingIntent
            )

        // Except on ARC devices, a full-screen intent built by Alerter.createAlertIntent lets the
        // alert activity launch directly, keyed by alarmId like the actions.
        if (!BaseApp.isArcDevice) {
            val intent = Alerter.createAlertIntent(context, alertClass, alarm)
            nb.setFullScreenIntent(
                PendingIntent.getActivity(
                    context, alarm.alarmId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                ), true
            )
        }

        // The large launcher icon is set only before Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            nb.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))

        val notification = nb.build()

        return notification
    }

    /**
     * Small icon shared by the summary and the alert notification.
     */
    @JvmStatic
    val notificationIcon: Int
        get() = R.drawable.stat_notify_alarm

}
