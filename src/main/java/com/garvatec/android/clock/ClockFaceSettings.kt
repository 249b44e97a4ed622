/*
 * Hosts the clock face settings in the secondary layout with the shared toolbar, places the
 * fragment through the framework fragment manager, and handles the home button.
 */
package com.garvatec.android.clock

import android.os.Bundle
import android.preference.PreferenceCategory
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.R
import com.garvatec.android.TerraTimeOwnership

class ClockFaceSettings: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_secondary)

        MainSettingsActivity.setupToolbar(this)

		val fm = fragmentManager
    	// Reuses a fragment surviving recreation by tag; replace is committed on every onCreate
    	// either way.
    	var f = fm.findFragmentByTag("ClockSettingsFragment")
        if(f == null) f = ClockFaceFragment()
        fm.beginTransaction().replace(R.id.content, f, "ClockSettingsFragment").commit()
    }

	/**
	 * Supplies settingsSource and removes options this screen does not show.
	 */
	class ClockFaceFragment: ClockFacePreferences() {
		override fun onCreate(savedInstanceState: Bundle?) {
			super.onCreate(savedInstanceState)

			val source = TerraTimeOwnership.getInstance(activity)

			settingsSource = source

			// With no stored level the default 23 keeps clock_date; a level of 24 or more removes
			// it from the layers category.
			if(settings.getInt("wear_api_level", 23) >= 24) {
				val wear = findPreference("layers") as PreferenceCategory?
				wear?.removePreference(findPreference("clock_date"))
			}

			// extra_data is removed from this screen in every case.
			preferenceScreen.removePreference(findPreference("extra_data"))
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when(item.itemId) {
			// Home pops the support back stack when it has entries, otherwise finishes the
			// activity.
			android.R.id.home -> if(supportFragmentManager.backStackEntryCount == 0) finish() else supportFragmentManager.popBackStack()
		}
		// The superclass still sees every item, including home.
		return super.onOptionsItemSelected(item)
	}
}
