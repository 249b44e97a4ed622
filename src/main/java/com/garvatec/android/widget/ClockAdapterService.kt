/*
 * Keeps a process-wide cache of clock zones read from the user database, keyed by display
 * position, for the widget's remote view factories to read. loadZones refills the cache under a
 * lock when its size differs from the database count, and reports the position of a requested
 * clock id. Destroying the service empties the cache, so the next load rebuilds it.
 */
package com.garvatec.android.widget

import android.content.Context
import android.util.Log
import android.widget.RemoteViewsService
import com.garvatec.android.poly.ClockEntry
import com.garvatec.android.poly.UserDatabase
import name.raltelio.common.BaseApp
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

abstract class ClockAdapterService : RemoteViewsService() {
  override fun onDestroy() {
    zones.clear()
    super.onDestroy()
  }

  companion object {
    private val debugOptions = BaseApp.logState
    /**
     * Keys are contiguous positions 0..n-1 in cursor order; rows for which createZone returns null
     * take no position.
     */
    val zones: ConcurrentMap<Int, ClockEntry> = ConcurrentHashMap()

    fun loadZones(context: Context, selectedId: Int? = null): Int? {
      var newPos = 0
      synchronized(zones) {
        val db = UserDatabase.getInstance(context)
        // A reload happens only when the counts differ; e.g. 3 cached zones against a database
        // count of 4 clears and rebuilds the cache.
        if (zones.size != db.countZones()) {
          zones.clear()
          val cursor = db.queryAllZones()
          var index = 0
          cursor.use {
            while (cursor.moveToNext()) {
              val zoneInstance = UserDatabase.createZone(context, cursor)
              if (zoneInstance != null) {
                zones[index] = zoneInstance
                if (debugOptions.enabled) Log.v(
                  "ClockAdapterService",
                  "loadZones loaded $zoneInstance"
                )
                if (selectedId == zoneInstance.clockId) {
                  newPos = index
                }
                index++
              }
            }
          }
        } else if (selectedId != null) {
          // Counts match, so the cache is reused and only scanned for the selected id; with no
          // match, position 0 is returned.
          for (i in 0 until zones.size) {
            val item = zones[i]
            if (selectedId == item?.clockId) {
              newPos = i
              break
            }
          }
        }
      }
      if (debugOptions.enabled) Log.d(
        "ClockAdapterService",
        "done with loadZones, size = " + zones.size
      )
      return newPos
    }
  }
}
