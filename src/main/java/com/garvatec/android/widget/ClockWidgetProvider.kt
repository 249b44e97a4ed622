/*
 * Schedules and reacts to a repeating alarm that refreshes clock widgets about once a minute, and
 * handles widget lifecycle and location broadcasts. Subclasses supply the refresh and the intent
 * the alarm sends. Each custom update broadcast refreshes the widgets and sets the next alarm, so
 * updates keep going only while each alarm schedules its successor. Enabling the first widget
 * starts location updates, and disabling the last one stops them and cancels the pending alarm.
 */
package com.garvatec.android.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import name.raltelio.common.BaseApp
import name.raltelio.common.Utility
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.geo.LocationDelegate
import name.raltelio.common.geo.NamedPlace

/***
 * Base functionality for clock widgets that are refreshed by an alarm
 */
abstract class ClockWidgetProvider : BaseWidgetProvider() {

    /** Refresh all widgets  */
    abstract fun refreshWidgets(context: Context)

    /** Create the intent that the update alarm broadcasts  */
    abstract fun createUpdateIntent(context: Context): Intent

    /**
     * Computes the next alarm time as the floored current time plus one interval minus
     * ADJUST_MILLIS. If floorToInterval returns a minute boundary B, the alarm fires at B + 60000
     * − 100.
     */
    private fun scheduleNextUpdate(context: Context) {
        val updateInterval = UPDATE_INTERVAL_SECONDS * 1000L
        val nextTime = Utility.floorToInterval(System.currentTimeMillis() + 200, UPDATE_INTERVAL_SECONDS) + updateInterval - ADJUST_MILLIS
        if (logConfig.isEnabled)
            Log.v(TAG, "nextTime=$nextTime")

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0, so only one
        // update alarm stays pending.
        val pi = PendingIntent.getBroadcast(context, 0, createUpdateIntent(context), PendingIntent.FLAG_CANCEL_CURRENT)
        // Before KitKat, set() already fired at the exact time. From KitKat on, set() may be
        // deferred, so setExact is needed to keep the clock on the minute.
        if (BaseApp.sdkVersion < Build.VERSION_CODES.KITKAT)
            am.set(AlarmManager.RTC, nextTime, pi)
        else
            am.setExact(AlarmManager.RTC, nextTime, pi)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        if (logConfig.isEnabled)
            Log.d(TAG, "onReceive, action = " + intent?.action)
        when (intent?.action) {
            "app.terratime.action.CLOCK_WIDGET_UPDATE" -> {
                refreshWidgets(context)
                scheduleNextUpdate(context)
            }

            // A system update only restarts the alarm chain here.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> scheduleNextUpdate(context)

            "app.terratime.action.CLOCK_CHANGED", "app.terratime.action.CLOCK_DELETED", Intent.ACTION_TIMEZONE_CHANGED -> refreshWidgets(context)

            // The action name is built from the package name, so it cannot be a constant branch
            // label. If parseLocation returns null, the broadcast is ignored.
            context.packageName + ".action.GEO_LOCATION_CHANGE" -> LocationDelegate.parseLocation(intent)?.let {
                DeviceLocation.getInstance(context).onLocationChanged(NamedPlace(null, it))
            }

            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> LocationDelegate.create(context).requestUpdates(javaClass)

            AppWidgetManager.ACTION_APPWIDGET_DELETED -> PendingIntent.getBroadcast(context, 0, createUpdateIntent(context), PendingIntent.FLAG_UPDATE_CURRENT)

            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                LocationDelegate.create(context).removeUpdates(javaClass)
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(PendingIntent.getBroadcast(context, 0, createUpdateIntent(context), 0))
            }
        }
    }

    companion object {
        private const val TAG = "BaseClockWidgetProvider"
        private val logConfig = BaseApp.LOG_CONFIG
        /** Update interval  */
        private const val UPDATE_INTERVAL_SECONDS = 60L
        /** Adjust the time we compute  */
        private const val ADJUST_MILLIS = 100L

        /**
         * Adds ADJUST_MILLIS + 1 back to the current time. For an alarm that fires at B − 100,
         * this gives B + 1, just past the boundary.
         */
        fun getAdjustedTime(): Long {
            return System.currentTimeMillis() + ADJUST_MILLIS + 1
        }

        /**
         * Records a start timestamp in BaseWidgetProvider before asking it to update every
         * ResizableClockWidget.
         */
        fun refreshAll(context: Context) {
            BaseWidgetProvider.startTime = System.nanoTime()
            BaseWidgetProvider.updateWidgets(context, ResizableClockWidget::class.java)
        }
    }
}
