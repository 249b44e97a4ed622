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
    fun globeCentredOnTheSunIsALitDiscOnATransparentSquare() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("globe_center", "sun").putBoolean("globe_clouds", false).commit()
        ClockHelper.setTimeOverride(DateTime(2024, 6, 20, 20, 51, Astronomy.TIME_ZONE).millis)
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
        // Outside the disc the square stays transparent; the disc under the Sun is lit.
        assertEquals(0, Color.alpha(globe.getPixel(0, 0)))
        assertEquals(255, Color.alpha(globe.getPixel(32, 32)))
        val center = globe.getPixel(32, 32)
        assertTrue(Color.red(center) + Color.green(center) + Color.blue(center) > 100)
    }
}
