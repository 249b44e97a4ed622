/*
 * Represents a clock tied to one named place with a fixed time zone. When no zone id is supplied,
 * construction starts a background coroutine that looks up the zone from the place's location and
 * then saves the entry, either at once if the place already has a name or, after the name is
 * resolved, from onNameChanged.
 */
package com.garvatec.android.poly

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.raltelio.common.BaseApp
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import name.raltelio.common.geo.TimeZoneLookup
import org.joda.time.DateTimeZone

class FixedZone(context: Context, id: Int?, sTz: String?, suppliedPlace: NamedPlace) : ClockEntry(id, NamedPlace(suppliedPlace)), LocationUtils.NameListener {
	override val place: NamedPlace
		get() = NamedPlace(namedPlace)
	// LocationUtils.NameListener
	override fun onNameChanged(name: String) {
		// Saves through the application instance, because the constructor's context is not kept.
		save(BaseApp.instance)
	}

	/**
	 * A null sTz leaves zone null until the lookup in init assigns it.
	 */
	override var zone: DateTimeZone? = sTz?.let { DateTimeZone.forID(it) }
		protected set

	init {
		if (sTz == null) {
			CoroutineScope(Dispatchers.Default).launch {
				if (debugLog.enabled) Log.d("FizedZone", "lookup tasks running for $this")
				// 1. Don't attempt any lookup until a valid location is set
				if (namedPlace.hasLocation()) {
					// If DateTimeZone.forID rejects the lookup result, the current zone is kept.
					zone = try {
						DateTimeZone.forID(TimeZoneLookup.lookup(namedPlace.location!!))
					} catch (e: IllegalArgumentException) {
						zone
					}
				}
				// 2. Save right away if the place already has a name...
				if (namedPlace.hasName()) {
					save(context)
				} else {
					// 3. ...otherwise resolve the name first; onNameChanged() saves
					namedPlace.addNameListener(this@FixedZone)
					namedPlace.resolveName(context, false)
				}
			}
		}
	}

	companion object {
		private val debugLog = BaseApp.DOLOG
	}

}
