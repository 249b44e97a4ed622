/*
 * Exercises the path by which alarms ring. It covers scheduling through AlarmScheduler, delivery
 * from AlarmManager to AlarmReceiver, the Klaxon service that plays and vibrates, and the
 * AlarmAlert screen. It also covers snooze and dismiss, rescheduling after boot, and rescheduling
 * when the device location moves. The @Before step grants phone-state permission, records every
 * ShadowMediaPlayer created and sets the alarm stream volume to 5. Time moves only by idling the
 * main looper, and ShadowSystem.currentTimeMillis supplies Robolectric's clock for expected
 * trigger times. Joda-Time is instrumented alongside the app package.
 */
package com.garvatec.android.alarm

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.widget.TextView
import com.garvatec.android.AppSingletons
import com.garvatec.android.AppTestRunner
import com.garvatec.android.R
import com.garvatec.android.alarm.alert.AlarmAlert
import com.garvatec.android.alarm.alert.AlarmReceiver
import com.garvatec.android.alarm.alert.Klaxon
import com.garvatec.android.poly.ClockEntry
import com.garvatec.android.poly.FixedZone
import com.garvatec.android.poly.LocalZone
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["com.garvatec.android", "org.joda.time"])
class AlarmRingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read through the current Application on each use, like app.
     */
    private val alarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before fun host() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Every MediaPlayer the app creates is recorded here, so players.last() is the one made
        // most recently.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A FixedZone with id 0 in the JVM default zone and an empty NamedPlace, so its clock times
     * match DateTime() in the test.
     */
    private fun zone(): ClockEntry = FixedZone(app, 0, DateTimeZone.getDefault().id, NamedPlace())

    /** A one-off alarm two hours from now, at a whole minute. */
    private fun newAlarm(): Alarm {
        // Only hour and minute are set, so the trigger falls on a whole minute: for example,
        // 09:14:37 now gives 11:14:00.
        val at = DateTime().plusHours(2)
        return Alarm(zone()).apply {
            hour = at.hourOfDay
            minute = at.minuteOfHour
            enabled = true
            label = "Wake"
            // Registers a 1000 ms duration for the alarm's soundUri so that ShadowMediaPlayer can
            // prepare that source; it runs inside apply to read the Alarm's own property.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, soundUri), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
    }

    @Test
    fun alarmSetForATimeRingsAtIt() {
        val alarm = newAlarm()
        val time = AlarmScheduler.insertAlarm(app, alarm)
        // insertAlarm returns the trigger in epoch millis, expected to be now plus two hours,
        // truncated to the minute.
        val expected = DateTime().plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0).millis
        assertEquals(expected, time)
        val scheduled = shadowOf(alarmManager).peekNextScheduledAlarm()!!
        assertEquals(time, scheduled.triggerAtTime)

        // Robolectric's clock reaches the trigger: AlarmManager fires AlarmReceiver
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - ShadowSystem.currentTimeMillis()))
        // fireAlarm delivers the scheduled alarm's PendingIntent once idleFor above has brought
        // the clock to its trigger.
        shadowOf(alarmManager).fireAlarm(scheduled)
        idle()
        // AlarmReceiver answers by starting Klaxon with action klaxon_start; that Intent is reused
        // to build the service below.
        val klaxonIntent = shadowOf(app).nextStartedService
        assertEquals("klaxon_start", klaxonIntent.action)
        // the one-off alarm is now off
        assertFalse(AlarmScheduler.getAlarm(app, alarm.alarmId).enabled)

        // Robolectric records a started service without running it, so Klaxon is built from the
        // recorded Intent with flags 0 and startId 1.
        val klaxon = Robolectric.buildService(Klaxon::class.java, klaxonIntent).create().startCommand(0, 1).get()
        idle()
        assertNotNull(shadowOf(klaxon).lastForegroundNotification)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun anAlarmHandedOnAsAnExtraRings() {
        val alarm = newAlarm()
        AlarmScheduler.insertAlarm(app, alarm)
        val saved = AlarmScheduler.getAlarm(app, alarm.alarmId)
        // Calls onReceive directly, with the Alarm as a parcelable extra and no AlarmManager
        // involved, and expects the same klaxon_start and disabling.
        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java).putExtra("intent.extra.alarm", saved))
        idle()
        assertEquals("klaxon_start", shadowOf(app).nextStartedService.action)
        assertFalse(AlarmScheduler.getAlarm(app, alarm.alarmId).enabled)
    }

    @Test
    fun bootClearsASnoozeAndSetsTheNextAlarm() {
        val alarm = newAlarm()
        val time = AlarmScheduler.insertAlarm(app, alarm)
        // A snooze five minutes out; after ACTION_BOOT_COMPLETED the next scheduled alarm must
        // again be the original trigger two hours out, not the snooze time.
        AlarmScheduler.snooze(app, alarm.alarmId, ShadowSystem.currentTimeMillis() + 5 * 60000L)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(time, shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun snoozeSetsTheAlarmAgainAndDismissStopsTheKlaxon() {
        val alarm = newAlarm()
        AlarmScheduler.insertAlarm(app, alarm)
        val saved = AlarmScheduler.getAlarm(app, alarm.alarmId)
        val ring = Intent(app, Klaxon::class.java).setAction("klaxon_start").putExtra("intent.extra.alarm", saved)
        val klaxon = Robolectric.buildService(Klaxon::class.java, ring).create().startCommand(0, 1)
        // Advances the clock one second while the klaxon is running, before the alert screen
        // snoozes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // snooze from the alert screen: 10 minutes (the default length)
        val alert = Intent(Klaxon.ACTION_ALARM).setClass(app, AlarmAlert::class.java).putExtra("intent.extra.alarm", saved)
        val screen = Robolectric.buildActivity(AlarmAlert::class.java, alert).setup().get()
        screen.findViewById<android.view.View>(R.id.snooze).performClick()
        idle()
        // Expected as now plus 10 * 60000 ms; compared as doubles so that a one-second delta
        // absorbs the time spent between the click and this read.
        val snoozeAt = ShadowSystem.currentTimeMillis() + 10 * 60000L
        assertEquals(snoozeAt.toDouble(), shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtTime.toDouble(), 1000.0)
        assertTrue(screen.isFinishing)
        // the snoozed-alarm notification, under the alarm's id
        val notifications = app.getSystemService(android.app.NotificationManager::class.java)
        assertEquals(app.getString(R.string.alarm_notify_snooze_label, "Wake"),
            shadowOf(shadowOf(notifications).getNotification(saved.alarmId)).contentTitle.toString())
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertTrue(shadowOf(klaxon.get()).isStoppedBySelf)

        // dismiss through the notification action: the snooze is cleared, the alarm stays set
        val again = Robolectric.buildService(Klaxon::class.java, ring).create().startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dismiss = Intent(app, Klaxon::class.java).setAction(Klaxon.ACTION_DISMISS).putExtra("intent.extra.alarm", saved)
        Robolectric.buildService(Klaxon::class.java, dismiss).create().startCommand(0, 3)
        idle()
        // The check is on the ringing instance, not on the one that received ACTION_DISMISS.
        assertTrue(shadowOf(again.get()).isStoppedBySelf)
    }

    @Test
    fun alertShowsTheAlarmTimeInItsPlace() {
        val wellington = FixedZone(app, null, "Pacific/Auckland", NamedPlace()).apply { label = "Wellington"; save(app) }
        val alarm = Alarm(wellington).apply { hour = 7; minute = 25; enabled = true; label = "Wake" }
        val time = AlarmScheduler.insertAlarm(app, alarm)
        // Robolectric's clock (in its own zone) reaches 07:25 in Wellington
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - ShadowSystem.currentTimeMillis()))
        val saved = AlarmScheduler.getAlarm(app, alarm.alarmId)
        val alert = Intent(Klaxon.ACTION_ALARM).setClass(app, AlarmAlert::class.java).putExtra("intent.extra.alarm", saved)
        val screen = Robolectric.buildActivity(AlarmAlert::class.java, alert).setup().get()
        // The time is shown as set in the alarm's Pacific/Auckland zone, 7:25 with AM in its own
        // view, whatever Robolectric's own zone is.
        assertEquals("7:25", screen.findViewById<TextView>(R.id.time).text.toString())
        assertEquals("AM", screen.findViewById<TextView>(R.id.am_pm).text.toString())
    }

    /**
     * A GPS location with 10 m accuracy, stamped with both the current wall clock and the
     * elapsed-realtime clock.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 10f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun aMoveOfOver20kmSetsTheSunriseAlarmAgain() {
        // Pins the clock at 2030-03-20 00:00 UTC so the sunrise times come out the same on each
        // run.
        SystemClock.setCurrentTimeMillis(DateTime(2030, 3, 20, 0, 0, DateTimeZone.UTC).millis)
        // the device is in Reykjavik; the local clock and the device location start from it
        AppSingletons.dropLocalClock(app)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        // Permissions, the GPS system feature and an enabled GPS provider are all set before the
        // first simulated location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(fix(64.1355, -21.8954))
        val local = LocalZone.create(app).apply { save(app) }
        // Sunrise on every day: DaysOfWeek(0x7f) is the mask that AlarmTimeTest shows describing
        // as every day.
        val alarm = Alarm(local).apply { eventType = "sr"; repeatDays = DaysOfWeek(0x7f); enabled = true }
        val atReykjavik = AlarmScheduler.insertAlarm(app, alarm)
        idle()
        assertEquals(atReykjavik, shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtTime)

        // while a screen asks for updates, fixes reach the device location
        val screen = LocationUtils.PlaceListener { }
        // startUpdates and stopUpdates take the same listener and the same 1, so the two calls
        // pair up.
        DeviceLocation.startUpdates(app, screen, 1)
        // 19 km east: sunrise comes about a minute and a half earlier, the alarm stays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        // Going from -21.8954 to -21.50 at latitude 64.1355 is 0.3954 degrees, about 0.3954 ×
        // 111.3 km × cos 64.1° ≈ 19 km; the trigger is expected to stay unchanged.
        shadowOf(manager).simulateLocation(fix(64.1355, -21.50))
        idle()
        assertEquals(atReykjavik, shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtTime)
        // Egilsstadir, some 380 km east: the alarm is set for sunrise there
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        shadowOf(manager).simulateLocation(fix(65.2653, -14.3948))
        idle()
        // Recomputes the trigger from the same Alarm with the device now at Egilsstadir, about 7.5
        // degrees further east. That alone brings solar time some 30 minutes earlier, which the
        // 20-minute check below allows for.
        val atEgilsstadir = alarm.getNextTriggerMillis()
        assertTrue(atEgilsstadir < atReykjavik - 20 * 60000L)
        assertEquals(atEgilsstadir, shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtTime)
        DeviceLocation.stopUpdates(app, screen, 1)
    }
}
