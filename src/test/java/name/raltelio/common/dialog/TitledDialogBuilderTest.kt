/*
 * Builds dialogs with TitledDialogBuilder in a Robolectric activity and checks its custom title
 * layout: the title and subtitle text, the limit on added buttons, and that a dialog given no
 * subtitle hides that line. Each dialog is shown before its decor view is searched by id, because
 * the title views exist only once the dialog window is set up.
 */
package name.raltelio.common.dialog

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garvatec.android.AppTestRunner
import name.raltelio.common.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class TitledDialogBuilderTest {
    @Test
    fun customTitleShowsTitleSubtitleAndAtMostThreeButtons() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The AppCompat theme is set before the builder is made, so the dialogs built from this
        // activity get an AppCompat theme.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        val builder = TitledDialogBuilder(activity).setTitleAndSubtitle("Paris", "Europe/Paris")
        // Four buttons are offered, but the assertion below expects the buttons row to hold three,
        // so the fourth is dropped.
        repeat(4) { builder.addButton(ImageButton(activity)) }
        val dialog = builder.setMessage("body").create()
        dialog.show()
        // Runs pending main-looper work so that the shown dialog's views are filled before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        val window = dialog.window!!.decorView
        assertEquals("Paris", window.findViewById<TextView>(R.id.title).text)
        assertEquals("Europe/Paris", window.findViewById<TextView>(R.id.subtitle).text)
        assertEquals(3, window.findViewById<ViewGroup>(R.id.buttons).childCount)

        // setTitle goes to the custom title; without a subtitle that line is hidden
        val plain = TitledDialogBuilder(activity).setTitle("Help").create()
        plain.show()
        val title = plain.window!!.decorView
        assertEquals("Help", title.findViewById<TextView>(R.id.title).text)
        assertEquals(View.GONE, title.findViewById<TextView>(R.id.subtitle).visibility)
    }
}
