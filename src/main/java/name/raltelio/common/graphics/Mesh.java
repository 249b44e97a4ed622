package name.raltelio.common.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * <p>
 * {@code Mesh}-derived classes define a mesh of points and support rendering it
 * with OpenGL ES.
 * </p><p>
 * To support multiple layers, {@link #allocateBuffers(int)} can be called with a number
 * of layers to allocate, and then each buffer set can be accessed directly.
 * </p><p>
 * Subclasses implement {@link #render(GL10)} and {@link #buildGeometry(int)};
 * {@link #draw(GL10, int, Integer)} draws one layer.
 * </p>
 */
public abstract class Mesh {

    /**
     * vertex buffers for each layer
     */
    public FloatBuffer[] vertexBuffers;

    /**
     * texture coordinate buffers for each layer; only filled when hasTexture is true
     */
    public FloatBuffer[] texCoordBuffers;

    /**
     * count of points; the buffers hold three vertices per point
     */
    public int pointCount;

    /* OpenGLES-specific declarations */

    /**
     * GL vertex index buffer
     **/
    public ShortBuffer indexBuffer;

    /**
     * normal buffers are used only while this is 0
     */
    public int normalMode = 0;

    /**
     * front face orientation
     **/
    // GL_CW = 0x0900; GL_CCW = 0x0901;
    public int frontFace = GL10.GL_CCW;
    /**
     * GL drawing mode
     */
    int drawMode = GL10.GL_TRIANGLE_STRIP;

    /**
     * twice the texture scale, when one other than 1 is given
     */
    float highlightScale = 1f;


    /**
     * texture scale
     */
    float scale = 1f;
    /**
     * if true, object will be drawn with a texture when one is given
     */
    final boolean hasTexture;
    /**
     * if true, normal buffers are allocated and used
     */
    boolean hasNormals = false;
    /**
     * Base colour channels copied from the builder; the untextured draw path uses red, green and
     * blue instead.
     */
    protected final float baseRed, baseGreen, baseBlue;

    /**
     * color used when drawing without a texture
     */
    private float red, green, blue;

    Mesh(MeshBuilder<?> builder) {
        red = 0.5f;
        green = blue = 1;
        size = builder.size;
        segments = builder.segments;
        baseRed = builder.red;
        baseGreen = builder.green;
        baseBlue = builder.blue;
        // A texture scale of zero or below turns off both texture and normals. Every other value
        // turns texture on.
        if (builder.textureScale <= 0)
            hasNormals = hasTexture = false;
        else {
            hasTexture = true;
            // Only a scale other than 1 changes highlightScale. For example, 0.5 gives 1.0, while
            // 1 leaves it at 1.
            if (builder.textureScale != 1f)
                highlightScale = builder.textureScale * 2f;
            scale = builder.textureScale;
            // The field initialiser has already set normalMode to 0, so this is true whenever a
            // texture is used.
            hasNormals = normalMode == 0;
        }
    }

    public abstract void render(GL10 gl);

    /**
     * pointCount must be set before this runs, because every buffer size is derived from it.
     */
    protected void allocateBuffers(int layers) {

        vertexBuffers = new FloatBuffer[layers];
        texCoordBuffers = new FloatBuffer[layers];
        if (hasNormals)
            normalBuffers = new FloatBuffer[layers];

        for (int l = 0; l < layers; l++) {
            // Three vertices per point with three floats each. For example, 100 points take
            // 100*3*3*4 = 3600 bytes, or 900 floats.
            ByteBuffer byteBuf = ByteBuffer.allocateDirect(
                    pointCount * 3 * 3 * Float.SIZE / Byte.SIZE);
            // GL reads direct buffers in native byte order, so each buffer must use it.
            byteBuf.order(ByteOrder.nativeOrder());
            vertexBuffers[l] = byteBuf.asFloatBuffer();

            if (hasTexture) {
                byteBuf = ByteBuffer.allocateDirect(
                        pointCount * 3 * 2 * Float.SIZE / Byte.SIZE);
                byteBuf.order(ByteOrder.nativeOrder());
                texCoordBuffers[l] = byteBuf.asFloatBuffer();

                // Normals are allocated only inside the texture branch. The constructor makes
                // hasNormals true only when hasTexture is true.
                if (hasNormals) {
                    byteBuf = ByteBuffer.allocateDirect(
                            pointCount * 3 * 3 * Float.SIZE / Byte.SIZE);
                    byteBuf.order(ByteOrder.nativeOrder());
                    normalBuffers[l] = byteBuf.asFloatBuffer();
                }

            }

        }

        /* and now the index buffer */
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(
                pointCount * 3 * Short.SIZE / Byte.SIZE);
        byteBuf.order(ByteOrder.nativeOrder());
        indexBuffer = byteBuf.asShortBuffer();
    }

    public abstract void buildGeometry(int layer);

    /**
     * Synchronized so a draw never overlaps other synchronized calls on this mesh.
     */
    protected synchronized void draw(GL10 gl, int layer, Integer glTextureId) {
        gl.glFrontFace(frontFace);

        // Three floats per vertex, tightly packed (stride 0), matching the allocation.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffers[layer]);

        if (hasNormals)
            gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffers[layer]);

        if (hasTexture && glTextureId != null) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureId);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffers[layer]);
            // Indices are unsigned shorts, so vertex indices must stay below 65536.
            gl.glDrawElements(drawMode, pointCount * 3, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        } else {
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glColor4f(red, green, blue, 1);
            gl.glDrawElements(drawMode, pointCount * 3, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        }
    }

    protected FloatBuffer[] normalBuffers;
    private final int segments;
    public final float size;

    public int getSegments() {
        return segments;
    }

    public static abstract class MeshBuilder<T extends MeshBuilder<T>> {
        protected float red = 0, green = 0, blue = 0;
        public final float size;
        public final int segments;
        private float textureScale = 1f;

        public MeshBuilder(float size, int segments) {
            this.size = size;
            this.segments = segments;
        }

        protected abstract T refresh();

        public T setTextureScale(float textureScale) {
            this.textureScale = textureScale;
            refresh();
            return (T) this;
        }

        /**
         * At least three values are required; fewer throw ArrayIndexOutOfBoundsException.
         */
        public T setColor(float... rgb) {
            red = rgb[0];
            green = rgb[1];
            blue = rgb[2];
            refresh();
            return (T) this;
        }
    }

}
