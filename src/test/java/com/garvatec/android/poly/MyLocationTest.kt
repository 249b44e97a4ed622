package com.garvatec.android.poly

import com.garvatec.android.AppSingletons
import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.garvatec.android.AppTestRunner
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.poly.PlacesTesting.waitFor
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.geo.LocationUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

/** The local clock: the my-location dialog, and the clock following the position Robolectric's location manager reports. */
@RunWith(AppTestRunner::class)
class MyLocationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var server: Process? = null
    private lateinit var screen: org.robolectric.android.controller.ActivityController<LocationMgmtActivity>

    /** The app's first run made a local clock without a position; each test starts the clock and the device location afresh. */
    @Before
    fun freshDeviceLocation() = AppSingletons.dropLocalClock(app)

    @After
    fun cleanUp() {
        server?.destroy()
        server?.waitFor()
        PlacesTesting.clearClocks(app)
    }

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 10f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    private fun deviceAt(latitude: Double, longitude: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(fix(latitude, longitude))
    }

    private fun storedPosition(): Pair<Double, Double>? = UserDatabase.getInstance(app).queryZoneById(0).use { c ->
        if (!c.moveToFirst() || c.isNull(c.getColumnIndexOrThrow("latitude"))) null
        else c.getDouble(c.getColumnIndexOrThrow("latitude")) to c.getDouble(c.getColumnIndexOrThrow("longitude"))
    }

    /** Opens the my-location dialog as a tap on the local clock (added by the app's first run) in the location manager does. */
    private fun openMyLocation(): Pair<LocationMgmtActivity, LocalSettingsFragment> {
        screen = Robolectric.buildActivity(LocationMgmtActivity::class.java).setup()
        val activity = screen.get()
        val list = activity.findViewById<RecyclerView>(android.R.id.list)
        waitFor { list.measure(0, 0); list.layout(0, 0, 1000, 2000); list.childCount == 1 }
        list.getChildAt(0).performClick()
        waitFor { LocalSettingsFragment.getFragment()?.isResumed == true }
        return activity to LocalSettingsFragment.getFragment()!!
    }

    /** Presses a button of the latest dialog (its click is handled on the main looper). */
    private fun press(which: Int, dialog: AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog) {
        dialog.getButton(which).performClick()
        waitFor { true }
    }

    @Test
    fun myLocationDialogShowsTheDevicePositionAndSavesTheLocalClockWithItsLabel() {
        deviceAt(64.1355, -21.8954)
        server = PlacesTesting.startGeoServer(app)
        val (_, settings) = openMyLocation()
        val place = settings.findPreference<Preference>("placename")!!
        val coordinates = LocationUtils.formatCoordinates(app.resources, fix(64.1355, -21.8954))
        waitFor { place.summary == coordinates }
        assertEquals(coordinates, place.summary)

        settings.findPreference<EditTextPreference>("local_label")!!.text = "Home"
        press(DialogInterface.BUTTON_POSITIVE)
        val local = UserDatabase.getInstance(app).loadZone(app, 0)!!
        assertEquals("Home", local.label)
        assertEquals(64.1355, local.getLocation()!!.latitude, 0.001)
        assertEquals(0, ClockHelper.getSelectedId())
    }

    @Test
    fun myLocationKeepsItsLabelAndLocationZoneAcrossARotation() {
        deviceAt(64.1355, -21.8954)
        server = PlacesTesting.startGeoServer(app)
        val (_, settings) = openMyLocation()
        val fromLocation = settings.findPreference<Preference>("local_zone_location")!!
        waitFor { fromLocation.isEnabled }
        settings.findPreference<EditTextPreference>("local_label")!!.text = "Home"
        fromLocation.performClick()
        val reykjavik = LocalSettingsFragment.describeZone(app, org.joda.time.DateTimeZone.forID("Atlantic/Reykjavik"))
        waitFor { fromLocation.summary == reykjavik }

        // the device is turned; OK is pressed in the dialog as it comes back
        screen.recreate()
        waitFor { LocalSettingsFragment.getFragment()?.isResumed == true }
        val myLocation = screen.get().supportFragmentManager.findFragmentByTag("LocalSettingsFragment") as DialogFragment
        press(DialogInterface.BUTTON_POSITIVE, myLocation.dialog as AlertDialog)
        val local = UserDatabase.getInstance(app).loadZone(app, 0) as LocalZone
        assertEquals("Home", local.label)
        assertEquals("Atlantic/Reykjavik", local.timeZone?.id)
    }

    @Test
    fun leavingMyLocationStopsTheLocationUpdates() {
        deviceAt(64.1355, -21.8954)
        server = PlacesTesting.startGeoServer(app)
        openMyLocation()
        assertTrue(shadowOf(manager).locationUpdateListeners.isNotEmpty())
        screen.pause().stop()
        assertTrue(shadowOf(manager).locationUpdateListeners.isEmpty())
    }

    @Test
    fun withoutPermissionTheDialogAsksForItAndDeleteIsConfirmedFirst() {
        val (activity, settings) = openMyLocation()
        assertEquals(app.getString(R.string.pref_permission_denied), settings.findPreference<Preference>("placename")!!.title)
        // The rationale comes first; its OK asks the system for the location permissions.
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.location_rationale), rationale.findViewById<TextView>(android.R.id.message)!!.text.toString())
        press(DialogInterface.BUTTON_POSITIVE, rationale)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        // Delete asks first; only its confirmation removes the local clock.
        val myLocation = activity.supportFragmentManager.findFragmentByTag("LocalSettingsFragment") as DialogFragment
        press(DialogInterface.BUTTON_NEUTRAL, myLocation.dialog as AlertDialog)
        press(DialogInterface.BUTTON_POSITIVE)
        // the row goes in LocalZone's background cleanup, which releases the device location last
        waitFor { UserDatabase.getInstance(app).queryZoneById(0).use { it.count == 0 } }
        synchronized(LocalZone) {}
        assertNull(UserDatabase.getInstance(app).loadZone(app, 0))
    }

    @Test
    fun localClockTakesAndFollowsTheDevicePosition() {
        deviceAt(64.1355, -21.8954)
        server = PlacesTesting.startGeoServer(app) // the clock names its new place through the stand-in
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
    }

    @Test
    fun aLocalClockFirstLoadedOffTheMainThreadTakesTheNextFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // as the clock list loads its clocks: on a pool thread, which has no Looper
        thread { LocalZone.load(app) }.join()
        shadowOf(manager).simulateLocation(fix(64.1355, -21.8954))
        waitFor { storedPosition() != null }
        assertEquals(64.1355, storedPosition()!!.first, 0.001)
    }
}
