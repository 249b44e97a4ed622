/*
 * Receives app widget broadcasts, works out which widget ids they concern, and dispatches on the
 * action. Update and resize actions render each id on a background coroutine. A time change sends
 * update broadcasts to all widget kinds. Disabling cancels the job once no clock or globe widgets
 * remain. onReceive must store the resolved ids in appWidgetIds before updateOffThread reads them,
 * and subclasses supply the per-widget drawing through updateWidget. The companion holds shared
 * helpers: listing installed ids per provider class, sending explicit update broadcasts, and
 * building image URIs.
 */
package com.garvatec.android.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import name.raltelio.common.BaseApp
import java.io.FileNotFoundException

/**
 *  Base class has common static methods and logic.
 */
open class BaseWidgetProvider : BroadcastReceiver() {
    /**
     * Ids this receiver works on for the current broadcast; set at the start of onReceive and read
     * by updateOffThread.
     */
    var appWidgetIds: IntArray? = null
    var updateJob: Job? = null
        private set

    open override fun onReceive(context: Context, intent: Intent?) {
        // Ids come from EXTRA_APPWIDGET_IDS if present, else from EXTRA_APPWIDGET_ID in a
        // one-element array, else from every installed widget of this class. getInt yields 0 for
        // an absent extra, so 0 counts as no id: an intent with only EXTRA_APPWIDGET_ID = 7 gives
        // [7], and one with neither extra gives all ids.
        @Suppress("USELESS_ELVIS")
        appWidgetIds = (intent?.extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                ?: run { intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
                ?.run { if (this != 0) intArrayOf(this) else null }
        } ?: listWidgetIds(context, this::class.java))
        if (logSettings.enabled)
            Log.d("BaseWidgetProvider", "onReceive, action = ${intent?.action}, ids = $appWidgetIds")
        // A null intent or action ends handling only after the ids are resolved.
        intent ?: return
        when (intent.action ?: return) {
            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> {
                // nothing to do when the first widget is added
            }

            // Resize and option changes redraw the same way as a plain update, passing the intent
            // extras as options.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED,
            "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE" ->
                updateOffThread(context, intent.extras)

            // A system clock change redraws every widget kind, not only this class.
            Intent.ACTION_TIME_CHANGED                                                            // Time Set
            -> updateAll(context)

            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                // cancel the running update once no clock or globe widgets remain
                if (listWidgetIds(context, ResizableClockWidget::class.java).size +
                    listWidgetIds(context, ResizableGlobeWidget::class.java).size == 0) {
                    updateJob?.cancel()
                }
            }
        }
    }

    protected open fun updateOffThread(context: Context, extras: Bundle?) {
        if (logSettings.enabled)
            Log.d("BaseWidgetProvider", "updateOffThread: ${appWidgetIds?.run{ contentToString() }} for ${javaClass}")
        // With null or empty ids nothing is launched and goAsync is not called.
        appWidgetIds?.takeIf { it.isNotEmpty() }
            ?.let {
                // goAsync keeps the broadcast alive past onReceive; finish runs only after every
                // id has been drawn in turn.
                val pendingResult = goAsync()
                updateJob = CoroutineScope(Dispatchers.Default).launch {
                    (appWidgetIds ?: intArrayOf()).forEach {
                        updateWidget(context.applicationContext,
                            appWidgetId = it,
                            options = extras)
                    }
                    pendingResult?.finish()
                }
            }
    }
    /**
     * Draws one widget; the base version throws, so each subclass handling update actions
     * overrides it.
     */
    protected open suspend fun updateWidget(context: Context, appWidgetId: Int, options: Bundle?) {
        throw NullPointerException()
    }

    companion object {
        val logSettings = BaseApp.DOLOG

        /**
         *  Sends an update broadcast to every widget type.
         */
        fun updateAll(context: Context) {
            if (logSettings.enabled)
                Log.d("BaseWidgetProvider", "updateAll")
            updateWidgets(context, DigitalWidgetProvider::class.java)
            updateWidgets(context, ResizableClockWidget::class.java)
            updateWidgets(context, ResizableGlobeWidget::class.java)
        }

        /**
         * Sends one explicit broadcast carrying all installed ids of widgetClass and returns their
         * count; with none, nothing is sent and 0 is returned.
         */
        fun updateWidgets(context: Context,
                          widgetClass: Class<out BaseWidgetProvider>): Int {
            val appWidgetIds = listWidgetIds(context, widgetClass)
            if (logSettings.enabled)
                Log.d("BaseWidgetProvider", "updateWidgets, widgetClass = $widgetClass, appWidgetIds = $appWidgetIds")
            if (appWidgetIds.isNotEmpty()) {
                // Globe widgets get their own action; every other class, digital widgets included,
                // gets the clock action.
                val action = if (widgetClass == ResizableGlobeWidget::class.java)
                    "app.terratime.action.GLOBE_WIDGET_UPDATE"
                else
                    "app.terratime.action.CLOCK_WIDGET_UPDATE"
                @Suppress("LocalVariableName", "PropertyName")
                val updateIntent = Intent(context, widgetClass)
                    .setAction(action)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
                context.sendBroadcast(updateIntent)
            }
            return appWidgetIds.size
        }

        fun listWidgetIds(context: Context, widgetClass: Class<out BaseWidgetProvider>): IntArray {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            @Suppress("CascadeIf")
            val result = appWidgetManager?.getAppWidgetIds(ComponentName(
                context,
                widgetClass))
            if (logSettings.enabled)
                Log.v("BaseWidgetProvider", "listWidgetIDs: ${result?.run{ contentToString() }} for $widgetClass")
            return result ?: intArrayOf()
        }

        /**
         * Set once when the companion loads, so every URI built in one process carries the same
         * cache value.
         */
        var startTime = System.currentTimeMillis()
        @Throws(FileNotFoundException::class)
        fun buildImageUri(context: Context, sequence: CharSequence?): Uri {
            return sequence.takeIf { !TextUtils.isEmpty(it) }?.let {
                Uri.parse(
                    "content://${context.packageName}.imageprovider$sequence?cache=$startTime"
                )
            } ?: throw FileNotFoundException()
        }
    }
}
