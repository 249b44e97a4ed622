/*
 * Robolectric starts RecordingApp as the test Application. RecordingApp logs which of BaseApp's
 * start-up hooks run. The test then raises the installed versionCode, stores an older previous
 * version, and calls onCreate again to see which hook fires and what the preferences hold
 * afterwards.
 */
package name.raltelio.common

import com.garvatec.android.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's own start-up hooks, recorded. */
class RecordingApp : BaseApp() {
    val calls = mutableListOf<String>()
    override fun onFirstRun() { calls += "firstRun" }
    override fun onUpgrade(previousVersion: Int, currentVersion: Int) { calls += "upgrade $previousVersion->$currentVersion" }
}

@RunWith(AppTestRunner::class)
@Config(application = RecordingApp::class)
class BaseAppTest {
    @Test
    fun startTracksFirstRunUpgradesAndVersion() {
        val app = RuntimeEnvironment.getApplication() as RecordingApp
        // Robolectric has created the app once at this point, so only the first-run hook has
        // fired.
        assertEquals(listOf("firstRun"), app.calls)
        assertEquals(app, BaseApp.appContext)
        val prefs = BaseApp.getPreferences(app)
        val firstRun = prefs.getLong("first_run", 0)
        assertTrue(firstRun > 0)

        // the next start after an upgrade from version 3 to 5
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 5
        // commit writes synchronously, so the onCreate that follows reads 3 as the previous
        // version.
        prefs.edit().putInt("previous_app_version", 3).commit()
        app.onCreate()
        assertEquals("upgrade 3->5", app.calls.last())
        assertEquals(5, prefs.getInt("previous_app_version", 0))
        // first_run is left alone on an upgrade; only the stored version moves to 5.
        assertEquals(firstRun, prefs.getLong("first_run", 0))

        // the same version again calls neither hook
        app.onCreate()
        // Two entries, firstRun and "upgrade 3->5", so the second start with version 5 stored
        // added nothing.
        assertEquals(2, app.calls.size)
    }
}
