/*
 * Checks ShadowGraphics output pixel by pixel in Robolectric's native graphics mode. It covers the
 * phase shadow drawn over a 20-pixel disc, a shaded copy of a bitmap, and a day-night shadow over
 * world maps. The helper draws each shadow into a fresh transparent bitmap with radius 10 and
 * shadow alpha 200, so a fully dark pixel reads 200 and a lit one reads 0. The map test also
 * checks that the Generator leaves a file named by projection letter, size and time.
 */
package name.raltelio.common.graphics

import android.graphics.Bitmap
import android.graphics.Color
import com.garvatec.android.AppTestRunner
import name.raltelio.common.FileOperations
import name.raltelio.common.graphics.ShadowGraphics.ShadowBitmapStyle
import name.raltelio.common.graphics.ShadowGraphics.ShadowGradientType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShadowGraphicsTest {
    private fun alphaAt(b: Bitmap, x: Int, y: Int) = Color.alpha(b.getPixel(x, y))

    /**
     * After the bitmap come radius 10, the gradient type, the TRANSPARENT style, a rotation in
     * degrees, the phase as a fraction of the cycle (0.25 first quarter, 0.5 full), and the alpha
     * of full shadow.
     */
    private fun shadow(type: ShadowGradientType, angle: Float, phase: Double) =
        ShadowGraphics.drawShadow(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), 10f,
            type, ShadowBitmapStyle.TRANSPARENT, angle, phase, 200)

    @Test
    fun discShadowFollowsPhaseRotationAndGradient() {
        // first quarter: the left half is dark, the right half and the corners clear
        val quarter = shadow(ShadowGradientType.NONE, 0f, 0.25)
        // Pixel (2,10) is 8 pixels left of centre and (17,10) is 7 pixels right of it. The corner
        // (0,0) is about 14.1 pixels from centre, outside the radius-10 disc, so it stays clear.
        assertEquals(200, alphaAt(quarter, 2, 10))
        assertEquals(0, alphaAt(quarter, 17, 10))
        assertEquals(0, alphaAt(quarter, 0, 0))
        // turned half round, the other half is dark
        val turned = shadow(ShadowGradientType.NONE, 180f, 0.25)
        assertEquals(0, alphaAt(turned, 2, 10))
        assertEquals(200, alphaAt(turned, 17, 10))
        // new moon all dark, full moon all clear
        assertEquals(200, alphaAt(shadow(ShadowGradientType.NONE, 0f, 0.0), 10, 10))
        assertEquals(0, alphaAt(shadow(ShadowGradientType.NONE, 0f, 0.5), 10, 10))
        // soft edges: dark side fades in past the edge, light side fades out before it
        val darkSoft = alphaAt(shadow(ShadowGradientType.DARK_SIDE, 0f, 0.25), 9, 10)
        assertTrue(darkSoft in 1..199)
        val lightSoft = alphaAt(shadow(ShadowGradientType.LIGHT_SIDE, 0f, 0.25), 10, 10)
        assertTrue(lightSoft in 1..199)
        assertEquals(200, alphaAt(shadow(ShadowGradientType.ALL, 0f, 0.5), 10, 10))
    }

    @Test
    fun shadedBitmapDarkensACopyAndKeepsItsAlpha() {
        val disc = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The FINAL style with alpha 255 paints the shadowed half black over the red disc. The
        // source bitmap is checked afterwards and is still red there, so the result is a separate
        // bitmap.
        val shaded = ShadowGraphics.createShadedBitmap(disc, 10f, ShadowGradientType.NONE,
            ShadowBitmapStyle.FINAL, 0f, 0.25, 255)
        assertEquals(Color.BLACK, shaded.getPixel(2, 10))
        assertEquals(Color.RED, shaded.getPixel(17, 10))
        assertEquals(Color.RED, disc.getPixel(2, 10))
        // With a null source and the DISC style, the bitmap comes back 21 pixels wide for radius
        // 10, one more than the diameter. At phase 0.75, pixel (17,10) on the right carries the
        // shadow alpha of 35.
        val moon = ShadowGraphics.createShadowBitmap(null, 10f, ShadowGradientType.NONE,
            ShadowBitmapStyle.DISC, 0f, 0.75, 35)
        assertEquals(21, moon.width)
        assertEquals(35, alphaAt(moon, 17, 10))
    }

    @Test
    fun mapShadowCoversTheNightSideAndIsCachedPerSize() {
        val equinoxNoonUtc = 1710936000000L  // 2024-03-20 12:00 UTC: the Sun is over about 0N 2E
        val fileOps = FileOperations(RuntimeEnvironment.getApplication(), null)
        // The arguments are width, height, a projection letter and the FileOperations used for
        // caching. With 'e' on a 360 by 180 map the checks below use one pixel per degree: x 180
        // is Greenwich and y 90 is the equator.
        val generator = ShadowGraphics.Generator(360, 180, 'e', fileOps)
        val map = generator.generate(equinoxNoonUtc)
        assertEquals(0, alphaAt(map, 180, 90))     // Greenwich, equator: noon
        assertEquals(255, alphaAt(map, 0, 90))     // 180 degrees away: midnight
        // Column 273 is 93 degrees east. With the Sun near 2E that point is 91 degrees from the
        // subsolar point, just past the horizon, so it lies in the twilight gradient rather than
        // at full night (255).
        assertTrue(alphaAt(map, 273, 90) in 1..254) // 93E: the Sun is just below the horizon
        val mercator = ShadowGraphics.Generator(360, 360, 'm', null).generate(equinoxNoonUtc)
        assertEquals(0, alphaAt(mercator, 180, 180))
        assertEquals(255, alphaAt(mercator, 0, 180))

        // Cache names start with "shadow_", then the projection letter, width and height. The last
        // check shows that the time in minutes comes next.
        val cached = { fileOps.findFile(FileOperations.PrefixFilter("shadow_e_360_180_")) }
        assertNotNull(cached())
        generator.generate(equinoxNoonUtc + 3600000)
        // After generating for one hour later, the file found under the same size prefix carries
        // the new time divided by 60000.
        assertTrue(cached().contains("_${(equinoxNoonUtc + 3600000) / 60000}_"))
    }
}
