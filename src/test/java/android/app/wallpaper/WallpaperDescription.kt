// Test-only stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its
// method signatures, so WallpaperManager fails to load on the SDK 35 runtime without it. Never used.
package android.app.wallpaper

class WallpaperDescription
