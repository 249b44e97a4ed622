package com.garvatec.android.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import name.raltelio.common.BaseApp
import name.raltelio.common.geo.LocationDelegate

/**
 * Tells AlarmScheduler to do its initial Alarm setup tasks.
 */
class AlarmInitReceiver : BroadcastReceiver() {
	/**
	 * Boot and any action other than a location change fall through to disabling expired alarms
	 * and scheduling the next one.
	 */
	override fun onReceive(context: Context, intent: Intent) {
		val action = intent.action
		if (appLog.enabled)
			Log.d("AlarmInitReceiver", "onReceive: $action")
		if (Intent.ACTION_BOOT_COMPLETED == action) {
			AlarmScheduler.snooze(context, -1, -1)
		} else if (action != null && action.endsWith(".action.GEO_LOCATION_CHANGE")) {
			// A location change without a readable location returns without rescheduling.
			val location = LocationDelegate.parseLocation(intent) ?: return
			val lastLocation = AlarmScheduler.lastLocation
			// Ignore location updates that stay within 20 km of the last known place
			if (lastLocation?.isBeyond(location, 20000) == false)
				return
		}
		AlarmScheduler.disableExpiredAlarms(context)
		AlarmScheduler.scheduleNext(context)
	}

	companion object {
		private val appLog = BaseApp.logState
	}
}
