/*
 * Extends the shared about screen with build details. When the screen's preferences are created,
 * it adds four read-only entries to the "system_info" category: the time zone data version, two
 * fixed database version numbers and the maximum texture size. Each time the fragment starts, it
 * appends the maximum texture, the package and the current wallpaper to the inherited supportInfo
 * text. Building that text depends on ChannelCache for the channel and on the live wallpaper
 * service class names.
 */
package com.garvatec.android

import android.app.WallpaperManager
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import com.garvatec.android.globe.GlobeRenderer
import com.garvatec.android.license.GlobeLiveWallpaper
import com.garvatec.android.license.MapLiveWallpaper
import name.raltelio.common.ui.BaseAboutFragment
import net.danlew.android.joda.JodaTimeAndroid

class AboutFragment : BaseAboutFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        // If the layout has no "system_info" category, none of the four entries are added and
        // nothing fails.
        val system = findPreference<PreferenceCategory>("system_info")
        if (system != null) {
            Preference(requireActivity()).apply {
                setTitle(R.string.local_tz_version_title)
                summary = JodaTimeAndroid.TZ_DATA_VERSION
                // These order values set where each entry sits among the category's other
                // preferences. For example, the user database entry (57) comes before the static
                // database entry (58), which comes before the time zone entry (59). The texture
                // entry (101) comes after all three.
                order = 59
                isSelectable = false
            }.let(system::addPreference)
        }
        if (system != null) {
            Preference(requireActivity()).apply {
                setTitle(R.string.static_db_version_title)
                // The summary is the constant 3, not a value read from a database. The same
                // applies to the 1 used for the user database below.
                summary = 3.toString()
                order = 58
                isSelectable = false
            }.let(system::addPreference)
        }
        if (system != null) {
            Preference(requireActivity()).apply {
                setTitle(R.string.user_db_version_title)
                summary = 1.toString()
                order = 57
                isSelectable = false
            }.let(system::addPreference)
        }
        if (system != null) {
            Preference(requireActivity()).apply {
                setTitle(R.string.pref_max_texture_title)
                summary = GlobeRenderer.describeMaxTextureSize()
                order = 101
                isSelectable = false
            }.let(system::addPreference)
        }
    }

    override fun onStart() {
        super.onStart()
        val packageName = activity?.let {
            // Only this exact package name gets the channel appended, as
            // "com.garvatec.android/<channel>". Any other package reports its bare name. With
            // no activity the header shows "null".
            if (it.packageName == "com.garvatec.android")
                "com.garvatec.android/${ChannelCache.getInstance(it).channel}"
            else it.packageName
        }
        supportInfo.append("Max texture:\t\t${GlobeRenderer.describeMaxTextureSize()}\n")
                .append("Package:\t\t\t$packageName\n")
        // The wallpaper line is built in three steps: a label, then a value chosen below, then a
        // line end.
        val instance = WallpaperManager.getInstance(activity)
        val wallpaperInfo = instance?.wallpaperInfo
        supportInfo.append("Wallpaper:\t\t")
        val pkg = wallpaperInfo?.packageName ?: ""
        // With no live wallpaper the package is empty and does not match, so "other" is written.
        // If the package matches but the service is neither the Globe nor the Map class, no value
        // is written after the label.
        when {
            !pkg.contains("com.garvatec.android") -> supportInfo.append("other")
            wallpaperInfo?.serviceName == GlobeLiveWallpaper::class.java.name ->
                supportInfo.append("${pkg}/Globe")
            wallpaperInfo?.serviceName == MapLiveWallpaper::class.java.name ->
                supportInfo.append("${pkg}/Map")
        }
        // This ends the wallpaper line in every case, including the one where no value was
        // written.
        supportInfo.appendLine()
    }

    /**
     * This always reports "release", while onStart reads the channel from ChannelCache.
     */
    override fun getChannel(): String {
        return "release"
    }
}
