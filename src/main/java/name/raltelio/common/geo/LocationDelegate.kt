/*
 * Defines the contract shared by the fused and platform location sources and chooses between them.
 * create returns the fused delegate when a provider named fused is available and the
 * location_gps_only preference is off; otherwise it returns the platform delegate. Subclasses
 * share the application context, lastLocation, the interval rule and the broadcast PendingIntent.
 * parseLocation lets a receiver read a location from either source's broadcast.
 */
package name.raltelio.common.geo

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.LocationResult
import name.raltelio.common.geo.LocationUtils.PlaceListener

abstract class LocationDelegate(context: Context) {
    private val appContext = context.applicationContext
    protected val context: Context get() = appContext

    var lastLocation: Location? = null
        protected set

    abstract fun requestUpdates(listener: PlaceListener, inForeground: Boolean)
    abstract fun requestUpdates(receiver: Class<out BroadcastReceiver>)
    abstract fun removeUpdates(listener: PlaceListener)
    abstract fun removeUpdates(receiver: Class<out BroadcastReceiver>)

    /**
     * Request code 0, the same action and the same receiver class give a matching PendingIntent on
     * every call, so removeUpdates cancels what requestUpdates registered.
     */
    protected fun createPendingIntent(receiver: Class<out BroadcastReceiver>): PendingIntent {
        val intent = Intent(appContext.packageName + ".action.GEO_LOCATION_CHANGE")
                .setClass(appContext, receiver)
        val requestCode = 0
        return PendingIntent.getBroadcast(appContext, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The interval is 60000 ms (1 minute) in the foreground and 900000 ms (15 minutes) in the
     * background.
     */
    protected fun getUpdateInterval(inForeground: Boolean) =
            if (inForeground) 60000L
            else 900000L

    companion object {
        @JvmStatic
        fun create(context: Context): LocationDelegate =
                if (LocationUtils.isProviderAvailable(context, "fused")
                        && !DeviceLocation.getPrefs(context).getBoolean("location_gps_only", false))
                    FusedLocationDelegate(context)
                else
                    PlatformLocationDelegate(context)

        /**
         * Tries the fused LocationResult first, then the platform KEY_LOCATION_CHANGED extra, and
         * returns null when neither is present.
         */
        fun parseLocation(intent: Intent): Location? {
            val result = LocationResult.extractResult(intent)
            if (result != null) {
                val location = result.lastLocation
                if (location != null)
                    return location
            }
            return intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED)
        }
    }
}
