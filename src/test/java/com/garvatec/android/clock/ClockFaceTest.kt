/*
 * Checks the clock faces that ClockSpecs builds for a place and time: which renderer each style
 * letter selects, where the classic face puts the sun marker, and that drawing on an interrupted
 * thread leaves the specs' loading lock with one free permit. All tests use Paris at the same
 * afternoon, so the expected sun position is recomputed with SunPosition rather than written in as
 * a constant.
 */
package com.garvatec.android.clock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.location.Location
import com.garvatec.android.AppTestRunner
import name.raltelio.common.astro.position.SunPosition
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClockFaceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val paris = Location("test").apply { latitude = 48.8566; longitude = 2.3522 }
    private val afternoon = DateTime(2024, 6, 21, 15, 0, DateTimeZone.forID("Europe/Paris"))

    @Test
    fun classicFaceDrawsTheSunWhereTheAstronomyPutsIt() {
        val specs = ClockSpecs(app, Point(400, 400), afternoon, paris, 'c', "24")
        val graphics = specs.createGraphics()
        assertTrue(graphics is ClassicGraphics)
        val layer = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        graphics.drawHand(Canvas(layer), 0)

        // Altitude π/2 is the centre and 0 the face edge less its 6 % margin; the azimuth turns
        // clockwise from the top.
        val sun = SunPosition(afternoon.millis, paris)
        // Worked example: altitude π/4 gives r = 0.5 × 188 = 94 pixels from the centre. Azimuth
        // π/2 then puts the sun at (294, 200).
        val r = (1 - sun.altitude / (PI / 2)) * (200 - 200 * 0.06)
        val x = (200 + r * sin(sun.azimuth)).roundToInt()
        val y = (200 - r * cos(sun.azimuth)).roundToInt()
        // OR with Color.BLACK forces full alpha, so a partly transparent pixel is compared by its
        // RGB alone.
        assertEquals(Color.rgb(255, 235, 59), layer.getPixel(x, y) or Color.BLACK)
        // Opposite the sun the layer stays empty.
        assertEquals(Color.TRANSPARENT, layer.getPixel(400 - x, 400 - y))
    }

    @Test
    fun styleLettersChooseTheFaceAndTheFaceIsDrawn() {
        for ((style, type) in listOf('m' to MaterialFaceRenderer::class.java, 'w' to WaveGraphics::class.java,
                'o' to OuroborosGraphics::class.java)) {
            val specs = ClockSpecs(app, Point(300, 300), afternoon, paris, style, "24")
            val graphics = specs.createGraphics()
            assertEquals(type, graphics.javaClass)
            // A face bitmap at least as wide as the requested 300 pixels counts as drawn; a null
            // face fails.
            val face = graphics.drawFace(false, true)
            assertTrue("$style face drawn", face != null && face.width >= 300)
        }
    }

    @Test
    fun aMarkerDrawnOnAnInterruptedThreadLeavesTheLoadingLockWhole() {
        for (style in listOf('c', 'o', 'm')) {
            val specs = ClockSpecs(app, Point(300, 300), afternoon, paris, style, "24")
            val graphics = specs.createGraphics()
            // The interrupt flag is set just before drawHand and cleared right after with
            // Thread.interrupted. Only the draw sees it, and later loop passes and tests run
            // uninterrupted.
            Thread.currentThread().interrupt()
            graphics.drawHand(Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)), 0)
            Thread.interrupted()
            assertEquals("$style face", 1, specs.loadingLock.availablePermits())
        }
    }
}
