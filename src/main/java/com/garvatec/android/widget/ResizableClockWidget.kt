/*
 * Drives a resizable clock widget in one of two modes, chosen per widget by the format stored in
 * its database specs. In "stack" mode the collection is fed by StackAdapterService; otherwise a
 * flipper gets one child per loaded zone, and only the current zone is fully built. updateWidget
 * builds the RemoteViews and pushes them unless the update job was cancelled. refreshWidgets
 * splits the known widget IDs by mode. onReceive clears the shared ClockAdapterService.zones map
 * on clock or time zone changes and steps the stored location for the prev/next buttons. Database
 * work runs in IO coroutines under goAsync, which finish the pending result themselves.
 */
package com.garvatec.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.garvatec.android.R
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.poly.UserDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.raltelio.common.FileOperations

/**
 * Shares appWidgetIds, logSettings, updateJob and updateOffThread with ClockWidgetProvider; the
 * companion action strings link the buttons built in updateWidget back to onReceive.
 */
open class ResizableClockWidget : ClockWidgetProvider() {

    /**
     * Reloads the specs on every call, so the layout and mode always follow the database; options,
     * when present, travel to the stack factory as intent extras.
     */
    override suspend fun updateWidget(context: Context, appWidgetId: Int, options: Bundle?) {
        if (logSettings.enabled) {
            Log.d(TAG, "doUpdate for ID = $appWidgetId")
        }
        val specs = ClockWidgetSpecs.loadFromDb(context, appWidgetId)
        val views = RemoteViews(context.packageName, specs.layoutId)
        if (specs.format == "stack") {
            // The data URI is set from the intent's own URI form, which includes the widget ID
            // extra; Intent.filterEquals ignores extras, so without this every widget's adapter
            // intent would compare equal.
            val intent = Intent(context, StackAdapterService::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtras(options ?: Bundle.EMPTY)
                .apply { data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME)) }
            views.setRemoteAdapter(R.id.stack, intent)
            // Clicks on stack items are merged into this template, which opens GlobeActivity in
            // clock mode.
            views.setPendingIntentTemplate(
                R.id.stack,
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, GlobeActivity::class.java)
                        .setAction("com.garvatec.android.license.action.CLOCK_MODE")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        } else {
            // Clears any existing children so the loop below leaves exactly one child per zone.
            views.removeAllViews(R.id.flipper)
            // The result is used as the position of the widget's location among the zones; null
            // falls back to position 0.
            var current = ClockAdapterService.loadZones(context, specs.locationId) ?: 0
            // Each entry adds one child in iteration order. For example, with 3 zones and current
            // 1, the children are placeholder, clock, placeholder, and child 1 is displayed.
            for ((myIndex, zone) in ClockAdapterService.zones) {
                val rViews =
                    if (zone != null && myIndex==current) {
                        ClockViewsFactory.buildViews(context, specs, zone).apply {
                            val clickIntent = Intent(context, GlobeActivity::class.java)
                                .setAction("com.garvatec.android.license.action.CLOCK_MODE")
                                .putExtra("clock_luid", zone.clockId)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // From Android Q the identifier takes part in intent equality, so each
                            // zone gets its own PendingIntent even though all of them use request
                            // code 0.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                clickIntent.setIdentifier(zone.hashCode().toString())
                            }
                            // The click target is the whole flipper, pointing at the clock of the
                            // zone being displayed.
                            views.setOnClickPendingIntent(
                                R.id.flipper,
                                PendingIntent.getActivity(
                                    context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT
                                )
                            )
                            if (specs.format == "1up") {
                                // With one zone or none there is nothing to step through, so both
                                // arrows are hidden.
                                if (ClockAdapterService.zones.size <= 1) {
                                    views.setViewVisibility(R.id.next_btn, View.GONE)
                                    views.setViewVisibility(R.id.prev_btn, View.GONE)
                                } else {
                                    // The data URI differs by direction and widget ID, so the prev
                                    // and next PendingIntents for each widget stay distinct
                                    // despite the shared request code and flags 0. The component
                                    // is the runtime class, so a subclass receives its own
                                    // broadcasts.
                                    var intent =
                                        Intent(INTENT_ACTION_PREV)
                                            .setComponent(
                                                ComponentName(
                                                    context,
                                                    this@ResizableClockWidget::class.java
                                                )
                                            )
                                            .setData(Uri.parse("http://app.terratime/decr?id=$appWidgetId"))
                                            .putExtra(
                                                AppWidgetManager.EXTRA_APPWIDGET_ID,
                                                appWidgetId
                                            )
                                    views.setViewVisibility(R.id.prev_btn, View.VISIBLE)
                                    views.setOnClickPendingIntent(
                                        R.id.prev_btn,
                                        PendingIntent.getBroadcast(context, 0, intent, 0)
                                    )
                                    intent = Intent(INTENT_ACTION_NEXT)
                                            .setComponent(
                                                ComponentName(
                                                    context,
                                                    this@ResizableClockWidget::class.java
                                                )
                                            )
                                            .setData(Uri.parse("http://app.terratime/incr?id=$appWidgetId"))
                                           .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                                    views.setViewVisibility(R.id.next_btn, View.VISIBLE)
                                    views.setOnClickPendingIntent(R.id.next_btn, PendingIntent.getBroadcast(context, 0, intent, 0))
                                }
                            }
                        }
                    } else {
                        // Placeholder for a zone that is not current or is null, which keeps the
                        // child count equal to the number of zones.
                        RemoteViews(context.packageName, R.layout.widget_clock_item)
                    }
                views.addView(R.id.flipper, rViews)
            }
            // Selects the child at the position taken from loadZones.
            views.setDisplayedChild(R.id.flipper, current)
        }
        // A null job counts as not cancelled, so the push still happens.
        if (updateJob?.isCancelled != true) {
            try {
                AppWidgetManager.getInstance(context)?.updateAppWidget(appWidgetId, views)
            } catch (e: RuntimeException) {
                Log.e(TAG, "doUpdate failed", e)
            }
        }
    }

    /**
     * Reads each widget's specs from the database just to learn its mode.
     */
    override fun refreshWidgets(context: Context) {
        if (logSettings.enabled) {
            Log.d(TAG, "notifyDataChanged, appWidgetIds = $appWidgetIds")
        }
        val stackIds = mutableListOf<Int>()
        val flipperIds = mutableListOf<Int>()
        appWidgetIds?.forEach { appWidgetId ->
            if (ClockWidgetSpecs.loadFromDb(context, appWidgetId).format == "stack") {
                stackIds.add(appWidgetId)
            } else {
                flipperIds.add(appWidgetId)
            }
        }
        // Stack widgets only need their collection re-queried through the factory.
        if (stackIds.isNotEmpty()) {
            AppWidgetManager.getInstance(context)
                .notifyAppWidgetViewDataChanged(
                    stackIds.toIntArray(),
                    R.id.stack
                )
        }
        if (flipperIds.isNotEmpty()) {
            // Overwrites the shared appWidgetIds with just the flipper widgets, so the stack IDs
            // are no longer in that field afterwards.
            appWidgetIds = flipperIds.toIntArray()
            updateOffThread(context, Bundle())
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // The base receiver handles every intent first; the branches below add to that handling.
        super.onReceive(context, intent)
        if (logSettings.enabled) {
            Log.d(TAG, "onReceive, action = ${intent?.action}")
        }
        when (intent?.action) {
            null -> {}
            // A size change, from the standard options broadcast or the Motorola launcher's
            // action, re-renders every widget.
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED,
            "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE" -> refreshWidgets(context)
            "app.terratime.action.CLOCK_CHANGED" -> ClockAdapterService.zones.clear()
            "app.terratime.action.CLOCK_DELETED" -> ClockAdapterService.zones.clear()
            Intent.ACTION_TIMEZONE_CHANGED -> ClockAdapterService.zones.clear()
            INTENT_ACTION_NEXT -> {
                changeLocations(context, 1)
            }
            INTENT_ACTION_PREV -> {
                changeLocations(context, -1)
            }
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> deleteFromDB(context)
            // When the last widget is removed, cached files are cleared under three name prefixes.
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> FileOperations(context, null)
                .run { clearByName("widgetface_", ""); clearByName("clock_", ""); clearByName("hands_", "") }
        }
    }



    /**
     * Acts only on the first ID in appWidgetIds; when there is none, it returns before goAsync is
     * called.
     */
    private fun changeLocations(context: Context, increment: Int) {
        val appWidgetId = appWidgetIds?.getOrNull(0) ?: return
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            val myWidgetSpecs = ClockWidgetSpecs.loadFromDb(context, appWidgetId)
            // Steps from the stored position. Going out of range wraps around: with 4 zones, 3 + 1
            // gives 0 and 0 - 1 gives 3.
            val newIndex = (ClockAdapterService.loadZones(context, myWidgetSpecs.locationId) ?: 0) + increment
            val myIndex =
                when {
                    newIndex < 0 -> ClockAdapterService.zones.size - 1
                    newIndex >= ClockAdapterService.zones.size -> 0
                    else -> newIndex
                }
            // A null zone or a missing clockId at the new index leaves the specs unchanged.
            ClockAdapterService.zones[myIndex]?.clockId?.let { zone ->
                if (logSettings.enabled) {
                    Log.d(TAG, "changeLocations -> $increment, myIndex = $myIndex, locationId = $zone")
                }
                myWidgetSpecs.locationId = zone
                try {
                    myWidgetSpecs.saveToDb()
                    // Saves before refreshing, so the refresh reads the new locationId from the
                    // database.
                    refreshWidgets(context)
                } catch (t: Throwable) {
                    Log.e(TAG, "changeLocations failed for $appWidgetId", t)
                }
            }
            // Ends the goAsync broadcast whether or not a location was saved.
            pendingResult?.finish()
        }
    }

    private fun deleteFromDB(context: Context) {
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Deletes the clock_widget rows whose _id is in appWidgetIds; for example, IDs 5
                // and 9 give "_id in (5,9)".
                UserDatabase.getInstance(context).writableDatabase
                    .delete(
                        "clock_widget",
                        "_id in (${appWidgetIds?.joinToString(",")})",
                        null
                    )
                if (logSettings.enabled) {
                    Log.d(TAG, "deleteFromDB completed for $appWidgetIds")
                }
            } catch (t: Throwable) {
                Log.e(TAG, "deleteFromDB failed for $appWidgetIds", t)
            }
            pendingResult?.finish()

        }
    }

    override fun createUpdateIntent(context: Context): Intent {
        // Lists the current IDs for this class and puts them into the update broadcast.
        val appWidgetIds = listWidgetIds(context, ResizableClockWidget::class.java)
        return Intent(context, ResizableClockWidget::class.java)
            .setAction("app.terratime.action.CLOCK_WIDGET_UPDATE")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
    }

    companion object {
        private const val TAG = "ResizableClockWidget"
        const val INTENT_ACTION_NEXT = "app.terratime.action.NEXT"
        const val INTENT_ACTION_PREV = "app.terratime.action.PREV"
    }
}
