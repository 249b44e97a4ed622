/*
 * Produces map bitmaps for MapRenderer requests, either by decoding a cached file or by
 * compositing image layers onto a new canvas and saving the result. requestMap starts a
 * DrawingTask on the AsyncTask thread pool when called from the thread named main, and otherwise
 * runs runDrawingTask inline on the calling thread. The task first waits for the single permit of
 * the fair queueSemaphore, and runDrawingTask is synchronized on the class, so only one of its
 * calls runs at a time. Every stage reads and writes the DrawState obtained from the listener's
 * getProgress(), so the listener, the task and the drawing code share one record. Out-of-memory
 * errors are handled by doubling decode sample sizes, and for dynamic renderers by halving the
 * whole map and starting over.
 */
package com.garvatec.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.garvatec.android.R;
import com.garvatec.android.TerraFileOps;
import com.garvatec.android.globe.GlobeGraphics;

import java.util.Locale;
import java.util.concurrent.Semaphore;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.graphics.ShadowGraphics;
import name.raltelio.common.spacetime.MapUtility;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class MapGraphics {
    /**
     * Gates the debug output and most info output below; warnings and errors are logged regardless
     * of this switch.
     */
    private static final BaseApp.LogFlag logState = BaseApp.logState;
    /**
     * When false, loadFromCache never decodes a found file and always reports a miss, with a null
     * bitmap and success false.
     */
    public static final boolean decodeEnabled = true;
    public static final int lightGray = Color.argb(255, 204, 204, 204);
    // only one map is drawn at a time by clients that take part in the queue
    private static final Semaphore queueSemaphore = new Semaphore(1, true);

    /**
     * Mutable progress and result record, filled in place by the cache lookup, the drawing code
     * and the save step; doInBackground returns this same object, not a copy.
     */
    public static class DrawState {
        public boolean success = false;
        public Bitmap bitmap = null;
        /**
         * Map file name: first the cache lookup result, then the target name built by draw, then
         * the name the file was actually saved under.
         */
        public CharSequence content;
        public int messageId;
        /**
         * Lowered by one for each 100 ms wait in the queue and set to 1 when a finished task finds
         * the listener ready again.
         */
        public int retries;
        /**
         * Set from the renderer's getTimeMillis() after a cache hit or a finished draw.
         */
        public long startTime;
        public String errorMessage = "";

        /**
         * Current wall-clock time minus startTime, so the result is only meaningful when startTime
         * is on the same millisecond clock.
         */
        public long elapsedMillis() {
            return System.currentTimeMillis() - startTime;
        }
    }

    /**
     * Supplies the keys, sizes, flags, layers and file operations for draw; draw also writes back
     * to it, halving its sizes, changing its state bits and storing layer file names.
     */
    private MapRenderer params;

    public MapGraphics(MapRenderer type) {
        this.params = type;
    }

    /**
     * The listener's getProgress() record must already exist, because both paths write into it
     * rather than creating a new one.
     */
    public static void requestMap(MapRenderer renderer, MapDrawingListener listener) {
        if (logState.enabled)
            Log.d("MapGraphics", "requestMap, appInForeground = " + renderer.isLive());
        String mapName = renderer.buildFileName().toString();
        if (logState.enabled)
            Log.i("MapGraphics", "Map " + mapName + " requested by client " + listener);
        // Clearing both flags means that a ready flag seen later in onPostExecute was set after
        // this request.
        listener.setCancelled(false);
        listener.setReady(false);
        // Android's UI thread is named main; AsyncTask work is started from there, while any other
        // thread is already off the UI thread and may block on the drawing itself.
        if ("main".equals(Thread.currentThread().getName())) {
            new DrawingTask(renderer, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // This inline path skips the queueSemaphore wait, but it is still serialized with
            // every other runDrawingTask call by the class lock.
            runDrawingTask(renderer, listener);
            listener.complete();
        }
    }

    /**
     * Tries the cache, then has the renderer's render task draw into the shared DrawState, then
     * saves a usable bitmap and records its name under the renderer's cache key. Failures never
     * escape: a throwable from drawing is recorded in errorMessage, and a failed save recycles the
     * bitmap. In both cases success is false.
     */
    private static synchronized void runDrawingTask(MapRenderer renderer, MapDrawingListener listener) {
        if (logState.enabled)
            Log.d("MapGraphics", "drawingTask.run, client= " + listener + ", type=" + renderer);
        DrawState state = listener.getProgress();
        try {
            // Live renderers draw at foreground priority and the rest at background priority, so
            // queued maps compete less with visible work.
            if (renderer.isLive())
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            else
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // This check repeats the one in doInBackground because a map finished while this task
            // waited in the queue is found here.
            loadFromCache(renderer, state);
            if (state.success) {
                if (logState.enabled)
                    Log.i("MapGraphics", "Map " + renderer + " found in cache, returning to client(s)");
                // The finally block still runs on this early return, so a cache hit after queueing
                // releases the semaphore.
                return;
            }
            try {
                // Any Throwable is caught, including OutOfMemoryError rethrown by draw once its
                // downsampling steps run out.
                renderer.newRenderTask().draw(listener);
            } catch (Throwable err) {
                // Only throwables whose message contains cancelled are logged. Every failure
                // clears the bitmap, and errorMessage becomes null when the throwable has no
                // message.
                if (err.getMessage() != null && err.getMessage().contains("cancelled")) {
                    Log.e("MapGraphics", "draw failed");
                    err.printStackTrace();
                }
                state.success = false;
                state.bitmap = null;
                state.errorMessage = err.getMessage();
                return;
            }
            // An unusable bitmap is left as it is, with success keeping whatever value drawing
            // gave it.
            if (BitmapUtils.isUsable(state.bitmap)) {
                try {
                    // A paused listener skips writing the file, but the current content is still
                    // stored under the cache key below.
                    if (!listener.isPaused()) {
                        // With flag 8, saveWithUniqueName picks the name and content is replaced
                        // by what it returns. Otherwise the bitmap is saved under the name draw
                        // chose, and that name is kept.
                        if ((renderer.flags & 8) != 0) {
                            state.content = renderer.fileOps.saveWithUniqueName(state.content, state.bitmap);
                        } else {
                            TerraFileOps fileOps = renderer.fileOps;
                            String fileName = state.content.toString();
                            fileOps.saveBitmap(fileName, state.bitmap);
                            state.content = new StringBuilder(fileName);
                        }
                    }
                    renderer.storeValue(renderer.getCacheKey(), state.content);
                    // Success depends only on a non-empty file name, so a save that returns an
                    // empty name counts as a failure.
                    state.success = state.content.length() > 0;
                } catch (Exception err) {
                    state.success = false;
                    state.bitmap = BitmapUtils.recycleBitmap(state.bitmap);
                }
            }
        } finally {
            // The permit is returned only for an active listener, which is also the only case in
            // which doInBackground acquired it.
            if (listener.isActive()) {
                queueSemaphore.release();
                listener.setSemaphore(null);
            }
        }
    }

    /**
     * Looks up a cached file through the renderer's cacheFilter and decodes it in the renderer's
     * bitmap config. On a hit it sets success and startTime; on a miss it nulls the bitmap and
     * clears success.
     */
    protected static void loadFromCache(MapRenderer mapType, DrawState state) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = mapType.bitmapConfig;
        options.inSampleSize = 1;
        state.content = mapType.fileOps.findFile(mapType.cacheFilter);

        if (!TextUtils.isEmpty(state.content) && decodeEnabled) {
            while (true) {
                try {
                    // Collecting before each attempt gives the decode the most free heap,
                    // including on each retry after an OutOfMemoryError.
                    System.gc();
                    state.bitmap = mapType.fileOps.loadBitmap(state.content, mapType.isFixed(), options);
                    break;
                } catch (OutOfMemoryError err) {
                    // Dynamic renderers retry at sample sizes 2, 4 and 8, so each side shrinks by
                    // up to eight times; after 8, or at once for other renderers, the error
                    // propagates.
                    if (mapType.isDynamic() && options.inSampleSize < 8)
                        options.inSampleSize *= 2;
                    else
                        throw err;
                }
            }
            // A decode that returns null leaves success at its previous value and does not set
            // startTime.
            if (state.bitmap != null) {
                state.success = true;
                state.startTime = mapType.getTimeMillis();
            }
        } else {
            state.bitmap = null;
            state.success = false;
        }
    }

    /**
     * Colour-matrix rows give R, G, B and A from the source R, G, B, A and an offset. Here each
     * colour is half itself plus half the alpha, and the new alpha is 0.3 of R+G+B. Opaque white
     * stays white with alpha 229.5, while opaque black becomes (127.5, 127.5, 127.5) with alpha 0,
     * so dark areas vanish.
     */
    public static final ColorMatrixColorFilter dimFilter = new ColorMatrixColorFilter(
            new ColorMatrix(
                    new float[]{
                            0.5f, 0, 0, 0.5f, 0,
                            0, 0.5f, 0, 0.5f, 0,
                            0, 0, 0.5f, 0.5f, 0,
                            0.3f, 0.3f, 0.3f, 0, 0
                    }
            )
    );

    /**
     * Colours are kept and alpha becomes the weighted sum 0.2125R + 0.7154G + 0.0721B, so white is
     * fully opaque and black fully transparent.
     */
    public static final ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(
            new ColorMatrix(
                    new float[]{
                            1, 0, 0, 0, 0,
                            0, 1, 0, 0, 0,
                            0, 0, 1, 0, 0,
                            0.2125f, 0.7154f, 0.0721f, 0, 0
                    }
            )
    );

    /**
     * Alpha becomes 3B − R − G, clamped to 0..255. Pure blue gives 765, clamped to 255; gray 100
     * gives 100; pure red gives −255, clamped to 0.
     */
    public static final ColorMatrixColorFilter invertFilter = new ColorMatrixColorFilter(
            new ColorMatrix(
                    new float[]{
                            1, 0, 0, 0, 0,
                            0, 1, 0, 0, 0,
                            0, 0, 1, 0, 0,
                            -1, -1, 3, 0, 0
                    }
            )
    );

    /**
     * Alpha becomes half of R+G+B, clamped, so gray 100 gets alpha 150 and black stays
     * transparent.
     */
    public static final ColorMatrixColorFilter brightenFilter = new ColorMatrixColorFilter(
            new ColorMatrix(
                    new float[]{
                            1, 0, 0, 0, 0,
                            0, 1, 0, 0, 0,
                            0, 0, 1, 0, 0,
                            0.5f, 0.5f, 0.5f, 0, 0
                    }
            )
    );
    /**
     * Alpha becomes R+G+B, clamped, so gray 50 gets alpha 150 and anything with a channel sum of
     * 255 or more is opaque.
     */
    public static final ColorMatrixColorFilter whiteFilter = new ColorMatrixColorFilter(
            new ColorMatrix(
                    new float[]{
                            1, 0, 0, 0, 0,
                            0, 1, 0, 0, 0,
                            0, 0, 1, 0, 0,
                            1, 1, 1, 0, 0
                    }
            )
    );

    /**
     * Composes the map in a fixed order: surface, sea, the optional land-over-sea pass, ice, the
     * shadow and city lights under layer 16, clouds, and then the bottom line. Each image is
     * scaled to the canvas width and centred vertically around yOffset. Stored layer names and the
     * final bitmap go into the renderer and the listener's DrawState. A failed required layer
     * throws MapException, and OutOfMemoryError restarts the whole composition at half size when
     * the renderer allows it.
     */
    public void draw(MapDrawingListener client) throws MapUtility.MapException {
        if (logState.enabled)
            Log.d("MapGraphics", "draw, type=" + this.params);

        DrawState state = client.getProgress();

        client.getPendingNames().clear();

        // lastUpdate counts minutes: a lastUpdate of 30 moves the render time 1,800,000 ms past
        // getTimeMillis().
        long millisToLoad = params.getTimeMillis() + (params.lastUpdate * 60L * 1000L);
        DateTime renderTime = new DateTime(millisToLoad, DateTimeZone.UTC);
        String surfaceName = params.getMapKey("surface");
        // Month of year in UTC runs from 1 to 12, so July gives the surface key followed by 7.jpg.
        StringBuilder surfaceFileName = new StringBuilder(surfaceName).append(renderTime.getMonthOfYear()).append(".jpg");

        long ppdMillis = 24 * 60 * 60 * 1000;
        String iceName = params.getMapKey("ice");
        // Whole days since the epoch of the adjusted time: 3.5 days of milliseconds gives the ice
        // key followed by 3.jpg.
        StringBuilder iceFileName = new StringBuilder(iceName).append(params.getAdjustedTime() / ppdMillis).append(".jpg");

        long prmMillis = 60 * 60 * 1000;
        String cloudsName = params.getMapKey("clouds");
        // Whole hours of the adjusted time, so the cloud file changes every hour.
        StringBuilder cloudsFileName = new StringBuilder(cloudsName).append(params.getAdjustedTime() / prmMillis).append(".jpg");

        if (!params.isLive())
            TerraFileOps.Companion.initFromPrefs(params.context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // These two flags are always opposite: only mapType 2 on a high-quality device takes the
        // land-over-sea pass instead of the shadow passes.
        boolean useShadow = params.mapType!=2 || !GlobeGraphics.isHighQualityDevice(params.context);
        boolean highQuality = params.mapType==2 && GlobeGraphics.isHighQualityDevice(params.context);

        // Each pass rebuilds the map from scratch; the outer OutOfMemoryError handler nulls the
        // bitmap to force another pass, and the body ends with break.
        while (state.bitmap==null) {
            try {
                // Layer 1 gives an opaque jpg name; other maps are saved as png.
                state.content = params.buildFileName().append(params.hasLayer(1) ? ".jpg" : ".png");
                state.bitmap = Bitmap.createBitmap(params.mapWidth, params.mapHeight, params.bitmapConfig);
                Canvas baseCanvas = new Canvas(state.bitmap);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                // When the source is shorter than the map, the uncovered bands above and below
                // stay black instead of transparent.
                if (params.sourceHeight<params.mapHeight)
                    baseCanvas.drawColor(Color.BLACK);
                client.showProgress(R.string.loading_basemap, 1);

                // Flag 4 makes the basemap mutable because the land-over-sea pass later draws onto
                // it through a Canvas.
                if ((params.flags & 4) >0)
                    options.inMutable = true;

                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap basemap = params.fileOps.loadLayer(params.context, surfaceFileName, options, client);
                // Resetting inMutable keeps that setting from reaching later decodes that reuse
                // these options.
                options.inMutable = false;
                // Without layer 1 a missing basemap is tolerated and just skips the surface.
                if (params.hasLayer(1)) {
                    if (basemap == null)
                        throw new MapUtility.MapException("MapGraphics","drawMap unable to load basemap");
                    // Example: a 1000×600 canvas and a 2000×1000 basemap give ratio 0.5 and
                    // heightOffset (600 − 500) / 1 = 100 source pixels. Scaling about (0, yOffset)
                    // puts the image's top edge at yOffset + 50 on the canvas.
                    float ratio = baseCanvas.getWidth() / (float)basemap.getWidth();
                    final float heightOffset = (baseCanvas.getHeight() - (basemap.getHeight() * ratio)) / (2f * ratio);
                    baseCanvas.save();
                    baseCanvas.scale(ratio, ratio,0, params.yOffset);
                    baseCanvas.drawBitmap(basemap,0,params.yOffset+heightOffset, null);
                    baseCanvas.restore();
                    drawBottomLine(baseCanvas);
                }
                Bitmap seamap = null;
                // the sea map is also needed as a mask when recycling is allowed
                if (params.hasLayer(2) || (params.flags & 4) > 0) {
                    client.showProgress(R.string.loading_sea_surface,1);
                    // The sea image is loaded for layer 2 or, with flag 4, only as a mask. It is
                    // decoded as ARGB_4444, which keeps an alpha channel at half the memory of
                    // ARGB_8888.
                    BitmapFactory.Options seaOptions = new BitmapFactory.Options();
                    seaOptions.inSampleSize = options.inSampleSize;
                    seaOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    while(true) {
                        try {
                            // Example: projection m with a 2048×1024 source gives
                            // sea_m_2048_1024_0.png.
                            String seaFileName = String.format(Locale.ENGLISH,
                                    "%s_%c_%d_%d_0.png",
                                    "sea",
                                    params.projection,
                                    params.sourceWidth,
                                    params.sourceHeight
                            );
                            seamap = params.fileOps.loadLayer(params.context, seaFileName, seaOptions, client);

                            if (seamap == null)
                                throw new MapUtility.MapException("MapGraphics","drawMap unable to load sea surface");
                            if (params.hasLayer(2)) {
                                float ratio = baseCanvas.getWidth() / (float)seamap.getWidth();
                                final float heightOffset = (baseCanvas.getHeight() - (seamap.getHeight() * ratio)) / (2f * ratio);
                                baseCanvas.save();
                                baseCanvas.scale(ratio, ratio,0, params.yOffset);
                                baseCanvas.drawBitmap(seamap, 0, params.yOffset+heightOffset, null);
                                baseCanvas.restore();
                                drawBottomLine(baseCanvas);
                            }
                            break;
                        } catch (OutOfMemoryError err) {
                            // Sample sizes 2, 4 and 8 are tried; after that the error reaches the
                            // outer handler, which may shrink the whole map.
                            if (seaOptions.inSampleSize < 8) {
                                seaOptions.inSampleSize *= 2;
                                Log.w("MapGraphics","OOM in mapGraphics.draw.sea; dropping back to inSampleSize of " + seaOptions.inSampleSize);
                            } else throw err;
                        }
                    }
                } else client.showProgress(0, 1);

                // The pass needs both images decoded; a null or recycled basemap or sea map skips
                // it.
                if (highQuality && (params.flags & 4)>0 && BitmapUtils.isUsable(basemap) && BitmapUtils.isUsable(seamap)) {
                    // cut the sea out of the basemap, then lighten the remaining land onto the map
                    Paint reducedPaint = new Paint();
                    // With DST_OUT, basemap pixels under opaque sea pixels are erased and only
                    // land remains; this relies on the basemap having been decoded mutable under
                    // flag 4.
                    reducedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    Canvas tempCanvas = new Canvas(basemap);
                    float ratio = tempCanvas.getWidth() / (float)seamap.getWidth();
                    tempCanvas.scale(ratio, ratio,0, params.yOffset);
                    tempCanvas.drawBitmap(seamap,0,0, reducedPaint);
                    // The tinted land is drawn with LIGHTEN, which keeps the lighter of source and
                    // canvas in each channel, so it can only brighten what is already on the map.
                    MapUtility.TintedBitmap tinted = new MapUtility.TintedBitmap(basemap, invertFilter);
                    tinted.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
                    ratio = baseCanvas.getWidth() / (float)basemap.getWidth();
                    final float heightOffset = (baseCanvas.getHeight() - (basemap.getHeight() * ratio)) / (2f * ratio);
                    baseCanvas.save();
                    baseCanvas.scale(ratio, ratio,0, params.yOffset);
                    baseCanvas.drawBitmap(tinted.bitmap,0,params.yOffset+heightOffset, tinted.paint);
                    baseCanvas.restore();
                }
                // The surface name is stored only when a basemap was loaded, so a map without
                // layer 1 and with no surface file records none.
                BitmapUtils.recycleBitmap(seamap);
                if (BitmapUtils.isUsable(basemap)) {
                    BitmapUtils.recycleBitmap(basemap);
                    params.storeValue("surface",surfaceFileName);
                }

                // Ice uses ARGB_8888 because the grayscale tint moves brightness into alpha and
                // needs the full alpha range.
                if (params.hasLayer(4)) {
                    client.showProgress(R.string.loading_ice, 1);
                    BitmapFactory.Options iceOptions = new BitmapFactory.Options();
                    iceOptions.inSampleSize = options.inSampleSize;
                    iceOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    while (true) {
                        try {
                            Bitmap icemap = params.fileOps.loadLayer(params.context, iceFileName, iceOptions, client);
                            // After the tint, bright ice is opaque and dark areas are transparent,
                            // so SRC_OVER lays only the ice over the map.
                            MapUtility.TintedBitmap ice = new MapUtility.TintedBitmap(icemap, grayscaleFilter);
                            icemap = ice.bitmap;
                            if (BitmapUtils.isUsable(icemap)) {
                                ice.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                                float ratio = baseCanvas.getWidth() / (float)icemap.getWidth();
                                final float heightOffset = (baseCanvas.getHeight() - (icemap.getHeight() * ratio)) / (2f * ratio);
                                baseCanvas.save();
                                baseCanvas.scale(ratio, ratio,0, params.yOffset);
                                baseCanvas.drawBitmap(icemap,0,params.yOffset+heightOffset, ice.paint);
                                baseCanvas.restore();
                                drawBottomLine(baseCanvas);
                            }
                            paint.setColorFilter(null);
                            break;
                        } catch (OutOfMemoryError err) {
                            if (iceOptions.inSampleSize < 8) {
                                iceOptions.inSampleSize *= 2;
                                Log.w("MapGraphics","OOM in mapGraphics.draw.ice; dropping back to inSampleSize of " + iceOptions.inSampleSize);
                            } else throw err;
                        }
                    }
                } else client.showProgress(0,1);
                // The ice name is stored whether or not layer 4 was drawn.
                params.storeValue("ice",iceFileName);

                // Stays null unless layer 64 generation succeeds; later shadow and masking steps
                // check it before use.
                Bitmap shadow = null;
                if (params.hasLayer(16)) {
                    Bitmap citylights = null;
                    Canvas nightCanvas = null;
                    if (params.hasLayer(32)) {
                        client.showProgress(R.string.loading_citylights,1);
                        BitmapFactory.Options nightOptions = new BitmapFactory.Options();
                        nightOptions.inJustDecodeBounds = false;
                        nightOptions.inSampleSize = options.inSampleSize;
                        nightOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        nightOptions.inMutable = true;
                        String cityName = params.getMapKey("night");
                        // The city-light file is the night key followed by 2.jpg.
                        String cityFileName = new StringBuilder(cityName).append(2).append(".jpg").toString();
                        while (true) {
                            try {
                                Bitmap loaded = params.fileOps.loadLayer(params.context, cityFileName, nightOptions, client);
                                // work on a mutable copy
                                citylights = params.fileOps.makeMutable(loaded, true);
                                nightCanvas = new Canvas(citylights);
                                MapUtility.TintedBitmap tinted;
                                // mapType 0 gets half-sum alpha and every other type full-sum
                                // alpha, so on other types dim lights appear stronger.
                                if (params.mapType != 0)
                                    tinted = new MapUtility.TintedBitmap(citylights, whiteFilter);
                                else
                                    tinted = new MapUtility.TintedBitmap(citylights, brightenFilter);
                                // SRC replaces each pixel with its tinted self instead of blending
                                // it over the untinted copy.
                                tinted.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                                nightCanvas.drawBitmap(tinted.bitmap, 0, 0, tinted.paint);
                                break;
                            } catch (OutOfMemoryError err) {
                                if (nightOptions.inSampleSize < 8) {
                                    nightOptions.inSampleSize *= 2;
                                    Log.w("MapGraphics","OOM in mapGraphics.draw.citylights; dropping back to inSampleSize of " + nightOptions.inSampleSize);
                                } else {
                                    Log.e("MapGraphics","drawMap unable to load citylights");
                                    throw err;
                                }
                            }
                        }
                    }

                    if (useShadow) {
                        // lastFrame becomes the shadow paint's alpha; zero or negative values fall
                        // back to 208 of 255.
                        if (params.lastFrame<=0) params.lastFrame=208;
                        client.showProgress(R.string.creating_shadow,1);
                        if (params.hasLayer(64)) {
                            // Generation starts at half resolution and halves again after each
                            // OutOfMemoryError: sample sizes 2, 4 and 8, then it gives up with no
                            // shadow.
                            int subSample=2;
                            while (true) {
                                // give up on the shadow once the scale gets too coarse
                                if (subSample > 8) {
                                    shadow = null;
                                    break;
                                }
                                try {
                                    // Example: a 4096×2048 source at subSample 2 gives a 2048×1024
                                    // shadow.
                                    int width = params.sourceWidth / subSample;
                                    int height = params.sourceHeight / subSample;
                                    ShadowGraphics.Generator generator = new ShadowGraphics.Generator(width, height, params.projection, params.fileOps);
                                    generator.alpha = 255;
                                    generator.tilted = params.hasLayer(256);
                                    shadow = generator.generate(renderTime.getMillis());
                                    break;
                                } catch (OutOfMemoryError err) {
                                    // retried below at a coarser scale
                                }
                                subSample *= 2;
                                Log.w("MapGraphics","OOM in mapGraphics.drawMapShadow; dropping back to shadowScale of " + subSample);
                            }
                            // When no usable shadow was made, 64 is taken off params.state.
                            if (!BitmapUtils.isUsable(shadow))
                                params.state -= 64;
                        }
                    }

                    if (useShadow) {
                        if (params.hasLayer(1) || params.hasLayer(2) || params.hasLayer(4)||params.hasLayer(8)) {
                            // Without layer 64 a flat 208-alpha black is laid over the map;
                            // SRC_ATOP darkens only pixels that are already drawn.
                            if (!params.hasLayer(64))
                                baseCanvas.drawColor(Color.argb(208,0,0,0), PorterDuff.Mode.SRC_ATOP);
                            else if (BitmapUtils.isUsable(shadow)) {
                                client.showProgress(R.string.applying_shadow,2);
                                // Same fit-to-width and centring as the layers, with the offset in
                                // shadow pixels.
                                final float m = baseCanvas.getWidth() / (float) shadow.getWidth();
                                final float offset = ((float) baseCanvas.getHeight() - (m * shadow.getHeight()))
                                        / (m * 2);
                                baseCanvas.save();
                                baseCanvas.scale(m, m, 0, params.yOffset);
                                paint.setAlpha(params.lastFrame);
                                // Without layer 1 the map can have transparent areas, and SRC_ATOP
                                // keeps the shadow from darkening them; with a full basemap the
                                // mode set on the paint so far is kept.
                                if (!params.hasLayer(1))
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                                baseCanvas.drawBitmap(shadow, 0, offset + params.yOffset, paint);
                                baseCanvas.restore();
                            }
                        }
                    }

                    if (params.hasLayer(32) && nightCanvas != null) {
                        // DST_IN keeps city-light pixels only where the shadow is opaque, scaled
                        // by its alpha.
                        if (params.hasLayer(64) && useShadow && BitmapUtils.isUsable(shadow)) {
                            // keep the city lights only on the night side
                            client.showProgress(R.string.applying_shadow,1);
                            // If this thread is interrupted during the sleep, for example by
                            // cancel(true), the outer catch ends drawing and keeps the partial
                            // map.
                            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O && (params.flags & 7)>0)
                                Thread.sleep(750);
                            final float ratio2 = (float)citylights.getWidth() / (float)shadow.getWidth();
                            final float offset2 = ((float)citylights.getHeight() - (ratio2 * (float)shadow.getHeight())) / (ratio2 * 2);
                            nightCanvas.scale(ratio2, ratio2);
                            paint.setAlpha(255);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            nightCanvas.drawBitmap(shadow, 0, offset2, paint);
                        }
                        // The masked lights are fitted to the canvas width and centred like the
                        // other layers.
                        final float m2 = (float) baseCanvas.getWidth() / (float) citylights.getWidth();
                        final float offset2 = ((float) baseCanvas.getHeight() - (m2 * (float) citylights.getHeight()))
                                / (m2 * 2);
                        baseCanvas.save();
                        baseCanvas.scale(m2, m2,0, params.yOffset);
                        paint.setAlpha(255);
                        // Over a basemap, SRC_ATOP keeps the lights inside drawn areas; without
                        // one, SRC_OVER lets them show on their own.
                        if (params.hasLayer(1))
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                        else
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                        baseCanvas.drawBitmap(citylights, 0, params.yOffset+offset2, paint);
                        baseCanvas.restore();
                    }
                } else client.showProgress(0, 4);

                if (params.hasLayer(8)) {
                    client.showProgress(R.string.loading_clouds,1);
                    BitmapFactory.Options cloudOptions = new BitmapFactory.Options();
                    cloudOptions.inSampleSize = options.inSampleSize;
                    cloudOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap cloudmap = params.fileOps.loadLayer(params.context, cloudsFileName, cloudOptions, client);
                    // A null decode in ARGB_8888 is retried once in ARGB_4444 at the same sample
                    // size.
                    if (cloudmap == null) {
                        Log.w("MapGraphics", "OOM in mapGraphics.draw.clouds; dropping back to ARGB_4444");
                        cloudOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        cloudmap = params.fileOps.loadLayer(params.context, cloudsFileName, cloudOptions, client);
                    }
                    // a missing image, or one whose next-to-last row is all black, counts as corrupt
                    boolean dud = true;
                    if (cloudmap!=null) {
                        int[] pixelRow = new int[cloudmap.getWidth()];
                        // Only the row two above the bottom is checked; a single pixel that is not
                        // opaque black there marks the image as good.
                        cloudmap.getPixels(pixelRow, 0, cloudmap.getWidth(), 0, cloudmap.getHeight() - 2, cloudmap.getWidth(), 1);
                        for (int i = 0; i < pixelRow.length; i++) {
                            if (pixelRow[i] != Color.BLACK) {
                                dud = false;
                                break;
                            }
                        }
                    }
                    // The fallback uses the outer options, so it follows the global sample size
                    // rather than the cloud options.
                    if (dud) {
                        Log.w("MapGraphics", "Corrupt cloud image found: dropping back to loadFromResources");
                        cloudmap = params.fileOps.loadFromResources(params.context, "clouds", params.sourceWidth, options, client);
                    }
                    if (cloudmap!=null) {
                        MapUtility.TintedBitmap tinted = new MapUtility.TintedBitmap(cloudmap, dimFilter);
                        cloudmap = tinted.bitmap;
                        // With the shadow passes on, the dimmed clouds are first drawn into a
                        // separate staging bitmap. There they are darkened like the ground and
                        // then copied onto the map.
                        if (params.hasLayer(16) && useShadow) {
                            int sampleSize= 1;
                            Bitmap staging = null;
                            Bitmap.Config stagingFormat = Bitmap.Config.ARGB_8888;
                            // Steps on OutOfMemoryError: switch to ARGB_4444 at full size, then
                            // try sample sizes 2, 4 and 8, then rethrow to the outer handler.
                            while (true) {
                                try {
                                    staging = Bitmap.createBitmap(cloudmap.getWidth()/sampleSize, cloudmap.getHeight()/sampleSize, stagingFormat);
                                    break;
                                } catch (OutOfMemoryError err) {
                                    if (stagingFormat!= Bitmap.Config.ARGB_4444) {
                                        Log.w("MapGraphics","OOM in mapGraphics.draw.staging; dropping back to ARGB_4444");
                                        stagingFormat = Bitmap.Config.ARGB_4444;
                                    } else if (sampleSize < 8) {
                                        sampleSize *= 2;
                                        Log.w("MapGraphics","OOM in mapGraphics.draw.staging; dropping back to sampleSize of " + sampleSize);
                                    } else
                                        throw err;
                                }
                            }
                            // A null staging bitmap clears bit 16 of params.state and draws no
                            // clouds.
                            if (staging==null)
                                params.state = params.state & ~16;
                            else {
                                Canvas stagingCanvas = new Canvas(staging);
                                float ratio = (float)staging.getWidth() / cloudmap.getWidth();
                                final float heightOffset = (staging.getHeight() - (cloudmap.getHeight() * ratio)) / (2f * ratio);
                                stagingCanvas.save();
                                stagingCanvas.scale(ratio, ratio);
                                stagingCanvas.drawBitmap(cloudmap,0,heightOffset, tinted.paint);
                                stagingCanvas.restore();
                                // SRC_ATOP limits the darkening to the cloud pixels already in
                                // staging, so the clear sky stays transparent.
                                if (!params.hasLayer(64))
                                    stagingCanvas.drawColor(Color.argb(208, 0,0,0), PorterDuff.Mode.SRC_ATOP);
                                else if (params.hasLayer(16)) {
                                    // This needs a non-null shadow whenever layer 64 is still set
                                    // at this point.
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                                    ratio = (float)staging.getWidth() / shadow.getWidth();
                                    final float shadowOffset = (staging.getHeight() - (shadow.getHeight() * ratio)) / (2f * ratio);
                                    stagingCanvas.scale(ratio, ratio);
                                    stagingCanvas.drawBitmap(shadow, 0, shadowOffset, paint);
                                }
                                ratio = (float)baseCanvas.getWidth() / staging.getWidth();
                                final float hoffset = (baseCanvas.getHeight() - (staging.getHeight() * ratio)) / (2f * ratio);
                                baseCanvas.save();
                                baseCanvas.scale(ratio, ratio,0, params.yOffset);
                                // No paint is given, so the plain source-over blend applies; the
                                // staging bitmap is recycled right after.
                                baseCanvas.drawBitmap(staging,0,params.yOffset+hoffset, null);
                                baseCanvas.restore();
                                staging.recycle();
                            }
                        } else {
                            // Without shadow passes, the dimmed clouds go straight onto the map
                            // with SRC_OVER.
                            tinted.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                            float ratio = (float)baseCanvas.getWidth() / cloudmap.getWidth();
                            final float heightOffset = (baseCanvas.getHeight() - (cloudmap.getHeight() * ratio)) / (2f * ratio);
                            baseCanvas.save();
                            baseCanvas.scale(ratio, ratio, 0, params.yOffset);
                            baseCanvas.drawBitmap(cloudmap, 0, params.yOffset+heightOffset, tinted.paint);
                            baseCanvas.restore();
                            client.showProgress(R.string.applying_clouds, 1);
                        }
                    } else {
                        // Reached only when the decodes and the resource fallback all returned
                        // null.
                        throw new MapUtility.MapException("MapGraphics", "drawMap unable to load clouds");
                    }
                } else client.showProgress(0,2);
                // The clouds name is stored even when layer 8 is off.
                params.storeValue("clouds", cloudsFileName);
                drawBottomLine(baseCanvas);
                break;
            } catch (OutOfMemoryError err) {
                // Only dynamic renderers shrink, and at most twice (sample sizes 2 and 4).
                // Example: a 2048×1024 map becomes 1024×512, then 512×256, with the source sizes
                // halved too.
                if (params.isDynamic() && options.inSampleSize < 4) {
                    options.inSampleSize *= 2;
                    state.bitmap = null;
                    params.mapWidth /= 2;
                    params.mapHeight /= 2;
                    params.sourceWidth /= 2;
                    params.sourceHeight /= 2;
                    Log.w("MapGraphics","Out of memory: downsampling globally to factor "+options.inSampleSize);
                } else {
                    throw err;
                }
            } catch(InterruptedException err) {
                // keep what has been drawn so far
                break;
            }
        }
        System.gc();
        // A differing source width means the bitmap is rescaled to the requested map size. This
        // includes a bitmap kept after an interruption.
        if (params.sourceWidth != params.mapWidth) {
            state.bitmap = Bitmap.createScaledBitmap(state.bitmap,
                    params.mapWidth, params.mapHeight, false);
        }
        // Success is set on every normal exit, including the interrupted one, and a saved file
        // then records a partial map.
        state.success = true;
        state.startTime = params.getTimeMillis();
    }


    /**
     * Only for projection m, paints a one-pixel black line along the last row. The layer steps
     * call it again after their draws, so it stays on top.
     */
    public void drawBottomLine(Canvas baseCanvas) {
        if (params.projection=='m') {
            Paint bottomLine = new Paint();
            bottomLine.setColor(Color.BLACK);
            baseCanvas.drawLine(0, baseCanvas.getHeight() - 1, baseCanvas.getWidth(), baseCanvas.getHeight() - 1, bottomLine);
        }
    }

    /**
     * Runs the cache check and queue wait off the UI thread, then reports progress and completion
     * to the listener on the UI thread.
     */
    public static class DrawingTask extends AsyncTask<Void,Integer,DrawState> {
        private MapRenderer renderer;
        public MapDrawingListener listener;

        public DrawingTask(MapRenderer params, MapDrawingListener client) {
            this.renderer = params;
            this.listener = client;
        }

        /**
         * Returns the listener's own DrawState whether the map came from cache, was drawn, or the
         * queue wait was interrupted.
         */
        @Override
        protected DrawState doInBackground(Void... eggs) {
            DrawState progress = listener.getProgress();
            MapGraphics.loadFromCache(renderer, progress);
            if (progress.success) {
                if (logState.enabled)
                    Log.i("MapGraphics", "Map " + renderer + " found in cache, returning directly to client:" + listener);
            } else {
                this.publishStatus(R.string.starting);
                // Only active listeners queue; an inactive one goes straight to runDrawingTask,
                // which then leaves the permit alone.
                if (listener.isActive()) do {
                    if (listener.getSemaphore() == null) {
                        // tryAcquire does not block, so the task polls every 100 ms and can report
                        // each wait through onProgressUpdate.
                        if (queueSemaphore.tryAcquire()) {
                            listener.setSemaphore(queueSemaphore);
                        } else {
                            // another map is being drawn: wait in the queue
                            progress.retries--;
                            // Each wait also lowers retries by one, so ten waits take it down by
                            // 10.
                            this.publishStatus(R.string.in_map_queue);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException err) {
                                err.printStackTrace();
                                return progress;
                            }
                        }
                    }
                } while (listener.getSemaphore()==null);
                MapGraphics.runDrawingTask(renderer, listener);
            }
            return progress;
        }

        /**
         * Forwards the values to publishProgress, so onProgressUpdate receives them on the UI
         * thread.
         */
        protected final void publishStatus(Integer... values) {
            publishProgress(values);
        }

        /**
         * Clears the message id before any work so the listener first shows no stale message.
         */
        @Override
        protected void onPreExecute() {
            listener.getProgress().messageId = 0;
            listener.onProgressUpdate();
        }

        /**
         * cancel(true) interrupts the worker thread, which ends a queue wait or the sleep in draw;
         * after that AsyncTask calls onCancelled instead of onPostExecute.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (listener.isReleased())
                cancel(true);
            else listener.updateProgress(values);
        }

        /**
         * A listener marked ready during the run gets the restart message and has its released and
         * ready flags reset before onPendingNamesEmpty. Any other listener is told the run is
         * complete.
         */
        @Override
        protected void onPostExecute(DrawState state) {
            if (logState.enabled||!state.success)
                Log.i("MapGraphics", "Removing completed map drawing task from queue. succeeded:" + state.success + ", filename: " + renderer + ", message: " + state.errorMessage);
            if (listener.isReady()) {
                state.retries = 1;
                state.messageId = R.string.restart;
                listener.onProgressUpdate();
                System.gc();
                listener.setReleased(false);
                listener.setReady(false);
                listener.onPendingNamesEmpty();
            } else {
                if (logState.enabled)
                    Log.i("MapGraphics", "Notifying client of completion:" + listener);
                listener.complete();
            }
        }
    }


}
