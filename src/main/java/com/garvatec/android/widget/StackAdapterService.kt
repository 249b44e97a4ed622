/*
 * Supplies the views for the stack widget's collection. Each adapter request gets a
 * StackViewsFactory built from the request intent's extras. The factory reloads the shared
 * ClockAdapterService.zones before sizing or identifying items, and leaves view building to
 * ClockViewsFactory.getViewAtIndex.
 */
package com.garvatec.android.widget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import name.raltelio.common.BaseApp

class StackAdapterService : ClockAdapterService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsService.RemoteViewsFactory {
        return StackViewsFactory(this, intent.extras)
    }

    class StackViewsFactory(context: Context, bundle: Bundle?) : ClockViewsFactory(context, bundle) {

        override fun getCount(): Int {
            ClockAdapterService.loadZones(appContext)
            val result = ClockAdapterService.zones.size
            if (getDebugOptions().enabled) {
                Log.d(TAG, "getCount: $result")
            }
            // Reports at least one item, so an empty zone list still shows one view.
            return result.coerceAtLeast(1)
        }

        override fun getItemId(position: Int): Long {
            ClockAdapterService.loadZones(appContext)
            // Uses the clock's ID, falling back to the position; hasStableIds promises the host
            // these IDs.
            return ClockAdapterService.zones[position]?.clockId?.toLong() ?: position.toLong()
        }

        override fun getLoadingView(): RemoteViews {
            // The loading view is built with a null index.
            return getViewAtIndex(null)
        }

        override fun getViewAt(position: Int): RemoteViews {
            if (getDebugOptions().enabled) {
                Log.d(TAG, "getViewAt, appWidgetId = $appWidgetId, position = $position")
            }
            return getViewAtIndex(position)
        }

        override fun hasStableIds(): Boolean {
            return true
        }

    }

    companion object {
        private const val TAG = "StackAdapterService"

        private val appSettings = BaseApp.logState

        fun getDebugOptions() = appSettings
    }
}
