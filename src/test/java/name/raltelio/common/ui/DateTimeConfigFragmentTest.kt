/*
 * Runs DateTimeConfigFragment inside a plain Activity laid out like its dialog and checks the
 * round trip of a time value. The start value goes in as a long extra under KEY and the result
 * comes back under the same key. Without the extra, the form starts on "use current" with the time
 * row disabled. The date row opens a DateTimePickerFragment whose DatePickerDialog updates the
 * summary, while an impossible date brings up an AlertDialog and leaves the date unchanged. The OK
 * and Cancel buttons come from the inflated button panel and set the activity result.
 */
package name.raltelio.common.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.preference.TwoStatePreference
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.garvatec.android.AppTestRunner
import net.danlew.android.joda.DateUtils
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class DateTimeConfigFragmentTest {
    /** Hosts the form the way a date/time dialog does: the preferences above the OK / Cancel panel. */
    class Host : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // The container takes the free height (height 0, weight 1), so the button panel stays
            // below it.
            root.addView(FrameLayout(this).apply { id = CONTAINER }, LinearLayout.LayoutParams(-1, 0, 1f))
            // Inflating into root with attach set to true places the OK/Cancel panel after the
            // container.
            layoutInflater.inflate(R.layout.button_panel, root, true)
            setContentView(root)
            // The fragment is added through the deprecated platform fragment manager, since the
            // form works with android.preference classes.
            @Suppress("DEPRECATION")
            if (savedInstanceState == null)
                fragmentManager.beginTransaction().add(CONTAINER, DateTimeConfigFragment()).commitNow()
        }
    }

    @Suppress("DEPRECATION")
    @Test
    fun pickingADateAndOkReturnsTheChosenTime() {
        val app = RuntimeEnvironment.getApplication()
        // Seconds and milliseconds are set so the result can show that they are dropped.
        val start = DateTime(2024, 3, 10, 14, 30, 45, 123)
        val intent = Intent(app, Host::class.java).putExtra(KEY, start.millis)
        val activity = Robolectric.buildActivity(Host::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.fragmentManager.findFragmentById(CONTAINER) as DateTimeConfigFragment
        val date = fragment.findPreference("date")
        assertFalse((fragment.findPreference("use_current") as TwoStatePreference).isChecked)
        assertTrue(date.isEnabled)
        assertEquals(DateUtils.formatDateTime(activity, start, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR),
            date.summary)

        // Clicking the date row adds the picker through a fragment transaction. Executing pending
        // transactions makes its dialog the latest one.
        fragment.onPreferenceTreeClick(fragment.preferenceScreen, date)
        activity.fragmentManager.executePendingTransactions()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months start at 0, so 0 is January. The time of day, 14:30, is kept
        // from the start value.
        picker.updateDate(2025, 0, 31)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chosen = DateTime(2025, 1, 31, 14, 30)
        assertEquals(DateUtils.formatDateTime(activity, chosen, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR),
            date.summary)

        // an impossible date is refused with a message and changes nothing
        fragment.showPicker(0)
        activity.fragmentManager.executePendingTransactions()
        val pickerFragment = activity.fragmentManager.findFragmentByTag("date_time_picker")
                as DateTimeConfigFragment.DateTimePickerFragment
        // Month 1 is February, and 30 February does not exist. The fragment answers with an
        // AlertDialog and the summary keeps 31 January.
        pickerFragment.onDateSet(null, 2025, 1, 30)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog)
        assertEquals(DateUtils.formatDateTime(activity, chosen, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR),
            date.summary)

        // OK hands back the chosen time, seconds dropped
        activity.findViewById<View>(R.id.positive_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(chosen.millis, shadowOf(activity).resultIntent.getLongExtra(KEY, -1))
        assertTrue(activity.isFinishing)
    }

    @Suppress("DEPRECATION")
    @Test
    fun withoutAValueTheFormFollowsTheClockAndCancelReturnsNothing() {
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        val fragment = activity.fragmentManager.findFragmentById(CONTAINER) as DateTimeConfigFragment
        // With no extra, use_current is checked and the time row is disabled.
        assertTrue((fragment.findPreference("use_current") as TwoStatePreference).isChecked)
        assertFalse(fragment.findPreference("time").isEnabled)
        // Cancel sets RESULT_CANCELED, and no time is handed back.
        activity.findViewById<View>(R.id.negative_button).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    companion object {
        /**
         * The extra name is used both for the start value and for the result.
         */
        const val KEY = "name.raltelio.common.date_time_value"
        /**
         * The id is generated at run time, so it cannot clash with ids in the inflated panel.
         */
        val CONTAINER = View.generateViewId()
    }
}
