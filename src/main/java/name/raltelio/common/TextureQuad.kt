package name.raltelio.common

import android.graphics.Bitmap
import android.opengl.GLU
import android.opengl.GLUtils
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

private const val TAG = "ContentValues"

/**
Textured rectangle
*/
internal class TextureQuad(gl: GL10, image: Bitmap) {
    /** scale of this [TextureQuad] */
    @JvmField var size = 1f

    /** location of this [TextureQuad]'s center */
    @JvmField var position = floatArrayOf(0f, 0f, 0f)

    /** hash of the Bitmap used for this [TextureQuad]'s texture */
    val imageHash = image.hashCode()
    private var glError = 0

    /** buffer holding the vertices */
    private val vertexBuffer: FloatBuffer

    /** buffer holding the texture coordinates */
    private val texCoordBuffer: FloatBuffer

    /** buffer holding the indices */
    private val indexBuffer: ShortBuffer

    /** texture ID */
    val textureIds = IntArray(1)

    /** Generates a textured quad with the given image for a texture. */
    init {
        gl.glGenTextures(1, textureIds, 0)
        // The texture must be bound first, since the parameter and upload calls act on the
        // currently bound 2D texture.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0])
        // Only mip level 0 is uploaded, so the minification filter must not use mipmaps, or the
        // texture would be incomplete.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)

        //build our texture for openGL
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0)

        // check for errors
        while ({glError = gl.glGetError(); glError}() != 0) {
            // glGetError returns one flag per call, so the loop drains every pending error until
            // it returns 0.
            Log.w(TAG, "OpenGL error of $glError (${GLU.gluErrorString(glError)}) at end of messenger")
        }

        // initialise vertex buffer to send verticies to hardware
        var byteBuffer = ByteBuffer.allocateDirect(12 * java.lang.Float.SIZE / java.lang.Byte.SIZE)
        // Native order must be set before the float view is made, since the view keeps the order
        // it was created with. 12 floats are 4 vertices of 3 coordinates, 48 bytes.
        byteBuffer.order(ByteOrder.nativeOrder())
        vertexBuffer = byteBuffer.asFloatBuffer()

        // buffer to send texture coordinates to hardware
        byteBuffer = ByteBuffer.allocateDirect(8 * java.lang.Float.SIZE / java.lang.Byte.SIZE)
        byteBuffer.order(ByteOrder.nativeOrder())
        texCoordBuffer = byteBuffer.asFloatBuffer()

        // buffer to send indices to hardware
        byteBuffer = ByteBuffer.allocateDirect(4 * java.lang.Short.SIZE / java.lang.Byte.SIZE)
        byteBuffer.order(ByteOrder.nativeOrder())
        indexBuffer = byteBuffer.asShortBuffer()
    }

    /** Draws [TextureQuad] on display */
    fun draw(gl: GL10, angleA: Float, angleB: Float) {
        // Fills shared buffers and reads size and position, so concurrent draws must not
        // interleave their writes.
        synchronized(this) {
            val angleARad = Math.toRadians(angleA.toDouble())
            val angleBRad = Math.toRadians(angleB.toDouble())
            val sinA = sin(angleARad).toFloat()
            val cosA = cos(angleARad).toFloat()
            val sinB = sin(angleBRad).toFloat()
            val cosB = cos(angleBRad).toFloat()

            // calculate layout of vertices
            val rSize = size / 2.0
            // Half the diagonal. Size 2 gives rot ≈ 1.414, so at zero angles the corners sit at
            // ±1.414 and the side is size·√2 ≈ 2.83.
            val rot = hypot(rSize, rSize).toFloat()
            // Width vector (x, 0, z) turns about the Y axis by angleA. Height vector (ySinBxSinA,
            // yCosB, -ySinBxCosA) tilts by angleB and stays perpendicular to it, so the quad stays
            // square.
            val x = rot * cosA
            val ySinB = rot * sinB
            val ySinBxSinA = ySinB * sinA
            val yCosB = rot * cosB
            val z = rot * sinA
            val ySinBxCosA = ySinB * cosA

            // upload vertices
            vertexBuffer.rewind()
            // Order is right-top, right-bottom, left-top, left-bottom. At zero angles the first
            // strip triangle winds clockwise, matching glFrontFace(GL_CW).
            vertexBuffer.put(position[0] + x + ySinBxSinA)
            vertexBuffer.put(position[1] + yCosB)
            vertexBuffer.put(position[2] + z - ySinBxCosA)

            vertexBuffer.put(position[0] + x - ySinBxSinA)
            vertexBuffer.put(position[1] - yCosB)
            vertexBuffer.put(position[2] + z + ySinBxCosA)

            vertexBuffer.put(position[0] - x + ySinBxSinA)
            vertexBuffer.put(position[1] + yCosB)
            vertexBuffer.put(position[2] - z - ySinBxCosA)

            vertexBuffer.put(position[0] - x - ySinBxSinA)
            vertexBuffer.put(position[1] - yCosB)
            vertexBuffer.put(position[2] - z + ySinBxCosA)

            // GL reads from the buffer's current position, so it must be reset after filling.
            vertexBuffer.position(0)

            // upload texture coordinates
            texCoordBuffer.rewind()

            // t = 0 is the bitmap's top row, so each corner shows the matching corner of the
            // image.
            texCoordBuffer.put(1f)
            texCoordBuffer.put(0f)

            texCoordBuffer.put(1f)
            texCoordBuffer.put(1f)

            texCoordBuffer.put(0f)
            texCoordBuffer.put(0f)

            texCoordBuffer.put(0f)
            texCoordBuffer.put(1f)

            texCoordBuffer.position(0)

            // upload Indices
            indexBuffer.rewind()
            var index: Short = 0
            // Indices 0 to 3 in order. With GL_TRIANGLE_STRIP this draws triangles 0-1-2 and
            // 1-2-3.
            indexBuffer.put(index++)
            indexBuffer.put(index++) //one
            indexBuffer.put(index++) //two
            indexBuffer.put(index) //three

            indexBuffer.position(0)

            // clockwise winding is front-facing
            gl.glFrontFace(GL10.GL_CW)
            // bind texture
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0])

            //point to our buffers
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer)
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer)

            // draw the triangles:
            gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, indexBuffer)

            // check for errors
            while ({glError = gl.glGetError(); glError}() != 0) {
                Log.w(TAG, "OpenGL error of $glError (${GLU.gluErrorString(glError)}) at end of messenger")
            }
        }
    }
}
