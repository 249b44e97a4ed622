/*
 * Checks AlarmActivity's first-run alarms and options menu against what the store reports as
 * owned. With nothing owned, add and settings are disabled. With a 10_year subscription owned, add
 * is enabled and the settings page opens inside the activity.
 */
package com.garvatec.android.alarm

import android.os.Looper
import com.garvatec.android.AppTestRunner
import com.garvatec.android.R
import com.garvatec.android.alarm.ui.AlarmActivity
import com.android.billingclient.api.StandInStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AlarmListTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Counts rows from queryAlarms whose column at index 7 equals 1, so it depends on the column
     * order that query returns; use closes the cursor.
     */
    private fun enabledCount(): Int = AlarmScheduler.queryAlarms(app).use { c ->
        var n = 0
        while (c.moveToNext()) if (c.getInt(7) == 1) n++
        n
    }

    @Test
    fun listAddsDefaultAlarmsAndLapsesThemAtTheFreeLevel() {
        val activity = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // first run: the 06:30 weekday alarm
        assertEquals(1, AlarmScheduler.queryAlarms(app).use { it.count })
        // At the free level the default alarm is present, but none of the stored alarms is
        // enabled.
        assertEquals(0, enabledCount())
        val menu = shadowOf(activity).optionsMenu
        assertFalse(menu.findItem(R.id.menu_add).isEnabled)
        assertFalse(menu.findItem(R.id.menu_settings).isEnabled)
    }

    @Test
    fun ownedStoreEnablesAddingAndTheSettingsPage() {
        // The store must report the item before the ownership cache is created and idled, so that
        // the activity built next already sees the owned level.
        StandInStore.setOwned("subs", "10_year")
        com.garvatec.android.ChannelCache.getInstance(app)
        shadowOf(Looper.getMainLooper()).idle()
        val activity = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = shadowOf(activity).optionsMenu
        assertTrue(menu.findItem(R.id.menu_add).isEnabled)
        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        shadowOf(Looper.getMainLooper()).idle()
        val settings = activity.supportFragmentManager.findFragmentByTag("AlarmSettings")
                as androidx.preference.PreferenceFragmentCompat
        // the settings page is not blank inside AlarmActivity
        assertTrue(settings.findPreference<androidx.preference.Preference>("snooze_duration")!!.isVisible)
        // Inside AlarmActivity the alarm_list entry is hidden while snooze_duration shows.
        assertFalse(settings.findPreference<androidx.preference.Preference>("alarm_list")!!.isVisible)
    }
}
