/*
 * Drives GlobeActivity under Robolectric to check the main screen: which view opens from the
 * launcher, from an action or from the default_activity preference; how the navigation menu swaps
 * fragments or starts other activities; how a clock_luid extra selects a clock; the changelog
 * dialog; the bottom navigation; cross-promotion; and the clock panel's layout. Every test opens
 * its activity through launch(), which sets it up and then idles the main looper so that work
 * posted after layout has run. Assertions read the fragment in the main container, the next
 * started intent, the latest dialog and the app's preferences.
 */
package com.garvatec.android.license

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import com.garvatec.android.AppTestRunner
import com.garvatec.android.ClockHelper
import com.garvatec.android.DateTimeDialog
import com.garvatec.android.HandheldApp
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.OwnershipChecker
import com.garvatec.android.R
import com.garvatec.android.alarm.AlarmScheduler
import com.garvatec.android.clock.DataFragment
import com.garvatec.android.globe.GlobeFragment
import com.garvatec.android.map.MapFragment
import com.garvatec.android.poly.FixedZone
import com.garvatec.android.poly.LocalZone
import com.garvatec.android.poly.LocationMgmtActivity
import com.android.billingclient.api.StandInStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import android.graphics.Rect
import name.raltelio.common.BaseApp
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(AppTestRunner::class)
class MainScreenTest {
    /**
     * A getter rather than a stored value, so each use reads the Application Robolectric holds for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    // a few frames: views added by a transaction are laid out, and what waits for their size runs
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * The default intent is the package's launcher intent, so a bare launch() reproduces a start
     * from the home screen; setup() carries the activity through create, start, resume and
     * visible.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(GlobeActivity::class.java, intent).setup().get().also { idle() }

    /**
     * The fragment in the main container tells which view the screen is showing.
     */
    private fun GlobeActivity.mainFragment() = supportFragmentManager.findFragmentById(R.id.main_fragment)

    /**
     * Each call takes the next queued started intent, so it must follow the action that started
     * it, and two actions need two calls.
     */
    private fun GlobeActivity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun launcherStartsTheAppOnTheGlobe() {
        // Settings import and the previous app version are already recorded before any activity
        // starts.
        assertTrue(app is HandheldApp)
        val prefs = BaseApp.getPreferences(app)
        assertTrue(prefs.getBoolean("settings_import_completed", false))
        assertTrue(prefs.getInt("previous_app_version", 0) > 0)
        // first run: the local clock follows the device
        assertNotNull(LocalZone.load(app))
        val activity = launch()
        assertTrue(activity.mainFragment() is GlobeFragment)
        // unpaid: the ad banner sits above the bottom navigation
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ad_container).visibility)
    }

    @Test
    fun navigationReachesEachViewAndBackReturns() {
        // Map, then clock, then compass build a back stack that the two back presses below unwind,
        // compass to clock and then clock to map.
        val activity = launch()
        activity.onActionSelected(R.id.menu_map)
        idle()
        assertTrue(activity.mainFragment() is MapFragment)
        activity.onActionSelected(R.id.menu_clock)
        idle()
        assertTrue(activity.mainFragment() is DataFragment)
        // a second press on the clock view turns it into the compass; back undoes that first
        activity.onActionSelected(R.id.menu_compass)
        idle()
        assertTrue((activity.mainFragment() as DataFragment).isCompassMode)
        activity.onBackPressed()
        idle()
        assertFalse((activity.mainFragment() as DataFragment).isCompassMode)
        activity.onBackPressed()
        idle()
        assertTrue(activity.mainFragment() is MapFragment)

        // These items start activities instead of swapping the fragment, so each is checked by the
        // component of the intent it started.
        activity.onActionSelected(R.id.menu_settings)
        assertEquals(MainSettingsActivity::class.java.name, activity.started().component?.className)
        activity.onActionSelected(R.id.menu_location)
        assertEquals(LocationMgmtActivity::class.java.name, activity.started().component?.className)
        activity.onActionSelected(R.id.menu_date_time)
        assertEquals(DateTimeDialog::class.java.name, activity.started().component?.className)
        // the about page names the device's launcher: the host has one
        val home = android.content.ComponentName("org.example.launcher", "org.example.launcher.Home")
        // The HOME filter needs the DEFAULT category as well, since implicit activity resolution
        // matches only filters that declare it.
        shadowOf(app.packageManager).addActivityIfNotPresent(home)
        shadowOf(app.packageManager).addIntentFilterForActivity(home, android.content.IntentFilter(android.content.Intent.ACTION_MAIN)
            .apply { addCategory(android.content.Intent.CATEGORY_HOME); addCategory(android.content.Intent.CATEGORY_DEFAULT) })
        activity.onActionSelected(R.id.menu_about)
        idle()
        // The dialog is found as the latest shown and dismissed before the next item is pressed.
        val about = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(about.isShowing && about.findViewById<android.view.View>(R.id.about_fragment) != null)
        about.dismiss()
        // The purchase screen is named by its class name as a string, so this test needs no import
        // of that class.
        activity.onActionSelected(R.id.menu_upsell)
        assertEquals("com.garvatec.android.PurchaseActivity", activity.started().component?.className)
        // unpaid and no alarms yet: the alarms item leads to the purchase screen
        val alarms = AlarmScheduler.queryAlarms(app).use { it.count }
        activity.onActionSelected(R.id.menu_alarms)
        assertEquals(if (alarms == 0) "com.garvatec.android.PurchaseActivity" else "com.garvatec.android.alarm.ui.AlarmActivity",
            activity.started().component?.className)
    }

    @Test
    fun startModeComesFromTheActionThenTheDefaultActivityPref() {
        // An action in the intent picks the view; only a launch without one falls back to the
        // default_activity preference.
        assertTrue(launch(Intent("com.garvatec.android.license.action.MAP_MODE")).mainFragment() is MapFragment)
        val compass = launch(Intent("com.garvatec.android.license.action.COMPASS_MODE")).mainFragment()
        assertTrue((compass as DataFragment).isCompassMode)
        // The value "clock" opens the clock view with the compass off, unlike the COMPASS_MODE
        // action above.
        BaseApp.getPreferences(app).edit().putString("default_activity", "clock").commit()
        val clock = launch().mainFragment()
        assertTrue(clock is DataFragment && !clock.isCompassMode)
    }

    @Test
    fun clockLuidSelectsTheClockWhichTheMoonAppAndDateTimeReceive() {
        // A saved FixedZone gets a clockId, which the intent carries as clock_luid.
        val london = FixedZone(app, null, "Europe/London",
            NamedPlace("London", LocationUtils.createLocation(51.5, -0.12, "manual")))
        london.save(app)
        val activity = launch(Intent(app, GlobeActivity::class.java).putExtra("clock_luid", london.clockId))
        // The selection is both held by ClockHelper and stored under selected_id, so it survives a
        // restart.
        assertEquals(london.clockId, ClockHelper.getSelectedId())
        assertEquals(london.clockId, BaseApp.getPreferences(app).getInt("selected_id", -1))

        // another time is shown: the moon app and the date/time editor start from it
        ClockHelper.setTimeOverride(1_700_000_000_000L)
        // Registering a launcher activity for the moon app's package lets the package manager
        // resolve it in this test.
        val moon = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.daylightmap.moon.android")
        shadowOf(app.packageManager).addResolveInfoForIntent(moon, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.daylightmap.moon.android"; name = "Moon" }
        })
        // The shown time reaches the moon app and the date/time editor through the same extra, the
        // overridden instant in milliseconds.
        activity.onMoonClick(null)
        val started = activity.started()
        assertEquals("com.daylightmap.moon.android", started.component?.packageName)
        assertEquals(1_700_000_000_000L, started.getLongExtra("name.raltelio.common.date_time_value", 0))
        activity.onActionSelected(R.id.menu_date_time)
        assertEquals(1_700_000_000_000L, activity.started().getLongExtra("name.raltelio.common.date_time_value", 0))
    }

    @Test
    fun changelogShowsOnceAfterAnUpgrade() {
        // this process started after an upgrade from a version before the last changelog entry
        BaseApp.previousVersion = 60000
        // The first launch after the upgrade shows the changelog.
        launch()
        val changelog = ShadowDialog.getLatestDialog()
        assertTrue(changelog.isShowing)
        changelog.dismiss()
        // A second launch must show nothing new, so the latest dialog is still the dismissed one.
        launch()
        assertTrue(changelog === ShadowDialog.getLatestDialog())
    }

    @Test
    fun bottomNavigationItemsDifferAndAreLabelled() {
        val nav = launch().findViewById<BottomNavigationView>(R.id.bottom_nav)
        assertEquals(NavigationBarView.LABEL_VISIBILITY_LABELED, nav.labelVisibilityMode)
        // Drawables loaded from the same resource share a constant state, so a set smaller than
        // the list would mean two items show the same icon.
        val icons = (0 until nav.menu.size()).map { nav.menu.getItem(it).icon!!.constantState }
        assertEquals(icons.size, icons.toSet().size)
    }

    @Test
    @Config(qualifiers = "w360dp-h700dp")
    fun crossPromotionShowsOnATallScreenUntilAdsAreOwned() {
        assertEquals(View.VISIBLE, launch().findViewById<View>(R.id.cross_promote).visibility)
        // Owning the subscription and refreshing ownership hides the promotion; idling lets that
        // change reach the app before the second launch.
        StandInStore.setOwned("subs", "5_year")
        OwnershipChecker.refresh(app)
        idle()
        assertEquals(View.GONE, launch().findViewById<View>(R.id.cross_promote).visibility)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun theExpandedListAndTheClockPanelShowTheirText() {
        // Three saved clocks give the expanded list rows to lay out beside the add button.
        for ((name, zone) in listOf("Paris" to "Europe/Paris", "Tokyo" to "Asia/Tokyo", "Lima" to "America/Lima"))
            FixedZone(app, null, zone, NamedPlace(name, LocationUtils.createLocation(0.0, 0.0, "manual"))).save(app)
        val activity = launch(Intent("com.garvatec.android.license.action.CLOCK_MODE"))
        // Bounds in window coordinates, so views in different parents can be compared.
        fun View.box() = IntArray(2).also { getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + width, it[1] + height) }
        // the data panel runs under the ad banner and its padding keeps its last line clear of it
        val scroller = activity.mainFragment()!!.requireView().findViewById<View>(R.id.scroller)
        // The scroller's content ends where the ad banner begins, though the scroller itself
        // reaches below it.
        assertEquals(activity.findViewById<View>(R.id.ad_container).box().top, scroller.box().bottom - scroller.paddingBottom)
        // the list expanded over the view: the add button has a column of its own beside the rows
        val list = activity.findViewById<View>(android.R.id.list)
        // The block asks for the largest split and reports whether the list has grown to at least
        // three action-bar heights; settle waits on that condition.
        com.garvatec.android.settle("the expanded list") {
            activity.splitTheScreen(activity.maxSplitHeight, 0)
            list.height >= 3 * activity.resources.getDimensionPixelSize(R.dimen.action_bar_default_height_material)
        }
        // Non-overlapping boxes show the add button sits beside the list rather than over its
        // rows.
        assertFalse(Rect.intersects(activity.findViewById<View>(R.id.add).box(), list.box()))
    }
}
