package com.garvatec.android.poly

import android.app.Application
import android.content.ContentValues
import com.garvatec.android.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class PolyDatabaseHelperTest {
    @Test
    fun alarmRowsReadBackInTheColumnOrderAlarmReads() {
        val helper = PolyDatabaseHelper(RuntimeEnvironment.getApplication())
        // The columns AlarmListFragment puts for a default alarm; the rest take their defaults.
        val values = ContentValues().apply {
            put("enabled", 0); put("type", "at"); put("hour", 6); put("minute", 30)
            put("days_of_week", 0x1f); put("geozone_id", 0); put("sound", "content://alarm")
        }
        val id = helper.writableDatabase.insert("alarm", "label", values)
        // LocalZone.convertToFixed moves the local clock's alarms to the new fixed clock.
        helper.writableDatabase.execSQL("update alarm  set geozone_id = 7  where geozone_id = 0")
        helper.readableDatabase.query("alarm", PolyDatabaseHelper.AlarmTable.PROJECTION, null, null, null, null, null).use { c ->
            c.moveToFirst()
            assertEquals(id, c.getLong(0))
            assertEquals("at", c.getString(1))
            assertEquals(0L, c.getLong(2))       // alarm_offset
            assertEquals(6, c.getInt(3))
            assertEquals(30, c.getInt(4))
            assertEquals(0x1f, c.getInt(5))
            assertEquals(0L, c.getLong(6))       // alarm_time
            assertEquals(0, c.getInt(7))         // enabled
            assertEquals(0, c.getInt(8))         // vibrate
            assertNull(c.getString(9))           // label
            assertEquals("content://alarm", c.getString(10))
            assertEquals(7, c.getInt(c.getColumnIndexOrThrow("geozone_id")))
        }
    }
}
