/*
 * Drives the globe screen that GlobeActivity opens in globe mode. It covers the GL view and its
 * renderer, centring on the subsolar point and the layers popup. It also covers the earth mesh
 * geometry, taps on clock markers, the rotation sensor and fling spin. RecordingGl is a dynamic
 * proxy implementing GL10 and GL11, and drawFrame calls the renderer's surface and frame callbacks
 * on the test thread in the order a GL thread would. State not exposed as public API, such as
 * foregroundUi, glView, the renderer's globe and the spin thread, is read by reflection through
 * field. start waits with settle until the view has a height and the renderer a baseline.
 */
package com.garvatec.android.globe

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import com.garvatec.android.AppTestRunner
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.settle
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.poly.FixedZone
import com.garvatec.android.poly.UserDatabase
import name.raltelio.common.Utility
import name.raltelio.common.astro.Astronomy
import name.raltelio.common.geo.NamedPlace
import name.raltelio.common.graphics.GridPolyhedron
import name.raltelio.common.graphics.Mesh
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSensor
import java.lang.reflect.Proxy
import java.nio.FloatBuffer
import java.nio.IntBuffer
import javax.microedition.khronos.opengles.GL10
import javax.microedition.khronos.opengles.GL11

/**
 * The globe as the main screen starts it. There is no GL driver under Robolectric: the renderer
 * is driven by hand through a GL that records its calls.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
class GlobeFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Id of a clock a test saved; clearClock deletes it after the test so later tests do not see
     * it.
     */
    private var clockId: Int? = null

    /** The clock database and the selection outlive the test's Application. */
    @After
    fun clearClock() {
        // Runs only when a test stored a clock id.
        clockId?.let { UserDatabase.getInstance(app).deleteZone(it) }
    }

    /** A GL that hands out texture names, reports no errors and a 2048 px texture limit. */
    private class RecordingGl {
        /**
         * Name of every GL method called, in call order, repeats included.
         */
        val calls = mutableListOf<String>()
        private var nextId = 1
        /**
         * Every call is recorded by name. glGenTextures writes args[0] increasing ids into the
         * array args[1], starting at offset args[2]; glGetIntegerv writes 2048 into index 0 of an
         * IntBuffer argument. Worked: two textures requested at offset 0 get ids 1 and 2, and the
         * next request starts at 3.
         */
        val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java, GL11::class.java)) { _, method, args ->
            calls += method.name
            when (method.name) {
                "glGenTextures" -> (args[1] as IntArray).let { ids -> for (i in 0 until args[0] as Int) ids[args[2] as Int + i] = nextId++ }
                "glGetIntegerv" -> (args[1] as? IntBuffer)?.put(0, 2048)
            }
            // Methods returning int or boolean get 0 or false, since a null could not be unboxed
            // into a primitive return. All other methods get null.
            when (method.returnType) {
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        } as GL10
    }

    /**
     * Every test starts from globe_auto_rotation false. Callers add further keys and commit before
     * starting the activity.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("globe_auto_rotation", false)

    private fun build(): ActivityController<GlobeActivity> = Robolectric.buildActivity(GlobeActivity::class.java,
        Intent("com.garvatec.android.license.action.GLOBE_MODE"))

    private fun start(controller: ActivityController<GlobeActivity> = build()): GlobeFragment {
        val fragment = controller.setup().get().supportFragmentManager.findFragmentById(R.id.main_fragment) as GlobeFragment
        // Waits until the GL view is laid out with a non-zero height and the renderer's xBaseline
        // differs from −1. drawFrame sizes the surface from that view, and the touch coordinates
        // depend on its layout.
        settle("globe") { glView(fragment)?.height ?: 0 > 0 && ui(fragment)?.renderer?.xBaseline != -1f }
        return fragment
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(owner: Class<*>, name: String) = owner.getDeclaredField(name).run { isAccessible = true; get(this@field) } as T
    private fun ui(f: GlobeFragment) = f.field<GlobeFragment.ForegroundUi?>(GlobeFragment::class.java, "foregroundUi")
    private fun glView(f: GlobeFragment) = f.field<GLSurfaceView?>(GlobeFragment::class.java, "glView")

    /** One frame as the GL thread draws it: surface created and sized, then drawn. */
    private fun drawFrame(f: GlobeFragment, gl: RecordingGl = RecordingGl()): RecordingGl {
        val renderer = ui(f)!!.renderer
        renderer.onSurfaceCreated(gl.gl, null)
        // Width and height come from the laid-out GLSurfaceView, so the renderer is sized like the
        // view that receives the touches.
        renderer.onSurfaceChanged(gl.gl, glView(f)!!.width, glView(f)!!.height)
        renderer.onDrawFrame(gl.gl)
        return gl
    }

    /**
     * Builds a touch event at the given uptime, with downTime 0, and dispatches it to the GL view.
     */
    private fun touch(f: GlobeFragment, action: Int, x: Float, y: Float, time: Long) =
        MotionEvent.obtain(0, time, action, x, y, 0).also { glView(f)!!.dispatchTouchEvent(it) }

    @Test
    fun globeStartsItsGlViewWhoseRendererDrawsTheEarth() {
        prefs().commit()
        val fragment = start()
        val view = glView(fragment)!!
        assertSame(fragment.requireView().findViewById<ViewGroup>(R.id.globe_container), view.parent)
        // The renderer set on the GLSurfaceView, read from its mRenderer field, must be the very
        // object the fragment's UI holds.
        assertSame(ui(fragment)!!.renderer, view.field<GLSurfaceView.Renderer>(GLSurfaceView::class.java, "mRenderer"))

        // The earth mesh is built off the main thread; once it is there a frame draws it.
        val globe = ui(fragment)!!.renderer.field<GLGlobe>(GlobeRenderer::class.java, "globe")
        settle("globe") { globe.field<Any?>(GLGlobe::class.java, "earthOverlay") != null }
        val gl = drawFrame(fragment)
        assertTrue(gl.calls.containsAll(listOf("glGenTextures", "glFrustumf", "glBindTexture", "glDrawElements")))
        // The 2048 limit RecordingGl reports through glGetIntegerv must end up in
        // GlobeRenderer.maxTextureSize, read through the class rather than an instance.
        assertEquals(2048, GlobeRenderer.maxTextureSize)
    }

    @Test
    fun globeCentredOnTheSunFacesTheSubsolarPoint() {
        // June solstice 2024-06-20 20:51 UTC: the Sun stands over 23.44° N, 132.4° W.
        ClockHelper.setTimeOverride(DateTime(2024, 6, 20, 20, 51, Astronomy.TIME_ZONE).millis)
        prefs().putString("globe_center", "sun").commit()
        // As the settings page leaves it after a centre choice: no saved view to return to.
        GlobeFragment.lastLocation = null
        val renderer = ui(start())!!.renderer
        // Worked: the subsolar longitude 132.4° W appears as xBaseline 132.4 and the latitude
        // 23.44° N as yBaseline 23.44, each within half a degree.
        assertEquals(132.4f, renderer.xBaseline, 0.5f)
        assertEquals(23.44f, renderer.yBaseline, 0.5f)
    }

    @Test
    fun layersPopupTogglesAGlobeLayer() {
        // Clouds start off, so the popup shows the item unchecked and the click turns the layer
        // on.
        prefs().putBoolean("globe_clouds", false).commit()
        val fragment = start()
        drawFrame(fragment)
        fragment.requireView().findViewById<View>(R.id.layers).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(shadowOf(popup).isShowing)
        assertFalse(popup.menu.findItem(R.id.menu_clouds).isChecked)

        // Choosing the item must set globe_clouds to true, add layer 8 to the renderer's filter
        // and mark the activity as needing a globe widget update.
        popup.menu.performIdentifierAction(R.id.menu_clouds, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("globe_clouds", false))
        assertTrue(ui(fragment)!!.renderer.layerFilter.hasLayer(8))
        assertTrue((fragment.requireActivity() as GlobeActivity).needsGlobeWidgetUpdate)
    }

    @Test
    fun earthMeshIsAUnitSphereWithNormalsAndTextureLongitudeAlongItsVertices() {
        // As GLGlobe builds the earth overlay.
        val mesh = GridPolyhedron.GridBuilder(1f, 6).build()
        val vertices = mesh.vertexBuffers[0]
        // normalBuffers is read by reflection from Mesh.
        val normals = (Mesh::class.java.getDeclaredField("normalBuffers").run { isAccessible = true; get(mesh) } as Array<FloatBuffer>)[0]
        val texture = mesh.texCoordBuffers[0]
        for (i in 0 until 2 * mesh.pointCount) {
            val x = vertices[3 * i]
            val y = vertices[3 * i + 1]
            val z = vertices[3 * i + 2]
            // Each vertex lies on the unit sphere, and its normal equals its position, as for a
            // sphere centred at the origin.
            assertEquals(1.0, Math.sqrt((x * x + y * y + z * z).toDouble()), 1e-5)
            assertEquals(x, normals[3 * i], 0f)
            assertEquals(y, normals[3 * i + 1], 0f)
            assertEquals(z, normals[3 * i + 2], 0f)
            // Texture v runs from the north pole (0) to the south pole (1); u from 180 W to 180 E,
            // with longitude 0 facing +z.
            assertEquals(90 - texture[2 * i + 1] * 180.0, Math.toDegrees(Math.asin(y.toDouble().coerceIn(-1.0, 1.0))), 0.01)
            // Longitude is ill-defined at the poles, so vertices with |y| ≥ 0.999 skip this check.
            // Worked: u = 0.75 gives 270 − 180 = 90° E, matching a vertex on +x; normalizeDegrees
            // lets 180 W and 180 E compare equal.
            if (Math.abs(y) < 0.999f) {
                val longitude = Math.toDegrees(Math.atan2(x.toDouble(), z.toDouble()))
                assertEquals(0.0, Utility.normalizeDegrees(texture[2 * i] * 360.0 - 180 - longitude), 0.01)
            }
        }
    }

    @Test
    fun tapOnAClockMarkerSelectsItsClock() {
        prefs().commit()
        val tokyo = Location("test").apply { latitude = 35.68; longitude = 139.69 }
        val id = UserDatabase.getInstance(app).saveZone(FixedZone(app, null, "Asia/Tokyo", NamedPlace("Tokyo", tokyo)))
        // Stored before start, so clearClock deletes the clock even if a later assertion fails.
        clockId = id
        val fragment = start()
        val ui = ui(fragment)!!
        // Waits until the renderer has a marker for the saved clock id.
        settle("globe") { ui.renderer.getMarker(id) != null }
        // The globe turned to Tokyo and drawn: Tokyo's marker sits at the centre.
        ui.setLocation(Location(tokyo))
        drawFrame(fragment)
        val root = fragment.requireView()
        val x = root.width / 2f
        // The root's centre, raised by its bottom padding, is taken as the globe centre where
        // Tokyo's marker lies once the globe faces Tokyo.
        val y = root.height / 2f - root.paddingBottom
        val t = SystemClock.uptimeMillis()
        touch(fragment, MotionEvent.ACTION_DOWN, x, y, t)
        // A down and an up at the same point, 50 ms apart, make the tap. Afterwards the selected
        // clock id and the marker's selected flag must both point to Tokyo.
        touch(fragment, MotionEvent.ACTION_UP, x, y, t + 50)

        assertEquals(id, ClockHelper.getSelectedId())
        assertTrue(ui.renderer.getMarker(id).isSelected)
    }

    @Test
    fun rotationSensorTurnsTheGlobeAfterItsBaselineAndStopsWithTheScreen() {
        // globe_accel and the gyroscope feature are set before the activity is built. The
        // rotation-vector sensor is added to the activity's own SensorManager, where the UI
        // registers its listener.
        prefs().putBoolean("globe_accel", true).commit()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true)
        val controller = build()
        val sensors = controller.get().getSystemService(SensorManager::class.java)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        val fragment = start(controller)
        val ui = ui(fragment)!!
        // orientationSensors is the listener the UI registers. The test calls it directly instead
        // of sending events through the shadow manager.
        val listener = ui.field<SensorEventListener>(GlobeUI::class.java, "orientationSensors")
        settle("globe") { shadowOf(sensors).hasListener(listener) }

        // A quaternion turning the device by `degrees` about its x axis.
        fun tilt(degrees: Double, time: Long) = SensorEventBuilder.newBuilder().setSensor(rotation).setTimestamp(time)
            .setValues(floatArrayOf(Math.sin(Math.toRadians(degrees / 2)).toFloat(), 0f, 0f, Math.cos(Math.toRadians(degrees / 2)).toFloat()))
            .build()
        // The first 32 readings set the baseline and leave the globe where it is.
        for (i in 1..32) listener.onSensorChanged(tilt(10.0, i.toLong()))
        assertEquals(0f, ui.renderer.yAngle, 0f)
        // Readings 33 to 60 come at 30°, 20° past the baseline, and must turn yAngle by more than
        // 5.
        for (i in 33..60) listener.onSensorChanged(tilt(30.0, i.toLong()))
        assertTrue(Math.abs(ui.renderer.yAngle) > 5)

        // Pausing and stopping the activity must unregister the listener.
        controller.pause().stop()
        assertFalse(shadowOf(sensors).hasListener(listener))
    }

    @Test
    fun flingSpinsTheGlobeOnAfterReleaseUntilItSlowsToAStop() {
        prefs().commit()
        val fragment = start()
        val renderer = ui(fragment)!!.renderer
        drawFrame(fragment)
        val root = fragment.requireView()
        val x = root.width / 2f
        val y = root.height / 2f
        val t = SystemClock.uptimeMillis()
        // Worked: down 60 px left of centre, four moves 30 px apart every 10 ms, and up at 60 px
        // right after 50 ms: a rightward drag of 120 px.
        touch(fragment, MotionEvent.ACTION_DOWN, x - 60, y, t)
        for (i in 1..4) touch(fragment, MotionEvent.ACTION_MOVE, x - 60 + 30 * i, y, t + 10L * i)
        touch(fragment, MotionEvent.ACTION_UP, x + 60, y, t + 50)
        val released = renderer.xBaseline

        // The spin runs on its own thread, so after 150 ms of real time xBaseline must have moved
        // on from its value at release.
        Thread.sleep(150)
        assertNotEquals(released, renderer.xBaseline, 0.01f)
        val spin = ui(fragment)!!.field<Thread>(GlobeUI::class.java, "spinThread")
        // Waits up to 5 s for the spin thread to end. Once it has ended, xBaseline must stay
        // exactly the same over another 100 ms.
        spin.join(5_000)
        assertFalse(spin.isAlive)
        val stopped = renderer.xBaseline
        Thread.sleep(100)
        assertEquals(stopped, renderer.xBaseline, 0f)
    }
}
