/*
 * Serves widget images through the base ImageProvider, and only for a fixed set of file-name
 * prefixes.
 */
package com.garvatec.android.widget

import android.net.Uri
import android.os.ParcelFileDescriptor
import name.raltelio.common.ui.ImageProvider
import java.io.FileNotFoundException

/**
 * Serves the images used by the widgets
 */
class WidgetImageProvider : ImageProvider() {
    @Synchronized
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val path = uri.lastPathSegment
        // Any other last path segment, or a null one, fails with FileNotFoundException.
        return if (path != null && (path.startsWith("widgetface_") || path.startsWith("clock_") || path.startsWith("hands_") || path.startsWith("map_s_")))
            super.openFile(uri, mode)
        else
            throw FileNotFoundException("Invalid path supplied to \$javaClass")
    }
}
