/*
 * Supplies location updates from the Google Play services fused provider, either to in-process
 * PlaceListener callbacks or as broadcasts to a receiver class. Each PlaceListener is wrapped in a
 * FusedCallback kept in listeners, so the same wrapper can be unregistered later. Every request is
 * built by buildRequest, using the interval from getUpdateInterval. On construction the client's
 * last known location is fetched asynchronously; when it arrives it becomes lastLocation and is
 * pushed to every listener registered by then.
 */
package name.raltelio.common.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.location.Location
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import name.raltelio.common.BaseApp
import name.raltelio.common.Defaults
import name.raltelio.common.geo.LocationUtils.PlaceListener

class FusedLocationDelegate(context: Context) : LocationDelegate(context) {
    private var fusedClient: FusedLocationProviderClient? = null
    private val listeners: MutableMap<PlaceListener, FusedCallback>

    /**
     * Uses balanced power accuracy and an interval of 1 minute in the foreground or 15 minutes
     * otherwise. Updates come no faster than once a minute, and none arrives until the device
     * moves at least Defaults.sampleRate metres.
     */
    private fun buildRequest(inForeground: Boolean): LocationRequest {
        var request = LocationRequest.create()
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        request.setInterval(getUpdateInterval(inForeground))
        request.setFastestInterval(60000L)
        request.setSmallestDisplacement(Defaults.sampleRate.toFloat())
        return request
    }

    override fun requestUpdates(listener: PlaceListener, inForeground: Boolean) {
        if (logState.isEnabled)
            Log.d(TAG, "requestUpdates: $listener, inForeground = $inForeground")

        // Registering a listener again replaces its old FusedCallback, whose updates are removed
        // first, so each listener keeps one active registration.
        val fListener = FusedCallback(listener)
        val oldListener = listeners.put(listener, fListener)
        if (oldListener != null)
            fusedClient?.removeLocationUpdates(oldListener)

        // Callbacks are delivered on this thread's Looper; a thread without one, which would
        // never loop, gets them on the main Looper.
        var looper = Looper.myLooper()
        if (looper == null) {
            if (logState.isEnabled)
                Log.d(TAG, "using the main Looper")

            looper = Looper.getMainLooper()
        }

        fusedClient?.requestLocationUpdates(buildRequest(inForeground), fListener, looper)
    }

    /**
     * Forwards the newest location of each batch to the PlaceListener, wrapped in a NamedPlace
     * whose first argument is null.
     */
    class FusedCallback(private val listener: PlaceListener) : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            if (result != null) {
                listener.onLocationChanged(NamedPlace(null, result.lastLocation))
            }
        }
    }

    override fun requestUpdates(receiver: Class<out BroadcastReceiver>) {
        if (logState.isEnabled)
            Log.d(TAG, "requestUpdates: $receiver")

        // Broadcast updates always use the background request, and the PendingIntent matches the
        // one removeUpdates builds for the same receiver class.
        fusedClient?.requestLocationUpdates(buildRequest(false), createPendingIntent(receiver))
    }

    override fun removeUpdates(receiver: Class<out BroadcastReceiver>) {
        if (logState.isEnabled)
            Log.d(TAG, "removeUpdates: $receiver")

        fusedClient?.removeLocationUpdates(createPendingIntent(receiver))
    }

    override fun removeUpdates(listener: PlaceListener) {
        if (logState.isEnabled)
            Log.d(TAG, "removeUpdates: $listener")

        // Only callbacks created by requestUpdates can be removed; a listener that was never
        // registered is ignored.
        val fListener = listeners[listener]
        if (fListener != null)
            fusedClient?.removeLocationUpdates(fListener)
    }

    companion object {
        private const val TAG = "FusedLocationDelegate"
        private val logState = BaseApp.DOLOG
    }

    init {
        val fused = LocationServices.getFusedLocationProviderClient(this.context)
        fusedClient = fused

        // Acquire last known location
        fused?.lastLocation?.apply {
            addOnSuccessListener(object : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    if (logState.isEnabled)
                        Log.d(TAG, "Location acquired: $location")

                    if (location != null) {
                        lastLocation = location
                        for (l in listeners.keys)
                            l.onLocationChanged(NamedPlace(null, location))
                    }
                }
            })

            // The failure listener is attached only while logging is enabled, because its only
            // effect is a warning.
            if (logState.isEnabled)
                addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        Log.w(TAG, "getLastLocation onFailure: " + e.message)
                    }
                })
        }

        listeners = HashMap()
    }
}
