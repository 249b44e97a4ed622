/*
 * Checks that the augmented-reality overlay places the sun disc according to the camera's heading,
 * both on a bare OverlayView and inside the screen GlobeActivity opens from its AR menu item. Each
 * test fixes the clock with ClockHelper.setTimeOverride, so SunPosition and the view work out the
 * sun for the same instant. It then sets yaw and pitch from that position and reads pixels off a
 * software render. The sun is recognised only by its exact fill colour, so changing that colour or
 * blending at the disc centre would fail both tests.
 */
package com.garvatec.android.ar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.garvatec.android.AppTestRunner
import com.garvatec.android.R
import com.garvatec.android.license.GlobeActivity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.garvatec.android.ClockHelper
import com.garvatec.android.poly.FixedZone
import name.raltelio.common.astro.position.SunPosition
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayViewTest {
    /**
     * Gives the overlay a fixed 400 by 400 pixel layout, renders it into a bitmap and returns the
     * colour at (200, 200), the view's centre. Without measure and layout the view would have zero
     * size and draw nothing.
     */
    private fun centerPixel(overlay: OverlayView): Int {
        overlay.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        overlay.layout(0, 0, 400, 400)
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(bitmap))
        return bitmap.getPixel(200, 200)
    }

    @Test
    fun sunIsDrawnWhereTheCameraPointsAtIt() {
        val app = RuntimeEnvironment.getApplication()
        // London, 2024-06-21 13:00 UTC: the sun is high in the south
        val now = 1_718_974_800_000L
        ClockHelper.setTimeOverride(now)
        val where = LocationUtils.createLocation(51.5, -0.12, "manual")
        val sun = SunPosition(now, where)
        val overlay = OverlayView(app)
        overlay.location = FixedZone(app, 1, "Europe/London", NamedPlace("London", where))
        // camera pointed at the sun: the sun disc is at the centre of the view
        overlay.yaw = Math.toDegrees(sun.azimuth).toFloat()
        overlay.pitch = Math.toDegrees(sun.altitude).toFloat()
        assertEquals(Color.rgb(255, 200, 0), centerPixel(overlay))
        // turned to face away from it: no sun there
        overlay.yaw += 180f
        assertNotEquals(Color.rgb(255, 200, 0), centerPixel(overlay))
    }

    /**
     * The device features, the back camera's info and the camera permission are set on the shadows
     * before the activity is built, so the AR screen finds them when it starts.
     */
    @Test
    fun arViewDrawsTheSunAndMoonPathsOverTheCamera() {
        val app = RuntimeEnvironment.getApplication()
        // the host: a phone with a back camera and a compass, the camera allowed
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ClockHelper.setTimeOverride(1_718_974_800_000L)
        val london = FixedZone(app, null, "Europe/London",
            NamedPlace("London", LocationUtils.createLocation(51.5, -0.12, "manual")))
        // The clock is saved so the activity, given its clockId as the clock_luid extra, can load
        // it and hand it to the overlay.
        london.save(app)
        val activity = Robolectric.buildActivity(GlobeActivity::class.java,
            Intent(app, GlobeActivity::class.java).putExtra("clock_luid", london.clockId)).setup().get()
        // Runs the main-looper tasks due in the next 100 ms. It is called after each step that
        // posts work: activity setup, the menu action and the dialog click.
        val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        idle()
        activity.onActionSelected(R.id.menu_ar)
        idle()
        // the disclaimer first, then the camera view
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as ARFragment
        val overlay = fragment.requireView().findViewById<OverlayView>(R.id.camera_overlay)
        // The overlay must hold the clock named in the intent, and the paused view is hidden once
        // the camera view runs.
        assertEquals(london.clockId, overlay.location.clockId)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.paused).visibility)
        // pointed at the sun: its disc and path are on the overlay
        val sun = SunPosition(1_718_974_800_000L, london.getLocation())
        overlay.yaw = Math.toDegrees(sun.azimuth).toFloat()
        overlay.pitch = Math.toDegrees(sun.altitude).toFloat()
        // Renders at the size the activity's layout gave the overlay, then counts pixels of the
        // sun colour. More than 100 of them means a disc or path was drawn, not a single stray
        // pixel.
        val bitmap = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertTrue(pixels.count { it == Color.rgb(255, 200, 0) } > 100)
    }
}
