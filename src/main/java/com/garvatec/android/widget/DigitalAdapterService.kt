/*
 * Supplies the rows of the digital clock widget's list: one row per saved time zone, each showing
 * a place name, the time there, an AM/PM marker and an icon when that zone's date differs from the
 * local date. Zones sit in a process-wide list loaded from the user database and shared by every
 * factory, while widget sizes are cached per widget id. The host calls onDataSetChanged to refresh
 * the 24-hour setting, the widget size and the local zone, then getCount and getViewAt to build
 * each row.
 */
package com.garvatec.android.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.garvatec.android.ClockTimeFormat
import com.garvatec.android.R
import com.garvatec.android.poly.ClockEntry
import com.garvatec.android.poly.LocalZone
import com.garvatec.android.poly.UserDatabase

import java.text.DateFormatSymbols
import java.util.concurrent.ConcurrentHashMap

import name.raltelio.common.BaseApp
import name.raltelio.common.WidgetSize
import name.raltelio.common.spacetime.DateTimeUtility

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class DigitalAdapterService : RemoteViewsService() {
    companion object {
        private val settings = BaseApp.logState

        /**
         * Shared by all factories and cleared by DigitalWidgetProvider when clocks or the time
         * zone change; loadZones and getViewAt lock on the list itself while touching its
         * elements.
         */
        val clockList = ArrayList<ClockEntry>()
        /**
         * Widget width and height keyed by app widget id; DigitalWidgetProvider clears it on
         * resize broadcasts so the next onDataSetChanged measures again.
         */
        val sizeCache = ConcurrentHashMap<Int, Point>()

        fun loadZones(context: Context) {
            synchronized(clockList) {
                val db = UserDatabase.getInstance(context)
                // Reloads only when the list length differs from the database count, so clearing
                // the list forces a reload whenever zones exist. Rows for which createZone returns
                // null are skipped, which leaves the list shorter than the count and makes the
                // next call reload again.
                if (clockList.size != db.countZones()) {
                    clockList.clear()
                    val cursor = db.queryAllZones()
                    cursor.use { zones ->
                        while (zones.moveToNext()) {
                            UserDatabase.createZone(context, zones)?.let {
                                clockList.add(it)
                                if (settings.enabled) Log.v("DigitalAdapterService", "loadZones loaded " + clockList.last())
                            }
                        }
                    }
                }
            }
            if (settings.enabled) Log.d("DigitalAdapterService", "done with loadZones, size = ${clockList.size}")
        }
    }

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // The widget id comes from the intent that DigitalWidgetProvider.updateWidget builds; 0 is
        // used when the extra is absent.
        return ClockViewsFactory(this, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    class ClockViewsFactory(context: Context, private val appWidgetId: Int) : RemoteViewsFactory {
        private val appContext = context.applicationContext
        private val timeFormatter = ClockTimeFormat(appContext)
        private val amPmStrings = DateFormatSymbols().amPmStrings
        /**
         * Assigned in onDataSetChanged; while null, getViewAt treats the width as 0 and always
         * shows the short name.
         */
        private var size: Point? = null
        /**
         * Assigned only in onDataSetChanged, so that must run before getViewAt builds a row for a
         * clock.
         */
        private lateinit var localTimeZone: DateTimeZone

        override fun onCreate() {}

        override fun onDestroy() {}

        override fun getCount(): Int {
            loadZones(appContext)
            // At least 1, so an empty clock list still yields a single placeholder row showing the
            // app title.
            val count = clockList.size.coerceAtLeast(1)
            if (settings.enabled) Log.d("DigitalAdapterService", "getCount: $count")
            return count
        }

        override fun getLoadingView(): RemoteViews = RemoteViews(appContext.packageName, R.layout.widget_digital_item)

        override fun getViewAt(i: Int): RemoteViews {
            val views = RemoteViews(appContext.packageName, R.layout.widget_digital_item)
            val now = ClockWidgetProvider.getAdjustedTime()
            val clock = if (clockList.isEmpty()) {
                if (settings.enabled) Log.v("DigitalAdapterService", "getViewAt $i (empty clock list)")
                null
            } else {
                // Read under the same lock that loadZones holds while it clears and refills the
                // list.
                synchronized(clockList) { clockList[i] }
            }
            if (clock == null) {
                views.setTextViewText(R.id.city, appContext.getText(R.string.app_title))
                // An empty fill-in merged into the list's template, which opens GlobeActivity with
                // no clock selected.
                views.setOnClickFillInIntent(R.id.widget_item, Intent())
            } else {
                if (settings.enabled) Log.v("DigitalAdapterService", "getViewAt $i, clock = $clock")
                val description = clock.getDescription(appContext, now)
                // Example: at 300 px wide, a 30-character description gives 270 < 300 and is shown
                // in full, while 34 characters gives 306 and falls back to the short name.
                if (description.orEmpty().length * 9 < (size?.x ?: 0)) { // rough text width estimate against the widget width
                    views.setTextViewText(R.id.city, description)
                } else {
                    views.setTextViewText(R.id.city, clock.getShortName(appContext, now))
                }
                if (clock.isCurrentLocation) {
                    views.setInt(R.id.widget_item, "setBackgroundResource", R.drawable.digital_item_background_local)
                } else {
                    views.setInt(R.id.widget_item, "setBackgroundResource", R.drawable.digital_item_background)
                }
                val localTime = DateTime(now, localTimeZone)
                val clockTime = DateTime(now, clock.zone)
                // Day offset between the clock's date and the device's local date; offsets of plus
                // or minus 1 and 2 get a calendar icon, while 0 or anything further hides it.
                val dayDelta = DateTimeUtility.daysBetween(localTime, clockTime)
                val icon = when (dayDelta) {
                    -2 -> R.drawable.ic_calendar_minus2_white_18
                    -1 -> R.drawable.ic_calendar_minus1_white_18
                    1 -> R.drawable.ic_calendar_plus1_white_18
                    2 -> R.drawable.ic_calendar_plus2_white_18
                    else -> 0
                }
                if (icon == 0) {
                    views.setViewVisibility(R.id.icon, View.GONE)
                } else {
                    views.setViewVisibility(R.id.icon, View.VISIBLE)
                    views.setImageViewResource(R.id.icon, icon)
                }
                // The clock id is merged into the template pending intent, so the opened activity
                // can tell which row was tapped.
                views.setOnClickFillInIntent(R.id.widget_item, Intent().putExtra("clock_luid", clock.clockId))
            }
            // With no clock the zone is null, which Joda-Time treats as the default zone, so the
            // placeholder row shows the device time.
            val dt = DateTime(now, clock?.zone)
            views.setTextViewText(R.id.time, timeFormatter.formatTime(dt, 2))
            if (timeFormatter.is24Hour) {
                views.setTextViewText(R.id.am_pm, null)
            } else {
                // amPmStrings holds the AM marker at index 0 and PM at index 1 for the default
                // locale.
                views.setTextViewText(R.id.am_pm, if (dt.hourOfDay < 12) amPmStrings[0] else amPmStrings[1])
            }
            return views
        }

        override fun getViewTypeCount(): Int = 1

        /**
         * Every row reports id 0 and stable ids are off, so the host cannot match rows across
         * refreshes by id.
         */
        override fun getItemId(i: Int): Long = 0

        override fun hasStableIds(): Boolean = false

        override fun onDataSetChanged() {
            if (settings.enabled) Log.d("DigitalAdapterService", "onDataSetChanged, appWidgetId = $appWidgetId")
            timeFormatter.refreshUse24Hour()
            // Checks the shared cache first, so only the first refresh after a resize measures the
            // widget.
            size = sizeCache[appWidgetId]
            if (size == null) {
                size = WidgetSize.getSize(appContext, AppWidgetManager.getInstance(appContext), appWidgetId)
                sizeCache[appWidgetId] = size!!
            }
            loadZones(appContext)
            // Reread on every refresh, so a change of the device zone shows up in the day offsets.
            localTimeZone = LocalZone.getTimeZone(appContext)
        }
    }
}
