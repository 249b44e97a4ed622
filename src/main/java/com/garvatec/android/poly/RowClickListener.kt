/*
 * Handles a tap on a location row. The current-location entry opens the location dialog. Any other
 * entry opens EditClockDialog with its clock_luid, followed by the settings transition when the
 * context is an Activity.
 */
package com.garvatec.android.poly

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.garvatec.android.R

class RowClickListener(private val rowView: View, private val adapter: LocationMgmtAdapter,  private val zone: ClockEntry, holder: LocationMgmtAdapter.ZoneViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        if (zone.isCurrentLocation)
            LocalSettingsFragment.showLocationDialog(adapter.context as FragmentActivity)
        else {
            val newIntent = Intent(adapter.context, EditClockDialog::class.java)
                    .putExtra("clock_luid", zone.clockId)
            // The new screen scales up from zero size at the row's center, so it appears to grow
            // out of the tapped row.
            val options = ActivityOptions.makeScaleUpAnimation(rowView, rowView.width / 2, rowView.height / 2, 0, 0)
            adapter.context.startActivity(newIntent, options.toBundle())
            (adapter.context as? Activity)?.overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit)
        }
    }
}
