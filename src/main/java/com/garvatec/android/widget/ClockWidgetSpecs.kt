/*
 * Holds one clock widget's settings as stored in the clock_widget table under its app widget id,
 * plus its size and the local time at construction. loadFromDb reads the row and fills gaps with
 * defaults, and saveToDb writes it back. buildClockSpecs combines the settings with a location
 * into ClockSpecs for drawing, adding a day-offset icon when that location's date differs from the
 * local one. The format chooses both the layout and, for stacked clocks, the rim, background, date
 * and label options.
 */
package com.garvatec.android.widget

import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.clock.ClockSpecs
import com.garvatec.android.poly.ClockEntry
import com.garvatec.android.poly.LocalZone
import com.garvatec.android.poly.UserDatabase
import name.raltelio.common.BaseApp
import name.raltelio.common.BitmapFetcher
import name.raltelio.common.ResourcePrefs
import name.raltelio.common.Utility
import name.raltelio.common.WidgetSize
import name.raltelio.common.Whitespace
import name.raltelio.common.spacetime.DateTimeUtility
import org.joda.time.DateTime
import java.util.Locale
import kotlin.math.min

class ClockWidgetSpecs(val context: Context, val appWidgetId: Int) {
    private val appWidgetManager = AppWidgetManager.getInstance(context)
    var locationId: Int? = null
    var style: Char?=null
    var scale: String? = null
    var format: String = "1up"
    val widgetSize: Point = WidgetSize.getSize(context, appWidgetManager, appWidgetId)
    /**
     * Square face side in pixels: the smaller widget dimension times density, e.g. 110 by 180 at
     * density 2.0 gives 220.
     */
    private val minWidgetPixels = run {
        val min = min(widgetSize.x, widgetSize.y)
        val density = context.resources.displayMetrics.density
        density.times(min).toInt()
    }
    private val textPaint: TextPaint by lazy {
        TextPaint().apply {
            isAntiAlias = true
            isSubpixelText = true
            color = -1
            textSize = context.resources.getDimensionPixelSize(R.dimen.data_font_small).toFloat()
        }
    }
    private val zone = LocalZone.getTimeZone(context)
    /**
     * Captured once at construction; day offsets in buildClockSpecs are measured against it.
     */
    private val now = DateTime(System.currentTimeMillis(), zone)
    val layoutId
        get() = if (format == "stack")
            R.layout.widget_clock_stack
        else
            R.layout.widget_clock_viewflipper

    fun saveToDb() {
        val values = ContentValues().apply {
            put("_id", appWidgetId)
            put("style", style?.toString())
            put("scale", scale)
            put("format", format)
            put("location_id", locationId)
        }
        with(UserDatabase.getInstance(context).writableDatabase) {
            // Replaces any row with the same _id, so saving twice keeps one row; a database error
            // is thrown rather than ignored.
            replaceOrThrow("clock_widget", null, values)
        }
    }

    fun buildClockSpecs(location: ClockEntry?): ClockSpecs {
        val result = ClockSpecs(context,
            Point(minWidgetPixels, minWidgetPixels),
            ClockWidgetProvider.getAdjustedTime(),
            location,
            style,
            scale)
        val that = DateTime(ClockWidgetProvider.getAdjustedTime(), location?.zone)
        // A location on a different calendar day gets an icon, e.g. +1 when it is already tomorrow
        // there.
        val days = DateTimeUtility.daysBetween(now, that)
        result.bitmap = buildIconBitmap(days)
        if (format == "stack") {
            result.showRim = true
            result.showBackground = true
            result.showDate = false
            // Labels are added only when more than one zone is listed.
            if (ClockAdapterService.zones.size > 1)
                result.label = location?.getShortName(context, ClockWidgetProvider.getAdjustedTime())
        }
        return result
    }

    private fun buildIconBitmap(days: Int): Bitmap? {
        if (days == 0)
            return null
        // Name and file follow the signed offset, e.g. 1 with abbreviation d gives +1d and
        // +1d_.png, -2 gives -2d; a saved file is loaded instead of redrawing.
        val dayName = String.format(Locale.getDefault(), "%+1d%s", days, context.resources.getString(R.string.day_abbrev))
        @Suppress("LocalVariableName")
        val file_name = "${dayName}_.png"
        val fetcher = BitmapFetcher(context, null)
        val filePath = fetcher.findFileNamed(file_name)
        if (!filePath.isNullOrEmpty()) {
            return fetcher.loadBitmap(filePath, false, null)
        }

        val dimen = context.resources.getDimensionPixelSize(R.dimen.clock_icon_size)
        val result = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888)

        val layout = StaticLayout(dayName, this.textPaint, dimen, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
        val canvas = Canvas(result)
        val fm = this.textPaint.fontMetrics
        // Centers one text line vertically: a 48 px icon with a 20 px line height shifts the text
        // down 14 px; the layout width and alignment center it horizontally.
        val yTrans = (dimen.minus(fm.bottom.minus(fm.top))).div(2f)
        canvas.translate(0f, yTrans)
        layout.draw(canvas)
        fetcher.saveBitmap(file_name, result)
        return result
    }

    companion object {
        private val logSettings = BaseApp.DOLOG
        /**
         * When no row exists for the id, the fields keep their defaults.
         */
        fun loadFromDb(context: Context, appWidgetId: Int) = ClockWidgetSpecs(context, appWidgetId).apply {
            val query = "select * " +
                    "  from clock_widget " +
                    " where _id = $appWidgetId"
            with(UserDatabase.getInstance(context)) {
                readableDatabase.rawQuery(query, null).use {
                    if (it.moveToNext()) {
                        format = Utility.getStringOrNull(it, "format")
                        style = try {
                            // An empty style string has no first character, so the exception
                            // leaves style null.
                            Utility.getStringOrNull(it, "style")?.get(0)
                        } catch (e: StringIndexOutOfBoundsException) {
                            null
                        }
                        scale = Utility.getStringOrNull(it, "scale")
                        locationId = Utility.getIntOrNull(it, "location_id")
                    }
                }
                // Without a stored location the selected one is used, else the first zone listed;
                // a location found this way is written back to the row.
                if (locationId == null) {
                    locationId = ClockHelper.selectedId
                    if (locationId == null) {
                        queryAllZones().use { zoneCursor ->
                            if (zoneCursor.moveToFirst())
                                locationId = zoneCursor.getInt(0)
                        }
                    }
                    if (locationId != null)
                        writableDatabase.execSQL("update clock_widget " +
                            " set location_id = $locationId " +
                            " where _id = $appWidgetId"
                        )
                }
                if (logSettings.enabled)
                Log.v("ResizableClockWidget", "loadFromDB retrieved appWidgetId = $appWidgetId, locationId = $locationId, style = $style")
                // Stacked clocks replace a blank style with the clock_style preference, default
                // 'w', and map 'm' to 'w'.
                if (format == "stack") {
                    if (Whitespace.isWhitespace(style)) {
                        style = ResourcePrefs(context).getCharOrDefault("clock_style", 'w')
                        if (logSettings.enabled)
                            Log.v("ResizableClockWidget", "loadFromDB, stack style defaulted to $style")
                    }
                    if (style == 'm')
                        style = 'w'
                }
            }
        }
    }
}
