/*
 * Opens GlobeActivity in map mode under Robolectric with native graphics and checks the drawn map
 * and its overlays: day and night across the terminator, where the sun marker sits, the surface
 * fetched from a test server once level five is owned, selecting a clock by tapping its marker,
 * the layers popup, and panning and zooming by touch, including a drag made before the map has a
 * size. startMap returns the activity and its MapFragment; settle waits on a condition and then
 * idles so fades finish; markers reads the fragment's private marker map, where the tests use key
 * -1 for the sun, -2 for the moon and a saved clock's id for its marker. Wallpapers replaces
 * WallpaperManager so the map gets a fixed size.
 */
package com.garvatec.android.map

import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.android.billingclient.api.StandInStore
import com.garvatec.android.AppTestRunner
import com.garvatec.android.ClockHelper
import com.garvatec.android.OwnershipChecker
import com.garvatec.android.R
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.poly.ClockEntry
import com.garvatec.android.poly.FixedZone
import com.garvatec.android.poly.PlacesTesting
import com.garvatec.android.poly.UserDatabase
import name.raltelio.common.astro.Astronomy
import name.raltelio.common.geo.NamedPlace
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi", shadows = [MapFragmentTest.Wallpapers::class])
class MapFragmentTest {
    /** Robolectric 4.18.1's WallpaperManager shadow needs an API-36 class; the map asks only the size. */
    @Implements(WallpaperManager::class)
    class Wallpapers {
        /**
         * A fixed 640 by 480 wallpaper size, and no live wallpaper.
         */
        @Implementation fun getDesiredMinimumWidth() = 640
        @Implementation fun getDesiredMinimumHeight() = 480
        @Implementation fun getWallpaperInfo(): WallpaperInfo? = null
    }

    // June solstice 2024-06-20 20:51 UTC: the Sun stands over 23.44° N, 132.4° W.
    private val solstice = DateTime(2024, 6, 20, 20, 51, Astronomy.TIME_ZONE).millis

    /**
     * The id of a clock a test saved, so clearState can delete it; null when no clock was saved.
     */
    private var clockId: Int? = null

    /** The clock database and the selection outlive the test's Application. */
    @After
    fun clearState() {
        // Deletes only a clock the test saved; other rows stay.
        clockId?.let { UserDatabase.getInstance(RuntimeEnvironment.getApplication()).deleteZone(it) }
    }

    /**
     * The MAP_MODE action opens the map view; setup() makes the activity visible so the map can
     * lay out and draw.
     */
    private fun startMap(): Pair<GlobeActivity, MapFragment> {
        val activity = Robolectric.buildActivity(GlobeActivity::class.java,
            Intent("com.garvatec.android.license.action.MAP_MODE")).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as MapFragment
        return activity to fragment
    }

    /** Lets the drawing task, the clock loader and the marker fades run. */
    private fun settle(until: () -> Boolean) {
        // Shared waiting on the condition, then half a second of main looper time so marker fades
        // reach their end.
        com.garvatec.android.settle("map", until)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /**
     * Reflection reads the private markers field; the cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun markers(fragment: MapFragment) =
        MapFragment::class.java.getDeclaredField("markers").run { isAccessible = true; get(fragment) } as Map<Int, View>

    /**
     * The sum of the three channels, from 0 for black to 765 for white.
     */
    private fun luminance(color: Int) = Color.red(color) + Color.green(color) + Color.blue(color)

    @Test
    fun mapShowsTheTerminatorAndTheSunOverTheSubsolarPoint() {
        // Clouds, city lights and ice are off, so pixels show only the lit or dark surface.
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        prefs.edit().putBoolean("clouds", false).putBoolean("citylights", false).putBoolean("ice", false).commit()
        ClockHelper.setTimeOverride(solstice)
        val (_, fragment) = startMap()
        val mapView = fragment.requireView().findViewById<View>(R.id.map)
        // Both the drawn bitmap and the sun marker are needed before measuring.
        settle { mapView.background is MapDrawable && markers(fragment)[-1] != null }
        val drawable = mapView.background as MapDrawable
        val map = drawable.bitmap
        val width = map.width

        // A pixel of the drawn map at a latitude and longitude (equirectangular, equator mid-height).
        fun pixel(lat: Double, lon: Double) = map.getPixel(
            ((lon + 180) / 360 * width).toInt().coerceIn(0, width - 1),
            (map.height / 2 - lat * width / 360).toInt().coerceIn(0, map.height - 1))
        // Day under the Sun and in the northern polar summer; night at the antipode and near the
        // South Pole.
        val day = luminance(pixel(23.44, -132.4))
        // The antipode of the sub-solar point is 23.44° S and -132.4 + 180 = 47.6° E; day must
        // exceed it by more than 60 of 765.
        assertTrue(day > luminance(pixel(-23.44, 47.6)) + 60)
        // Same longitude at 80° N and 80° S: the northern polar summer is lit while the south is
        // in night.
        assertTrue(luminance(pixel(80.0, -132.4)) > luminance(pixel(-80.0, -132.4)) + 60)

        // The sun marker is centred over the sub-solar point of the map as drawn.
        val sun = markers(fragment)[-1]!!
        // The centre is taken on the icon, the marker's left compound drawable, not on the whole
        // view with its text.
        assertEquals(View.VISIBLE, sun.visibility)
        val icon = (sun as AppCompatTextView).compoundDrawables[0]
        val centerX = sun.translationX + icon.intrinsicWidth / 2f
        val centerY = sun.translationY + sun.height / 2f
        // Screen to map pixels: subtract the offset, divide by the scale; floorMod wraps into 0
        // until width, since the offset may put the marker past one copy of the map.
        val mapX = Math.floorMod(((centerX - drawable.offsetX) / drawable.scale).toInt(), width)
        val mapY = (centerY - drawable.offsetY) / drawable.scale
        // Pixels to degrees, for example with width 720, x 95 gives 95 × 0.5 − 180 = −132.5°,
        // within the 1.5° tolerance.
        assertEquals(-132.4, mapX * 360.0 / width - 180, 1.5)
        assertEquals(23.44, (map.height / 2 - mapY) * 360.0 / width, 1.5)
    }

    @Test
    fun withLevelFiveOwnedTheMapDrawsTheSurfaceDownloadedFromTheStandIn() {
        val app = RuntimeEnvironment.getApplication()
        // Owning the subscription and refreshing ownership before the map opens lets it fetch the
        // higher surface; idling lets the change apply.
        StandInStore.setOwned("subs", "5_year")
        OwnershipChecker.refresh(app)
        shadowOf(Looper.getMainLooper()).idle()
        // Work offline always must be off or no download is tried.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("work_offline_always", false)
            .putBoolean("clouds", false).putBoolean("citylights", false).putBoolean("ice", false).commit()
        ClockHelper.setTimeOverride(solstice)
        // The server is destroyed in finally, so a failing settle still stops it.
        val server = PlacesTesting.startGeoServer(app)
        try {
            val (_, fragment) = startMap()
            val mapView = fragment.requireView().findViewById<View>(R.id.map)
            // under the Sun, the stand-in's surface colour (0xC0504D) in place of the bundled green
            settle { (mapView.background as? MapDrawable)?.bitmap?.let { map ->
                val c = map.getPixel(((-132.4 + 180) / 360 * map.width).toInt(), (map.height / 2 - 23.44 * map.width / 360).toInt())
                // The test server's surface has red 192 and green 80, so red over 150 with green
                // under 110 tells it from the bundled green.
                Color.red(c) > 150 && Color.green(c) < 110
            } == true }
        } finally {
            server.destroy()
        }
    }

    @Test
    fun tappingAClockMarkerSelectsItsClock() {
        val app = RuntimeEnvironment.getApplication()
        val tokyo = Location("test").apply { latitude = 35.68; longitude = 139.69 }
        // saveZone returns the new clock's id, kept in clockId for the clean-up after the test.
        val id = UserDatabase.getInstance(app).saveZone(FixedZone(app, null, "Asia/Tokyo", NamedPlace("Tokyo", tokyo)))
        clockId = id
        val (_, fragment) = startMap()
        // The marker fades in; alpha 1 means it has finished appearing and is clickable.
        settle { markers(fragment)[id]?.alpha == 1f }
        val marker = markers(fragment)[id]!!
        assertEquals("Tokyo", (marker.tag as ClockEntry).place!!.name)

        // A click on the marker selects its clock.
        marker.performClick()

        // Selection is both in ClockHelper and on the marker view.
        assertEquals(id, ClockHelper.getSelectedId())
        assertTrue(marker.isSelected)
    }

    @Test
    fun layersPopupTurnsTheMoonLayerOff() {
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        val (activity, fragment) = startMap()
        // The moon marker must exist before turning it off; the current sun marker is kept to
        // detect the redraw.
        settle { markers(fragment)[-2] != null }
        val sun = markers(fragment)[-1]

        fragment.requireView().findViewById<View>(R.id.layers).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(shadowOf(popup).isShowing)
        assertTrue(popup.menu.findItem(R.id.menu_moon).isChecked)
        // Acting on the checked moon item turns it off, stored under the moon preference.
        popup.menu.performIdentifierAction(R.id.menu_moon, 0)

        assertFalse(prefs.getBoolean("moon", true))
        // The activity records that the map widget has to be redrawn too.
        assertTrue(activity.needsMapWidgetUpdate)
        // redrawn (a new sun marker) without the moon marker
        settle { markers(fragment)[-1].let { it != null && it !== sun } }
        assertTrue(markers(fragment)[-2].let { it == null || it.visibility == View.GONE })
    }

    @Test
    fun dragPansTheMapAndTheZoomButtonZoomsIt() {
        val (_, fragment) = startMap()
        val root = fragment.requireView()
        val mapView = root.findViewById<View>(R.id.map)
        settle { mapView.background is MapDrawable }
        val startX = (mapView.background as MapDrawable).offsetX
        fun touch(action: Int, x: Float, time: Long) = root.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 150f, 0))
        // The finger moves from 200 to 100, so the map pans 100 pixels left and offsetX falls by
        // 100.
        touch(MotionEvent.ACTION_DOWN, 200f, 0)
        touch(MotionEvent.ACTION_MOVE, 150f, 50)
        touch(MotionEvent.ACTION_MOVE, 100f, 100)
        // held still before release: no fling
        touch(MotionEvent.ACTION_MOVE, 100f, 1900)
        touch(MotionEvent.ACTION_UP, 100f, 2000)
        assertEquals(startX - 100, (mapView.background as MapDrawable).offsetX, 1f)

        val scale = (mapView.background as MapDrawable).scale
        // Zoom in, then two seconds of looper time let the zoom finish; the scale is divided by
        // 0.67.
        fragment.onToggled(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(scale / 0.67f, (mapView.background as MapDrawable).scale, 0.01f)
    }

    @Test
    fun dragBeforeTheMapIsDrawnPansItOnceDrawn() {
        // resumed but not yet laid out: no map bitmap has set a scale (map width still 0)
        val controller = Robolectric.buildActivity(GlobeActivity::class.java,
            Intent("com.garvatec.android.license.action.MAP_MODE")).create().start().resume()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.main_fragment) as MapFragment
        val root = fragment.requireView()
        val mapView = root.findViewById<View>(R.id.map)
        assertFalse(mapView.background is MapDrawable)
        fun touch(action: Int, x: Float, time: Long) = root.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 150f, 0))
        // The drag runs on its own thread, so that a hang fails the test rather than the run.
        val drag = Thread {
            touch(MotionEvent.ACTION_DOWN, 100f, 0)
            touch(MotionEvent.ACTION_MOVE, 150f, 50)
            touch(MotionEvent.ACTION_MOVE, 200f, 100)
            // held still before release: no fling
            touch(MotionEvent.ACTION_MOVE, 200f, 1900)
        }.apply { isDaemon = true; start(); join(10_000) }
        // A drag still running after ten seconds fails here.
        assertFalse("the drag hung the UI thread", drag.isAlive)
        touch(MotionEvent.ACTION_UP, 200f, 2000)

        // Once visible the map lays out and draws; the drag from 100 to 200 then applies once, so
        // offsetX ends at 100.
        controller.visible()
        settle { mapView.background is MapDrawable }
        assertEquals(100f, (mapView.background as MapDrawable).offsetX, 1f)
    }
}
