/*
 * Models one saved clock: a place, a zone supplied by subclasses, an optional user label and a
 * sort key. toContentValues flattens the entry into a row, and save hands that row to UserDatabase
 * and then broadcasts a clock-changed intent carrying the returned id. Display text is chosen by
 * fallback: user label, then the place's resolved name, then coordinates, then zone names from
 * StaticDatabase, then Joda's own zone names. Entries sort by displayOrder.
 */
package com.garvatec.android.poly

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.location.Location
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.garvatec.android.AppResources
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import org.joda.time.DateTimeZone

abstract class ClockEntry(var clockId: Int?, val namedPlace: NamedPlace) : Comparable<ClockEntry> {

    /**
     * Defaults to the time of construction in milliseconds, so a newer entry sorts after an older
     * one unless this is reassigned.
     */
    var displayOrder: Long = System.currentTimeMillis()
    var label: String? = null
        set(newLabel) {
            field = newLabel
        }

    open fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("_id", clockId)
        values.put("tz_id", zone?.getID())
        values.put("placename", namedPlace.name)
        val current = namedPlace.location
        values.put("latitude", current?.latitude)
        values.put("longitude", current?.longitude)
        values.put("display_order", displayOrder)
        // Both a null label and an empty label are written as NULL, so an empty string never
        // reaches the label column.
        if (TextUtils.isEmpty(label))
            values.putNull("label")
        else
            values.put("label", label)
        return values
    }

    abstract val zone: DateTimeZone?

    override fun compareTo(other: ClockEntry): Int {
        val ord1 = this.displayOrder
        val ord2 = other.displayOrder
        // Uses explicit comparison rather than turning a Long difference into an Int, which could
        // overflow; equal orders give 0.
        return if (ord1 < ord2) -1 else if (ord1 == ord2) 0 else 1
    }

    abstract val place: NamedPlace?

    fun getLocation(): Location? {
        return namedPlace.location
    }

    open fun getZoneName(context: Context, atTime: Long): String? {
        // Differs from getAbbreviation only in the final argument, 1 here and 0 there.
        return StaticDatabase.getInstance(context).zoneDisplayName(zone?.getID(), atTime, 1)
    }

    open fun getAbbreviation(context: Context, atTime: Long): String? {
        return StaticDatabase.getInstance(context).zoneDisplayName(zone?.getID(), atTime, 0)
    }

    open fun getZoneDescription(context: Context, atTime: Long = System.currentTimeMillis()): String {
        // With no zone the offset falls back to 0, so the label is formatted with a zero offset.
        var offset = zone?.getOffset(atTime) ?: 0
        return DayLabelFormatter.formatZoneLabel(context, getZoneName(context, atTime), offset)
    }

    val isUserPlace: Boolean
        get() = namedPlace.hasLocation()

    override fun toString(): String {
        return zone.toString() + " | " + namedPlace
    }

    open fun describeCoordinates(res: Resources?): String {
        return LocationUtils.formatCoordinates(res, namedPlace.location)
    }

    open fun getShortName(context: Context?, atTime: Long = System.currentTimeMillis()): String? {
        // If user named it, use that. If online geocode existed, use that. If location exists, format it, else use zone name
        var result: String? = label
        // Fallback order: label, then the place's resolved name, then formatted coordinates if the
        // place has a location, else a zone abbreviation.
        if(result == null)
        	result = namedPlace.resolveName(context, true)
        if(result == null) {
        	if(namedPlace.hasLocation()) {
        		result = describeCoordinates(context?.getResources())
        	} else {
        		if (context != null) {
	                result = getAbbreviation(context, atTime)
	                if (result != null)
	                	// A database abbreviation is returned at once, so the Joda short name
	                	// below is used only when the lookup gives null or there is no context.
	                	return result //short name, as-is
	            }
	            result = zone?.getShortName(atTime).toString()
        	}
        }
        return result
    }

    open fun getDescription(context: Context?, atTime: Long): String? {
        // If user named it, use that. If online geocode existed, use that. If location exists, format it, else use zone name
        var result: String? = label
        // Same fallback order as getShortName, but ending with full zone names instead of
        // abbreviations.
        if(result == null)
        	result = namedPlace.resolveName(context, true)
        if(result == null) {
        	if(namedPlace.hasLocation()) {
        		result = describeCoordinates(context?.getResources())
        	} else {
        		if (context != null) {
	                result = getZoneName(context, atTime)
	                if (result != null)
	                	return result
	            }
	            result = zone?.getName(atTime).toString()
        	}
        }
        return result
    }

    open fun getCurrentZoneName(context: Context): String? {
        return getZoneName(context, System.currentTimeMillis())
    }

    open fun getCurrentAbbreviation(context: Context): String? {
        return getAbbreviation(context, System.currentTimeMillis())
    }

    /** Permanently commit changes to the database  */
    open fun save(context: Context?): Boolean {
        // Saves only with a context and a non-negative id; a null id counts as 0, so it passes the
        // check.
        if (context != null && (clockId ?: 0) >= 0)
            try {
                // The id returned by saveZone replaces clockId before the broadcast, so listeners
                // receive the stored id.
                clockId = UserDatabase.getInstance(context).saveZone(this)
                TimeChangeBus.broadcast(context, Intent("app.terratime.action.CLOCK_CHANGED").putExtra("clock_luid", clockId!!))
                return true
            } catch (t:Throwable) {
                Log.e(TAG,"save failed for "+this, t)
                Toast.makeText(context, context.getResources().getText(AppResources.StringIds.cant_save_location), Toast.LENGTH_SHORT).show()
            }
        return false
    }

    val isCurrentLocation: Boolean
        get() = clockId == 0

    companion object {
        private const val TAG ="GeoZone"

        init {
            // Runs once, when the companion object is first initialised, and registers the shared
            // zone-change listener with the default-zone registry.
            DefaultZoneRegistry.getInstance().addListener(ZoneChangeListener.instance)
        }
    }
}
