package com.garvatec.android.poly

import android.content.Context
import android.os.Looper
import androidx.preference.PreferenceManager
import name.raltelio.common.geo.LocationUtils
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What the place tests share: waiting on the main looper, an empty clock table, the geo stand-in. */
internal object PlacesTesting {
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** UserDatabase outlives each test's Application, so its clocks are removed after each test. */
    fun clearClocks(context: Context) {
        val db = UserDatabase.getInstance(context)
        val ids = db.queryAllZones().use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }
        ids.forEach { db.deleteZone(it) }
    }

    /** Starts stubs/geo-server on a free loopback port, as the README does, and points the app's setting at it. */
    fun startGeoServer(context: Context): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/geo-server/GeoServer.java", "0").redirectErrorStream(true).start()
        val address = server.inputStream.bufferedReader().readLine().substringAfterLast(" ")
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(LocationUtils.KEY_GEO_SERVER, address).commit()
        return server
    }
}
