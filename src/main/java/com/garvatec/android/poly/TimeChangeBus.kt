/*
 * Extends the time-change receiver so its listener also hears in-app clock broadcasts, and
 * provides the sending side of those broadcasts. The constructor wraps the listener in a
 * ClockChangeReceiver and adds the clock and selection actions to the inherited filter. register
 * and unregister let the superclass act first, then attach or detach that receiver on the
 * LocalBroadcastManager. broadcast sends locally and, for clock changes and deletions, relays
 * copies to the home widgets after a delay.
 */
package com.garvatec.android.poly

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import name.raltelio.common.BaseApp
import name.raltelio.common.spacetime.TimeChangeReceiver

@Suppress("unused")
class TimeChangeBus(
	listener: TimeChangeReceiver.TimeChangeListener,
	_flags: Int
) : TimeChangeReceiver(listener, _flags) {
	private val clockReceiver: BroadcastReceiver

	private var localBroadcastManager: LocalBroadcastManager? = null
	/**
	 * Caches the first manager obtained; with a null context it returns the cached one, or null if
	 * none exists yet.
	 */
	private fun getLocalBroadcastManager(context: Context?): LocalBroadcastManager? {
		if (context != null && localBroadcastManager == null)
			localBroadcastManager = LocalBroadcastManager.getInstance(context)
		return localBroadcastManager
	}

	override fun unregister(context: Context?) {
		super.unregister(context)
		if (debugConfig.enabled)
			Log.d(tag, "onStop $listener")
		if (listenerTypes or 2 > 0) {
			val lbm = getLocalBroadcastManager(context)
			lbm?.unregisterReceiver(clockReceiver)
		}
	}
	override fun register(context: Context?) {
		super.register(context)
		if (debugConfig.enabled)
			Log.d(tag, "onStart $listener")
		if (listenerTypes or 2 > 0) {
			val lbm = getLocalBroadcastManager(context)
			lbm?.registerReceiver(clockReceiver, intentFilter)
		}
	}

	companion object {
		internal val debugConfig: BaseApp.LogState = BaseApp.logState
		internal var tag = "TimeChangeBus"

		private var broadcastJob: Job? = null

		@JvmStatic
		fun broadcast(context: Context, intent: Intent) {
			if (debugConfig.enabled)
				// Logs 999 when the intent carries no clock_luid extra.
				Log.d(tag, "broadcast ${intent.action} "+intent.getIntExtra("clock_luid", 999))
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
			// if a clock is changed or deleted, also broadcast to home clock widgets, after a grace period
			if (listOf("app.terratime.action.CLOCK_CHANGED", "app.terratime.action.CLOCK_DELETED").contains(intent.action)) {
				// Cancelling the pending relay debounces it: changes at 0 s and 0.5 s lead to a
				// single relay of the second intent at about 1.5 s.
				broadcastJob?.cancel()
				broadcastJob = CoroutineScope(Dispatchers.Main).launch {
					delay(1_000)
					// Each copy is made explicit with one widget component, so only that receiver
					// gets it.
					context.sendBroadcast(Intent(intent).setComponent(ComponentName(context, "com.garvatec.android.widget.ResizableGlobeWidget")))
					context.sendBroadcast(Intent(intent).setComponent(ComponentName(context, "com.garvatec.android.widget.ResizableClockWidget")))
					context.sendBroadcast(Intent(intent).setComponent(ComponentName(context, "com.garvatec.android.widget.StackWidgetProvider")))
					context.sendBroadcast(Intent(intent).setComponent(ComponentName(context, "com.garvatec.android.widget.DigitalWidgetProvider")))
					if (debugConfig.enabled)
						Log.d(tag, "Relaying intent to widgets: $intent")
				}
			}
		}
	}

	init {
		// Assigned here because the property has no initializer; this block runs after the
		// property initializers above it.
		clockReceiver = ClockChangeReceiver(listener)
		if ((_flags or 2) > 0) {
			intentFilter.addAction("app.terratime.action.CLOCK_CHANGED")
			intentFilter.addAction("app.terratime.action.CLOCK_DELETED")
			intentFilter.addAction("selection_changed")
			intentFilter.addAction("selection_confirmed")
		}
	}
}
