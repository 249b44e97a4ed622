package com.garvatec.android.poly

import android.content.Context
import android.location.Address
import com.garvatec.android.AppTestRunner
import com.garvatec.android.R
import com.garvatec.android.poly.PlacesTesting.waitFor
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import name.raltelio.common.geo.GeocodeHelper
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.ReverseGeocoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowGeocoder

/** City search and zone lookup against the geocoding/time-zone stand-in (stubs/geo-server) on loopback. */
@RunWith(AppTestRunner::class)
class PlaceSearchTest {
    private var server: Process? = null

    @Before
    fun startStandIn() {
        server = PlacesTesting.startGeoServer(RuntimeEnvironment.getApplication())
    }

    @After
    fun stopStandIn() {
        server?.destroy()
        server?.waitFor()
    }

    @Test
    fun searchOffersSeveralMatchesReportsNoneAndNamesAPosition() {
        // Robolectric's platform geocoder has no backend for name searches (it waits out its
        // 60 s timeout), so this host reports none and the web services are asked.
        ShadowGeocoder.setIsPresent(false)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val found = mutableListOf<Address?>()
        val callback = object : LocationUtils.ReverseGeocodeCallback {
            override fun onAddressFound(context: Context?, address: Address?) { found.add(address) }
            override fun onNameFound(name: String?) {}
        }
        // No match: the search says so.
        GeocodeHelper.geocode(activity, "Xyzzyville", arrayOf(callback))
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals(activity.getString(R.string.geocode_fail),
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString())

        // Several matches are offered in a list; the picked one is passed on.
        ShadowDialog.reset()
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
