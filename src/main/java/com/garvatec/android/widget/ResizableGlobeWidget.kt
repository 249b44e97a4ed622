/*
 * Keeps a globe widget refreshed by an alarm whose broadcast comes back to this receiver.
 * Intervals under 15 minutes use a one-shot exact alarm, which is set again each time an update
 * action arrives. Longer intervals use a repeating alarm. The alarm intent carries the IDs cached
 * in the companion's widgetIds, which is emptied whenever the set may have changed so that
 * buildGlobeIntent looks them up again. Drawing is handed to GlobeWidgetService.
 */
package com.garvatec.android.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import com.garvatec.android.CachedOwnership
import com.garvatec.android.OwnershipChecker
import com.garvatec.android.R
import name.raltelio.common.BaseApp
import name.raltelio.common.FileOperations

class ResizableGlobeWidget : BaseWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        when (intent?.action) {
            "app.terratime.action.GLOBE_WIDGET_UPDATE",
            "app.terratime.action.CLOCK_CHANGED",
            "app.terratime.action.CLOCK_DELETED" ->  {
                updateOffThread(context, intent?.extras)
                val minutes = getIntervalMinutes(context)
                // setExact fires only once, so every update broadcast must set the next alarm. For
                // example, with an interval of 5, the receiver is woken again 5 minutes later.
                if (minutes < 15) {
                    scheduleExactAlarm(context, minutes)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                    // Emptied so that the alarm intent built next lists the widgets as they are
                    // now.
                    widgetIds = intArrayOf()
                    val minutes = getIntervalMinutes(context)
                    if (minutes < 15) {
                        scheduleExactAlarm(context, minutes)
                    } else {
                        scheduleRepeatingAlarm(context, minutes)
                    }
            }
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                // Cancellation matches the same action, component and request code 0; extras are
                // ignored when PendingIntents are compared.
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(
                    PendingIntent.getBroadcast(
                        context, 0, buildGlobeIntent(context), 0
                    )
                )
                // Clears cached files matching this name pattern.
                FileOperations(context, null).clearByName("*_s_", "")
            }
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                widgetIds = intArrayOf()
                // refreshes the extras of the pending alarm with the current widget IDs
                PendingIntent.getBroadcast(
                    context,
                    0,
                    buildGlobeIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        }
    }

    private fun scheduleRepeatingAlarm(context: Context, minutes: Int) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME does not wake a sleeping device. Both the delay and the period are
        // minutes × 60000 as a Long, so 30 gives 1,800,000 ms. FLAG_CANCEL_CURRENT replaces any
        // earlier PendingIntent along with its alarm.
        am.setRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + minutes * 60000L,
            minutes * 60000L,
            PendingIntent.getBroadcast(
                context,
                0,
                buildGlobeIntent(context),
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        )
    }

    private fun scheduleExactAlarm(context: Context, minutes: Int) {
        ((context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .setExact(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + minutes * 60000L,
                PendingIntent.getBroadcast(
                    context,
                    0,
                    buildGlobeIntent(context),
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
            )
        )
    }

    fun buildGlobeIntent(context: Context): Intent {
        // An empty cache triggers a fresh lookup; otherwise the cached IDs are reused.
        if (widgetIds.isEmpty()) {
            widgetIds = listWidgetIds(
                context, ResizableGlobeWidget::class.java
            )
        }
        return Intent(context, this.javaClass)
            .setAction("app.terratime.action.GLOBE_WIDGET_UPDATE")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
    }

    override suspend fun updateWidget(context: Context, appWidgetId: Int, appWidgetOptions: Bundle?) {
        if (logSettings.enabled) {
            Log.d(TAG, "doUpdate, appWidgetId=$appWidgetId")
        }
        // Starts the service only when it does not already list this class.
        if (!(GlobeWidgetService.widgets.contains(this.javaClass))) {
            if (CachedOwnership.enabled) {
                OwnershipChecker.refresh(context)
            }
            val serviceIntent =
                Intent(context, GlobeWidgetService::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // From Android O a background start needs startForegroundService, and the service must
            // then call startForeground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(serviceIntent)
            } else {
                context.startForegroundService(serviceIntent)
            }
        }
    }

    companion object {
        private const val TAG = "ResizableGlobeWidget"

        // cached IDs of all globe widgets; emptied to force a fresh lookup
        private var widgetIds = intArrayOf()

        fun getIntervalMinutes(context: Context): Int {
            val prefs = BaseApp.getSharedPrefs(context)
            // Falls back to the resource default; a non-numeric value makes parseInt throw
            // NumberFormatException.
            val x = prefs.getString("interval", null)
                ?: context.getString(R.string.pref_interval_default)
            return Integer.parseInt(x)
        }

        /**
         * Resets startTime, empties the cached IDs and marks the service as not running before
         * updating, whereas stop only updates.
         */
        fun refreshAll(context: Context) {
            startTime = System.nanoTime()
            widgetIds = intArrayOf()
            GlobeWidgetService.isRunning = false
            updateWidgets(context, ResizableGlobeWidget::class.java)
        }
        fun stop(context: Context) = updateWidgets(context, ResizableGlobeWidget::class.java)
    }

}
