package name.raltelio.common.ui

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.garvatec.android.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AppTestRunner::class)
class ZoomControlTest {
    @Test
    fun clicksZoomAndALongPressRepeatsUntilReleased() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val control = ZoomControl(activity)
        control.autoDismiss = false
        activity.setContentView(control)
        val zooms = mutableListOf<Boolean>()
        control.zoomListener = BooleanListener { zooms += it }
        val zoomIn = control.findViewById<ZoomButton>(R.id.zoom_in)
        val zoomOut = control.findViewById<ZoomButton>(R.id.zoom_out)
        assertEquals("+", zoomIn.text)

        zoomIn.performClick()
        zoomOut.performClick()
        assertEquals(listOf(true, false), zooms)

        // held: one click at once, then one every 250 ms until released
        zooms.clear()
        zoomOut.performLongClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(listOf(false, false, false), zooms)
        val now = SystemClock.uptimeMillis()
        zoomOut.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(3, zooms.size)

        // disabling a held button stops its repeats
        zoomIn.performLongClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        control.setZoomInEnabled(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(listOf(false, false, false, true), zooms)
    }
}
