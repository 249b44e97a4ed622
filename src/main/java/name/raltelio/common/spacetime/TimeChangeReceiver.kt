/*
 * Listens for clock and time-zone broadcasts chosen by a bit mask and forwards each matching
 * action string to an optional listener. The constructor builds the intent filter once. register
 * subscribes this receiver with a context using that filter, and unregister removes it; both
 * ignore the registration errors they catch.
 */
package name.raltelio.common.spacetime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import name.raltelio.common.BaseApp

open class TimeChangeReceiver(
    val listener: TimeChangeListener?,
    private val types: Int
) : BroadcastReceiver() {
    private val filter = IntentFilter()

    init {
        // Check for a time change.
        if ((types and 1) > 0) {
            filter.addAction(Intent.ACTION_TIME_CHANGED)
            filter.addAction(Intent.ACTION_TIME_TICK) // Once a minute.
        }
        // Check for a time zone change.
        if ((types and 2) > 0) {
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
    }

    /**
     * This returns the receiver's own filter object, so changes made to it affect later
     * registrations.
     */
    val intentFilter: IntentFilter
        get() = filter

    protected val listenerTypes: Int
        get() = types

    interface TimeChangeListener {
        /**
         * options defaults to an empty bundle; onReceive passes only the action.
         */
        fun onTimeChanged(whichChange: String?, options: Bundle = Bundle.EMPTY)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (LOG.enabled) Log.d(TAG, "onReceive ${intent.action}")
        val action = intent.action
        if (Intent.ACTION_TIME_CHANGED == action
            || Intent.ACTION_TIME_TICK == action
            || Intent.ACTION_TIMEZONE_CHANGED == action
        ) {
            // With a null listener, received broadcasts do nothing.
            listener?.onTimeChanged(action)
        }
    }

    open fun register(context: Context?) {
        if (LOG.enabled) Log.d(TAG, "onStart")
        // Registration is skipped entirely for an empty filter (types with neither bit set) or a
        // null context.
        if (filter.actionsIterator().hasNext() && context != null) {
            try {
                context.registerReceiver(this, filter)
            } catch (e: Exception) {
                /*-- nothing; just keep going */
            }
        }
    }

    open fun unregister(context: Context?) {
        if (LOG.enabled) Log.d(TAG, "onStop")
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here, so unregister may be called without a matching register.
        try {
            context?.unregisterReceiver(this)
        } catch (iae: IllegalArgumentException) {
// Nothing--just keep going.
        }
    }

    companion object {
        private var TAG = "TimeChangeReceiver"
        private val LOG = BaseApp.logState
    }
}
