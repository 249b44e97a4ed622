/*
 * Hosts the digital clock widget: each update binds the widget's list to DigitalAdapterService and
 * sets a click template that opens GlobeActivity. Broadcasts that change the widget size or the
 * clocks clear the service's shared caches before being passed on to ClockWidgetProvider, and
 * refreshWidgets asks the host to reload the list rows. updateOffThread captures the
 * AppWidgetManager that updateWidget later uses.
 */
package com.garvatec.android.widget

import android.annotation.TargetApi
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import com.garvatec.android.R
import com.garvatec.android.license.GlobeActivity

@TargetApi(11)
class DigitalWidgetProvider : ClockWidgetProvider() {

    companion object

    /**
     * Set in updateOffThread; while null, updateWidget builds the views but pushes nothing.
     */
    private var widgetManager: AppWidgetManager? = null

    override fun updateOffThread(context: Context, options: Bundle?) {
        widgetManager = AppWidgetManager.getInstance(context.applicationContext)
        super.updateOffThread(context, options)
    }

    override fun refreshWidgets(context: Context) {
        if (logSettings.enabled) Log.d("DigitalWidgetProvider", "notifyDataChanged, appWidgetIds == " + appWidgetIds?.contentToString())

        // Falls back to every placed instance of this provider when no ids were recorded.
        if (appWidgetIds == null || appWidgetIds?.isEmpty() == true)
            appWidgetIds = listWidgetIds(context, DigitalWidgetProvider::class.java)

        // Makes the host call onDataSetChanged on each widget's list factory, which re-measures
        // the widget, reloads zones and reads the local zone again.
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val enabled = logSettings.enabled
        if (enabled) Log.d("DigitalWidgetProvider", "onReceive, action = ${intent?.action}")

        when (intent?.action) {
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED -> {
                // A resize changes the width used to choose between the description and the short
                // name.
                DigitalAdapterService.sizeCache.clear() //Force new calculation
                refreshWidgets(context)
            }
            "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE" -> {
                DigitalAdapterService.sizeCache.clear() //Force new calculation
                refreshWidgets(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
            }
            "app.terratime.action.CLOCK_CHANGED" -> {
                // Remove old stuff to be reloaded by DigitalAdapterService
                DigitalAdapterService.clockList.clear()
            }
            "app.terratime.action.CLOCK_DELETED" -> {
                // Remove old stuff to be reloaded by DigitalAdapterService
                DigitalAdapterService.clockList.clear()
            }
            Intent.ACTION_TIMEZONE_CHANGED -> {
                // Remove old stuff to be reloaded by DigitalAdapterService
                DigitalAdapterService.clockList.clear()
            }
        }
        // Runs for every action, including those handled above, so ClockWidgetProvider still sees
        // them.
        super.onReceive(context, intent)
    }

    override suspend fun updateWidget(appContext: Context, appWidgetId: Int, options: Bundle?) {
        if (logSettings.enabled) Log.d("DigitalWidgetProvider", "doUpdate, appWidgetID == $appWidgetId")

        val serviceIntent = Intent(appContext, DigitalAdapterService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Uses the intent's own URI as its data so each widget id gives a distinct intent; intents
        // that differ only in extras compare equal, and the host would then reuse one list factory
        // for every widget.
        serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
        val rv = RemoteViews(appContext.packageName, R.layout.widget_digital)
        rv.setRemoteAdapter(R.id.list, serviceIntent)
        val clickIntent = Intent(appContext, GlobeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Row fill-in intents, such as the one carrying clock_luid, are merged into this template
        // when a row is tapped.
        rv.setPendingIntentTemplate(R.id.list, PendingIntent.getActivity(appContext, 0, clickIntent, 0))
        // Skips the push when the update job has been cancelled; a null job still updates.
        if (updateJob?.isCancelled != true) {
            if (logSettings.enabled) Log.d("DigitalWidgetProvider", "Updating remote views for ID = $appWidgetId")
            widgetManager?.updateAppWidget(appWidgetId, rv)
        }
    }

    override fun createUpdateIntent(context: Context): Intent {
        val widgetIDs = listWidgetIds(context, DigitalWidgetProvider::class.java)
        // Explicit broadcast back to this provider carrying the ids of all placed digital widgets.
        return Intent(context, DigitalWidgetProvider::class.java).setAction("app.terratime.action.CLOCK_WIDGET_UPDATE")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIDs)
    }

}
