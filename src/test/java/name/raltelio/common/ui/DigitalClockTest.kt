/*
 * Checks that DigitalClock follows the system 12/24-hour setting. An inflated clock attached to an
 * activity shows the current time, while a hand-built clock driven by setTime shows a fixed time,
 * with the AM/PM label visible only in 12-hour mode and empty text for a null time.
 */
package name.raltelio.common.ui

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.garvatec.android.AppTestRunner
import org.joda.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.DateFormatSymbols

@RunWith(AppTestRunner::class)
class DigitalClockTest {
    @Test
    fun showsTheTimeIn12Or24HourFormat() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The setting is written before the clock is inflated and attached, so the live clock's
        // text is expected in the "h:mm" pattern.
        Settings.System.putString(activity.contentResolver, Settings.System.TIME_12_24, "12")
        val clock = activity.layoutInflater.inflate(R.layout.digital_clock, null) as DigitalClock
        val time = clock.findViewById<TextView>(R.id.time)
        activity.setContentView(clock)
        // Idling the main looper runs any work the clock posted before its text is read.
        shadowOf(Looper.getMainLooper()).idle()

        // a live clock shows the current time
        assertEquals(org.joda.time.format.DateTimeFormat.forPattern("h:mm").print(LocalTime()), time.text.toString())

        val plain = DigitalClock(activity)
        plain.addView(TextView(activity).apply { id = R.id.time })
        plain.addView(TextView(activity).apply { id = R.id.am_pm })
        // onFinishInflate binds the children, as after inflation
        DigitalClock::class.java.getDeclaredMethod("onFinishInflate").apply { isAccessible = true }.invoke(plain)
        // 13:05 in 12-hour mode is expected as "1:05", with the PM string, which is index 1 of the
        // default locale's AM/PM symbols.
        plain.setTime(LocalTime(13, 5))
        val t = plain.findViewById<TextView>(R.id.time)
        val ap = plain.findViewById<TextView>(R.id.am_pm)
        assertEquals("1:05", t.text.toString())
        assertEquals(DateFormatSymbols().amPmStrings[1], ap.text.toString())
        assertEquals(View.VISIBLE, ap.visibility)

        // After the switch to 24-hour, setTimeZone is expected to reformat the same set time as
        // "13:05" and hide the AM/PM label.
        Settings.System.putString(activity.contentResolver, Settings.System.TIME_12_24, "24")
        plain.setTimeZone("UTC")
        assertEquals("13:05", t.text.toString())
        assertEquals(View.GONE, ap.visibility)
        // A null time clears the text and keeps the label hidden.
        plain.setTime(null)
        assertEquals("", t.text.toString())
        assertEquals(View.GONE, ap.visibility)
    }
}
