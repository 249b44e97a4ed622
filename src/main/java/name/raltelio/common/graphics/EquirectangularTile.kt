/*
 * Maps a zoom, row and column to one cell of a grid of 2^zoom by 2^zoom cells (zoom capped at 7)
 * covering 360 by 180 degrees, giving its center, bounds and pixel size.
 */
package name.raltelio.common.graphics

import kotlin.math.pow

open class EquirectangularTile(val zoom: Int, private val row: Int, private val col: Int) {
    val key = "${zoom}_${row}_$col"
    val gridSize = 2f.pow(zoom.coerceAtMost(7)).toInt()
    val degreesPerTile = 360.0f / gridSize
    val latSpan = 180.0f / gridSize
    /**
     * Column sets latitude and row sets longitude: zoom 1, row 0, col 0 gives gridSize 2,
     * centerLat (1 - 0.5) * 90 = 45 and centerLon (1 - 0.5) * -180 = -90.
     */
    val centerLat = (gridSize / 2.0f - (col + 0.5f)) * latSpan
    val centerLon = (gridSize / 2.0f - (row + 0.5f)) * -degreesPerTile
    val widthPx by lazy { if (zoom == 0) 2048 else if (zoom <= 7) 1024 else 2f.pow(zoom + 3).toInt() }
    private val heightPx by lazy { widthPx / 2 }
    val pxPerDeg by lazy { widthPx / degreesPerTile }
    val minLat by lazy { centerLat - latSpan / 2.0f }
    private val maxLat by lazy { minLat + latSpan }
    val minLon by lazy { centerLon - degreesPerTile / 2.0f }
    private val maxLon by lazy { minLon + degreesPerTile }
}
