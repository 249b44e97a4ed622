/*
 * Background work that checks whether one clock widget's face can be drawn and, if so, asks that
 * widget to redraw.
 */
package com.garvatec.android.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.garvatec.android.poly.UserDatabase
import name.raltelio.common.BaseApp

/**
 * worker will check for cached clock faces, and fetch if it needs to
 */
class ClockImageryWorker(private val appContext: Context, private val workerParams: WorkerParameters)
    : Worker(appContext, workerParams) {
    companion object {
        private val logSettings = BaseApp.DOLOG
    }
    override fun doWork(): Result {
        val appWidgetId = workerParams.inputData.getInt("appWidgetId", 0)
        if (logSettings.enabled)
            Log.w("ClockImageryWorker", "doWork: called for appWidgetId ${appWidgetId}")
        // Without a widget id the job only broadcasts a general clock update and reports failure.
        if (appWidgetId == 0) {
            appContext.sendBroadcast(ResizableClockWidget().createUpdateIntent(appContext))
            return Result.failure()
        } else {
            val specs = ClockWidgetSpecs.loadFromDb(appContext, appWidgetId)
            // An explicit clock_luid input overrides the stored location; with neither, -1 is
            // passed to loadZone.
            val luid = workerParams.inputData.getInt("clock_luid", specs.locationId ?: -1)
            val location = UserDatabase.getInstance(appContext).loadZone(appContext, luid)
            val builder = specs
                .buildClockSpecs(location)
                .createGraphics()
            // A face from the first call is only logged; otherwise a face from the second call
            // triggers an update broadcast for this widget alone. The result is success even if
            // both calls return null.
            if (builder.drawFace(true, true) != null) {
                if (logSettings.enabled)
                    Log.d("ClockImageryWorker", "doWork: found in cache for appWidgetId ${appWidgetId}, faceName ${specs.buildClockSpecs(location).buildCacheKey()}")
            } else if (builder.drawFace(false, true) != null) {
                val updateIntent = Intent("app.terratime.action.CLOCK_WIDGET_UPDATE")
                    .setClass(appContext, ResizableClockWidget::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                appContext.sendBroadcast(updateIntent)
                if (logSettings.enabled)
                    Log.d("ClockImageryWorker", "doWork: set reloadIntent for appWidgetId $appWidgetId, location $location")
            }
            return Result.success()
        }
    }

}
