package com.garvatec.android

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.billingclient.api.StandInStore
import com.garvatec.android.poly.LocalZone
import com.garvatec.android.poly.UserDatabase
import name.raltelio.common.ParameterizedLazy
import name.raltelio.common.geo.DeviceLocation
import org.greenrobot.eventbus.EventBus

/**
 * Robolectric gives each test a new Application but keeps static singletons for every later test
 * of the same sandbox. HandheldApp's first run (reconcileZone) builds the local clock, the device
 * location and the user database around the test's application, and the ownership cache keeps the
 * test's store answers; a later test would get these stale ones back (its LocalZone.create returns
 * the old clock, which listens to the old application's location manager and saves into the old
 * database). Call from @After of a test that runs the real app.
 */
object AppSingletons {
    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    fun reset(app: Context) {
        // the app observes the process lifecycle (a static); once an activity started it is in the
        // foreground: it asks DeviceLocation (static listeners and request counts) for updates
        (app as? HandheldApp)?.let {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(it)
            @Suppress("UNCHECKED_CAST")
            val listeners = field(DeviceLocation::class.java, "listeners").get(null) as Map<Any, Int>
            if (listeners.containsKey(it)) it.onEnterBackground()
            if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it)
        }
        StandInStore.clear()
        CachedOwnership.instance = null
        LocalZone.instance?.let { DeviceLocation.stopUpdates(app, it, 0) }
        LocalZone.instance = null
        // DeviceLocation and the ParameterizedLazy behind UserDatabase have no reset of their own
        val location = field(DeviceLocation::class.java, "instance")
        (location.get(null) as DeviceLocation?)?.release()
        location.set(null, null)
        val database = field(ParameterizedLazy::class.java, "instance")
        (database.get(UserDatabase) as UserDatabase?)?.close()
        database.set(UserDatabase, null)
    }
}
