package com.garvatec.android.ar

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.garvatec.android.ClockHelper
import com.garvatec.android.poly.FixedZone
import name.raltelio.common.astro.position.SunPosition
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class OverlayViewTest {
    @After fun realTime() = ClockHelper.clearTimeOverride()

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
}
