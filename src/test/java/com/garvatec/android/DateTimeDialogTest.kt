package com.garvatec.android

import android.content.Intent
import android.os.Looper
import android.preference.TwoStatePreference
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class DateTimeDialogTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun callersStartTimeBecomesTheTimeOverride() {
        // 2023-11-14 22:13:20.500 UTC, as the main screen sends it while showing another time
        val start = 1_700_000_000_500L
        val intent = Intent(RuntimeEnvironment.getApplication(), DateTimeDialog::class.java)
            .putExtra("name.raltelio.common.date_time_value", start)
        val activity = Robolectric.buildActivity(DateTimeDialog::class.java, intent).setup().get()
        idle()
        @Suppress("DEPRECATION")
        val fragment = activity.fragmentManager.findFragmentByTag("date_time_fragment") as DateTimeZoneFragment
        @Suppress("DEPRECATION")
        assertFalse((fragment.findPreference("use_current") as TwoStatePreference).isChecked)

        activity.findViewById<View>(R.id.positive_button).performClick()
        idle()
        // the chosen minute, seconds and millis dropped, is what every view now shows
        assertFalse(ClockHelper.isRealTime())
        assertEquals(start - 20_500, ClockHelper.getNowMillis())
        assertTrue(activity.isFinishing)
    }
}
