/*
 * Adapts local broadcasts for a time-change listener by passing on each received intent's action
 * together with its extras.
 */
package com.garvatec.android.poly

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import name.raltelio.common.spacetime.TimeChangeReceiver

internal class ClockChangeReceiver(private val listener: TimeChangeReceiver.TimeChangeListener) : BroadcastReceiver() {
	@Synchronized
	override fun onReceive(context: Context?, intent: Intent) {
		if (TimeChangeBus.debugConfig.enabled)
			Log.v(TimeChangeBus.tag, "onReceive sending ${intent.action} to ${listener.toString()}")
		// Intents without an action are dropped, and missing extras are replaced by an empty
		// bundle.
		intent.action?.let {
			listener.onTimeChanged(it, intent.extras ?: Bundle.EMPTY)
		}
	}
}
