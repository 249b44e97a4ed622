package name.raltelio.common.dialog

import android.view.Surface
import com.garvatec.android.AppTestRunner
import name.raltelio.common.display.ScreenInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
class ScreenInfoTest {
    @Test
    fun screenHelpersReportSizeRotationAndCompassOffset() {
        val app = RuntimeEnvironment.getApplication()
        val screen = ScreenInfo.get(app)
        assertEquals(400, screen.width)
        assertEquals(700, screen.height)
        assertEquals(400, screen.sizePx)

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270)
        assertEquals(Surface.ROTATION_270, OrientationHelper.from(app).rotation)
        assertEquals(270f, CompassCalibration.getInstance(app).offset)
    }
}
