/*
 * Presents the zones from the static database as a single-choice dialog and reports the user's
 * pick to a listener. The zone list is loaded once at construction and shared by the adapter rows
 * and the click handler, so a list position means the same entry in both. createDialog preselects
 * the entry matching a given zone id. A tap sends that entry to the listener and dismisses the
 * dialog, while cancelling sends null.
 */
package com.garvatec.android.poly

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvatec.android.ClockTimeFormat
import com.garvatec.android.R
import name.raltelio.common.dialog.TitledDialogBuilder
import org.joda.time.DateTime
import java.util.Locale

/**
 * Dialog for choosing a time zone from the zones in the static database.
 */
class ZonePickerDialog (
        val context: Context,
        private val listener: ZoneSelectedListener) : DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Row positions from the adapter index into this list, so it must not be reordered or replaced
     * after the adapter is built.
     */
    val zones: List<ClockEntry> = StaticDatabase.get(context).loadZones()

    override fun onCancel(dialogInterface: DialogInterface?) {
        // Null tells the listener the dialog was dismissed without a choice.
        listener.onZoneSelected(null)
    }

    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        // The index is valid here because the adapter is backed by this same list.
        val clockEntry = zones[i]
        listener.onZoneSelected(clockEntry)
        dialogInterface?.dismiss()
    }

    fun createDialog(prevSelectId: String?): AlertDialog {

        // Scans from the end, so with duplicate ids the last match wins. If nothing matches, the
        // loop ends at -1, the same value used when no id is given.
        val prevSelectNdx = if (null != prevSelectId) {
            var ndx = zones.size - 1
            while (ndx >= 0) {
                if (zones[ndx].zone?.id == prevSelectId) {
                    break
                } else {
                    ndx -= 1
                }
            }
            ndx
        } else {
            -1
        }

        val builder = TitledDialogBuilder(context)
        builder.setTitleText(context.getText(R.string.select_time_zone))
        builder.setView(R.layout.simple_list)
        // This object handles clicks, so onClick receives positions from this adapter.
        builder.setSingleChoiceItems(ZoneListAdapter(), prevSelectNdx, this)
        builder.setOnCancelListener(this)

        return builder.create()
    }

    /**
     * Implementation to be called when a choice is made.
     */
    interface ZoneSelectedListener {
        fun onZoneSelected(clockEntry: ClockEntry?)
    }

    /**
     * ArrayAdapter that shows each entry's zone name, and below it
     * the entry's time and offset.
     */
    private inner class ZoneListAdapter : ArrayAdapter<ClockEntry>(context, R.layout.zone_list_item, zones) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private val timeFormat: ClockTimeFormat = ClockTimeFormat(context)
        private val resources: Resources = context.resources
        private val database: StaticDatabase = StaticDatabase.get(context)

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is given. The cast below requires the row layout's
            // root to be a LinearLayout.
            val viewToDisplay = convertView ?: inflater.inflate(R.layout.zone_list_item, parent, false)

            val layout = viewToDisplay as LinearLayout
            val clockEntry = zones[position]
            // The current time is read each time a row is bound, so a row shows the time as of its
            // last binding.
            val clockTime = DateTime(System.currentTimeMillis(), clockEntry.zone)
            var textView = layout.findViewById<View>(R.id.name) as TextView
            textView.text = database.zoneDisplayName(clockEntry.zone?.id, clockTime.millis, 1)
            textView = layout.findViewById(R.id.descr)
            val description = StringBuilder(timeFormat.formatTime(clockTime.toCalendar(Locale.getDefault()), 0))
            description.append(' ').append(resources.getString(R.string.parentheses, ClockTimeFormat.formatZoneOffset(clockTime)))
            // The place name, when present, is appended after a bullet to tell apart entries that
            // share a zone.
            val qualifier = clockEntry.place?.name // location qualifying timezone
            if (null != qualifier) {
                description.append(" \u2022 $qualifier")
            }
            textView.text = description
            return viewToDisplay
        }
    }
}
