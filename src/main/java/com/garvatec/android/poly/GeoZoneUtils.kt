/*
 * Builds and shows a confirmation dialog for deleting one or more geo zones, where id 0 is the
 * local zone. The message names the zones and warns about linked alarms. Only the positive button
 * clears the selection, deletes the zones and their alarms, and broadcasts the change.
 */
package com.garvatec.android.poly

import android.app.Activity
import android.content.Intent
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.alarm.Alarms
import name.raltelio.common.dialog.TitledDialogBuilder

/**
 * Static utility methods for manipulating geo zones
 */
object GeoZoneUtils {
    @JvmStatic
    fun deleteZones(activity: Activity, hitList: IntArray) {
        val database = UserDatabase.getInstance(activity)
        // Id 0 takes its name from a string resource. Other ids load the zone and describe it at
        // the current time, giving null if the zone can't be loaded.
        val getZoneName: (Int) -> CharSequence? = { i ->
            if (i == 0) activity.getString(R.string.the_local_zone)
            else  database.loadZone(activity,i)?.getDescription(activity,System.currentTimeMillis())
        }
        val sb = StringBuilder()
        val deleteAlarms: Collection<Int>
        // With one zone, its name appears only when it has no alarms; otherwise the alarm warning
        // replaces it.
        if (hitList.size==1) {
            deleteAlarms = Alarms.getAlarmIDs(activity,hitList[0])
            if (deleteAlarms.isEmpty())
                sb.append(activity.getString(R.string.delete_zone_confo, getZoneName(hitList[0])))
            else
                sb.append(activity.getString(R.string.delete_alarm_confo))
        } else {
            deleteAlarms = ArrayList()
            sb.append(activity.getString(R.string.delete_multi_zone_confo))
            sb.append("\n")
            for (zoneId in hitList) {
                sb.append("\u2022 ")
                sb.append(getZoneName(zoneId))
                sb.append("\n")
                // Alarm ids are gathered now, when the dialog opens, and the confirm action
                // deletes exactly this list.
                deleteAlarms.addAll(Alarms.getAlarmIDs(activity, zoneId))
            }
            if (deleteAlarms.isNotEmpty()) {
                sb.append("\n")
                sb.append(activity.getString(R.string.delete_multi_alarm_confo))
            }
        }
        val title = activity.getString(R.string.delete_zone_title,
            activity.resources.getQuantityString(R.plurals.clock, hitList.size, hitList.size))
        val dialog = TitledDialogBuilder(activity)
        dialog.setTitleText(title)
        dialog.setMessage(sb)
        dialog.setPositiveButton(R.string.delete) { _, _ ->
            if (hitList.contains(ClockHelper.getSelectedId() ?: -1))
                ClockHelper.setSelectedId(activity, null)
            for (zoneId in hitList) {
                if (zoneId == 0) LocalZone.delete(activity)
                else UserDatabase.getInstance(activity).deleteZone(zoneId)
            }
            for (alarmId in deleteAlarms)
                Alarms.deleteAlarm(activity, alarmId)
            // Only the case where the sole id is 0 skips the broadcast: [0] sends none, while [0,
            // 5] sends one carrying both ids.
            if (hitList.size > 1 || hitList[0] != 0) {
                val intent = Intent("app.terratime.action.CLOCK_DELETED").putExtra("deleted_ids", hitList)
                TimeChangeBus.broadcast(activity, intent)
            }
        }
        dialog.setNegativeButton(R.string.cancel, null)
        dialog.show()
    }
}
