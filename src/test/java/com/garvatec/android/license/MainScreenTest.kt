package com.garvatec.android.license

import android.content.Intent
import android.os.Looper
import com.garvatec.android.DateTimeDialog
import com.garvatec.android.HandheldApp
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.R
import com.garvatec.android.clock.DataFragment
import com.garvatec.android.globe.GlobeFragment
import com.garvatec.android.map.MapFragment
import com.garvatec.android.poly.LocationMgmtActivity
import name.raltelio.common.BaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(GlobeActivity::class.java, intent).setup().get().also {
            shadowOf(Looper.getMainLooper()).idle()
        }

    private fun GlobeActivity.mainFragment() = supportFragmentManager.findFragmentById(R.id.main_fragment)

    @Test
    fun launcherStartsTheAppOnTheGlobe() {
        assertTrue(app is HandheldApp)
        val prefs = BaseApp.getPreferences(app)
        assertTrue(prefs.getBoolean("settings_import_completed", false))
        assertTrue(prefs.getInt("previous_app_version", 0) > 0)
        assertTrue(launch().mainFragment() is GlobeFragment)
    }

    @Test
    fun navigationReachesEachViewAndBackReturns() {
        val activity = launch()
        activity.onActionSelected(R.id.menu_map)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.mainFragment() is MapFragment)
        activity.onActionSelected(R.id.menu_clock)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.mainFragment() is DataFragment)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.mainFragment() is MapFragment)

        val shadow = shadowOf(activity)
        activity.onActionSelected(R.id.menu_settings)
        assertEquals(MainSettingsActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        activity.onActionSelected(R.id.menu_location)
        assertEquals(LocationMgmtActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        activity.onActionSelected(R.id.menu_date_time)
        assertEquals(DateTimeDialog::class.java.name, shadow.nextStartedActivity.component?.className)
    }

    @Test
    fun startModeComesFromTheActionThenTheDefaultActivityPref() {
        assertTrue(launch(Intent("com.garvatec.android.license.action.MAP_MODE")).mainFragment() is MapFragment)
        BaseApp.getPreferences(app).edit().putString("default_activity", "clock").commit()
        assertTrue(launch().mainFragment() is DataFragment)
    }
}
