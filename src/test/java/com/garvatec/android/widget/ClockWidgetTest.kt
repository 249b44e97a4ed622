package com.garvatec.android.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.ViewFlipper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.garvatec.android.AppTestRunner
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.poly.FixedZone
import com.garvatec.android.poly.UserDatabase
import name.raltelio.common.geo.NamedPlace
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication

/** The clock-face widget, driven as the host drives it: bound ids, APPWIDGET_UPDATE, taps, alarms. */
@RunWith(AppTestRunner::class)
@Config(shadows = [RecordingWidgetManager::class])
class ClockWidgetTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = AppWidgetManager.getInstance(app)

    /**
     * The app's singletons outlive each test's Application: the open UserDatabase (its rows),
     * ClockAdapterService's zone cache (reloaded only when its size differs from the row count, so
     * another test's clocks of the same count were shown), the selected clock (a widget without a
     * place of its own shows it) and WorkManager
     * (bound to the first test's Application, its scheduler deciding once that it runs in a
     * secondary process: each test installs its own).
     */
    private fun reset() {
        val db = UserDatabase.getInstance(app)
        db.queryAllZones().use { while (it.moveToNext()) db.deleteZone(it.getInt(0)) }
        ClockAdapterService.zones.clear()
        ClockHelper.setSelectedId(app, null)
        RecordingWidgetManager.pushed.clear()
        RecordingWidgetManager.dataChanged.clear()
        GlobeWidgetService.isRunning = false
    }

    @Before
    fun setUp() {
        reset()
        ShadowApplication.setProcessName(app.packageName)
        val config = Configuration.Builder().setDefaultProcessName(app.packageName).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    @After
    fun tearDown() {
        reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> waitFor(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 45_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun saveClock(name: String, zone: String, lat: Double, lon: Double): Int {
        val where = Location("manual").apply { latitude = lat; longitude = lon }
        return UserDatabase.getInstance(app).saveZone(FixedZone(app, null, zone, NamedPlace(name, where)))
    }

    /** Places a widget with the given format, as the picker and the config screen do. */
    private fun place(id: Int, format: String, locationId: Int? = null): Int {
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, ResizableClockWidget::class.java))
        ClockWidgetSpecs(app, id).apply { this.format = format; this.locationId = locationId }.saveToDb()
        return id
    }

    private fun update(id: Int): RemoteViews {
        RecordingWidgetManager.pushed.remove(id)
        // Delivered to the provider itself, as the widget service does (Robolectric hands a
        // class-addressed APPWIDGET_UPDATE to every manifest receiver with that action).
        ResizableClockWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClass(app, ResizableClockWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return waitFor("the widget's views") { RecordingWidgetManager.pushed[id] }
    }

    /** Where the widget's flipper shows a clock. */
    private fun position(clockId: Int) = ClockAdapterService.zones.entries.first { it.value.clockId == clockId }.key

    /** As the host shows them. */
    private fun show(views: RemoteViews): View = views.apply(app, FrameLayout(app))

    @Test
    fun oneUpWidgetShowsItsPlaceOpensItOnTapStepsWithNextAndTicksEachMinute() {
        val tokyo = saveClock("Tokyo", "Asia/Tokyo", 35.68, 139.69)
        val lima = saveClock("Lima", "America/Lima", -12.05, -77.04)
        val id = place(21, "1up", tokyo)
        var shown = show(update(id))
        var flipper = shown.findViewById<ViewFlipper>(R.id.flipper)
        assertEquals(2, flipper.childCount)
        assertEquals(position(tokyo), flipper.displayedChild)
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.next_btn).visibility)
        assertEquals(View.VISIBLE, flipper.getChildAt(position(tokyo)).findViewById<View>(R.id.location).visibility)

        // The minute tick: an exact alarm 100 ms before the next minute, broadcasting the update.
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(59_900L, alarm.triggerAtTime % 60_000L)
        val tick = shadowOf(alarm.operation).savedIntent
        assertEquals("app.terratime.action.CLOCK_WIDGET_UPDATE", tick.action)
        assertEquals(listOf(id), tick.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())

        // A tap opens the clock view on the shown place.
        flipper.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(GlobeActivity::class.java.name, opened.component?.className)
        assertEquals("com.garvatec.android.license.action.CLOCK_MODE", opened.action)
        assertEquals(tokyo, opened.getIntExtra("clock_luid", 0))

        // Next saves the following place, and the tick's rebuild shows it.
        shown.findViewById<View>(R.id.next_btn).performClick()
        waitFor("the next place saved") { ClockWidgetSpecs.loadFromDb(app, id).locationId.takeIf { it == lima } }
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        waitFor("the next place shown") {
            RecordingWidgetManager.pushed[id]?.let { show(it).findViewById<ViewFlipper>(R.id.flipper) }
                ?.takeIf { it.displayedChild == position(lima) }
        }
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun stackWidgetListsEveryClockThroughItsAdapterWithFacesDrawnByTheWorker() {
        val tokyo = saveClock("Tokyo", "Asia/Tokyo", 35.68, 139.69)
        saveClock("Lima", "America/Lima", -12.05, -77.04)
        val id = place(22, "stack")
        val views = update(id)
        assertEquals(R.layout.widget_clock_stack, views.layoutId)

        // The host binds the stack to StackAdapterService with the widget's id.
        val service = Robolectric.buildService(StackAdapterService::class.java).create().get()
        val factory = service.onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        factory.onDataSetChanged()
        assertEquals(2, factory.count)
        assertEquals(tokyo.toLong(), factory.getItemId(0))
        factory.getViewAt(0)

        // No face is cached yet: the worker draws it and asks this widget to reload.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("${id}_$tokyo").get() }
        val done = waitFor("the face worker") { work().singleOrNull()?.takeIf { it.state.isFinished } }
        assertEquals(WorkInfo.State.SUCCEEDED, done.state)
        val reload = shadowOf(app).broadcastIntents.last { it.action == "app.terratime.action.CLOCK_WIDGET_UPDATE" }
        assertEquals(listOf(id), reload.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())

        // Now the item shows the face and hands through the image provider.
        val item = show(factory.getViewAt(0))
        val face = item.findViewById<android.widget.ImageView>(R.id.clock_face)
        val hands = item.findViewById<android.widget.ImageView>(R.id.clock_hands)
        for (image in listOf(face, hands)) {
            val uri = imageUri(image)
            assertEquals("content://${app.packageName}.imageprovider", "${uri.scheme}://${uri.authority}")
            val bitmap = app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            assertTrue(uri.toString(), bitmap.width > 0)
        }
        service.onDestroy()
        assertTrue(ClockAdapterService.zones.isEmpty())
    }

    private fun imageUri(image: android.widget.ImageView): Uri =
        android.widget.ImageView::class.java.getDeclaredField("mUri").apply { isAccessible = true }.get(image) as Uri

    @Test
    fun prevAndNextShowOnlyWithAnotherPlaceAndASingleClockStaysOnItsPlace() {
        val tokyo = saveClock("Tokyo", "Asia/Tokyo", 35.68, 139.69)
        var shown = show(update(place(23, "1up")))
        assertEquals(View.GONE, shown.findViewById<View>(R.id.next_btn).visibility)
        assertEquals(View.GONE, shown.findViewById<View>(R.id.prev_btn).visibility)

        // The face worker and the reload it asks for finish first: a clock saved while they read
        // the clock list can leave UserDatabase's cached clock count one short.
        waitFor("the faces drawn") {
            WorkManager.getInstance(app).getWorkInfosByTag(ClockImageryWorker::class.java.name).get()
                .all { it.state.isFinished }.takeIf { it }
        }
        Thread.sleep(300)
        idle()
        val lima = saveClock("Lima", "America/Lima", -12.05, -77.04)
        shown = show(update(place(24, "single", lima)))
        val flipper = shown.findViewById<ViewFlipper>(R.id.flipper)
        // Only its place is drawn and shown; a 'single' widget has no stepping.
        val label = flipper.getChildAt(flipper.displayedChild).findViewById<android.widget.TextView>(R.id.location)
        assertEquals(View.VISIBLE, label.visibility)
        assertTrue(label.text.toString(), label.text.contains("Lima"))
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == ResizableClockWidget.INTENT_ACTION_NEXT })
        assertEquals(tokyo, ClockWidgetSpecs.loadFromDb(app, 23).locationId)
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp-mdpi")
    fun globeWidgetRefreshesOnTheIntervalPrefAndItsImageOpensTheGlobe() {
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putBoolean("globe_clouds", false).putString("interval", "30").commit()
        val id = 31
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, ResizableGlobeWidget::class.java))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, ResizableGlobeWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        ResizableGlobeWidget().onReceive(app, update)
        // 30 minutes: a repeating alarm; under 15: one exact alarm, re-armed by each update.
        var alarm = alarms.scheduledAlarms.single()
        assertEquals(30 * 60_000L, alarm.interval)
        assertEquals("app.terratime.action.GLOBE_WIDGET_UPDATE", shadowOf(alarm.operation).savedIntent.action)
        prefs.edit().putString("interval", "5").commit()
        ResizableGlobeWidget().onReceive(app, update)
        alarm = alarms.scheduledAlarms.single()
        assertEquals(0L, alarm.interval)
        assertTrue(alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime() <= 5 * 60_000L)

        // The service draws the globe (288 px: handed over as a URI that WidgetImageProvider serves)
        // and pushes it to every globe widget, a tap opening the globe.
        Robolectric.buildService(GlobeWidgetService::class.java,
            Intent(app, GlobeWidgetService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
            .create().startCommand(0, 1)
        val provider = ComponentName(app, ResizableGlobeWidget::class.java)
        val shown = show(waitFor("the globe image") {
            RecordingWidgetManager.pushed[provider]?.takeIf { GlobeWidgetService.isRunning }
        })
        assertTrue(GlobeWidgetService.widgets.isEmpty())
        assertNotNull(shown.findViewById<android.widget.ImageView>(R.id.globe_image).drawable)
        shown.findViewById<View>(R.id.globe_image).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(GlobeActivity::class.java.name, opened.component?.className)
        assertEquals("com.garvatec.android.license.action.GLOBE_MODE", opened.action)
    }
}
