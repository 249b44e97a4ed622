/*
 * Keeps the user's saved clock zones in a local SQLite database and turns its rows into ClockEntry
 * objects. The companion's parameterized lazy factory supplies the single instance, and createZone
 * converts any geozone cursor row. loadLocationPref reads every zone on a background dispatcher,
 * then fills a ListPreference on the main thread. A cached zone count is filled by counting or by
 * full queries, and saves and successful deletes clear it.
 */
package com.garvatec.android.poly

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import androidx.preference.ListPreference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.garvatec.android.R
import name.raltelio.common.BaseApp
import name.raltelio.common.ParameterizedLazy
import name.raltelio.common.getFloatOr
import name.raltelio.common.getIntOrNull
import name.raltelio.common.getLongOr
import name.raltelio.common.getStringOrNull
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace

class UserDatabase private constructor(context: Context) : SQLiteOpenHelper(context.applicationContext, "terratime_user.db", null, 1) {
	companion object : ParameterizedLazy<UserDatabase, Context>(::UserDatabase) {
		private val config = BaseApp.logState

		@JvmStatic
		fun createZone(context: Context, zoneCursor : Cursor, name : String? = null) : ClockEntry? {
			val _id : Int? = zoneCursor.getIntOrNull("_id")
			// A row with _id 0 stands for the device's current location
			val isCurrentLocation = (_id == 0)
			// For _id 0, LocalZone.create supplies everything, and the row's place, label and
			// display order are never read.
			val clockEntry : ClockEntry? = if (isCurrentLocation) LocalZone.create(context) else {
				// A non-null name argument replaces the stored placename.
				val place = NamedPlace( name
										?: zoneCursor.getStringOrNull("placename")
										, LocationUtils.createLocation( zoneCursor.getFloatOr("latitude",	Float.NaN).toDouble()
														, zoneCursor.getFloatOr("longitude",	Float.NaN).toDouble()
														, "prefs"))
				FixedZone(context, _id, zoneCursor.getStringOrNull("tz_id"), place)
			}
			if (clockEntry != null && !isCurrentLocation) {
				val label = zoneCursor.getStringOrNull("label")
				clockEntry.label = label
				// The entry's own displayOrder is passed as the fallback when the column yields no
				// value.
				clockEntry.displayOrder = zoneCursor.getLongOr("display_order", clockEntry.displayOrder)
			}
			return clockEntry
		}

		@JvmStatic
		fun fromCursor(context: Context, zoneCursor: Cursor, name: String?): ClockEntry? = createZone(context, zoneCursor, name)
	}

	/**
	 * Null means unknown; every save or successful delete resets it so the next count
	 * re-queries. Kept with the database it counts.
	 */
	private var cachedZoneCount : Int? = null

	fun countZones(): Int {
		if (cachedZoneCount == null) {
			readableDatabase.rawQuery("select count(*)" +
							"   from geozone", null).use { cursor: Cursor ->
				if (cursor.moveToFirst()) {
					cachedZoneCount = cursor.getInt(0)
				}
			}
		}
		// If the count query returns no row, the cache stays null, so this returns 0 and the next
		// call queries again.
		return cachedZoneCount ?: 0
	}

	fun queryAllZones(): Cursor {
		val cursor = readableDatabase.rawQuery("select *" +
						"   from geozone" +
						"  order by display_order asc"
				, null)
		if (cachedZoneCount == null) {
			// Reading count makes the query run now, and the cache is filled only when it is
			// unknown.
			cachedZoneCount = cursor.count
		}
		// The caller owns the cursor and must close it.
		return cursor
	}

	fun getAllClocks(): Cursor = queryAllZones()

	fun queryGeozones(): Cursor = queryAllZones()

	override fun onCreate(db: SQLiteDatabase) {
		db.execSQL("CREATE TABLE geozone (_id INTEGER PRIMARY KEY, tz_id TEXT, placename TEXT, latitude NUMERIC, longitude NUMERIC, label TEXT, display_order INTEGER);")
		db.execSQL("CREATE TABLE clock_widget (_id INTEGER PRIMARY KEY, format TEXT, style TEXT, scale TEXT, location_id INTEGER);")
	}

	/**
	 * The database is still at version 1, so there are no upgrade steps.
	 */
	override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
	}

	fun queryZoneById(luid: Int): Cursor =
			readableDatabase.rawQuery("select * from geozone where (_id = ?)", arrayOf(luid.toString()))

	fun loadZone(context: Context, id: Int): ClockEntry? {
		if (config.enabled) Log.d("UserDatabase", "loadZoneFromLUID $id")
		queryZoneById(id).use { cursor ->
			if (cursor.moveToFirst()) {
				// Only the first matching row is used, and returning inside use still closes the
				// cursor.
				return createZone(context, cursor)
			}
		}
		return null
	}

	fun getClock(context: Context, id: Int): ClockEntry? = loadZone(context, id)

	fun deleteZone(id: Int): Boolean {
		val db: SQLiteDatabase? = writableDatabase
		var deletes = 0
		if (db != null) {
			val whereArgs = arrayOf(id.toString())
			// The cache is cleared only when a row was really removed.
			deletes = db.delete("geozone", "_id = ?", whereArgs)
			if (deletes > 0) {
				cachedZoneCount = null
			}
			var values = ContentValues()
			values.put("location_id", null as String?)
			// This runs even when no geozone row matched, so any widget pointing at that id is
			// detached either way.
			db.update("clock_widget", values, "location_id = ?", whereArgs)
		}
		return deletes > 0
	}

	fun saveZone(geoZone: ClockEntry): Int {
		if (config.enabled) Log.d("UserDatabase", "saveZone: $geoZone")
		val values = geoZone.toContentValues()
		// Replace means a row whose _id already exists is overwritten, so saving a loaded entry
		// updates it. The call throws on a database error, in which case the cache is left as it
		// was.
		val newId = readableDatabase.replaceOrThrow("geozone", null, values)
		if (config.enabled) Log.v("UserDatabase", "saveZone successful: " + newId.toString())
		cachedZoneCount = null
		// The Long row id is narrowed to Int.
		return newId.toInt()
	}

	fun refreshLocationPref(context: Context, locationPref: ListPreference, newlySelectedValue: String?) {
		// The coroutine is not tied to any lifecycle, and the caller gets no result or completion
		// signal.
		CoroutineScope(Dispatchers.Default).launch {
			loadLocationPref(context, locationPref)
			with(locationPref.entryValues) {
				// The new selection is applied only if the reloaded zones still include it.
				// Otherwise the preference keeps its value.
				if (contains(newlySelectedValue)) {
					withContext(Dispatchers.Main) {
						locationPref.value = newlySelectedValue
						// Re-apply the summary from its provider while it is detached
						if (locationPref.summaryProvider != null) {
							val provider = locationPref.summaryProvider
							locationPref.summaryProvider = null
							locationPref.summary = provider?.provideSummary(locationPref)
							locationPref.summaryProvider = provider
						}
					}
				}
			}
		}
	}

	suspend fun loadLocationPref(context: Context, preference: ListPreference?): Unit =
			withContext(Dispatchers.Default) {
				val cursor = queryAllZones()
				val clocks: MutableList<ClockEntry> = ArrayList(cursor.count)
				cursor.use {
					// Rows arrive in display_order. Rows that createZone returns null for are
					// skipped, so entries and entryValues stay the same length and order.
					while (cursor.moveToNext()) {
						val clock: ClockEntry? = createZone(context, cursor)
						if (clock != null) {
							clocks.add(clock)
							if (config.enabled) Log.v("UserDatabase", "loadClocks loaded " + clocks.last())
						}
					}
				}
				withContext(Dispatchers.Main) {
					if (preference != null) {
						// One timestamp is shared so that every description is computed for the
						// same instant.
						val now: Long = System.currentTimeMillis()
						preference.entryValues = clocks.map { it.clockId.toString() }.toTypedArray()
						preference.entries = clocks.map {
							if (it.isCurrentLocation) context.getString(R.string.my_location)
							else it.getDescription(context, now)
						}.toTypedArray()
					}
				}
			}
}
