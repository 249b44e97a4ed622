package com.garvatec.android.globe

import android.graphics.Color
import androidx.preference.PreferenceManager
import com.garvatec.android.AppTestRunner
import com.garvatec.android.ClockHelper
import com.garvatec.android.map.MapDrawingListener
import com.garvatec.android.map.MapGraphics
import name.raltelio.common.astro.Astronomy
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The globe image composed on a Canvas by GlobeGraphics from the map layers, with no GL context. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
class GlobeImageTest {
    @Test
    fun globeIsLitOnTheSunsSide() {
        val app = RuntimeEnvironment.getApplication()
        // Centred on the default place (0°, 0°) just after sunrise in June: the Sun is low in the
        // east-north-east, so the right and the top of the disc are lit, the left and the bottom dark.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("globe_clouds", false).putBoolean("globe_citylights", false).commit()
        ClockHelper.setTimeOverride(DateTime(2024, 6, 20, 6, 30, Astronomy.TIME_ZONE).millis)
        val specs = GlobeGraphics.GlobeSpecs(app, null, 64, 5)
        val listener = object : MapDrawingListener() {
            override fun onDrawingComplete() {}
            override fun onPendingNamesEmpty() {}
            override fun onProgressUpdate() {}
        }
        Thread { MapGraphics.requestMap(specs, listener) }.apply { start(); join(120_000) }
        val result = listener.getProgress()
        assertTrue(result.errorMessage, result.success)
        val globe = result.bitmap!!
        assertEquals(64, globe.width)
        // Outside the disc the square stays transparent.
        assertEquals(0, Color.alpha(globe.getPixel(0, 0)))
        fun brightness(x: Int, y: Int) = globe.getPixel(x, y).let { Color.red(it) + Color.green(it) + Color.blue(it) }
        assertTrue(brightness(32, 13) > 300 && brightness(51, 32) > 300)
        assertTrue(brightness(32, 51) < 200 && brightness(13, 32) < 200)
    }
}
