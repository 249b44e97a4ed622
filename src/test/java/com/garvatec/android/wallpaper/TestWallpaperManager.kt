package com.garvatec.android.wallpaper

import android.app.WallpaperInfo
import android.app.WallpaperManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test-local shadow: Robolectric 4.18.1's own WallpaperManager shadow refers to an API-36 class
 * and fails to load on SDK 35. Only what the app asks: the desired size and the live wallpaper.
 */
@Implements(WallpaperManager::class)
class TestWallpaperManager {
    companion object {
        @JvmField var width = 640
        @JvmField var height = 480
        @JvmField var info: WallpaperInfo? = null
    }

    @Implementation fun getDesiredMinimumWidth() = width
    @Implementation fun getDesiredMinimumHeight() = height
    @Implementation fun getWallpaperInfo() = info
}
