/*
 * Drives the map and globe live-wallpaper engines and the globe dream through the callbacks their
 * hosts would make, and checks what each one draws, renders or schedules. Each engine test builds
 * the service, creates an engine, attaches it through EngineHost with a TestSurfaceHolder, and
 * then calls onCreate, the surface callbacks, the visibility changes and destroy in the order a
 * host does. Refresh scheduling is read from the shadow AlarmManager through periodic(). Redraws
 * are detected by the holder's posted count or by the GL thread's render-request flag. The @Before
 * hook registers a home activity and sets the desired size that TestWallpaperManager reports.
 */
package com.garvatec.android.wallpaper

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Looper
import androidx.preference.PreferenceManager
import com.garvatec.android.AppTestRunner
import com.garvatec.android.license.GlobeDreamService
import com.garvatec.android.license.GlobeLiveWallpaper
import com.garvatec.android.license.MapLiveWallpaper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The live wallpapers' engines, driven as the wallpaper host drives them. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [TestWallpaperManager::class])
class LiveWallpaperTest {
    /**
     * A getter, so each access returns the current test's Application instead of one captured when
     * the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before
    fun home() {
        // the engines look up the home app to place the home page on the map
        val spm = shadowOf(app.packageManager)
        val home = ComponentName("org.example.launcher", "org.example.launcher.Home")
        spm.addActivityIfNotPresent(home)
        spm.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
        // Matches the 320x240 holder used below, replacing the shadow's 640x480 defaults, so the
        // desired size equals the surface size.
        TestWallpaperManager.width = 320
        TestWallpaperManager.height = 240
    }

    /**
     * Polls until done() holds, idling the main looper on each pass so posted work runs, and
     * sleeping 20 ms between passes so background threads can progress. Unlike a plain loop it
     * throws after 60 s, naming what was awaited.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Every scheduled alarm whose PendingIntent carries the periodic-update action; an empty list
     * means the refresh is cancelled.
     */
    private fun periodic() = alarms.scheduledAlarms.filter {
        shadowOf(it.operation).savedIntent.action == "com.garvatec.android.action.MAP_UPDATE_PERIODIC"
    }

    @Test
    fun mapWallpaperDrawsTheMapFollowsTheHomeScreenAndRedrawsOnUpdates() {
        // Committed synchronously before the service exists, so the engine reads these values when
        // it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("clouds", false).putBoolean("citylights", false).putBoolean("ice", false).commit()
        val service = Robolectric.buildService(MapLiveWallpaper::class.java).create().get()
        val engine = service.onCreateEngine()
        val holder = TestSurfaceHolder(320, 240)
        // Must come before onCreate, because attach fills the engine's mIWallpaperEngine and
        // mSurfaceHolder fields, which the callbacks below rely on.
        EngineHost.attach(engine, holder, preview = false)
        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onVisibilityChanged(true)
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 320, 240)
        // The map is drawn on the surface: land and sea, not the black fill alone.
        waitFor("the map drawn") { holder.posted > 0 && holder.frame.getPixel(160, 120) != Color.BLACK }
        // A second wait for more than one post and an idle looper, so the snapshot below is taken
        // after the initial drawing has settled.
        waitFor("the drawing done") { shadowOf(Looper.getMainLooper()).isIdle && holder.posted > 1 }
        // An immutable copy, because the holder's frame bitmap is drawn over in place by later
        // posts.
        val drawn = holder.frame.copy(holder.frame.config, false)

        // Swiping the home screen moves the map.
        var posted = holder.posted
        // The x step is 0.25, so the home screen has five pages, and an x offset of 0.75 is the
        // fourth page. No idle is run before the asserts, so the redraw must happen within this
        // call.
        engine.onOffsetsChanged(0.75f, 0f, 0.25f, 0f, 0, 0)
        assertTrue(holder.posted > posted)
        assertFalse(drawn.sameAs(holder.frame))

        // Visible: refreshed on the `interval` pref (30 minutes by default) and on the broadcasts.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, periodic().single().interval)
        posted = holder.posted
        // Sent as an app-wide broadcast. The receiver runs on the main looper, hence the wait
        // rather than a direct assert.
        app.sendBroadcast(Intent("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND"))
        waitFor("the redraw on demand") { holder.posted > posted }

        // Hidden: no more refreshes.
        engine.onVisibilityChanged(false)
        assertTrue(periodic().isEmpty())
        engine.onDestroy()
        service.onDestroy()
    }

    /** The GL stand-in's view and whether a frame has been asked for since the last look. */
    private fun glView(engine: Any) = net.rbgrn.android.glwallpaperservice.GLWallpaperService.GLEngine::class.java.getDeclaredField("glView")
        .apply { isAccessible = true }.get(engine) as android.opengl.GLSurfaceView

    /**
     * Reads the private mRequestRender flag of the view's GL thread and then clears it, so each
     * call reports only requests made since the previous call.
     */
    private fun renderRequested(view: android.opengl.GLSurfaceView): Boolean {
        val thread = android.opengl.GLSurfaceView::class.java.getDeclaredField("mGLThread").apply { isAccessible = true }.get(view)
        val flag = thread.javaClass.getDeclaredField("mRequestRender").apply { isAccessible = true }
        return flag.getBoolean(thread).also { flag.setBoolean(thread, false) }
    }

    @Test
    fun globeWallpaperRendersOnDemandOnItsGlViewAndRefreshesWhileVisible() {
        val service = Robolectric.buildService(GlobeLiveWallpaper::class.java).create().get()
        val engine = service.onCreateEngine()
        val holder = TestSurfaceHolder(320, 240)
        EngineHost.attach(engine, holder, preview = false)
        engine.onCreate(holder)
        val view = glView(engine)
        // Frames are drawn when asked for, not continuously.
        assertEquals(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.renderMode)
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 320, 240)
        // Changing the surface must request a frame, even though the render mode is when-dirty.
        assertTrue(renderRequested(view))

        engine.onVisibilityChanged(true)
        waitFor("the periodic refresh") { periodic().isNotEmpty() }
        // Discards any request made by the visibility change, so the next check sees only the
        // request caused by the broadcast.
        renderRequested(view)
        app.sendBroadcast(Intent("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND"))
        // Delivers the broadcast to the engine's receiver before the flag is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(renderRequested(view))

        engine.onVisibilityChanged(false)
        assertTrue(periodic().isEmpty())
        engine.onDestroy()
    }

    @Test
    fun globeDreamShowsTheSpinningGlobeFullScreenWhileDreaming() {
        // The controller is kept so the service is destroyed through its lifecycle at the end.
        val controller = Robolectric.buildService(GlobeDreamService::class.java).create()
        val dream = controller.get()
        // The dream host attaches the dream's window before it starts dreaming.
        val window = com.android.internal.policy.PhoneWindow(dream)
        window.setWindowManager(dream.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager, null, "dream")
        android.service.dreams.DreamService::class.java.getDeclaredField("mWindow").apply { isAccessible = true }.set(dream, window)
        window.windowManager.addView(window.decorView, window.attributes)
        dream.onAttachedToWindow()
        // The dream's content view must have a GLSurfaceView as its first child; the cast fails
        // otherwise.
        val view = window.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.opengl.GLSurfaceView
        // Unlike the wallpaper's when-dirty mode, the dream renders continuously.
        assertEquals(android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.renderMode)
        assertTrue(dream.isFullscreen)
        assertFalse(dream.isInteractive)
        // The remaining calls follow the host's order: start, stop, detach, then destroy.
        dream.onDreamingStarted()
        dream.onDreamingStopped()
        dream.onDetachedFromWindow()
        controller.destroy()
    }
}
