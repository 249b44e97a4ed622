/*
 * Keeps a single clock entry with id 0 that follows the device's position, in either the device
 * default zone or a pinned zone looked up from each new location. The companion's create, load and
 * delete manage that one instance under the companion lock. A deleted flag stops load from
 * rebuilding a removed clock from the database. onLocationChanged saves the entry on a private
 * single-thread dispatcher and pushes the coordinates to a wearable data item. convertToFixed and
 * create pass the label, order and alarms between this entry and a FixedZone through the
 * luid_fka_local preference.
 */
package com.garvatec.android.poly

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.location.Location
import android.util.Log
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import name.raltelio.common.BaseApp
import name.raltelio.common.ResourcePrefs
import name.raltelio.common.getFloatOr
import name.raltelio.common.getLongOrNull
import name.raltelio.common.getStringOrNull
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import name.raltelio.common.geo.TimeZoneLookup
import name.raltelio.common.spacetime.DateTimeUtility
import org.joda.time.DateTimeZone

/**
 * The user's "local" clock, representing the user's current geographic location.
 */
class LocalZone private constructor(context: Context, cursor: Cursor?) : ClockEntry(0, DeviceLocation.getInstance(context)), LocationUtils.PlaceListener, LocationUtils.NameListener {
    private val appContext: Context = context.applicationContext // to maintain location & geocode updates
    /**
     * One thread for all location work, so the init sync and successive onLocationChanged jobs
     * never run at the same time.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private var locationJob: Job? = null
    /**
     * Null means the clock follows the device default zone. It is declared above init, so its null
     * initializer runs before init may set it from the stored tz_id.
     */
    var timeZone: DateTimeZone? = null

    @Synchronized
    fun convertToFixed(context: Context) {
        val fixed = FixedZone(context, null, zone?.id, NamedPlace(namedPlace))
        fixed.label = label
        fixed.displayOrder = displayOrder
        delete(context)
        CoroutineScope(Dispatchers.Default).launch {
            fixed.save(context)
            ResourcePrefs(context).putAny("luid_fka_local", fixed.clockId)
            PolyDatabaseHelper(context).writableDatabase.use { db ->
                @Suppress("HardCodedStringLiteral")
                db.execSQL("update alarm  set geozone_id = ${fixed.clockId}  where geozone_id = 0")
            }
        }
    }

    /**
     * A null or empty cursor leaves the defaults, which gives a device-zone clock. A missing
     * display_order keeps the inherited value.
     */
    init {
        if (cursor != null && cursor.moveToFirst()) {
            label = cursor.getStringOrNull("label")
            displayOrder = cursor.getLongOrNull("display_order") ?: displayOrder
            cursor.getStringOrNull("tz_id")?.also {
                timeZone = DateTimeZone.forID(it)
                // Missing coordinates become NaN, so a stored zone without a position still yields
                // a Location to compare.
                val loc: Location =
                    LocationUtils.createLocation(cursor.getFloatOr("latitude", Float.NaN).toDouble(),
                        cursor.getFloatOr("longitude", Float.NaN).toDouble(),
                        "prefs")
                // A stored position that differs from the current one replays a location change,
                // so the entry is saved again and the watch gets the position.
                CoroutineScope(dispatcher).launch {
                    if (!LocationUtils.isSamePosition(loc,getLocation())) {
                        onLocationChanged(namedPlace) // ensure the location syncs from preferences to watch
                    }
                }
            }
        }
        if (debugFlags.enabled) {
            Log.i("LocalZone", "ctor @${Integer.toHexString(hashCode())}: $zone for $namedPlace")
        }
        // Stopped again by the companion's delete, which also removes the name listener added
        // below.
        DeviceLocation.startUpdates(appContext, this, 0)
        namedPlace.addNameListener(this)
    }

    override val zone
        get() = if (timeZone==null) DateTimeUtility.defaultTimeZone() else timeZone!!

    override val place
        get() = namedPlace.also { if (debugFlags.enabled) Log.v("LocalZone", "getPlace ${it.name}") }

    /**
     * tz_id is written as null for a device-zone clock, so init leaves timeZone null when the row
     * is loaded again.
     */
    override fun toContentValues() = super.toContentValues().apply {
        put("tz_id", timeZone?.id)
    }

    fun isDeviceZone(): Boolean {
        return timeZone==null
    }

    /**
     * Only broadcasts CLOCK_CHANGED for this clock; the name itself is not stored here.
     */
    override fun onNameChanged(name: String?) {
        if (debugFlags.enabled) {
            Log.d("LocalZone", "onReverseGeocodeCompleted running for $name")
        }
        TimeChangeBus.broadcast(appContext, Intent("app.terratime.action.CLOCK_CHANGED").putExtra("clock_luid", clockId))
    }

    /**
     * Cancelling the earlier job keeps a burst of updates from piling up on the dispatcher. A
     * pinned zone is looked up again and kept as it was if that throws IllegalArgumentException. A
     * device-zone clock stays unpinned. The wearable push runs at once on the calling thread, not
     * inside the job.
     */
    override fun onLocationChanged(newPlace: NamedPlace) {
        locationJob?.cancel()
        locationJob = CoroutineScope(dispatcher).launch {
            if (debugFlags.enabled) {
                Log.d("LocalZone", "onLocationChanged running for $newPlace")
            }
            if (!isDeviceZone()
                && newPlace.hasLocation()
            ) {
                timeZone = try {
                    DateTimeZone.forID(TimeZoneLookup.lookup(newPlace.location!!))
                } catch (e: IllegalArgumentException) {
                    timeZone
                }
            }
            if (!namedPlace.hasName()) {
                namedPlace.resolveName(appContext, false)
            }
            save(appContext)
            locationJob = null
        }

        // Only places with coordinates are sent to the watch.
        if (newPlace.hasLocation()) {
            Wearable.getDataClient(appContext)?.also { client ->
                val request = PutDataMapRequest.create("/device_location").run {
                    dataMap.putDouble("latitude", newPlace.latitude)
                    dataMap.putDouble("longitude", newPlace.longitude)
                    @Suppress("AnnotateVersionCheck")
                    asPutDataRequest().apply { setUrgent() }
                }
                client.putDataItem(request)
            }
        }
    }

    /**
     * Shows the localized local label instead of coordinates, or the superclass text when
     * resources is null.
     */
    override fun describeCoordinates(resources: Resources?) = resources?.getString(R.string.local) ?: super.describeCoordinates(resources)

    companion object {
        @Volatile
        var instance: LocalZone? = null
        // Set when the clock is deleted or row 0 is found missing, so load stops recreating it;
        // create clears it.
        private var deleted = false
        private val debugFlags = BaseApp.logState

        // Builds a default instance only if none exists, and only then reads and removes
        // luid_fka_local, so each handback runs once. With 7 stored, the block copies clock 7's
        // label and order, moves alarms from 7 to 0, and deletes clock 7 even if it could not be
        // loaded.
        @JvmStatic
        fun create(context: Context): LocalZone {
            var luid_fka = -1
            synchronized(this) {
                if (LocalZone.instance == null) {
                    LocalZone.instance = LocalZone(context, null)
                    deleted = false
                    with(ResourcePrefs(context)) {
                        luid_fka = getInt("luid_fka_local", -1)
                        removeKey("luid_fka_local")
                    }
                }
            }
            @Suppress("HardCodedStringLiteral")
            if (luid_fka>0) {
                CoroutineScope(Dispatchers.Default).launch {
                    with(UserDatabase.getInstance(context)) {
                        loadZone(context, luid_fka)?.let {
                            instance?.label = it.label
                            instance?.displayOrder = it.displayOrder
                            TimeChangeBus.broadcast(context, Intent("app.terratime.action.CLOCK_CHANGED").putExtra("clock_luid", 0))
                            PolyDatabaseHelper(context).writableDatabase.use { db ->
                                db.execSQL("update alarm  set geozone_id = 0  where geozone_id = $luid_fka")
                            }
                        }
                        deleteZone(luid_fka)
                    }
                }
            }
            return LocalZone.instance!!
        }

        // The background block rechecks deleted under the same lock. If create ran in between, the
        // row, the selection and the DeviceLocation are left alone. CLOCK_DELETED is sent only
        // when a row was removed.
        fun delete(context: Context) {
            synchronized(this) {
                LocalZone.instance?.also {
                    it.namedPlace.removeNameListener(it)
                    DeviceLocation.stopUpdates(context, it, 0)
                }
                LocalZone.instance = null
                deleted = true
            }
            CoroutineScope(Dispatchers.Default).launch {
                synchronized(LocalZone) {
                    if (deleted) {
                        // 0 is the clock ID of the local zone
                        ClockHelper.getSelectedId()?.let {
                            if (it == 0) {
                                ClockHelper.setSelectedId(context, null)
                            }
                        }
                        if (UserDatabase.getInstance(context).deleteZone(0)) {
                            TimeChangeBus.broadcast(context,
                                Intent("app.terratime.action.CLOCK_DELETED").putExtra("deleted_ids",
                                    intArrayOf(0)))
                        }

                        @Suppress("AnnotateVersionCheck")
                        DeviceLocation.getInstance(context).release()
                    }
                }
            }
        }

        // Returns a live instance without locking. Otherwise it builds one from row 0 under the
        // lock. A null context or a set deleted flag gives null, and an empty query marks the
        // clock deleted.
        @JvmStatic
        fun load(context: Context?): LocalZone? {
            return LocalZone.instance ?: synchronized(this) {
                if (LocalZone.instance == null && context != null && !deleted) {
                    UserDatabase.getInstance(context).queryZoneById(0).use { cursor ->
                        if (cursor.isAfterLast) {
                            deleted = true
                        } else {
                            LocalZone.instance = LocalZone(context, cursor)
                        }
                    }
                }
                LocalZone.instance
            }
        }

        // A null context consults only an existing instance; either way, the device default is the
        // fallback.
        fun getTimeZone(context: Context?): DateTimeZone {
            val result = if (context==null) {
                instance?.zone
            } else {
                load(context)?.zone
            }
            return result ?: DateTimeUtility.defaultTimeZone()!!
        }
    }
}
