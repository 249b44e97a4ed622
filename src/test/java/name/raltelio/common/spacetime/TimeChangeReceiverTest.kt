/*
 * Registers TimeChangeReceiver on the test application with different type masks, then sends
 * system time broadcasts to see which actions reach the listener. The listener appends each action
 * to heard, which the test clears between cases. The broadcast helper sends every given intent and
 * then drains the main looper, so delivery has happened before the assertions.
 */
package name.raltelio.common.spacetime

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.garvatec.android.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class TimeChangeReceiverTest {
    private val heard = mutableListOf<String?>()
    private val listener = object : TimeChangeReceiver.TimeChangeListener {
        override fun onTimeChanged(whichChange: String?, options: Bundle) { heard += whichChange }
    }

    private fun broadcast(vararg actions: String) {
        val app = RuntimeEnvironment.getApplication()
        actions.forEach { app.sendBroadcast(Intent(it)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun registeredReceiverPassesOnTheTimeChangesItsTypesAskFor() {
        val app = RuntimeEnvironment.getApplication()
        // Mask 1 passes on time-set and tick broadcasts but not time-zone changes.
        val timeOnly = TimeChangeReceiver(listener, 1)
        timeOnly.register(app)
        broadcast(Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_TICK)
        assertEquals(listOf(Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIME_TICK), heard)
        timeOnly.unregister(app)
        timeOnly.unregister(app)    // a second unregister is harmless

        heard.clear()
        // Mask 3 adds time-zone changes, but a date change is still not passed on.
        val both = TimeChangeReceiver(listener, 3)
        both.register(app)
        broadcast(Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED)
        assertEquals(listOf(Intent.ACTION_TIMEZONE_CHANGED), heard)
        both.unregister(app)
        // After unregister, a further broadcast adds nothing, so heard keeps one entry.
        broadcast(Intent.ACTION_TIMEZONE_CHANGED)
        assertEquals(1, heard.size)

        // no types: nothing is registered, so nothing is heard
        TimeChangeReceiver(listener, 0).register(app)
        broadcast(Intent.ACTION_TIME_CHANGED)
        assertEquals(1, heard.size)
    }
}
