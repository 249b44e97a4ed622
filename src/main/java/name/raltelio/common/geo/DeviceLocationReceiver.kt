/*
 * Receives location broadcasts from the PendingIntent registrations the delegates make, reads the
 * location with LocationDelegate.parseLocation and hands it to the DeviceLocation instance,
 * wrapped in a NamedPlace whose first argument is null.
 */
package name.raltelio.common.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import name.raltelio.common.BaseApp

/**
 * A BroadcastReceiver that passes received locations on to [DeviceLocation].
 */
class DeviceLocationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (log.isEnabled)
            Log.d(TAG, "onReceive: $intent")

        // Null when the intent carries neither a fused LocationResult nor the platform location
        // extra; such broadcasts are only logged and then dropped.
        val location = LocationDelegate.parseLocation(intent)
        if (location != null) {
            if (log.isEnabled)
                Log.i(TAG, "onReceive ACTION_LOCATION_CHANGE: $location")

            DeviceLocation.getInstance(context).onLocationChanged(NamedPlace(null, location))
        }
    }

    companion object {
        private val log = BaseApp.DOLOG
        private const val TAG = "DeviceLocationReceiver"
    }
}
