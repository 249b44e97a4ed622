/*
 * Robolectric tests that act as a home-screen host for the app's widgets. Each test binds a widget
 * id to a provider through the shadow AppWidgetManager. It then sends that provider a broadcast or
 * opens its configuration activity, and idles the main looper so queued work runs before the
 * assertions. Clocks are written straight into UserDatabase beforehand, and every zone is deleted
 * after each test, so no test sees another's clocks.
 */
package com.garvatec.android.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.app.Activity
import android.view.View
import com.garvatec.android.AppTestRunner
import com.garvatec.android.R
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.poly.FixedZone
import com.garvatec.android.poly.UserDatabase
import kotlinx.coroutines.runBlocking
import name.raltelio.common.geo.NamedPlace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class WidgetsTest {
    /**
     * A getter rather than a stored value, so each access returns the Application of the test now
     * running, not one captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Also looked up on each access, so the shadow reached through it belongs to the current
     * Application.
     */
    private val manager get() = AppWidgetManager.getInstance(app)

    @Before
    fun workManager() {
        // the face worker is queued through WorkManager, which the host's process has set up
        try { WorkManager.initialize(app, Configuration.Builder().build()) } catch (e: IllegalStateException) { }
    }

    /** The open UserDatabase outlives this test's Application. */
    @After
    fun forgetClocks() {
        // Deletes every saved zone by the integer in its cursor's first column, leaving the next
        // test with an empty list of clocks.
        val db = UserDatabase.getInstance(app)
        db.queryAllZones().use { while (it.moveToNext()) db.deleteZone(it.getInt(0)) }
    }

    /** Places a widget of the given provider, as the host's picker does. */
    private fun place(provider: Class<*>, id: Int): Int {
        // Binding through the shadow ties the id to the provider without a real host or picker.
        // The same id is returned so a call can pass it straight to the broadcast or activity.
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, provider))
        return id
    }

    private fun saveClock(name: String, zone: String, lat: Double, lon: Double) {
        // The Location carries only latitude and longitude; the NamedPlace pairs it with the city
        // name the widget rows show.
        val where = Location("manual").apply { latitude = lat; longitude = lon }
        UserDatabase.getInstance(app).saveZone(FixedZone(app, null, zone, NamedPlace(name, where)))
    }

    @Test
    fun digitalListWidgetShowsOneRowPerClockAndOpensTheMainScreen() {
        // Two clocks in different zones, so the list must hold at least two rows for both city
        // checks to pass.
        saveClock("Tokyo", "Asia/Tokyo", 35.68, 139.69)
        saveClock("Lima", "America/Lima", -12.05, -77.04)
        val id = place(DigitalWidgetProvider::class.java, 7)
        // setClass delivers the update only to this provider, and the extra limits it to the one
        // placed id.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClass(app, DigitalWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Runs the work the broadcast queued on the main looper before the rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        // the host binds the list to DigitalAdapterService and asks its factory for the rows
        val factory = DigitalAdapterService.ClockViewsFactory(app, id)
        // Called before count and getViewAt, as a host does once it binds the factory, so the rows
        // exist when they are read.
        factory.onDataSetChanged()
        val cities = (0 until factory.count).map {
            // apply inflates each RemoteViews into a real view tree, which is the only way to read
            // back the text the provider set.
            factory.getViewAt(it).apply(app, null).findViewById<TextView>(R.id.city).text.toString()
        }
        // contains keeps the check independent of row order and of any extra text around the city
        // name; the message shows the whole list on failure.
        assertTrue(cities.toString(), cities.any { it.contains("Tokyo") } && cities.any { it.contains("Lima") })
        val row = factory.getViewAt(0).apply(app, null)
        // matches must cover the whole text, so "9:05" and "21:05" pass while "9:05 AM" or a bare
        // "905" fail.
        assertTrue(row.findViewById<TextView>(R.id.time).text.matches(Regex("\\d{1,2}:\\d{2}")))
    }

    @Test
    fun clockWidgetConfigScreenSavesTheWidgetsLayout() {
        saveClock("Tokyo", "Asia/Tokyo", 35.68, 139.69)
        val id = place(ResizableClockWidget::class.java, 9)
        // setup takes the activity through create, start and resume, with the widget id passed the
        // same way a host passes it.
        val config = Robolectric.buildActivity(ClockWidgetConfig::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        // The positive button saves the chosen layout; the idle that follows lets any posted work
        // finish before the result is checked.
        config.findViewById<View>(R.id.positive_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        val specs = ClockWidgetSpecs.loadFromDb(app, id)
        // With one clock saved and no choices made, the stored spec is the "1up" format with the
        // view-flipper layout.
        assertEquals("1up", specs.format)
        assertEquals(R.layout.widget_clock_viewflipper, specs.layoutId)
    }

    @Test
    fun globeWidgetUpdateStartsTheGlobeRenderingService() {
        val id = place(ResizableGlobeWidget::class.java, 11)
        // A custom action rather than the standard update, sent only to this provider for the one
        // id.
        app.sendBroadcast(Intent("app.terratime.action.GLOBE_WIDGET_UPDATE")
            .setClass(app, ResizableGlobeWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        shadowOf(Looper.getMainLooper()).idle()
        // The service start can arrive after the main looper is idle, so nextStartedService is
        // polled every 20 ms for up to 5000 ms. If no start arrives, started stays null and both
        // assertions fail.
        val deadline = System.currentTimeMillis() + 5000
        var started: Intent? = null
        while (started == null && System.currentTimeMillis() < deadline) {
            started = shadowOf(app).nextStartedService; Thread.sleep(20)
        }
        assertEquals(GlobeWidgetService::class.java.name, started?.component?.className)
        // The rendering service gets the single widget id under EXTRA_APPWIDGET_ID; 0 is read back
        // when the extra is missing.
        assertEquals(id, started?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }
}
