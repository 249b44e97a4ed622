/*
 * Serves three responses from a local HttpServer: an 8×4 PNG, a small JSON body, and a 404 for
 * every other path. The tests check that BitmapFetcher downloads into a cache where later lookups
 * find the file. They also check that it reports progress, returns null for a missing file, a
 * cancelled download or a 404, and that the JSON helpers parse a body or throw on an error status.
 * NATIVE graphics mode makes the PNG encode and decode with its real size.
 */
package name.raltelio.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.garvatec.android.AppTestRunner
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapFetcherTest {
    private lateinit var server: HttpServer
    /**
     * The server's root URL, only valid after startServer has learned the port.
     */
    private lateinit var base: String

    @Before
    fun startServer() {
        val png = ByteArrayOutputStream().also {
            // PNG is lossless, so the quality argument of 0 is ignored and the image keeps its 8×4
            // size.
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, it)
        }.toByteArray()
        // Port 0 lets the system pick a free port; the actual port is read back when base is
        // built.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (status, body) = when (exchange.requestURI.path) {
                "/tiles/surface_e_8_4.png" -> 200 to png
                "/tz.json" -> 200 to """{"timezoneId":"Europe/Paris"}""".toByteArray()
                else -> 404 to "missing".toByteArray()
            }
            // The declared length must equal the body size, because the body is written in one
            // piece and then closed.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun downloadsIntoTheCacheWhereLookupsFindIt() {
        // The folder URL ends in a slash, and each requested file name is appended to it.
        val fetcher = BitmapFetcher(RuntimeEnvironment.getApplication(), "$base/tiles/")
        var progressKb = 0f
        val listener = object : FileOperations.ProgressListener {
            override fun isCancelled() = false
            override fun onProgress(kb: Float) { progressKb = kb }
        }
        val path = fetcher.fetchBitmap("surface_e_8_4.png", listener).toString()
        // The listener kept the last progress value, which is above 0 only if the transfer
        // reported bytes.
        assertTrue(progressKb > 0f)
        // The returned path is exactly what a later cache lookup by name finds.
        assertEquals(path, fetcher.findFileNamed("surface_e_8_4.png"))
        val bitmap = BitmapFactory.decodeByteArray(java.io.File(path).readBytes(), 0, java.io.File(path).length().toInt())
        assertEquals(8, bitmap.width)
        assertEquals(4, bitmap.height)

        // a missing file, a cancelled download, and another server named per call
        assertNull(fetcher.fetchBitmap("nothing.png"))
        val cancelled = object : FileOperations.ProgressListener {
            override fun isCancelled() = true
            override fun onProgress(kb: Float) {}
        }
        // Returns null with a listener that reports cancelled, even for the name already
        // downloaded above.
        assertNull(fetcher.fetchBitmap("surface_e_8_4.png", cancelled, "$base/tiles/"))
        // No base URL at construction; the per-call URL is used, and its path gets the server's
        // 404.
        assertNull(BitmapFetcher(RuntimeEnvironment.getApplication(), null).fetchBitmap("x.png", null, "$base/none/"))
    }

    @Test
    fun fetchesJsonAndReportsServerErrors() {
        assertEquals("Europe/Paris", BitmapFetcher.getJson("$base/tz.json").getString("timezoneId"))
        try {
            // fetchJson turns the 404 answer into an IOException whose message carries the status
            // code.
            BitmapFetcher.fetchJson("$base/absent.json")
            fail("a 404 answer must throw")
        } catch (e: IOException) {
            assertTrue(e.message!!.contains("404"))
        }
    }
}
