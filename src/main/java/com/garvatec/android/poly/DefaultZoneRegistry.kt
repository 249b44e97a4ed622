package com.garvatec.android.poly

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import name.raltelio.common.spacetime.DateTimeUtility
import org.joda.time.DateTimeZone
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Keeps the listeners that follow the device's default time zone. Declared in the manifest for
 * ACTION_TIMEZONE_CHANGED: it makes the device's new zone Joda's default and tells every listener.
 */
class DefaultZoneRegistry : BroadcastReceiver() {

    interface Listener {
        fun onDefaultZoneChanged(context: Context, zone: DateTimeZone)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_TIMEZONE_CHANGED) {
            zoneChanged(context)
        }
    }

    companion object {
        private val registry = Registry()

        @JvmStatic
        fun getInstance(): Registry = registry

        @JvmStatic
        fun zoneChanged(context: Context) {
            val zone = DateTimeUtility.defaultTimeZone() ?: DateTimeZone.getDefault()
            DateTimeZone.setDefault(zone)
            for (listener in registry.listeners) {
                listener.onDefaultZoneChanged(context.applicationContext, zone)
            }
        }
    }

    class Registry {
        internal val listeners = CopyOnWriteArraySet<Listener>()

        fun addListener(listener: Listener) {
            listeners.add(listener)
        }
    }
}
