/*
 * Supplies location updates from the framework LocationManager, used when the fused provider is
 * absent or the location_gps_only preference is set. The constructor fixes the provider list from
 * that preference. It then seeds lastLocation from the last known fixes of the providers that are
 * available and permitted. Each listener registration is wrapped in a LocationListenerAdapter and
 * kept in listeners so it can be removed later; updates arrive on the caller's Looper or on the
 * main one. Broadcast registrations go through the shared PendingIntent to a receiver class.
 */
package name.raltelio.common.geo

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import name.raltelio.common.BaseApp
import name.raltelio.common.Defaults
import name.raltelio.common.geo.LocationUtils.PlaceListener

class PlatformLocationDelegate(context: Context) : LocationDelegate(context) {
    private val prefs: SharedPreferences
    private val locationManager: LocationManager
    private val listeners: MutableMap<PlaceListener, LocationListenerAdapter>
    private var providers: Map<String, String>

    init {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        prefs = DeviceLocation.getPrefs(context)

        // With GPS only, the single provider needs fine permission. Otherwise the network
        // provider, which needs coarse permission, comes before GPS, and mapOf keeps that order
        // for every loop over providers.
        if (prefs.getBoolean("location_gps_only", false))
            providers = mapOf(LocationManager.GPS_PROVIDER
                            to Manifest.permission.ACCESS_FINE_LOCATION)
        else
            providers = mapOf(LocationManager.NETWORK_PROVIDER
                            to Manifest.permission.ACCESS_COARSE_LOCATION,
                    LocationManager.GPS_PROVIDER
                            to Manifest.permission.ACCESS_FINE_LOCATION
            )

        for ((provName, permission) in providers) {
            if (LocationUtils.isProviderAvailable(context, provName)
                    && ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                if (logFlags.isEnabled)
                    Log.d(TAG, "Location provider: $provName")

                // A provider that throws is logged and treated as having no fix.
                val loc = try {
                    locationManager.getLastKnownLocation(provName)
                } catch (e: Exception) {
                    Log.w(TAG, "Unable to getLastKnownLocation from $provName", e)
                    null
                }

                if (logFlags.isEnabled)
                    Log.d(TAG, "LastKnownLocation acquired from $provName: $lastLocation")

                // A provider's fix replaces lastLocation only when LocationUtils.isBetterLocation
                // prefers it, and a fix that is kept has its provider set to auto.
                if (LocationUtils.isBetterLocation(lastLocation, loc, true))
                    lastLocation = loc?.apply { setProvider("auto") }
            }
        }

        listeners = HashMap<PlaceListener, LocationListenerAdapter>()
    }

    override fun requestUpdates(listener: PlaceListener, inForeground: Boolean) {
        if (logFlags.isEnabled)
            Log.d(TAG, "requestUpdates: $listener, inForeground = $inForeground")

        // In the background only the passive provider is tried; it receives fixes obtained by
        // other requests rather than starting its own.
        val usedProviders =
                if (inForeground) providers
                else
                    mapOf(LocationManager.PASSIVE_PROVIDER to Manifest.permission.ACCESS_FINE_LOCATION)

        val minTime = getUpdateInterval(inForeground)

        val platListener = LocationListenerAdapter(listener)
        // A listener registered again has its previous adapter unregistered, with errors ignored,
        // so only the new adapter receives updates.
        listeners.put(listener, platListener)?.let {
            try {
                locationManager.removeUpdates(it)
            } catch (ignored: Exception) {
            }
        }

        // register with the first usable provider only
        for ((provName, permission) in usedProviders) {
            // The loop stops at the first provider whose request succeeds; a provider that throws
            // is logged and the next one is tried.
            if (LocationUtils.isProviderAvailable(context, provName)
                    && ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                // A thread without a Looper would never loop: its updates come on the main one.
                var looper = Looper.myLooper()
                if (looper == null) {
                    if (logFlags.isEnabled)
                        Log.d(TAG, "using the main Looper")

                    looper = Looper.getMainLooper()
                }

                try {
                    locationManager.requestLocationUpdates(provName, minTime, Defaults.sampleRate.toFloat(),
                            platListener, looper)
                    // If the constructor found no fix, this provider's last known location is
                    // stored and passed to the new listener at once; the adapter drops it when it
                    // is null.
                    if (lastLocation == null) {
                        lastLocation = locationManager.getLastKnownLocation(provName)
                        platListener.onLocationChanged(lastLocation)
                    }
                    break
                } catch (e: Exception) {
                    Log.w(TAG, "Unable to requestLocationUpdates from $provName", e)
                }

            }
        }
    }

    override fun removeUpdates(receiver: Class<out BroadcastReceiver>) {
        if (logFlags.isEnabled)
            Log.d(TAG, "removeUpdates: $receiver")

        try {
            locationManager.removeUpdates(createPendingIntent(receiver))
        } catch (ignored: Exception) {
        }
    }

    override fun requestUpdates(receiver: Class<out BroadcastReceiver>) {
        if (logFlags.isEnabled)
            Log.d(TAG, "requestUpdates: $receiver")
        // Without fine permission nothing is registered. Otherwise it uses the passive provider,
        // or the network provider when passive is unavailable, with the 15-minute background
        // interval.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            val provider =
                    if (!LocationUtils.isProviderAvailable(context, LocationManager.PASSIVE_PROVIDER))
                        LocationManager.NETWORK_PROVIDER
                    else
                        LocationManager.PASSIVE_PROVIDER
            locationManager.requestLocationUpdates(provider,
                    getUpdateInterval(false), Defaults.sampleRate.toFloat(), createPendingIntent(receiver))
        }
    }

    override fun removeUpdates(listener: PlaceListener) {
        if (logFlags.isEnabled)
            Log.d(TAG, "removeUpdates: $listener")

        // Both the registration and the map entry are dropped; a listener that was never
        // registered is ignored.
        val platListener = listeners.get(listener)
        if (platListener != null) {
            try {
                locationManager.removeUpdates(platListener)
            } catch (ignored: Exception) {
            }
            listeners.remove(listener)
        }
    }

    companion object {
        private const val TAG = "PlatformLocDelegate"
        private val logFlags = BaseApp.DOLOG
    }

    /**
     * A standard LocationListener that passes non-null locations on to a [PlaceListener].
     */
    class LocationListenerAdapter(private val listener: PlaceListener) : LocationListener {
        /**
         * Provider state changes are ignored; only location changes are forwarded.
         */
        override fun onProviderDisabled(provider: String?) {}

        override fun onProviderEnabled(provider: String?) {}

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onLocationChanged(location: Location?) {
            if (location != null)
                listener.onLocationChanged(NamedPlace(null, location))
        }
    }
}
