package com.garvatec.android.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.widget.RemoteViews
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Test-local shadow: the host keeps the RemoteViews a provider pushes and applies them on its own
 * main thread. Robolectric's shadow applies them on the caller's thread, which fails for the
 * providers' worker threads (collection adapters need a Looper); this one only keeps them, by id or
 * by provider, and counts the collection refreshes.
 */
@Implements(AppWidgetManager::class)
class RecordingWidgetManager : ShadowAppWidgetManager() {
    companion object {
        @JvmField val pushed = ConcurrentHashMap<Any, RemoteViews>()
        @JvmField val dataChanged = ConcurrentHashMap<Int, Int>()
    }

    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) { pushed[appWidgetId] = views }

    @Implementation
    fun updateAppWidget(provider: ComponentName, views: RemoteViews) { pushed[provider] = views }

    @Implementation
    fun notifyAppWidgetViewDataChanged(appWidgetIds: IntArray, viewId: Int) {
        appWidgetIds.forEach { dataChanged.merge(it, 1, Int::plus) }
    }
}
