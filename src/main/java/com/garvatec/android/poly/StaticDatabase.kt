/*
 * Serves a read-only SQLite database of time zones, which ships in the app's assets and is copied
 * into place on the first read after a version bump. getReadableDatabase compares the installed
 * version kept in shared preferences with the class constant, reinstalls the file when the stored
 * one is older, and then opens it; both query methods go through it. zoneDisplayName combines a
 * zone row's stored names with string resources and Joda-Time names, and loadZones turns every
 * zone row into a clock entry.
 */
package com.garvatec.android.poly

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.SimpleCursorAdapter

import java.io.File
import java.io.FileOutputStream
import java.util.TimeZone

import com.garvatec.android.R

import name.raltelio.common.ParameterizedLazy
import name.raltelio.common.Utility

import org.joda.time.DateTimeZone

class StaticDatabase private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext.applicationContext, DATABASE_NAME, null, version) {
    /**
     * Holds the installed asset version under the database name as key; an absent key reads as 0,
     * which forces a first install.
     */
    private val versionPrefs: SharedPreferences =
        appContext.getSharedPreferences(appContext.packageName + ".database_versions", Context.MODE_PRIVATE)

    /**
     * Creates no tables, because the schema and data come with the copied asset file.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        Log.d(tag, "DatabaseHelper.onCreate, version = ${version}")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Do nothing.
    }

    override fun getReadableDatabase(): SQLiteDatabase {
        // For example, if prefs hold 2 and version is 3, the old file is deleted, the asset is
        // copied over it and 3 is recorded; later calls go straight to opening.
        if (versionPrefs.getInt(DATABASE_NAME, 0) < version) {
            // copy database from assets
            appContext.deleteDatabase(DATABASE_NAME)
            val istr = appContext.assets.open("databases/$DATABASE_NAME.db")
            try {
                val dbPath = appContext.getDatabasePath(DATABASE_NAME).path
                val ostr = FileOutputStream(File(dbPath))
                istr.copyTo(ostr)
                istr.close()
                ostr.flush()
                ostr.close()
            } catch (ex: Throwable) {
                throw RuntimeException("The $DATABASE_NAME database couldn't be installed.", ex)
            }
            // The version is saved only after a successful copy, so a failed install is tried
            // again on the next read.
            val editor = versionPrefs.edit()
            editor.putInt(DATABASE_NAME, version)
            editor.apply()
        }
        return super.getReadableDatabase()
    }

    /**
     * Any attempt to open for writing throws, so callers must use readableDatabase.
     */
    override fun getWritableDatabase(): SQLiteDatabase {
        throw RuntimeException("The $DATABASE_NAME database is not writable.")
    }

    /**
     * Returns null for a null or unknown zone id; otherwise TimeZone.LONG asks for full names and
     * any other style is treated as an abbreviation.
     */
    fun zoneDisplayName(zoneId: String?, time: Long = System.currentTimeMillis(),
                        displayNameStyle: Int = TimeZone.LONG): String? {
        if (zoneId == null) return null
        val zone = try {
            DateTimeZone.forID(zoneId)
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (zone == null) return null
        // Daylight time is assumed whenever the offset at time differs from the zone's standard
        // offset.
        val isDst = !zone.isStandardOffset(time)
        val db = readableDatabase
        val timezoneQuerySQL = "select * from geo_timezone where (sTZCode = ?)"
        var staticZoneName: String? = null
        var staticZoneAbbreviation: String? = null
        db.rawQuery(timezoneQuerySQL, arrayOf(zone.id)).use {
            if (it.moveToFirst()) {
                val fieldName: String = when {
                    isDst -> when (displayNameStyle) {
                        TimeZone.LONG -> "sDSTName"
                        else -> "sDSTAbbrev"
                    }
                    else -> when (displayNameStyle) {
                        TimeZone.LONG     -> "sName"
                        else              -> "sAbbrev"
                    }
                }
                staticZoneName = Utility.getStringOrNull(it, fieldName)
                // Builds a resource name from the row id: daylight time, LONG style and _id 12
                // give zone_dst_name_12; a string found under that name overrides both other
                // sources.
                val resourceNameP1 = "zone_"+(if (isDst) "dst" else "base")+"_"
                val resourceNameP2 = if (displayNameStyle == TimeZone.LONG) "name" else "abbrev"
                val resourceNameP3 = "_"+Utility.getIntOr(it, "_id", 0)
                val resourceName = "${resourceNameP1}${resourceNameP2}${resourceNameP3}"
                val resId = appContext.resources.getIdentifier(resourceName, "string",
                    appContext.packageName)
                staticZoneAbbreviation = if (resId != 0) appContext.resources.getString(resId) else null
            }
        }
        // Without a resource string, Joda-Time's own long or short name for the instant is used.
        val displayName: String? =  when {
            TextUtils.isEmpty(staticZoneAbbreviation) -> when (displayNameStyle) {
                TimeZone.LONG -> zone.getName(time)
                else -> zone.getShortName(time)
            }
            else -> staticZoneAbbreviation
        }
        // a localized or generated name takes precedence over the one stored in the database
        val zoneName: String? = if (TextUtils.isEmpty(displayName)) staticZoneName else displayName
        return when {
            // Every GMT in the name becomes the app's UTC string, so GMT+02:00 keeps its offset
            // text; other names are capitalized.
            zoneName != null && zoneName.startsWith("GMT") ->
                zoneName.replace("GMT", appContext.getString(R.string.utc))
            else -> Utility.capitalize(zoneName)
        }
    }

    fun loadZones(): List<ClockEntry> {
        val db = readableDatabase
        val where = "_id > -1"
        // Returned ids are shifted to negatives, so stored _id 5 becomes -6; rows are sorted by
        // offset, then by ascending longitude.
        val query = "select (-1 - _id) _id, sTZCode tz_id, sCity placename, fLatitude latitude, fLongitude longitude, sName label, 0 display_order, 0 flags" +
                    "    from geo_timezone" +
                    "    where $where" +
                    "    order by fOffset asc, fLongitude asc"
        val cursor = db.rawQuery(query, null)
        cursor.use {
            val entries = ArrayList<ClockEntry>(it.count)
            val res = appContext.resources
            val pkg = appContext.packageName
            while (it.moveToNext()) {
                val cityId: Int = Utility.getIntOr(it, "_id", 0)
                // Undoes that shift: -1 - (-6) gives 5, so the city resource looked up is
                // zone_city_name_5.
                val resId = res.getIdentifier("zone_city_name_${-1-cityId}", "string", pkg)
                val localizedPlacename = if (resId != 0) res.getString(resId) else null
                val entry = UserDatabase.createZone(appContext, it, localizedPlacename)
                // Rows for which createZone yields null are skipped.
                if (entry != null)
                    entries.add(entry)
            }
            return entries
        }
    }


    /**
     * Shows each cursor row's sCity column, both as its text form and in drop-down rows.
     */
    class CityCursorAdapter(context: Context, layout: Int, c: Cursor?, from: Array<String>?, to: IntArray?) :
        SimpleCursorAdapter(context, layout, c, from, to) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)


        override fun convertToString(cursor: Cursor): CharSequence {
            return Utility.getStringOrNull(cursor, "sCity")
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: this.inflater.inflate(R.layout.simple_list_item, parent, false)
            // The inflated or recycled view must be a CheckedTextView, or this cast throws.
            val textView = view as CheckedTextView
            val cursor = getItem(position) as Cursor
            textView.text = convertToString(cursor)
            return view
        }
    }

    /**
     * Instances come from here, since the constructor is private; ParameterizedLazy is given that
     * constructor, which takes a Context.
     */
    companion object : ParameterizedLazy<StaticDatabase, Context>(::StaticDatabase) {
        private const val tag = "StaticDatabase"
        private const val DATABASE_NAME = "terratime_static"
        /**
         * Raising this value makes every installation copy the asset again on its next read.
         */
        private const val version = 3
    }
}
