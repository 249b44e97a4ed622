/*
 * Shared helpers for the live wallpapers. They decide which broadcast actions mean a redraw, draw
 * a centred text message into a bitmap, ask an active wallpaper from this package to redraw, and
 * remove either of the two wallpapers with an optional notification. refreshWallpaper sends the
 * on-demand update action, which isUpdateAction accepts, as it does the time-change action that
 * DateTimeZoneFragment broadcasts.
 */
package com.garvatec.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.license.GlobeLiveWallpaper
import com.garvatec.android.license.MapLiveWallpaper
import name.raltelio.common.BaseApp
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

@Suppress("MemberVisibilityCanBePrivate", "DEPRECATION", "UNUSED_VARIABLE")
object WallpaperHelper {
    /**
     * Read once; the logging below happens only while it is enabled.
     */
    private val debugLog = BaseApp.DOLOG

    fun isUpdateAction(action: String?): Boolean {
        // True for the three update actions and the system time-change action; null gives false.
        return ("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND" == action
                || "com.garvatec.android.action.MAP_UPDATE_PERIODIC" == action
                || "com.garvatec.android.action.MAP_UPDATE_ONE_SHOT" == action || Intent.ACTION_TIME_CHANGED == action)
    }

    /**
     * Create a bitmap with the supplied text
     * @param msg Multiline message
     * @param wallSize Size of desired wallpaper
     */
    fun renderTextBitmap(msg: String, wallSize: Point): Bitmap {
        var width = wallSize.x
        var height = wallSize.y
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.GRAY
        // Text scales with height above a 12-pixel floor, e.g. height 960 gives 24 and a line
        // height of 28.8; a zero or negative height gives 12.
        paint.textSize = 12f.coerceAtLeast(12 * height / 480f)
        val lineHeight = paint.textSize * 1.2f
        // Trailing empty lines are dropped, so a message ending in a newline gets no blank last
        // line.
        val lines = msg.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        var maxWidth = 0
        val lineWidths = IntArray(lines.size)
        lines.forEachIndexed { index, s ->
            lineWidths[index] = paint.measureText(s).roundToInt()
            maxWidth = max(maxWidth, lineWidths[index])
        }
        var y0: Float
        when {
            // With a known size, y0 is the first baseline, placed so the block plus two extra line
            // heights is centred, e.g. height 960, three lines and line height 28.8 give (960 -
            // 144) / 2 = 408.
            width > 0 && height > 0 -> {
                y0 = (height - lineHeight * (2 + lines.size)) / 2
            }

            else -> {
                // Without a size the bitmap fits the widest line and gets one spare line of
                // height, e.g. three lines of 12-pixel text: line height 14.4 rounds up to 15,
                // height is 60 and y0 = (60 - 28.8) / 2 = 15.6.
                width = maxWidth
                height = ceil(lineHeight).toInt() * (1 + lines.size)
                y0 = (height - lineHeight * (-1 + lines.size)) / 2
            }
        }
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        val canvas = Canvas(result)
        canvas.drawColor(Color.TRANSPARENT)
        for (i in lines.indices) {
            // Each line is centred horizontally on its own measured width.
            val x0 = (width - paint.measureText(lines[i])) / 2
            canvas.drawText(lines[i], x0, y0 + i * lineHeight, paint)
        }
        return result
    }

    /**
     * Broadcast an on-demand update if one of this app's live wallpapers is active
     */
    fun refreshWallpaper(context: Context) {
        debugLog.takeIf { it.isEnabled }?.apply {
            Log.d("WallpaperCommon", "refreshWallpaper")
        }
        val wallMgr = WallpaperManager.getInstance(context)
        if (wallMgr != null) {
            val wi = wallMgr.wallpaperInfo
            if (wi != null) {
                val pkg = wi.packageName
                // Only a wallpaper whose package starts with this app's prefix gets the update
                // broadcast; a static wallpaper has no info and is skipped.
                if (pkg != null && pkg.startsWith("com.garvatec.android")) {
                    val intent = Intent("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND")
                    context.sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * Clear this app's live wallpaper if it is active, optionally posting a notification about it.
     */
    fun clearWallpaper(context: Context, showMessage: Boolean) {
        val wallMgr = WallpaperManager.getInstance(context)
        val wi = wallMgr.wallpaperInfo
        val serviceName = wi?.serviceName
        var iconResId = 0
        // The icon follows which wallpaper is active; with neither active the method returns
        // without clearing anything.
        if (serviceName == MapLiveWallpaper::class.java.name) {
            iconResId = R.drawable.ic_map_white_24dp
        } else if (serviceName == GlobeLiveWallpaper::class.java.name) {
            iconResId = R.drawable.ic_language_white_24dp
        } else {
            return
        }
        try {
            // If clearing fails, the failure is logged and no notification is posted.
            wallMgr.clear()
        } catch (ise: Exception) {
            Log.w("WallpaperCommon", "Trouble clearing wallpaper", ise)
            return
        }
        if (showMessage) {
            val nfm = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from Android O; the channel is created once and reused after
            // that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nfm.getNotificationChannel("notif_channel_other") == null) {
                nfm.createNotificationChannel(
                    NotificationChannel(
                        "notif_channel_other",
                        context.getString(R.string.notif_channel_other_title),
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
            val b = NotificationCompat.Builder(
                context, "notif_channel_other")
            b.setContentTitle(context.getText(R.string.lwp_disabled))
            b.setSmallIcon(iconResId)
            b.setAutoCancel(true)
            // Tapping the notification opens GlobeActivity in a new task.
            val contentIntent = PendingIntent.getActivity(context, 0,
                Intent(context,
                    GlobeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0)
            b.setContentIntent(contentIntent)
            // A fixed id makes a later notification replace an earlier one rather than stack.
            nfm.notify(-1260839419, b.build())
        }
    }
}
