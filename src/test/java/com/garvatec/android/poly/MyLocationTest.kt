package com.garvatec.android.poly

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.geo.LocationUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The local clock follows the position Robolectric's location manager reports. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyLocationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 10f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    private fun storedPosition(): Pair<Double, Double>? = UserDatabase.getInstance(app).queryZoneById(0).use { c ->
        if (!c.moveToFirst() || c.isNull(c.getColumnIndexOrThrow("latitude"))) null
        else c.getDouble(c.getColumnIndexOrThrow("latitude")) to c.getDouble(c.getColumnIndexOrThrow("longitude"))
    }

    @Test
    fun localClockTakesAndFollowsTheDevicePosition() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(fix(64.1355, -21.8954))

        // As the my-location dialog's OK does: create the local clock and save it.
        val local = LocalZone.create(app)
        local.save(app)
        assertEquals(64.1355, storedPosition()!!.first, 0.001)
        assertEquals(-21.8954, local.getLocation()!!.longitude, 0.001)
        // With no zone of its own the local clock follows the device zone.
        assertTrue(local.isDeviceZone())

        // While a screen asks for updates, a new fix 300 km away moves the stored local clock.
        val screen = LocationUtils.PlaceListener { }
        DeviceLocation.startUpdates(app, screen, 1)
        shadowOf(manager).simulateLocation(fix(65.6835, -18.0878))
        waitFor { storedPosition()?.first?.let { it > 65 } == true }
        assertEquals(-18.0878, storedPosition()!!.second, 0.001)
        DeviceLocation.stopUpdates(app, screen, 1)
        LocalZone.delete(app)
    }
}
