package com.garvatec.android.poly

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the app database that holds the alarm table. AlarmProvider serves it to the alarm screens;
 * LocalZone and AlarmListFragment also write it directly. Every alarm belongs to a clock through
 * geozone_id (0 is the local clock).
 */
class PolyDatabaseHelper(context: Context?) : SQLiteOpenHelper(context?.applicationContext, "terratime.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE alarm (_id INTEGER PRIMARY KEY, type TEXT, alarm_offset INTEGER DEFAULT 0, hour INTEGER, minute INTEGER, days_of_week INTEGER DEFAULT 0, alarm_time INTEGER DEFAULT 0, enabled INTEGER DEFAULT 0, vibrate INTEGER DEFAULT 0, label TEXT, sound TEXT, geozone_id INTEGER DEFAULT 0);")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    object AlarmTable {
        /**
         * Alarm(Context, Cursor) reads these columns by index, in this order.
         */
        @JvmField
        val PROJECTION = arrayOf("_id", "type", "alarm_offset", "hour", "minute", "days_of_week",
                "alarm_time", "enabled", "vibrate", "label", "sound", "geozone_id")
    }
}
