/*
 * Renders the globe image for the resizable globe widget in a background intent service.
 * onHandleIntent rejects intents without a widget id, goes to the foreground on Android O and
 * later, sizes the globe from the screen and asks MapGraphics for a drawing, passing a
 * GlobeListener. The listener pushes a loading percentage to every instance of the widget class as
 * drawing progresses, pushes the final image when drawing succeeds, and restarts the request when
 * onPendingNamesEmpty fires. Static state in the companion records whether a finished image has
 * been shown and which widget classes have a render in flight.
 */
package com.garvatec.android.widget

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.garvatec.android.R
import com.garvatec.android.globe.GlobeGraphics
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.map.MapDrawingListener
import com.garvatec.android.map.MapGraphics

import java.io.FileNotFoundException

import kotlin.math.min

import name.raltelio.common.BaseApp
import name.raltelio.common.BitmapUtils

class GlobeWidgetService : IntentService("GlobeWidgetService") {

    private var size = 0
    /**
     * Set to ResizableGlobeWidget in onHandleIntent; updates go to every instance of it through
     * its ComponentName.
     */
    lateinit var widgetClass: Class<out BaseWidgetProvider>
    private var layoutId = 0
    private lateinit var globeSpecs: GlobeGraphics.GlobeSpecs
    /**
     * True when the globe is at least 256 px, in which case the final image is passed by file URI
     * rather than as a bitmap.
     */
    private var highRes = false

    companion object {
        private val settings = BaseApp.logState
        /**
         * Set once a completed image has been pushed; after that, progress views are shown only
         * when GlobeGraphics.useCache is off.
         */
        private var running = false
        /**
         * Widget classes with a render in flight: added in onHandleIntent and removed when drawing
         * completes.
         */
        private val widgetClasses: MutableSet<Class<*>> = HashSet()

        var isRunning: Boolean
            get() = running
            set(value) {
                running = value
            }

        val widgets: MutableSet<Class<*>>
            get() = widgetClasses
    }

    init {
        // Asks the system to redeliver the last intent if the process dies before onHandleIntent
        // returns.
        setIntentRedelivery(true)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (settings.enabled) Log.d("GlobeWidgetService", "onHandleIntent, intent=$intent")
        // A missing extra reads as 0, so only intents naming a widget go on to render.
        if ((intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) ?: 0) == 0) {
            if (settings.enabled) Log.e("GlobeWidgetService", "onHandleIntent called with invalid widget list")
            return
        }

        // Android O and later require a notification channel; the service then runs in the
        // foreground with a low-importance notification while imagery is generated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("notif_channel_imagery", getString(R.string.generating_imagery), NotificationManager.IMPORTANCE_LOW)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            val notification = NotificationCompat.Builder(this, "notif_channel_imagery")
                    .apply { setContentTitle(getText(R.string.generating_imagery)) }
                    .apply { setSmallIcon(R.drawable.ic_language_white_24dp) }
                    .build()
            startForeground(-1722776937, notification)
        }

        layoutId = R.layout.widget_globe
        widgetClass = ResizableGlobeWidget::class.java
        widgetClasses.add(widgetClass)
        val metrics = resources.displayMetrics
        // Use 90% of smaller screen dimension
        size = (min(metrics.heightPixels, metrics.widthPixels) * .9).toInt()
        // Example: a 1080 by 2340 screen gives 972 px, above the 256 px threshold, so highRes is
        // true.
        highRes = size >= 256
        globeSpecs = GlobeGraphics.GlobeSpecs(this, null, size, 12)
        globeSpecs.setLive(false)
        val listener = GlobeListener()
        // The listener receives the progress and completion callbacks for this request.
        MapGraphics.requestMap(globeSpecs, listener)
    }

    private inner class GlobeListener : MapDrawingListener() {
        private var startTime: Long = 0
        private var minDelay: Long = 0

        init {
            // Example: a 972 px globe gives 9720 ms.
            minDelay = (size * 10).toLong()
        }

        private fun updateImage(views: RemoteViews, uri: Boolean) {
            var uri = uri
            if (uri) {
                try {
                    // result.content names the cached image file; its URI lets the host load the
                    // image itself instead of the bitmap travelling inside the RemoteViews.
                    val imageUri = BaseWidgetProvider.buildImageUri(this@GlobeWidgetService, globeSpecs.fileOps.findFileNamed(result.content))
                    views.setUri(R.id.globe_image, "setImageURI", imageUri)
                    if (settings.enabled) Log.v("GlobeWidgetService", "image URI = $imageUri")
                } catch (e: FileNotFoundException) {
                    Log.w("GlobeWidgetService", "GlobeGraphics returned empty filename: falling back to setImageViewBitmap")
                    // Falls through to the bitmap branch below.
                    uri = false
                }
            }
            if (!uri && BitmapUtils.isUsable(result.bitmap)) { //if high res isn't available, still show something...
                views.setImageViewBitmap(R.id.globe_image, Bitmap.createBitmap(result.bitmap))
                // Wait until at least minDelay (10ms per pixel of globe size) has passed since startTime
                while (System.currentTimeMillis() - startTime < minDelay)
                    try {
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        break
                    }
            }
        }

        override fun onDrawingComplete() {
            if (settings.enabled) Log.d("GlobeWidgetService", "onCompletion")

            try {
                // A failed or unusable result leaves the widget showing the last progress view.
                if (result.success && BitmapUtils.isUsable(result.bitmap)) {
                    GlobeWidgetService.isRunning = true
                    val views = RemoteViews(packageName, layoutId)
                    views.setViewVisibility(R.id.loading, View.INVISIBLE)
                    // High-resolution globes go by file URI, smaller ones as a bitmap.
                    updateImage(views, highRes)
                    if (settings.enabled) Log.v("GlobeWidgetService", "awm.updateAppWidget, class=$widgetClass")
                    updateWidget(views)
                    // Stops the service once the final image is in place.
                    stopSelf()
                }
            } finally {
                GlobeWidgetService.widgets.remove(widgetClass) // deregister even if the update above did not happen
            }
        }

        override fun onProgressUpdate() {
            if (settings.enabled) Log.d("GlobeWidgetService", "onProgress")
            if (!GlobeWidgetService.isRunning || !GlobeGraphics.useCache) {
                val views = RemoteViews(packageName, layoutId)
                views.setViewVisibility(R.id.loading, View.VISIBLE)
                // Percent is retries times 100 over totalSteps, truncated: 3 of 12 steps gives
                // 25%.
                views.setTextViewText(R.id.loading, getString(R.string.loading) + ":\n" + ((result.retries * 100).toFloat() / globeSpecs.totalSteps).toInt() + "%")
                if (BitmapUtils.isUsable(result.bitmap)) {
                    // Shows the partial bitmap under the progress text when one is usable.
                    updateImage(views, false)
                }
                updateWidget(views)
            }
        }

        override fun onPendingNamesEmpty() {
            // Releases the current drawing, then clears the released flag so this listener can
            // serve the new request.
            super@GlobeListener.release(true)
            released = false
            result.retries = 0 // reset to restart progress meter
            // Clears globeSpecs' cache before requesting the map again with this same listener.
            globeSpecs.clearCache()
            MapGraphics.requestMap(globeSpecs, this)
        }

        private fun updateWidget(views: RemoteViews) {
            val clickIntent = Intent("com.garvatec.android.license.action.GLOBE_MODE", null, this@GlobeWidgetService, GlobeActivity::class.java)
            clickIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // FLAG_UPDATE_CURRENT keeps a single pending intent for this request and replaces its
            // extras on each push.
            views.setOnClickPendingIntent(R.id.globe_image, PendingIntent.getActivity(this@GlobeWidgetService, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            try {
                val awm = AppWidgetManager.getInstance(this@GlobeWidgetService)
                awm.updateAppWidget(ComponentName(this@GlobeWidgetService, widgetClass), views)
            } catch (iae: IllegalArgumentException) {
                Log.w("GlobeWidgetService", "Unable to update widget", iae)
            }
        }
    }
}
