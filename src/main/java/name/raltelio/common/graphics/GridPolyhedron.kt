/*
 * Builds a sphere of radius size as a latitude/longitude vertex grid and splits it into
 * tilesPerSide by tilesPerSide tiles, each with its own vertex, texture-coordinate and normal
 * buffer. The constructor computes every grid point once. allocateBuffers then walks each tile's
 * bands of longitude and copies the matching points into that tile's buffers through putVertex.
 * Each tile is a PolyhedronTile kept in tileMap by key, and its index equals the buffer it was
 * filled into. On each render call, pending tiles get their bitmap uploaded as a texture and are
 * drawn, while other tiles release their textures.
 */
package name.raltelio.common.graphics

import android.graphics.Bitmap
import android.location.Location
import android.opengl.GLUtils
import android.util.Log
import java.nio.Buffer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import name.raltelio.common.BaseApp
import name.raltelio.common.geo.LocationUtils

open class GridPolyhedron(builder: GridBuilder) : Mesh(builder) {

    /**
     * Each step of segments doubles the grid: segments 4 gives 16 latitude steps and 32 longitude
     * steps, since longitude covers twice the angle of latitude.
     */
    private val latSegments = 2.0f.pow(builder.segments).toInt()
    private val lonSegments = latSegments * 2
    private val vertices = Array(lonSegments + 1) { Array(latSegments + 1) { FloatArray(3) } }
    private val tileFlags: Array<BooleanArray>
    private val lonStepsPerTile: Int
    private val latStepsPerTile: Int
    /**
     * Tiles per side is 2^zoom capped at 2^(segments - 2), so zoom 1 with segments 4 gives 2 tiles
     * per side, each spanning 16 longitude and 8 latitude steps.
     */
    private val tilesPerSide = 2.0f.pow(builder.zoom.coerceAtMost(segments - 2)).toInt()
    val tiles get() = tileMap.values
    private val center: Location = LocationUtils.createLocation(0.0, 0.0, null)
    private var vertexCursor: Short = 0
    private val tileMap = ConcurrentHashMap<String, PolyhedronTile>()

    init {
        if (debugOptions.enabled) Log.d(
            TAG,
            "Begin GridPoly constructor: zoom = ${builder.zoom},  depth = ${builder.segments}"
        )

        // theta starts at -π/2 and decreases by dTheta per longitude step; phi runs from 0 at one
        // pole (z = size) to π at the other (z = -size).
        val dTheta = 2.0f * PI.toFloat() / lonSegments
        val dPhi = PI.toFloat() / latSegments.toFloat()
        for (lon in 0..lonSegments) {
            val theta = -PI.toFloat() / 2.0f - dTheta * lon
            val cosTh = cos(theta.toDouble()).toFloat()
            val sinTh = sin(theta.toDouble()).toFloat()
            for (lat in 0..latSegments) {
                val phi = dPhi * lat
                val sinPh = sin(phi.toDouble()).toFloat()
                val cosPh = cos(phi.toDouble()).toFloat()
                vertices[lon][lat][0] = builder.size * sinPh * cosTh
                vertices[lon][lat][1] = builder.size * sinPh * sinTh
                vertices[lon][lat][2] = builder.size * cosPh
            }
        }
        // From here on normalMode holds the zoom, and tiles, buildGeometry and toString read it as
        // such.
        normalMode = builder.zoom

        lonStepsPerTile = lonSegments / tilesPerSide
        latStepsPerTile = latSegments / tilesPerSide

        val nBuffers = tilesPerSide * tilesPerSide
        pointCount = lonSegments * (latSegments + 2) / nBuffers

        allocateBuffers(nBuffers)

        tileFlags = Array(tilesPerSide + 1) { BooleanArray(tilesPerSide + 1) }
        tileFlags[0][0] = true

        builder.listener?.let {}

        if (debugOptions.enabled) Log.v(TAG, "End GridPoly constructor")
    }

    // Creates one tile per buffer and fills its vertex, texture and normal data
    final override fun allocateBuffers(nBuffers: Int) {
        super.allocateBuffers(nBuffers)
        var bufferIndex = 0
        // Tiles are visited row by row, so bufferIndex equals tileRow * tilesPerSide + tileCol,
        // the same index that putVertex and PolyhedronTile.index compute.
        for (tileRow in 0 until tilesPerSide)
            for (tileCol in 0 until tilesPerSide) {
                val tile = PolyhedronTile(normalMode, tileRow, tileCol)
                tileMap[tile.key] = tile

                // vertexCursor restarts for each tile, but putVertex records it only for tile 0,
                // so indexBuffer receives 0, 1, 2, ... once, one entry per vertex of tile 0.
                vertexCursor = 0
                var lon = lonSegments * tileRow / tilesPerSide
                var lat: Int
                while (lon < lonSegments * (tileRow + 1) / tilesPerSide) {
                    lat = latSegments * tileCol / tilesPerSide
                    // Each band pairs longitude line lon with lon + 1 at every latitude of the
                    // tile, bounds inclusive; the band's first and last vertices are each written
                    // twice.
                    putVertex(tileRow, tileCol, lon, lat)
                    while (lat <= latSegments * (tileCol + 1) / tilesPerSide) {
                        putVertex(tileRow, tileCol, lon, lat)
                        putVertex(tileRow, tileCol, lon + 1, lat)
                        lat++
                    }
                    // The inner loop leaves lat one past the tile's last latitude, so lat is
                    // stepped back before the closing vertex at the new lon is repeated.
                    lon++
                    lat--
                    putVertex(tileRow, tileCol, lon, lat)
                    // An interrupt stops this tile after the current band, and because the flag is
                    // not cleared, each later tile also stops after its first band.
                    if (Thread.currentThread().isInterrupted) break
                }
                (vertexBuffers[bufferIndex] as Buffer).position(0)
                if (hasTexture) {
                    (texCoordBuffers!![bufferIndex] as Buffer).position(0)
                    if (hasNormals) (normalBuffers!![bufferIndex] as Buffer).position(0)
                }
                bufferIndex++
            }
        (indexBuffer as Buffer).position(0)
    }

    override fun toString() = "${GridPolyhedron::class.java.simpleName} / radius = $size, zoom = $normalMode"

    override fun buildGeometry(i: Int) {
        // Only zoom 0 has a single tile, so the id is stored just then; other zooms only log a
        // warning.
        if (normalMode == 0)
            tiles.first().textureId = i
        else {
            Log.w(
                TAG,
                "setTextureId called for invalid config: zoom = $normalMode"
            )
        }
    }

    private fun putVertex(bufferRow: Int, bufferCol: Int, lon: Int, lat: Int) {
        val index = bufferRow * tilesPerSide + bufferCol
        // The y and z components are written swapped, with baseRed, baseGreen and baseBlue added
        // as offsets; normals repeat the same swap without offsets.
        vertexBuffers[index].put(vertices[lon][lat][0] + baseRed)
        vertexBuffers[index].put(vertices[lon][lat][2] + baseGreen)
        vertexBuffers[index].put(vertices[lon][lat][1] + baseBlue)
        if (hasTexture) {
            // Texture coordinates restart at 0 at each tile's first step: lon 20 in tile row 1
            // with 16 steps per tile gives highlightScale * 4 / 16.
            texCoordBuffers!![index].put(
                highlightScale * (lon - bufferRow * lonStepsPerTile) / lonStepsPerTile
            )
            texCoordBuffers!![index].put(
                scale * (lat - bufferCol * latStepsPerTile) / latStepsPerTile
            )
            if (hasNormals) {
                normalBuffers!![index].put(vertices[lon][lat][0])
                normalBuffers!![index].put(vertices[lon][lat][2])
                normalBuffers!![index].put(vertices[lon][lat][1])
            }
        }
        if (index == 0) indexBuffer.put(vertexCursor++)
    }

    // Uploads pending bitmaps as textures and draws pending tiles; releases the others' textures
    override fun render(gl: GL10) {
        // Tiles no longer pending give back their texture, so render generates a fresh one if they
        // become pending again.
        tiles.forEach { tile ->
            if (tile.isPending) {
                // A texture id is generated once per tile and reused for later bitmaps; clearing
                // bitmap afterwards means each bitmap is uploaded only once.
                tile.bitmap?.let { bitmap ->
                    if (tile.textureId == null) {
                        val tmp = IntArray(1)
                        gl.glGenTextures(1, tmp, 0)
                        tile.textureId = tmp[0]
                    }
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, tile.textureId!!)
                    gl.glTexParameterf(
                        GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MIN_FILTER,
                        GL10.GL_LINEAR.toFloat()
                    )
                    gl.glTexParameterf(
                        GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MAG_FILTER,
                        GL10.GL_LINEAR.toFloat()
                    )
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, bitmap, 0)
                    tile.bitmap = null
                    System.gc()
                }
                // Pending tiles without a new bitmap are still drawn with their existing texture,
                // if they have one.
                tile.textureId?.let { draw(gl, tile.index, it) }
            } else if (tile.textureId != null) tile.releaseTexture(gl)
        }
    }

    interface TileListener

    open inner class PolyhedronTile(zoom: Int, row: Int, col: Int) :
        EquirectangularTile(zoom, row, col), Comparable<PolyhedronTile> {

        val index = row * tilesPerSide + col
        var textureId: Int? = null
        private var distance: Float = 0f
        var bitmap: Bitmap? = null
        var isPending = true

        override fun toString() = "$key${String.format(
            Locale.US, ", distance = %f (center lat/lon = %1.2f, %1.2f) ",
            distance, centerLat, centerLon
        )}"

        /**
         * The sign of the distance difference yields -1, 0 or 1, and 0 when either distance is
         * NaN.
         */
        override fun compareTo(other: PolyhedronTile): Int {
            return sign(this.distance - other.distance).toInt()
        }

        fun releaseTexture(gl: GL10) {
            textureId?.let { id ->
                if (debugOptions.enabled) Log.v(TAG, "tile.releaseTexture: $id")
                gl.glDeleteTextures(1, intArrayOf(id), 0)
            }
            // Cleared even when no texture existed, so render always treats the tile as needing a
            // new id.
            textureId = null
        }
    }

    class GridBuilder(size: Float, depth: Int) : Mesh.MeshBuilder<GridBuilder>(size, depth) {
        var zoom: Int = 0
        var listener: TileListener? = null

        override fun refresh(): GridBuilder {
            return this
        }

        fun build(): GridPolyhedron {
            return GridPolyhedron(this)
        }
    }

    companion object {
        private const val TAG = "GridPolyhedron"
        private val debugOptions = BaseApp.debugOptions
    }
}
