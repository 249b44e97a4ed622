/*
 * Drives the settings screen from its main page to the map page and checks the map page's title
 * and entries, and that its center entry clears the shared MapFragment.lastLocation. After each
 * step that changes the page, the main looper is idled before the fragment in R.id.content is read
 * again.
 */
package com.garvatec.android.map

import android.location.Location
import android.os.Looper
import androidx.preference.PreferenceFragmentCompat
import com.garvatec.android.AppTestRunner
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MapSettingsFragmentTest {
    @Test
    fun mapPageOpensFromTheSettingsAndItsCenterEntryDropsTheSavedCenter() {
        val activity = Robolectric.buildActivity(MainSettingsActivity::class.java).setup().get()
        // Runs the work queued on the main looper, so the main settings page is in R.id.content
        // before the lookup below.
        shadowOf(Looper.getMainLooper()).idle()
        val main = activity.supportFragmentManager.findFragmentById(R.id.content) as PreferenceFragmentCompat
        // The click goes through the preference manager's tree-click listener, the route a tap on
        // the entry takes. The !! operators fail the test if the listener or the "map" entry is
        // missing.
        main.preferenceManager.onPreferenceTreeClickListener!!.onPreferenceTreeClick(main.findPreference("map")!!)
        shadowOf(Looper.getMainLooper()).idle()

        // The cast fails the test unless the click replaced the main page with the map page.
        val page = activity.supportFragmentManager.findFragmentById(R.id.content) as MapSettingsFragment
        assertEquals(activity.getString(R.string.pref_map_title), activity.title)
        assertNotNull(page.findPreference("map_projection"))
        // No live wallpaper picker on this device: the wallpaper entry is gone.
        assertNull(page.findPreference("wallpaper"))

        // Seeds a non-null static value, so the assertion after the click shows that the click set
        // it to null.
        MapFragment.lastLocation = Location("saved")
        page.onPreferenceTreeClick(page.findPreference("map_center")!!)
        assertNull(MapFragment.lastLocation)
    }
}
