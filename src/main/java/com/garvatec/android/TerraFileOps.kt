/*
 * Resolves map layer bitmaps by name, trying each source in turn: a cached file with the exact
 * name, a network download, a fallback-filtered file, the same layer and projection at another
 * resolution, bundled drawables, and finally reprojecting an equirectangular image to Mercator.
 * Download and reprojection results go into the file cache kept by the base class. Network and
 * offline policy live in companion fields that every instance shares. The first constructor fills
 * them from preferences, and reset() clears them so the next constructor reads them again.
 * Background downloads are serialized on one lock, so two requests for one name download it only
 * once.
 */
package com.garvatec.android

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapFactory.Options
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import com.garvatec.android.map.MapDrawingListener
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import name.raltelio.common.BackgroundDispatcher
import name.raltelio.common.BaseApp
import name.raltelio.common.BitmapFetcher
import name.raltelio.common.FileOperations
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.spacetime.MapUtility

/**
 * The base class gets the download root: the geo server chosen for host, followed by the
 * "/app_server/cache/" path.
 */
class TerraFileOps(c: Context) : BitmapFetcher(c, LocationUtils.geoServer(c, host) + "/app_server/cache/") {

    private val connectivityManager = c.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val telephonyManager = c.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /**
     * When true, a missing layer is downloaded in the background while a fallback is drawn. When
     * false, loadLayer blocks on the download.
     */
    var asyncEnabled: Boolean = true

    // Short values kept beside the cache, such as the file name last drawn for a map key.
    private val values = c.applicationContext.getSharedPreferences("map_cache", Context.MODE_PRIVATE)

    /**
     * The cache is taken from the application context once per process. Modes are reloaded only
     * while one of them is null, which is the case at first start and after reset().
     */
    init {
        if (logConfig.isDebug) Log.v(TAG, "constructor")
        if (cacheInstance == null) {
            cacheInstance = ChannelCache.getInstance(c.applicationContext)
        }
        if (networkMode == null || offlineMode == null) {
            initFromPrefs(c.applicationContext)
        }
    }

    /**
     * 'a' is always offline. 'd' is offline only while the global "zen_mode" setting is nonzero,
     * and a missing setting counts as zero. 'n' or an unset mode is never offline.
     */
    fun shouldWorkOffline(c: Context): Boolean {
        if (offlineMode == 'a') return true
        if (offlineMode == 'd') {
            return try {
                Settings.Global.getInt(c.contentResolver, "zen_mode") != 0
            } catch (e: Settings.SettingNotFoundException) {
                false
            }
        }
        return false
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Throws(MapUtility.MapException::class)
    fun loadLayer(c: Context, nameIn: CharSequence, opts: Options, l: MapDrawingListener): Bitmap? {
        if (logConfig.isDebug) Log.d(TAG, "loadLayer: $nameIn")
        val name = nameIn.toString()

        val details = name.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (details.size < 3) return null

        val layerName = details[0]
        val suffix = details[1][0]
        val res = Integer.parseInt(details[2])
        var b: Bitmap? = null
        var resultPath: CharSequence? = findFileNamed(nameIn)
        if (TextUtils.isEmpty(resultPath)) {
            // A download starts only when the cache allows it, the layer is not night or sea,
            // clouds are wanted only in real time, and the app is not offline. On the async path
            // resultPath stays empty, so the fallbacks below supply a bitmap for now.
            if (cacheInstance?.isAllowed(-5) == true &&
                    layerName != "night" && layerName != "sea" &&
                    (layerName != "clouds" || ClockHelper.isRealTime()) &&
                    !shouldWorkOffline(c)) {
                if (asyncEnabled) {
                    fetchBitmapAsync(nameIn, l)
                } else {
                    resultPath = fetchBitmap(nameIn)
                }
            }
        }
        if (TextUtils.isEmpty(resultPath)) {
            resultPath = findFile(FileOperations.FallbackFilter(nameIn.toString()))
        }
        if (TextUtils.isEmpty(resultPath)) {
            // fall back to another resolution of the same layer and projection
            resultPath = findFile(FileOperations.PrefixFilter("${details[0]}_$suffix"))
            if (!TextUtils.isEmpty(resultPath)) {
                // down-sample a larger file towards the requested resolution
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(resultPath.toString(), opts)
                // With a 4096-wide file and res 1024, 1024 <= 2048, so inSampleSize is multiplied
                // by floor(4096/1024) = 4. With res 3000 the file is decoded at full size.
                if (res <= opts.outWidth / 2) {
                    opts.inSampleSize *= Math.floor(opts.outWidth.toDouble()/res).toInt()
                }
                opts.inJustDecodeBounds = false
                // The listener is unpaused only when the substitute file is at least as wide as
                // requested. A narrower file leaves any earlier pause in place.
                if (res <= opts.outWidth) {
                    l.setPaused(false)
                }
            }
        }
        if (!TextUtils.isEmpty(resultPath)) {
            opts.inJustDecodeBounds = false
            // Each OOM doubles inSampleSize and pauses the listener; once it reaches eight times
            // its starting value (at least 8) b stays null and the resource or reprojection path
            // runs.
            val maxSample = Math.max(8, opts.inSampleSize * 8)
            // For example, a starting inSampleSize of 2 gives a limit of 16. Decoding is tried at
            // 2, 4 and 8, and if 8 also fails the value becomes 16 and the loop ends.
            while (opts.inSampleSize < maxSample) {
                try {
                    b = loadBitmap(resultPath!!, false, opts)
                    break
                } catch (e: OutOfMemoryError) {
                    opts.inSampleSize *= 2
                    l.setPaused(true)
                    Log.w(TAG, "OOM in loadLayer(" + details[0] + " ); dropping back to inSampleSize of " +  opts.inSampleSize)
                }
            }
        }
        if (b == null) {
            // For res 1024, scale is 4, so the 4096-wide drawable is used. For res 2048, scale is
            // 2, so the call recurses for "layer_e_4096_2048". The recursion uses suffix 'e', so
            // it can only end in a file or a drawable, never in another reprojection.
            if (suffix == 'm') {
                // No Mercator file available: build it from an equirectangular source
                val scale = 4096 / res.toFloat()
                val equirectSource: Bitmap?
                if (scale > 2.0f) {
                    // load the equirectangular source from the bundled resources
                    equirectSource = loadFromResources(c, layerName, (res * scale).roundToInt(), opts, l)
                } else {
                    // load the equirectangular layer at the scaled resolution
                    details[1] = 'e'.toString()
                    details[2] = (res * scale).roundToInt().toString()
                    val height = ((res * scale).roundToInt() / 2).toString()
                    // An existing height part is overwritten. Otherwise the height is appended, so
                    // the recursive name always has four parts.
                    if (details.size > 3) details[3] = height
                    equirectSource = loadLayer(c, TextUtils.join("_", details) + (if (details.size > 3) "" else "_$height"), opts, l)
                }
                // The number before the dot in the fifth part is used, for example "…_2.png" gives
                // 2. It is 0 for the drawable path or when there is no fifth part. It only feeds
                // the cache file name.
                val pRes = if (scale > 2.0f || details.size < 5) 0 else Integer.parseInt(details[4].split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
                b = reprojectToMercator(equirectSource, layerName, res, pRes, opts)
                // Unpause only when the reprojected result reached the full requested width, that
                // is, no OOM fallback shrank it.
                if (scale > 2.0f && b != null) {
                    if (b.width == res) {
                        l.setPaused(false)
                    }
                }
            } else {
                b = loadFromResources(c, layerName, res, opts, l)
            }
        }
        return b
    }

    /**
     * Layer names map to drawable names held in string resources, except "outline", which uses a
     * fixed name. Any other layer returns null. Sampling works as in loadLayer, but the retry
     * bound is inclusive: a start of 1 tries 1, 2 and 4.
     */
    fun loadFromResources(c: Context, name: String, res: Int, opts: Options, l: MapDrawingListener): Bitmap? {
        if (logConfig.isDebug) Log.d(TAG, "loadFromResources: $name")
        val rezzes = c.resources
        val idName = when (name) {
            "surface" -> rezzes.getString(R.string.res_name_surface)
            "clouds" -> rezzes.getString(R.string.res_name_clouds)
            "outline" -> "outline_e_1024_512"
            "ice" -> rezzes.getString(R.string.res_name_ice)
            "sea" -> rezzes.getString(R.string.res_name_sea)
            "night" -> rezzes.getString(R.string.res_name_lights)
            else -> return null
        }
        var b: Bitmap? = null
        val resID = rezzes.getIdentifier(idName, "drawable", c.packageName)
        // down-sample to the expected resolution
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeResource(rezzes, resID, opts)
        if (res <= opts.outWidth / 2) {
            opts.inSampleSize *= Math.floor(opts.outWidth.toDouble()/res).toInt()
        }
        opts.inJustDecodeBounds = false
        val maxDown = Math.max(4, opts.inSampleSize * 4)
        while (opts.inSampleSize <= maxDown) {
            try {
                b = BitmapFactory.decodeResource(rezzes, resID, opts)
                break
            } catch (e: OutOfMemoryError) {
                opts.inSampleSize *= 2
                l.setPaused(true)
                Log.w(TAG, "OOM in loadFromResources($name ); dropping back to inSampleSize of " +  opts.inSampleSize)

            }
        }
        return b

    }

    // Reproject an equirectangular bitmap to a square Mercator one, down-sampling further on OOM.
    // The result is cached only when no extra down-sampling was needed.
    private fun reprojectToMercator(src: Bitmap?, name: String, width: Int, pixDiv: Int, opts: Options): Bitmap? {
        if (src == null) {
            return null
        }
        val outWidth = src.width
        val outHeight = src.height
        val pStart = Math.max(1.0, Math.floor(outWidth.toDouble()/width)).toInt()
        var p = pStart
        var dest: Bitmap? = null
        val srcRect = Rect(0, 0, outWidth, 0)
        val paint = Paint()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        // Each retry halves the output size. A pStart of 4 allows tries at 4, 8 and 16 before
        // giving up with whatever dest holds.
        val maxSS = Math.max(4, pStart * 4)
        while (p <= maxSS) {
            try {
                val inSrc = src.width/p
                val dstRect = Rect(0, 0, inSrc, 1)
                // Pixels per degree of longitude. Each destination row's distance from the centre
                // is turned into Mercator degrees, then into latitude by
                // MapUtility.mercatorToLatitude.
                val scale = inSrc/360.0f
                dest = Bitmap.createBitmap(inSrc, inSrc, opts.inPreferredConfig)
                if (dest == null) {
                    p *= 2
                    continue
                }
                val c = Canvas(dest)
                dstRect.bottom = 1
                // copy row by row, taking each destination row from the source row at its latitude
                while (dstRect.bottom < inSrc) {
                    val merc = ((inSrc/2 - dstRect.bottom)/scale).toDouble()
                    val degrees = MapUtility.mercatorToLatitude(merc)
                    dstRect.top = dstRect.bottom - 1
                    srcRect.top = Math.max(0, srcRect.bottom - 1)
                    // Latitude 0 maps to the source's middle row and +90 to its top. srcRect runs
                    // from one row above the previous bottom to this row, so each 1-pixel
                    // destination row is drawn from the whole source strip it covers.
                    srcRect.bottom = (outHeight / 2 - degrees / 180 * outHeight).roundToInt()
                    c.drawBitmap(src, srcRect, dstRect, paint)
                    dstRect.bottom++
                }
                break
            } catch (e: OutOfMemoryError) {
            }
            p *= 2
            Log.w(TAG, "OOM reprojecting to Mercator ($name ); dropping back to sampleSize of $p")
        }
        if (dest != null) {
            // When OOM forced a smaller output, the bitmap is returned but not cached. This keeps
            // an undersized file from being stored under the key of a smaller width.
            if (p == pStart) {
                // No fall-back needed: cache the result in Mercator
                val fn = MapUtility.buildTileKey(name, 'm', dest.width, dest.height)
                var pRes = pixDiv
                // Sea is always stored as "0.png" and night as "2.jpg". Surface keeps pixDiv with
                // ".jpg", and other layers keep pixDiv with ".png".
                val suffix = when (name) {
                    "surface" -> ".jpg"
                    "sea" -> {
                        pRes = 0
                        ".png"
                    }
                    "night" -> {
                        pRes = 2
                        ".jpg"
                    }
                    else -> ".png"
                }
                saveBitmap(fn + pRes.toString() + suffix, dest)
            }
        }
        return dest
    }

    /**
     * Without a high-speed link, nothing is queued and the listener is left as it was. Otherwise
     * the name stays pending until a file is found or downloaded. A failed download leaves it
     * pending.
     */
    private fun fetchBitmapAsync(name: CharSequence, mapListener: MapDrawingListener) {
        if (isHighSpeedConnected()) {
            mapListener.addPendingName(name)
            // the map drawn meanwhile from a fallback is not cached, so the redraw once the file is
            // in (onPendingNamesEmpty) draws it
            mapListener.setPaused(true)
            var job: Job? = null
            job = CoroutineScope(BackgroundDispatcher.dispatcher).launch {
                var result: CharSequence?
                synchronized(fetchLock) {
                    result = findFileNamed(name)
                    if (TextUtils.isEmpty(result)) {
                        val listener = object : FileOperations.ProgressListener {
                            override fun onProgress(f: Float) {}
                            // Cancelling the map listener cancels this job, and the job's
                            // cancelled state is what the download polls.
                            override fun isCancelled(): Boolean {
                                if (mapListener.isCancelled()) {
                                    job?.cancel()
                                }
                                return job?.isCancelled == true
                            }
                        }
                        result = fetchBitmap(name, listener)
                        if (logConfig.isDebug) Log.i(TAG, "fetchBitmapAsync completed: $result")
                    }
                    if (!TextUtils.isEmpty(result)) {
                        mapListener.removePendingName(name)
                    }
                }
            }
        }
    }

    /**
     * A download happens only over a high-speed link. The result is kept only if a bounds-only
     * decode reports a nonzero width. Otherwise the file is deleted and null is returned.
     */
    override fun fetchBitmap(name: CharSequence, cb: FileOperations.ProgressListener?, s: CharSequence?): CharSequence? {
        var result: CharSequence? = null
        if (isHighSpeedConnected()) {
            result = super.fetchBitmap(name, cb, s)
            if (!TextUtils.isEmpty(result)) {
                val opts = Options()
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(result.toString(), opts)
                if (opts.outWidth == 0) {
                    // not a decodable image: delete it
                    FileOperations.deletePath(result!!)
                    result = null
                }
            }
        } else {
            Log.i(TAG, "fetchBitmap of $name failed - no high-speed internet detected.")
        }
        return result
    }

    /**
     * The value is written to the "map_cache" preferences with apply(), so the write to disk
     * happens asynchronously.
     */
    fun saveString(key: String, value: String) {
        values.edit().putString(key, value).apply()
    }

    /**
     * Saves the bitmap under the given name, or, when a file of that name is already cached, under
     * the first free name with "-1", "-2"... before the extension, so a file in use is never
     * overwritten. Returns the name used, or an empty name when the save failed.
     */
    fun saveWithUniqueName(name: CharSequence, image: Bitmap): CharSequence {
        val fileName = name.toString()
        // A name with no dot gets the counter at its end, for example "map" becomes "map-1".
        // "map.png" becomes "map-1.png".
        val dot = fileName.lastIndexOf('.').let { if (it < 0) fileName.length else it }
        var uniqueName = fileName
        var count = 0
        while (!TextUtils.isEmpty(findFileNamed(uniqueName))) {
            count++
            uniqueName = fileName.substring(0, dot) + "-" + count + fileName.substring(dot)
        }
        return if (TextUtils.isEmpty(saveBitmap(uniqueName, image))) "" else uniqueName
    }

    /**
     * Returns the name at once, before the write has run. The copy is taken inside the coroutine,
     * so the caller must not recycle or change image until then. If copying or saving the copy
     * throws, the original image is saved instead.
     */
    fun saveBitmapAsync(fileName: String, image: Bitmap): CharSequence {
        BackgroundDispatcher.ioScope.launch {
            try {
                val bigBitmap = image.copy(image.config, true)
                        ?: throw OutOfMemoryError("saveBitmapAsync: allocation failed in Bitmap.copy()")
                super.saveBitmap(fileName, bigBitmap)
                bigBitmap.recycle()
                System.gc()
                if (logConfig.isDebug) Log.d(TAG, "saveBitmapAsync completed: $fileName")
            } catch(e: Throwable) {
                super.saveBitmap(fileName, image)
            }
        }
        return fileName
    }

    /**
     * BlackBerry devices always count as connected. Otherwise a connected active network is
     * required. 'w' accepts only Wi-Fi. In other modes, types below TYPE_WIMAX other than Wi-Fi
     * are treated as mobile data: GPRS and CDMA subtypes are rejected, and 'h' also rejects
     * roaming. Wi-Fi and types from TYPE_WIMAX up are accepted.
     */
    private fun isHighSpeedConnected(): Boolean {
        var network = true
        if (!BaseApp.isBlackBerry) {
            network = false
            if (networkMode == 'n') {
                return false // no network connection
            }
            val info = connectivityManager.activeNetworkInfo
            if (info != null && info.isConnected) {
                network = true
                val type = info.type
                val subType = info.subtype
                if (networkMode == 'w') {
                    // wifi mode
                    if (type != ConnectivityManager.TYPE_WIFI) network = false
                }
                // Ignore all the sub type crap on WiFi
                else if (type != ConnectivityManager.TYPE_WIFI &&
                            type < ConnectivityManager.TYPE_WIMAX) { // mobile data
                    network = ((subType != TelephonyManager.NETWORK_TYPE_GPRS) &&
                            (subType != TelephonyManager.NETWORK_TYPE_CDMA))

                    if (network && networkMode == 'h') {
                        network = !telephonyManager.isNetworkRoaming
                    }
                }
            }
        }
        return network
    }

    companion object {

        /**
         * These modes are shared by all instances and read from several threads. They stay null
         * until initFromPrefs runs.
         */
        @Volatile
        private var networkMode: Char? = null   // 'a'ny, 'h'ome (no roaming), 'w'ifi only, 'n'one
        @Volatile
        private var offlineMode: Char? = null   // 'a'lways, 'n'ever, 'd'nd

        private val logConfig = BaseApp.DOLOG

        // the layer files' host, unless the geo_server setting names another (LocationUtils.geoServer)
        private const val host = "http://cdn.tiles.example"

        private val TAG = "TerraFileOps"

        /**
         * This is set once from the application context and then returned to callers through
         * getCacheInstance().
         */
        @SuppressLint("StaticFieldLeak")
        private var cacheInstance: ChannelCache? = null

        /**
         * Serializes the lookup and download in fetchBitmapAsync across all instances.
         */
        private val fetchLock = Any()

        @JvmStatic
        fun getCacheInstance(): ChannelCache? {
            return cacheInstance
        }

        /**
         * "network_wifi" takes priority and gives 'w'. Otherwise "network_wifi_home", which
         * defaults to true, gives 'h'. Failing both, the mode is 'a'; 'n' is never set here.
         * "work_offline_always" defaults to true, so offline mode is 'a' unless that preference is
         * stored as false.
         */
        fun initFromPrefs(context: Context) {
            val prefs = BaseApp.getSharedPrefs(context)
            networkMode = if (prefs.getBoolean("network_wifi", false)) 'w'
                else if (prefs.getBoolean("network_wifi_home", true)) 'h'
                else 'a'
            offlineMode = if (prefs.getBoolean("work_offline_always", true)) 'a'
                    else if (prefs.getBoolean("work_offline_dnd", false)) 'd'
                    else 'n'
        }

        /**
         * After this call, the next constructor reloads both modes from preferences.
         */
        fun reset() {
            offlineMode = null
            networkMode = null
        }

    }
}
