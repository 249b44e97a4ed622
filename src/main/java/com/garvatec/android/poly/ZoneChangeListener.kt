package com.garvatec.android.poly

import android.content.Context
import android.content.Intent
import org.joda.time.DateTimeZone

/**
 * When the device's default zone changes, the local clock that follows it (id 0) is announced as
 * changed, so the lists and views redraw it in the new zone.
 */
class ZoneChangeListener private constructor() : DefaultZoneRegistry.Listener {

    override fun onDefaultZoneChanged(context: Context, zone: DateTimeZone) {
        if (LocalZone.load(context)?.isDeviceZone() == true) {
            TimeChangeBus.broadcast(context, Intent("app.terratime.action.CLOCK_CHANGED").putExtra("clock_luid", 0))
        }
    }

    companion object {
        @JvmField
        val instance = ZoneChangeListener()
    }
}
