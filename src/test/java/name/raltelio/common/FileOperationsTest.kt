package name.raltelio.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.garvatec.android.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AppTestRunner::class)
class FileOperationsTest {
    @Test
    fun cacheSavesFindsLoadsFallsBackAndClears() {
        val ops = FileOperations(RuntimeEnvironment.getApplication(), null)
        val saved = ops.saveBitmap("surface_e_8_4.png", Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888)).toString()
        assertTrue(saved.endsWith("/surface_e_8_4.png"))
        assertEquals(saved, ops.findFileNamed("surface_e_8_4.png"))
        assertEquals(8, ops.loadBitmap("surface_e_8_4.png", true, null).width)
        // another resolution of the layer is found through its prefix
        assertNull(ops.findFileNamed("surface_e_16_8.png"))
        assertEquals(saved, ops.findFile(FileOperations.PrefixFilter("surface_e")))
        // an empty file counts as missing and is deleted when found
        val empty = File(File(saved).parent, "empty_1.png").apply { createNewFile() }
        assertNull(ops.findFileNamed("empty_1.png"))
        assertTrue(!empty.exists())
        // clearing by prefix removes the layer; null bitmaps are not saved
        ops.clearByName("surface", "")
        assertNull(ops.findFileNamed("surface_e_8_4.png"))
        assertEquals("", ops.saveBitmap("none.png", null).toString())
    }

    @Test
    fun savesIntoAMissingCacheFolderAndASubfolder() {
        val ops = FileOperations(RuntimeEnvironment.getApplication(), null)
        // the cache folder was cleared away (e.g. by the system); the name also holds a subfolder
        File(ops.cachePath).deleteRecursively()
        val saved = ops.saveBitmap("faces/face_8_4.png", Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888)).toString()
        assertTrue("saved as '$saved'", saved.endsWith("/faces/face_8_4.png"))
        assertTrue(File(saved).length() > 0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a bounds-only decode returns no bitmap
    fun boundsOnlyLoadKeepsTheFile() {
        val ops = FileOperations(RuntimeEnvironment.getApplication(), null)
        val saved = ops.saveBitmap("tile_8_4.png", Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888)).toString()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        assertNull(ops.loadBitmap(saved, false, bounds))
        assertEquals(8, bounds.outWidth)
        assertTrue("file deleted by a bounds-only load", File(saved).exists())
        assertEquals(4, ops.loadBitmap(saved, false, null).height)
    }
}
