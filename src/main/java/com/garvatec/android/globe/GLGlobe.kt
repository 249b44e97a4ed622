/*
 * Draws a textured globe with OpenGL ES 1.x calls, using up to three sphere meshes (earthOverlay,
 * nightLightMap, reflectorMap) that pair with texture slots 0, 1 and 2. Map images are requested
 * in the background through MapRenderer specs. DrawingListener callbacks pass finished bitmaps to
 * setMap, which parks them in pendingMaps, and the next onDrawFrame on the GL thread uploads them
 * and marks the slot ready. onSurfaceCreated must run first to generate the texture names, then
 * onSurfaceChanged resets readiness when the GL object changes, and each onDrawFrame draws every
 * ready layer under its own light set. Progress and refresh notices go to the context, held
 * weakly, when it implements MapListener.
 */
package com.garvatec.android.globe

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.opengl.GLU
import android.opengl.GLUtils
import android.util.Log
import android.widget.Toast

import com.garvatec.android.AppResources
import com.garvatec.android.ClockHelper
import com.garvatec.android.map.MapDrawingListener
import com.garvatec.android.map.MapListener
import com.garvatec.android.map.MapGraphics
import com.garvatec.android.map.MapRenderer

import name.raltelio.common.BaseApp
import name.raltelio.common.BitmapUtils
import name.raltelio.common.GlUtils
import name.raltelio.common.ResourcePrefs
import name.raltelio.common.graphics.GridPolyhedron

import org.greenrobot.eventbus.EventBus

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import javax.microedition.khronos.opengles.GL10
import javax.microedition.khronos.opengles.GL11

import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * With multiMap true, three specs feed three layered meshes; with it false, one spec feeds only
 * the surface mesh, and partial images are shown as they arrive.
 */
@SuppressLint("ShowToast")
class GLGlobe(context: Context, private val multiMap: Boolean) {
    /**
     * Posted on the default EventBus after every setMap call, including calls where the bitmap was
     * not kept; it carries no data.
     */
    class ImageReadyEvent

    /**
     * Counts completed requests in the current load round, while totalImages counts the requests
     * started; loadImagery resets both, and DrawingListener compares them to decide when loading
     * has finished.
     */
    private var imageIndex = 0
    private var totalImages = 0
    /**
     * aspectRatio and frustumScale are set in onSurfaceChanged and read only by the fixed-pipeline
     * projection in onDrawFrame.
     */
    private var aspectRatio = 0f
    private var frustumScale = 0f
    private var showOutline = false
    private var useFixedPipeline = false
    private var sunLighting = false
    private var sunVisible = false
    private var hasNightLayer = false
    /**
     * The last GL object seen by onSurfaceChanged; a different object means the old textures
     * cannot be reused.
     */
    private var glSurface: GL10? = null
    /**
     * Meshes may stay null for the first frames because init builds earthOverlay and reflectorMap
     * on a background coroutine, so every use goes through ?. or a null check.
     */
    private var earthOverlay: GridPolyhedron? = null
    private var nightLightMap: GridPolyhedron? = null
    private var reflectorMap: GridPolyhedron? = null

    private var toast: Toast? = null
    /**
     * loadProgress adds up the retries of finished images and totalProgress adds up the
     * stepMinutes of requested maps; their ratio is the reported fraction.
     */
    private var loadProgress = 0f
    private var totalProgress = 100f
    /**
     * While true, non-negative progress is sent to onZoom; onPendingNamesEmpty clears it so later
     * notices go to onRefresh, and clearMap sets it again.
     */
    private var dirty = true
    /**
     * The fourth component of 1 makes this a positional light in OpenGL, placed 100 units along +z
     * by default.
     */
    var sunPosition = floatArrayOf(0f, 0f, 100f, 1f)
    var moonPosition = floatArrayOf(0f, 0f, 100f, 1f)
    /**
     * Keyed by map id, like mapSpecs; loadImagery puts in a new listener for each request it
     * starts.
     */
    val listeners = ConcurrentHashMap<Int, MapDrawingListener>()
    private val mapSpecs = ConcurrentHashMap<Int, MapRenderer>()
    private val sunSpecularColor: FloatArray
    private val moonSpecularColor: FloatArray
    /**
     * Components above 1 push the diffuse term past the texture colour; it is used only for the
     * reflector layer.
     */
    private val warmLightColor = floatArrayOf(4f, 3.5f, 3f, 1f) // warm looking
    /**
     * Replaced by setAmbientBrightness; applyMap raises it to 1 once the surface texture is
     * uploaded.
     */
    private var ambientLight = floatArrayOf(0.4f, 0.4f, 0.4f, 1f) // low ambience by default
    private var showLights = true
    private val resources: Resources
    private val preferences: ResourcePrefs
    /**
     * pendingMaps, textureIds and textureReady are parallel arrays indexed by map id 0 to 2: the
     * bitmap waiting for the GL thread, the GL texture name, and whether that texture has been
     * uploaded.
     */
    private val pendingMaps = arrayOfNulls<Bitmap>(3)
    private val textureIds = IntArray(3)
    private val textureReady = booleanArrayOf(false, false, false)
    /**
     * Held weakly so the globe does not keep the context alive; it stays null when the context is
     * not a MapListener.
     */
    private var callbackRef: WeakReference<MapListener?>? = null

    /**
     * Synchronized with clearMap and setMap on this instance, so a round's counters are not reset
     * while a bitmap is being stored.
     */
    @Synchronized
    fun loadImagery() {
        if (debugConfig.enabled) {
            Log.d(TAG, "loadImagery")
        }
        loadProgress = 0f
        totalProgress = 0f
        imageIndex = 0
        totalImages = 0
        for (id in mapSpecs.keys) {
            val mapSpec = mapSpecs[id] ?: continue
            // Because && binds tighter than ||, map 1 is wanted only when hasNightLayer and
            // showLights both hold, and any map needs a non-zero layer mask.
            val wanted = (id != 1 || hasNightLayer && showLights) && mapSpec.layers != 0
            val listener: MapDrawingListener? = listeners[id]
            val result = listener?.result
            // A map is skipped only when its texture is uploaded and the listener's last result
            // succeeded and is no older than the spec's interval; if elapsedMillis exceeds
            // interval, the map is fetched again even though it is drawn.
            val haveImage = textureReady[id] && listener != null && result != null && result.success && result.elapsedMillis() <= mapSpec.interval
            if (wanted && !haveImage) {
                totalImages += 1
                // Each started map adds its stepMinutes to the progress denominator; for example,
                // two maps with stepMinutes 6 give totalProgress 12.
                totalProgress += mapSpec.stepMinutes.toFloat()
                val newListener = DrawingListener(mapSpec, id)
                listeners[id] = newListener
                // The request runs on the Default dispatcher, so listener callbacks arrive off the
                // GL thread; this is why GL work waits for onDrawFrame.
                CoroutineScope(Dispatchers.Default).launch {
                    MapGraphics.requestMap(mapSpec, newListener)
                }

            }
        }
    }

    /**
     * Refreshes each spec and, when its layers changed, clears that slot's readiness so
     * loadImagery fetches the map again.
     */
    fun updateLayers() {
        var id = 0
        // Bounded by mapSpecs.size, so in single-map mode only id 0 is visited.
        while (id < mapSpecs.size) {
            val mapSpec = mapSpecs[id]
            if (mapSpec != null && mapSpec.refreshLayers(true)) {
                textureReady[id] = false
            }
            mapSpecs[id]?.refresh()
            id++
        }
        // Only in multi-map mode are the night, sun and lights flags taken from the layer bits of
        // specs 0 and 1.
        if (multiMap) {
            val mapSpec1 = mapSpecs[1]
            hasNightLayer = mapSpec1 != null && mapSpec1.hasLayer(16)
            val mapSpec0 = mapSpecs[0]
            sunVisible = mapSpec0 != null && mapSpec0.hasLayer(64)
            // Sun specular lighting needs the sun layer and the globe_sun preference, which falls
            // back to the resource default.
            sunLighting = sunVisible &&
                    preferences.getBooleanOrResource("globe_sun", AppResources.BooleanIds.pref_globe_sun_default)
            showLights = (hasNightLayer &&
                    mapSpecs[1] != null &&
                    mapSpecs[1]!!.hasLayer(32))
            if (showLights) {
                // Without the sun, the night mesh sits at radius 1.001 just outside the radius-1
                // surface; with the sun it stays at 1, and onDrawFrame shifts it along
                // moonPosition instead.
                val radius = if (sunVisible) 1f else 1.001f
                // The mesh is rebuilt only when its radius changes; a null mesh compares unequal,
                // so it is built the first time.
                if (nightLightMap?.size != radius) {
                    nightLightMap = null
                    // The old mesh is dropped and a collection requested before the new one is
                    // built, so the two are not held at once.
                    System.gc()
                    try {
                        nightLightMap = GridPolyhedron.GridBuilder(radius, 6).build()
                    } catch (e: OutOfMemoryError) {
                        nightLightMap = GridPolyhedron.GridBuilder(radius, 5).build()
                    }
                }
            } else {
                nightLightMap = null
            }
        }
        // Always ends with a load pass, so changed or stale maps are requested at once.
        loadImagery()
    }

    /* Stop loading images. */
    fun stopLoading() {
        if (debugConfig.enabled) {
            Log.d(TAG, "stopLoading")
        }
        for (listener in listeners.values) {
            listener.release(true)
        }
        listeners.clear()
    }

    /**
     * True only after applyMap has uploaded map 0 on the GL thread.
     */
    val isEarthReady: Boolean
        get() = textureReady[0]

    /**
     * Must run on the GL thread before any frame: it generates the three texture names that
     * applyMap and onDrawFrame rely on.
     */
    fun onSurfaceCreated(gl: GL10) {
        if (debugConfig.enabled) {
            Log.d(TAG, "onSurfaceCreated, gl = $gl")
        }
        gl.glClearColor(0f, 0f, 0f, 0f)
        if (useFixedPipeline) {
            // Enable face culling.
            gl.glEnable(GL10.GL_CULL_FACE)
            gl.glEnable(GL10.GL_TEXTURE_2D)
            gl.glEnable(GL10.GL_DEPTH_TEST)
            gl.glDisable(GL10.GL_DITHER)
            gl.glEnable(GL10.GL_BLEND)
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST)
            gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST)
            gl.glShadeModel(GL10.GL_SMOOTH)
            updateLayers()
        }
        // Enable the vertex, normal, and texture coordinates state
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY)
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
        // Fills textureIds with new names; applyMap treats a zero name as not yet generated.
        gl.glGenTextures(textureIds.size, textureIds, 0)
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0])
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
        // Slot 0 gets a placeholder at once, either the outline image or a 1x1 black pixel, so the
        // surface texture is defined before any map arrives.
        if (showOutline) {
            val outline = BitmapFactory.decodeResource(resources, AppResources.DrawableIds.outline_e_1024_512)
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, outline, 0)
        } else {
            val bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.BLACK)
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0)
        }
        // Mipmap generation is requested only when the GL object also implements GL11.
        if (gl is GL11) {
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, 1)
            // glGetError returns one flag per call, so the loop drains every pending error until
            // GL_NO_ERROR.
            var error = gl.glGetError()
            while (error != GL10.GL_NO_ERROR) {
                Log.w(TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) + ") after creating new textures")
                error = gl.glGetError()
            }
        }
    }

    /**
     * Grey of equal components with alpha 1; onDrawFrame uses it as a material colour, so 1 leaves
     * the texture at full brightness.
     */
    fun setAmbientBrightness(f: Float) {
        ambientLight = floatArrayOf(f, f, f, 1f)
    }

    fun setOutlineEnabled(use: Boolean) {
        showOutline = use
    }

    /*
     * Clear maps
     */
    @Synchronized
    fun clearMap() {
        if (debugConfig.enabled) {
            Log.d(TAG, "clearMap")
        }
        for (listener in listeners.values) {
            listener.release(true)
        }
        for (i in pendingMaps.indices) {
            pendingMaps[i] = null
        }
        for (i in textureReady.indices) {
            textureReady[i] = false
        }
        dirty = true
    }

    @Synchronized
    private fun setMap(newMapImage: Bitmap?, index: Int) {
        if (debugConfig.enabled) {
            Log.d(TAG, "setMap, newMapImage=$newMapImage")
        }
        if (totalImages != 0) {
            if (BitmapUtils.isUsable(newMapImage)) {
                pendingMaps[index] = newMapImage
            }
        }
        EventBus.getDefault().post(ImageReadyEvent())
    }

    /**
     * Runs on the GL thread from onDrawFrame and handles every slot in one call. A slot is
     * uploaded only when its name exists, its bitmap is usable and its mesh is built; otherwise
     * the bitmap stays pending for the next frame.
     */
    private fun applyMap(gl: GL10) {
        if (textureIds[0] != 0 && BitmapUtils.isUsable(pendingMaps[0]) && earthOverlay != null) {
            if (debugConfig.enabled) {
                Log.d(TAG, "applyMap running: surface")
            }
            // After deletion, binding the same name creates a fresh texture object under it, so
            // textureIds stays valid without regenerating names.
            GlUtils.deleteTextureIds(gl, intArrayOf(textureIds[0]))
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0])
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
            var error = gl.glGetError()
            while (error != GL10.GL_NO_ERROR) {
                Log.w(TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) + ") after creating new textures")
                error = gl.glGetError()
            }
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pendingMaps[0], 0)
            // Full ambient brightness once the real surface map replaces the placeholder.
            setAmbientBrightness(1f)
            pendingMaps[0] = null
            textureReady[0] = true
        }
        if (multiMap) {
            if (textureIds[1] != 0 && BitmapUtils.isUsable(pendingMaps[1]) && nightLightMap != null) {
                if (debugConfig.enabled) {
                    Log.d(TAG, "applyMap running: lights")
                }
                GlUtils.deleteTextureIds(gl, intArrayOf(textureIds[1]))
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1])
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
                var error = gl.glGetError()
                while (error != GL10.GL_NO_ERROR) {
                    Log.w(TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) + ") after creating new textures")
                    error = gl.glGetError()
                }
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pendingMaps[1], 0)
                pendingMaps[1] = null
                textureReady[1] = true
            }
            if (textureIds[2] != 0 && BitmapUtils.isUsable(pendingMaps[2]) && reflectorMap != null) {
                if (debugConfig.enabled) {
                    Log.d(TAG, "applyMap running: reflector")
                }
                GlUtils.deleteTextureIds(gl, intArrayOf(textureIds[2]))
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[2])
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
                var error = gl.glGetError()
                while (error != GL10.GL_NO_ERROR) {
                    Log.w(TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) + ") after creating new textures")
                    error = gl.glGetError()
                }
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pendingMaps[2], 0)
                pendingMaps[2] = null
                textureReady[2] = true
            }
        }
    }

    /**
     * Example: 1080x1920 gives aspectRatio 0.5625.
     */
    fun onSurfaceChanged(gl: GL10, w: Int, h: Int) {
        gl.glViewport(0, 0, w, h)
        frustumScale = 0.3f
        aspectRatio = w.toFloat() / h.toFloat()
        // The same GL object means the textures survived; otherwise every slot is marked unready,
        // and a load starts if no listeners exist, which happens only before the first load or
        // after stopLoading.
        if (gl == glSurface) {
            if (debugConfig.enabled) {
                Log.d(TAG, "onSurfaceChanged, reusing surface textures")
            }
        } else {
            if (debugConfig.enabled) {
                Log.i(TAG, "onSurfaceChanged, need to create new surface textures. gl = $gl")
            }
            var id = 0
            while (id < textureReady.size) {
                textureReady[id] = false
                id++
            }
            if (!useFixedPipeline && listeners.isEmpty()) {
                loadImagery()
            }
            glSurface = gl
        }
    }

    fun onDrawFrame(gl: GL10) {
        /* Apply new textures, if new images are available. */
        for (i in pendingMaps.indices) {
            // One applyMap call handles all slots, so the loop stops at the first pending bitmap.
            if (pendingMaps[i] != null) {
                applyMap(gl)
                break
            }
        }
        // MODULATE multiplies the texture by the lit colour, which is why the material and light
        // settings below change how bright each layer looks.
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE)
        if (useFixedPipeline) {
            // Clear depth buffer
            gl.glClear(GL10.GL_DEPTH_BUFFER_BIT)

            // Switch to the projection matrix
            gl.glMatrixMode(GL10.GL_PROJECTION)

            // Clear projection matrix
            gl.glLoadIdentity()

            // With frustumScale 0.3 the half-width at the near plane 1.25 is 0.375, and with
            // aspect 0.5625 the half-height is about 0.667.
            val frouslen = frustumScale * 1.25f
            gl.glFrustumf(-frouslen, frouslen, -frouslen / aspectRatio, frouslen / aspectRatio, 1.25f, 1100f)

            // Switch to the model matrix
            gl.glMatrixMode(GL10.GL_MODELVIEW)

            // Clear model matrix
            gl.glLoadIdentity()

            // Translate 5 units along the Z axis.
            gl.glTranslatef(0.0f, 0.0f, 5.0f)
        }

        gl.glEnable(GL10.GL_LIGHTING)
        gl.glEnable(GL10.GL_TEXTURE_2D)
        // The TEXTURE matrix stays current, so the night layer switches to MODELVIEW for its
        // offset and switches back afterwards.
        gl.glMatrixMode(GL10.GL_TEXTURE)
        if (multiMap) {
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, sunPosition, 0)
            // The surface is drawn once its texture is uploaded, or at once when the outline
            // placeholder is in use.
            if (showOutline || textureReady[0]) {
                gl.glEnable(GL10.GL_LIGHT1)
                // LIGHT1 gives white ambient light; the material ambient then sets the brightness
                // of the unlit side: 0.1 with a night layer or with no sun, and ambientLight with
                // the sun but no night layer.
                gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, whiteColor, 0)
                if (hasNightLayer) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ambientColor, 0)
                    if (sunVisible) {
                        gl.glEnable(GL10.GL_LIGHT0)
                        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightColor, 0)
                        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, ambientLight, 0)
                    }
                } else if (sunVisible) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ambientLight, 0)
                } else {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ambientColor, 0)
                }

                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, noColor, 0)
                gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 0f)
                earthOverlay?.let {
                    it.buildGeometry(textureIds[0])
                    it.render(gl)
                }
                // Lights are switched off after each layer, so the next layer starts from only the
                // lights it enables.
                gl.glDisable(GL10.GL_LIGHT0)
                gl.glDisable(GL10.GL_LIGHT1)
            }

            // Night lights need both showLights and an uploaded texture 1.
            if (showLights && textureReady[1]) {
                gl.glEnable(GL10.GL_LIGHT3)
                if (sunVisible) {
                    gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_POSITION, moonPosition, 0)
                    // Both branches give LIGHT3 the same diffuse colour; BaseApp.isArcDevice only
                    // changes which material colour it lights.
                    if (BaseApp.isArcDevice) {
                        gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_DIFFUSE, moonSpecularColor, 0)
                        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT_AND_DIFFUSE, ambientLight, 0)
                    } else {
                        gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_DIFFUSE, moonSpecularColor, 0)
                        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, whiteColor, 0)
                    }
                } else {
                    gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_AMBIENT, whiteColor, 0)
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, whiteColor, 0)
                }
                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, noColor, 0)
                gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 0f)
                nightLightMap?.buildGeometry(textureIds[1])
                if (sunVisible) {
                    gl.glMatrixMode(GL10.GL_MODELVIEW)
                    // The offset is moonPosition scaled by 1.25e-6; for example (0, 0, 100) moves
                    // the mesh 0.000125 along z. The opposite translate after render restores the
                    // matrix without a push or pop.
                    gl.glTranslatef(moonPosition[0] * 1.25e-06f, moonPosition[1] * 1.25e-06f, moonPosition[2] * 1.25e-06f)
                    nightLightMap?.render(gl)
                    gl.glTranslatef(moonPosition[0] * -1.25e-06f, moonPosition[1] * -1.25e-06f, moonPosition[2] * -1.25e-06f)
                    gl.glMatrixMode(GL10.GL_TEXTURE)
                } else {
                    nightLightMap?.render(gl)
                }
                gl.glDisable(GL10.GL_LIGHT3)
            }

            // The reflector is drawn whenever texture 2 is ready, on a mesh of radius 1.0035 above
            // the others.
            if (textureReady[2]) {
                gl.glEnable(GL10.GL_LIGHT1)
                gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, whiteColor, 0)
                if (hasNightLayer) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ambientColor, 0)
                    if (sunVisible) {
                        gl.glEnable(GL10.GL_LIGHT0)
                        // Warm diffuse light is used only when spec 2 has layer bit 256.
                        if (mapSpecs[2] != null && mapSpecs[2]!!.hasLayer(256)) {
                            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, warmLightColor, 0)
                        } else {
                            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightColor, 0)
                        }
                        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, ambientLight, 0)
                    } else {
                        gl.glDisable(GL10.GL_LIGHT0)
                    }
                } else if (sunVisible) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ambientLight, 0)
                    gl.glDisable(GL10.GL_LIGHT0)
                } else {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ambientColor, 0)
                    gl.glDisable(GL10.GL_LIGHT0)
                }
                // LIGHT2 adds a specular highlight at the sun position; shininess 128 is the top
                // of the range OpenGL ES 1.x accepts.
                if (sunLighting) {
                    gl.glEnable(GL10.GL_LIGHT2)
                    gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_POSITION, sunPosition, 0)
                    gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_SPECULAR, sunSpecularColor, 0)
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, whiteColor, 0)
                    gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 128f)
                }
                reflectorMap?.let {
                    it.buildGeometry(textureIds[2])
                    it.render(gl)
                }
                // All three lights are cleared here so the next frame's surface pass starts
                // without them.
                gl.glDisable(GL10.GL_LIGHT0)
                gl.glDisable(GL10.GL_LIGHT1)
                gl.glDisable(GL10.GL_LIGHT2)
            }
        } else {
            // In single-map mode lighting is off, so the texture appears unshaded.
            if (textureReady[0]) {
                gl.glDisable(GL10.GL_LIGHTING)
                earthOverlay?.let {
                    it.buildGeometry(textureIds[0])
                    it.render(gl)
                }
            }
        }
        // Lighting is left off for anything drawn after the globe.
        gl.glDisable(GL10.GL_LIGHT0)
        gl.glDisable(GL10.GL_LIGHT1)
        gl.glDisable(GL10.GL_LIGHTING)
    }

    /**
     * One instance serves one map request and writes into GLGlobe's counters and pending bitmaps
     * as an inner class; its init passes !multiMap to setActive.
     */
    inner class DrawingListener(private val mapSpec: MapRenderer, private var index: Int) :
        MapDrawingListener() {
        override fun release(byFragment: Boolean) {
            // Sends -1 first, so the callback hears that this request ended before the base
            // release runs.
            dispatchProgress(-1f, 0)
            super.release(byFragment)
        }

        override fun onDrawingComplete() {
            if (debugConfig.enabled) {
                Log.d(TAG, "DrawingListener.onCompletion, thisImage = $imageIndex, totalImages = $totalImages")
            }
            // The toast is created only for Activity contexts, so for other contexts toast is null
            // and nothing is shown.
            if (isPaused()) {
                CoroutineScope(Dispatchers.Main).launch {
                    toast?.show()
                }
            }
            if (result.success && !released) {
                val image = result.bitmap
                setMap(image, index)
            }
            // The last completion sends -1; earlier ones report the done fraction, for example 1
            // of 3 gives 0.333, and add their retries to loadProgress.
            imageIndex++
            if (imageIndex >= totalImages) {
                dispatchProgress(-1f, 0)
            } else {
                loadProgress += result.retries.toFloat()
                dispatchProgress(imageIndex.toFloat() / totalImages.toFloat(), 0)
            }
        }

        /**
         * Reports (loadProgress + current retries) / totalProgress capped at 1; for example 2 + 1
         * over 12 gives 0.25.
         */
        override fun onProgressUpdate() {
            if (debugConfig.enabled) {
                Log.d(TAG, "DrawingListener.onProgress, progress = " + (loadProgress + result.retries) / totalProgress)
            }
            if (!released) {
                if (imageIndex < totalImages) {
                    dispatchProgress(
                        min(1f, (loadProgress + result.retries) / totalProgress),
                        result.messageId
                    )
                }

                // In single-map mode, show partial images as they arrive.
                if (BitmapUtils.isUsable(result.bitmap)) {
                    // Only in single-map mode are partial bitmaps passed on, so a multi-map layer
                    // changes only when complete.
                    if (!multiMap) {
                        val image = result.bitmap
                        setMap(image, index)
                    }
                }
                if (result.messageId > 0 && debugConfig.enabled) {
                    Log.d(TAG, "onProgress: " + BaseApp.instance.getString(result.messageId))
                }
            }
        }

        @Synchronized
        override fun onPendingNamesEmpty() {
            if (debugConfig.enabled) {
                Log.d(TAG, "DrawingListener.restart")
            }
            super.release(true)
            released = false
            dirty = false
            mapSpec.clearCache()
            MapGraphics.requestMap(mapSpec, this)
        }

        /**
         * Does nothing once the callback has been collected. While dirty, a non-negative progress
         * reaches onZoom only with a message or after the last image; otherwise onRefresh fires
         * only when every image is done, so a -1 while dirty also lands there.
         */
        fun dispatchProgress(progress: Float, messageId: Int) {
            val callback = callbackRef?.get()
            if (callback != null) {
                if (dirty && progress >= 0) {
                    if (messageId != 0 || imageIndex >= totalImages) {
                        callback.onZoom(progress, messageId)
                    }
                } else if (imageIndex >= totalImages) {
                    callback.onRefresh()
                }
            }
        }

        init {
            setActive(!multiMap)
        }
    }

    companion object colors {
        private val TAG = GLGlobe::class.java.simpleName
        private val debugConfig = BaseApp.logState
        /**
         * The light colour built from this goes above 1, brightening lit areas beyond the texture;
         * devices where BaseApp.isArcDevice holds get half the value.
         */
        private val lightIntensity = if (BaseApp.isArcDevice) 1.5f else 3f
        val noColor = floatArrayOf(0f, 0f, 0f, 0f)
        val whiteColor = floatArrayOf(1f, 1f, 1f, 1f)
        private val lightColor = floatArrayOf(lightIntensity, lightIntensity, lightIntensity, 1f) // bright sun
        private val ambientColor = floatArrayOf(0.1f, 0.1f, 0.1f, 1f) // low ambience
    }

    init {
        // Only a context that implements MapListener gets progress notices.
        if (context is MapListener) {
            callbackRef = WeakReference(context)
        }
        // Mesh building runs off the constructing thread, so applyMap and onDrawFrame may see null
        // meshes for a while.
        CoroutineScope(Dispatchers.Default).launch {
            earthOverlay = GridPolyhedron.GridBuilder(1f, 6).build()
            if (multiMap) {
                reflectorMap = GridPolyhedron.GridBuilder(1.0035f, 5).build()
            }
        }
        resources = context.resources
        preferences = ResourcePrefs(context)
        setMapSpecs(context)
        // The colour pairs depend on BaseApp.isArcDevice; both sun specular colours have alpha 0.
        if (BaseApp.isArcDevice) {
            sunSpecularColor = floatArrayOf(2f, 2f, 2f, 0f)
            moonSpecularColor = floatArrayOf(0.2f, 0.2f, 0.2f, 1f)
        } else {
            sunSpecularColor = floatArrayOf(4f, 4f, 4f, 0f)
            moonSpecularColor = floatArrayOf(128f, 128f, 128f, 1f)
        }
    }

    /**
     * Builds one spec per map id with an equirectangular size of maxwidth by maxwidth / 2.
     * Activity contexts also get the failure toast, created on the main thread, and pass outFlags
     * 5 instead of 4.
     */
    private fun setMapSpecs(context: Context) {
        val maxwidth = ClockHelper.getMaxEquirectWidth(context)
        val outFlags: Int
        if (context is Activity) {
            CoroutineScope(Dispatchers.Main).launch {
                toast = Toast.makeText(
                    context,
                    AppResources.StringIds.download_failed,
                    Toast.LENGTH_LONG
                )
            }
            outFlags = 5
        } else {
            outFlags = 4
        }
        // A local ResourcePrefs shadows the field of the same name, since that field may not be
        // assigned yet at this point in init.
        val preferences = ResourcePrefs(context)
        if (multiMap) {
            for (id in 0..2) {
                // 2 to the power id gives 1, 2 and 4 for ids 0, 1 and 2; all three specs get the
                // same layer mask 150.
                val sampleSize = 2.0.pow(id.toDouble()).toInt()
                val mapSpec = MapRenderer(
                    context,
                    preferences,
                    2,
                    sampleSize,
                    maxwidth,
                    maxwidth / 2,
                    outFlags
                )
                // layer bitmask
                mapSpec.layers = 150
                mapSpecs[id] = mapSpec
            }
        } else {
            // Single-map mode creates only id 0, with 7 as the fourth argument and layer mask 208.
            val mapSpec = MapRenderer(
                context,
                preferences,
                2,
                7,
                maxwidth,
                maxwidth / 2,
                outFlags
            )
            // layer bitmask
            mapSpec.layers = 208
            mapSpecs[0] = mapSpec
        }
    }
}
