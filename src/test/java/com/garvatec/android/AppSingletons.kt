package com.garvatec.android

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import com.android.billingclient.api.StandInStore
import com.garvatec.android.globe.GlobeFragment
import com.garvatec.android.map.MapFragment
import com.garvatec.android.poly.LocalZone
import com.garvatec.android.poly.UserDatabase
import com.garvatec.android.widget.ClockAdapterService
import com.garvatec.android.widget.DigitalAdapterService
import name.raltelio.common.ParameterizedLazy
import name.raltelio.common.geo.DeviceLocation
import org.greenrobot.eventbus.EventBus
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new Application but keeps static singletons for every later test
 * of the same sandbox. HandheldApp's first run (reconcileZone) builds the local clock, the device
 * location and the user database around the test's application, and the ownership cache keeps the
 * test's store answers; a later test would get these stale ones back (its LocalZone.create returns
 * the old clock, which listens to the old application's location manager and saves into the old
 * database). AppTestRunner resets them after each test.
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
        // the work a test leaves running ends first, as it may rebuild the singletons below (a
        // widget update builds the ownership cache around its own Application): an ownership change
        // refreshes widgets and wallpapers on a thread of its own (HandheldApp.refreshServices), the
        // widgets draw in coroutines on the default dispatcher, and WorkManager's workers (the widget
        // faces) broadcast when they end. What is queued on the main looper runs too, as it may start
        // any of them; what is still queued for WorkManager is dropped.
        val work = WorkManagerImpl.getInstance()
        val running = WorkQuery.Builder.fromStates(listOf(WorkInfo.State.RUNNING)).build()
        val end = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            val busy = Thread.getAllStackTraces().any { (thread, stack) ->
                thread.name == "HandheldApp" ||
                    thread.name.startsWith("DefaultDispatcher-worker") && stack.any { it.methodName == "runSafely" }
            } || work?.getWorkInfos(running)?.get()?.isNotEmpty() == true
        } while (busy && System.currentTimeMillis() < end)
        work?.cancelAllWork()?.result?.get()
        StandInStore.clear()
        // the widgets' clock caches are reloaded only when their size differs from the clock count
        ClockAdapterService.zones.clear()
        DigitalAdapterService.clockList.clear()
        CachedOwnership.instance = null
        // TerraFileOps keeps the ownership cache it was first built with and the network modes it read
        field(TerraFileOps::class.java, "cacheInstance").set(null, null)
        TerraFileOps.reset()
        // the shown time, the selected clock and the map's and globe's last centres
        ClockHelper.clearTimeOverride()
        ClockHelper.selectedId = null
        MapFragment.lastLocation = null
        GlobeFragment.lastLocation = null
        dropLocalClock(app)
        // LocalBroadcastManager is a static bound to the first test's Application: the clock lists of
        // a test's screens (never destroyed) stay registered and would select clocks in a later test
        field(LocalBroadcastManager::class.java, "mInstance").set(null, null)
        // the ParameterizedLazy behind UserDatabase has no reset of its own
        val database = field(ParameterizedLazy::class.java, "instance")
        (database.get(UserDatabase) as UserDatabase?)?.close()
        database.set(UserDatabase, null)
    }

    /**
     * Stops the local clock listening to the device location (its listeners are static: a dropped
     * clock would still save its own place over a newer one) and drops both.
     */
    fun dropLocalClock(app: Context) {
        LocalZone.instance?.let { DeviceLocation.stopUpdates(app, it, 0) }
        // a deleted local clock's cleanup runs later on a pool thread and checks this flag under the
        // lock: cleared, it leaves the next test's clock row and device location alone
        synchronized(LocalZone) {
            LocalZone.instance = null
            field(LocalZone::class.java, "deleted").set(null, false)
        }
        // DeviceLocation has no reset of its own; its listeners and request counts are statics too,
        // which the screens of earlier tests (never stopped) still hold
        @Suppress("UNCHECKED_CAST")
        (field(DeviceLocation::class.java, "listeners").get(null) as MutableMap<Any, Int>).clear()
        (field(DeviceLocation::class.java, "requestCounts").get(null) as IntArray).fill(0)
        val location = field(DeviceLocation::class.java, "instance")
        (location.get(null) as DeviceLocation?)?.release()
        location.set(null, null)
    }
}
