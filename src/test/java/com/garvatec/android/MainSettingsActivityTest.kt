/*
 * Opens the main settings screen and acts on its preferences as the user would. It changes the
 * update interval, opens the globe sub-page and follows the shortcuts to system settings. With
 * level five owned, it chooses data downloads and leaves, which refreshes placed widgets. Each
 * page is found as the fragment shown in the content container.
 */
package com.garvatec.android

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.garvatec.android.widget.ResizableClockWidget
import org.robolectric.shadows.ShadowDialog
import android.provider.Settings
import com.android.billingclient.api.StandInStore
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.garvatec.android.globe.GlobeSettingsFragment
import name.raltelio.common.BaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MainSettingsActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds the activity through to resumed and lets posted work finish before it is used.
     */
    private fun open() = Robolectric.buildActivity(MainSettingsActivity::class.java).setup().get().also { idle() }

    /**
     * The fragment currently in the container; it changes when a sub-page is opened.
     */
    private fun MainSettingsActivity.page() = supportFragmentManager.findFragmentById(R.id.content) as PreferenceFragmentCompat

    @Test
    fun intervalChangeReachesItsReadersAndTheSummary() {
        val activity = open()
        val interval = activity.page().findPreference<ListPreference>("interval")!!
        assertEquals(activity.getString(R.string.pref_interval_summary, "30"), interval.summary)
        // what the user does: pick a value in the list
        interval.callChangeListener("60")
        interval.value = "60"
        assertEquals(activity.getString(R.string.pref_interval_summary, "60"), interval.summary)
        // The value is kept as the string "60" in the app's shared preferences.
        assertEquals("60", BaseApp.getPreferences(activity).getString("interval", null))
    }

    @Test
    fun globeSubPageOpensFromTheMainPage() {
        val activity = open()
        val main = activity.page()
        // Clicks go through the manager's tree-click listener, the path a tap on the row takes.
        main.preferenceManager.onPreferenceTreeClickListener!!.onPreferenceTreeClick(main.findPreference("globe")!!)
        idle()
        assertTrue(activity.page() is GlobeSettingsFragment)
        // The sub-page is added to the back stack, so Back returns to the main page.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun dataDownloadsNeedLevelFiveAndShortcutsOpenTheSystemPages() {
        val activity = open()
        val main = activity.page()
        val click = main.preferenceManager.onPreferenceTreeClickListener!!
        // unpaid: the data-downloads dialog is behind the purchase screen
        click.onPreferenceTreeClick(main.findPreference("data_downloads")!!)
        // nextStartedActivity takes started intents one at a time in order, so each check reads
        // the intent started by the click just before it.
        assertEquals("com.garvatec.android.PurchaseActivity", shadowOf(activity).nextStartedActivity.component?.className)
        click.onPreferenceTreeClick(main.findPreference("system_datetime")!!)
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click.onPreferenceTreeClick(main.findPreference("system_location")!!)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun ownedDataDownloadsDialogSetsTheSummaryAndLeavingRefreshesTheWidgets() {
        val app = RuntimeEnvironment.getApplication()
        // Marks the 5_year subscription owned and lets the ownership check finish, so data
        // downloads open their own dialog instead of the purchase screen.
        StandInStore.setOwned("subs", "5_year")
        OwnershipChecker.refresh(app)
        idle()
        // Places a clock widget with id 3, so there is a widget for the refresh to reach.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(3, ComponentName(app, ResizableClockWidget::class.java))
        val controller = Robolectric.buildActivity(MainSettingsActivity::class.java).setup()
        idle()
        val main = controller.get().page()
        main.preferenceManager.onPreferenceTreeClickListener!!.onPreferenceTreeClick(main.findPreference("data_downloads")!!)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.pref_work_offline_always_title), main.findPreference<androidx.preference.Preference>("data_downloads")!!.summary)
        // leaving the settings re-reads the offline mode and refreshes placed widgets
        shadowOf(app).clearBroadcastIntents()
        controller.pause().stop()
        idle()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "app.terratime.action.CLOCK_WIDGET_UPDATE" })
    }
}
