/*
 * Exercises MapUtility's conversions and bitmap helpers. The first test covers Mercator latitude,
 * pixel x and y for longitude and latitude on a given map size, web-Mercator tile corners, tile
 * cache keys, and the globe projection around a reference location. The second test checks column
 * shifting with wrap-around and the drawing of a world map onto a disc. Map sizes are passed as a
 * PointF of width and height, and the latitude functions take a projection letter.
 */
package name.raltelio.common.spacetime

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.location.Location
import com.garvatec.android.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MapUtilityTest {
    @Test
    fun projectionsMapCoordinatesToPixelsAndTiles() {
        val map = PointF(360f, 180f)
        // 85.0511 degrees is the web-Mercator latitude limit. There the Mercator value here equals
        // 180, the same scale as longitude.
        assertEquals(180.0, MapUtility.latitudeToMercator(85.0511), 0.01)
        assertEquals(45.0, MapUtility.mercatorToLatitude(MapUtility.latitudeToMercator(45.0)), 1e-9)
        assertEquals(270f, MapUtility.longitudeToX(map, 90.0), 1e-4f)
        // On a 360-wide map, x is longitude plus 180 (90 degrees gives 270). So x 450 stands for
        // 270 degrees east, which wraps to -90.
        assertEquals(-90.0, MapUtility.xToLongitude(map, 450f), 1e-4) // past the edge: wraps
        // With 'e' on a 180-high map, y is 90 minus the latitude, so 45 degrees gives 45.
        assertEquals(45f, MapUtility.latitudeToY(map, 45.0, 'e'), 1e-4f)
        assertEquals(45.0, MapUtility.yToLatitude(map, MapUtility.latitudeToY(map, 45.0, 'm'), 'm'), 1e-4)
        // A zero-size map gives NaN rather than throwing.
        assertTrue(MapUtility.xToLongitude(PointF(0f, 0f), 1f).isNaN())
        // Tile corners on the web-Mercator grid.
        val tile = MapUtility.tileToLocation(1, 1, 1)
        assertEquals(0.0, tile.latitude, 1e-9)
        assertEquals(0.0, tile.longitude, 1e-9)
        assertEquals(85.0511, MapUtility.tileToLocation(1, 0, 0).latitude, 1e-3)
        // Keys start with the source, the type letter and the zoom. With 's' the second number is
        // left out; with 'm' it is included.
        assertEquals("osm_s_3_", MapUtility.buildTileKey("osm", 's', 3, 5))
        assertEquals("osm_m_3_5_", MapUtility.buildTileKey("osm", 'm', 3, 5))
        // The globe's centre pixel is the reference point; a corner pixel is off the disc.
        val ref = Location("t").apply { latitude = 30.0; longitude = 40.0 }
        // With the arguments 0 and 100 used here, pixel (100,100) is the disc centre and maps back
        // to the reference location. Pixel (0,0) lies about 141 pixels out, beyond the disc, and
        // gives NaN.
        val centre = MapUtility.globePixelToLocation(100, 100, 0f, 100f, ref)
        assertEquals(30.0, centre.latitude, 1e-4)
        assertEquals(40.0, centre.longitude, 1e-4)
        assertTrue(MapUtility.globePixelToLocation(0, 0, 0f, 100f, ref).latitude.isNaN())
        // The reference location projects to the origin, so globe points are measured from the
        // centre.
        val same = MapUtility.locationToGlobePoint(ref, 100f, ref, null, 1)
        assertEquals(0f, same.x, 1e-3f)
        assertEquals(0f, same.y, 1e-3f)
    }

    @Test
    fun imagesShiftWithWrapAndFlattenOntoTheGlobe() {
        val strip = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888)
        strip.setPixels(intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE), 0, 4, 0, 0, 4, 1)
        // A shift of 5 on a 4-wide strip wraps to 1. The last column, white, moves to the front
        // and the rest move one to the right.
        MapUtility.shiftImage(strip, 5) // wraps to 1 column right
        assertEquals(Color.WHITE, strip.getPixel(0, 0))
        assertEquals(Color.RED, strip.getPixel(1, 0))
        // Shifting back by one restores the original order.
        MapUtility.shiftImage(strip, -1)
        assertEquals(Color.RED, strip.getPixel(0, 0))
        // A two-colour world map (west half red, east half blue) seen from 0°N 10°E: the disc
        // centre is east, the rim stays transparent and the source is recycled.
        val world = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)
        for (x in 0 until 64) for (y in 0 until 32) world.setPixel(x, y, if (x < 32) Color.RED else Color.BLUE)
        val centre = Location("t").apply { latitude = 0.0; longitude = 10.0 }
        // flattenGlobe returns a 40-pixel disc centred on 10°E, which falls in the blue eastern
        // half. It recycles the source, so the caller must not use world afterwards.
        val globe = MapUtility.flattenGlobe(world, 40, centre)
        assertEquals(40, globe.width)
        assertEquals(Color.BLUE, globe.getPixel(20, 20))
        assertEquals(0, globe.getPixel(0, 0))
        assertTrue(world.isRecycled)
    }
}
