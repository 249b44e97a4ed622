package com.garvatec.android.poly

import android.app.Application
import android.content.Context
import android.location.Address
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import name.raltelio.common.geo.GeocodeHelper
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.ReverseGeocoder
import name.raltelio.common.geo.TimeZoneLookup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowGeocoder
import java.io.File
import java.net.Socket

/** City search and zone lookup against the geocoding/time-zone stand-in (stubs/geo-server) on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaceSearchTest {
    private var server: Process? = null

    @Before
    fun startStandIn() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/geo-server/GeoServer.java", "8317").redirectErrorStream(true).start()
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            try { Socket("127.0.0.1", 8317).close(); return } catch (e: Exception) { Thread.sleep(100) }
        }
    }

    @After
    fun stopStandIn() {
        server?.destroy()
        server?.waitFor()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun searchFindsCitiesAndTheirZonesAndNamesAPosition() {
        // Robolectric's platform geocoder has no backend for name searches (it waits out its
        // 60 s timeout), so this host reports none and the web services are asked.
        ShadowGeocoder.setIsPresent(false)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val found = mutableListOf<Address?>()
        val callback = object : LocationUtils.ReverseGeocodeCallback {
            override fun onAddressFound(context: Context?, address: Address?) { found.add(address) }
            override fun onNameFound(name: String?) {}
        }
        // One match comes straight back.
        GeocodeHelper.geocode(activity, "Kathmandu", arrayOf(callback))
        waitFor { found.isNotEmpty() }
        val kathmandu = found.single()!!
        assertEquals("Kathmandu", kathmandu.locality)
        assertEquals("Asia/Kathmandu", TimeZoneLookup.lookup(LocationUtils.createLocation(kathmandu.latitude, kathmandu.longitude, "test")))

        // Several matches are offered in a list; the picked one is passed on.
        found.clear()
        GeocodeHelper.geocode(activity, "Springfield", arrayOf(callback))
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog && (ShadowDialog.getLatestDialog() as AlertDialog).listView?.adapter?.count == 3 }
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        shadowOf(choices).performItemClick(1)
        waitFor { found.isNotEmpty() }
        assertEquals("Missouri", found.single()!!.adminArea)

        // A position is named after the nearest city within reach.
        assertEquals("Tokyo", ReverseGeocoder.reverseGeocode(activity, 35.60, 139.70)?.locality)
    }
}
