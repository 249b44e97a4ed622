/*
 * Starts HelpActivity with a title resource and checks that it loads the bundled help.html from
 * assets. After resuming, the title should be that string followed by the package version name in
 * parentheses.
 */
package name.raltelio.common.ui

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.garvatec.android.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AppTestRunner::class)
class HelpActivityTest {
    @Test
    fun showsTheBundledHelpPageWithTitleAndVersion() {
        val app = RuntimeEnvironment.getApplication()
        // The package info Robolectric reports is given a known version name, so the expected
        // title suffix is " (2.1)".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.1"
        val intent = Intent(app, HelpActivity::class.java).putExtra("title", R.string.help)
        val controller = Robolectric.buildActivity(HelpActivity::class.java, intent).setup()
        val activity = controller.get()
        val web = activity.findViewById<WebView>(R.id.help_content)
        assertEquals("file:///android_asset/help.html", shadowOf(web).lastLoadedUrl)
        // the page is in the app's assets
        app.assets.open("help.html").close()

        // the version is appended shortly after resuming, and only once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // A pause and a second resume, each followed by idling, check that the version is added
        // only once; appending it twice would leave " (2.1) (2.1)" in the title.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertEquals(app.getString(R.string.help) + " (2.1)", activity.title.toString())
    }
}
