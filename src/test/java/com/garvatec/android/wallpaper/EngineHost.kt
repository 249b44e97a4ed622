package com.garvatec.android.wallpaper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.service.wallpaper.WallpaperService
import com.android.internal.view.BaseSurfaceHolder

/**
 * The wallpaper host's side of an engine, for tests: the system attaches an engine to its window
 * (preview or not) and hands it a surface holder. Here the holder's surface is a bitmap, so what
 * the engine drew can be read back, and each posted frame is counted.
 */
class TestSurfaceHolder(width: Int, height: Int) : BaseSurfaceHolder() {
    val frame: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    @Volatile var posted = 0

    init { setFixedSize(width, height) }

    override fun lockCanvas(): Canvas = Canvas(frame)
    override fun lockCanvas(dirty: Rect?): Canvas = Canvas(frame)
    override fun unlockCanvasAndPost(canvas: Canvas) { posted++ }
    override fun getSurfaceFrame() = Rect(0, 0, frame.width, frame.height)
    override fun isCreating() = false
    override fun setKeepScreenOn(screenOn: Boolean) {}
    override fun onUpdateSurface() {}
    override fun onRelayoutContainer() {}
    override fun onAllowLockCanvas() = true
}

object EngineHost {
    /** Attaches [engine] as the wallpaper service's binder would, with [holder] as its surface. */
    fun attach(engine: WallpaperService.Engine, holder: TestSurfaceHolder, preview: Boolean) {
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null)
        val wrapperClass = Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")
        val wrapper = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, wrapperClass)
        wrapperClass.getDeclaredField("mIsPreview").apply { isAccessible = true }.setBoolean(wrapper, preview)
        wrapperClass.getDeclaredField("mEngine").apply { isAccessible = true }.set(wrapper, engine)
        val engineClass = WallpaperService.Engine::class.java
        engineClass.getDeclaredField("mIWallpaperEngine").apply { isAccessible = true }.set(engine, wrapper)
        engineClass.getDeclaredField("mSurfaceHolder").apply { isAccessible = true }.set(engine, holder)
    }
}
