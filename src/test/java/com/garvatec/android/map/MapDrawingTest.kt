package com.garvatec.android.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import androidx.preference.PreferenceManager
import com.garvatec.android.AppTestRunner
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import name.raltelio.common.astro.Astronomy
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The day/night map as MapFragment asks for it (MapRenderer mapType 0, flags 7, live and dynamic),
 * drawn by MapGraphics from the bundled layers for a known instant.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
class MapDrawingTest {
    // June solstice 2024-06-20 20:51 UTC: the Sun stands over 23.44° N, 132.4° W.
    private val solstice = DateTime(2024, 6, 20, 20, 51, Astronomy.TIME_ZONE).millis

    private fun brightness(color: Int) = Color.red(color) + Color.green(color) + Color.blue(color)

    @Test
    fun mapForAKnownInstantHasItsTerminatorAndTheSunOverTheSubsolarPoint() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("clouds", false).putBoolean("citylights", false).putBoolean("ice", false).commit()
        ClockHelper.setTimeOverride(solstice)
        val renderer = MapRenderer(app, null, 0, 7, 0, 0, 5)
        val listener = object : MapDrawingListener() {
            override fun onDrawingComplete() {}
            override fun onPendingNamesEmpty() {}
            override fun onProgressUpdate() {}
        }
        // Off the main thread the request draws at once.
        Thread { MapGraphics.requestMap(renderer, listener) }.apply { start(); join(120_000) }
        val result = listener.getProgress()
        assertTrue(result.errorMessage, result.success)
        val map = result.bitmap!!
        val width = map.width
        val equator = map.height / 2 + renderer.yOffset

        fun x(lon: Double) = ((lon + 180) / 360 * width).toInt().coerceIn(0, width - 1)
        fun y(lat: Double) = (equator - lat * width / 360).toInt().coerceIn(0, map.height - 1)
        fun at(lat: Double, lon: Double) = brightness(map.getPixel(x(lon), y(lat)))
        // Day under the Sun and in the northern polar summer; night at the antipode and in the
        // southern polar winter; along the equator, day 63° from the sub-solar point and night 117°.
        assertTrue(at(23.44, -132.4) > at(-23.44, 47.6) + 60)
        assertTrue(at(80.0, -132.4) > at(-80.0, -132.4) + 60)
        assertTrue(at(0.0, -132.4 + 60) > at(0.0, -132.4 + 240) + 60)

        // The sun marker is drawn centred on the sub-solar point.
        val sun = BitmapFactory.decodeResource(app.resources, R.drawable.noon_sun_classic)
        val marked = map.copy(Bitmap.Config.ARGB_8888, true)
        renderer.drawSun(Canvas(marked), 1f)
        assertEquals(sun.getPixel(sun.width / 2, sun.height / 2), marked.getPixel(x(-132.4), y(23.44)))
        assertEquals(map.getPixel(x(47.6), y(-23.44)), marked.getPixel(x(47.6), y(-23.44)))
    }
}
