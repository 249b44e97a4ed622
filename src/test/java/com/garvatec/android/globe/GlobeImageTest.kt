package com.garvatec.android.globe

import android.graphics.Bitmap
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
import kotlin.math.cos
import kotlin.math.sin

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

    @Test
    fun eclipticOrientationTurnsTheGlobe() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putBoolean("globe_clouds", false).putBoolean("globe_citylights", false).commit()
        ClockHelper.setTimeOverride(DateTime(2024, 6, 20, 6, 30, Astronomy.TIME_ZONE).millis)
        fun globe(orientation: String): Bitmap {
            prefs.edit().putString("globe_orientation", orientation).commit()
            val listener = object : MapDrawingListener() {
                override fun onDrawingComplete() {}
                override fun onPendingNamesEmpty() {}
                override fun onProgressUpdate() {}
            }
            Thread { MapGraphics.requestMap(GlobeGraphics.GlobeSpecs(app, null, 64, 5), listener) }.apply { start(); join(120_000) }
            return listener.getProgress().bitmap!!
        }
        val north = globe("north")
        val ecliptic = globe("ecliptic_north")
        // The ecliptic globe is the north one turned clockwise about its centre by 90° less the
        // Sun's declination (23.4° N), plus about 1° for the Sun's longitude east of the centre.
        fun brightness(b: Bitmap, x: Int, y: Int) = b.getPixel(x, y).let { Color.red(it) + Color.green(it) + Color.blue(it) }
        fun difference(degrees: Double): Int {
            val a = Math.toRadians(degrees)
            var sum = 0
            for (y in 10..54 step 2) for (x in 10..54 step 2) {
                val dx = x - 32.0; val dy = y - 32.0
                if (dx * dx + dy * dy > 22 * 22) continue
                sum += Math.abs(brightness(north, x, y) - brightness(ecliptic,
                    (32 + dx * cos(a) - dy * sin(a)).toInt(), (32 + dx * sin(a) + dy * cos(a)).toInt()))
            }
            return sum
        }
        assertTrue("turned ${difference(67.0)}, unturned ${difference(0.0)}", difference(67.0) * 10 < difference(0.0))
    }

    @Test
    fun globeDrawsTheSurfaceFromAMuchWiderCachedFile() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("globe_clouds", false).putBoolean("globe_citylights", false).putBoolean("globe_ice", false).commit()
        // noon over the globe's centre (0°, 0°)
        ClockHelper.setTimeOverride(DateTime(2024, 6, 20, 12, 0, Astronomy.TIME_ZONE).millis)
        // A red surface cached at 8192 wide, eight times the 1024 the globe asks for.
        val surface = Bitmap.createBitmap(8192, 4096, Bitmap.Config.RGB_565).apply { eraseColor(0xFFC0504D.toInt()) }
        java.io.File(app.cacheDir, "surface_e_8192_4096_6.jpg").outputStream().use { surface.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        surface.recycle()
        val listener = object : MapDrawingListener() {
            override fun onDrawingComplete() {}
            override fun onPendingNamesEmpty() {}
            override fun onProgressUpdate() {}
        }
        Thread { MapGraphics.requestMap(GlobeGraphics.GlobeSpecs(app, null, 64, 1), listener) }.apply { start(); join(120_000) }
        val centre = listener.getProgress().bitmap!!.getPixel(32, 32)
        // red from the cached file, not the bundled surface
        assertTrue("centre " + Integer.toHexString(centre), Color.red(centre) > Color.blue(centre) + 60)
    }
}
