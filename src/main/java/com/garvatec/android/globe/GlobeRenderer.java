/*
 * Renders a 3D globe scene with OpenGL ES 1.x: a textured star sphere, the globe, a lit moon, a
 * sun sprite, a halo and place markers. A background TextureLoader decodes the sun, sky and moon
 * bitmaps into volatile fields. On the next frame, the GL thread uploads each one in applySky or
 * applyMoon and drops the bitmap reference. Gesture and animation code writes plain fields such as
 * scale, spin, xAngle and tilt, which onDrawFrame turns into projection and modelview matrices
 * every frame. The expected order is onSurfaceCreated, then onSurfaceChanged (which creates
 * texture ids and the halo), then onResume (setDate before startTextureLoader), then
 * setViewCenter, since frames are skipped until a baseline exists. Markers live in a concurrent
 * map; their texture ids are queued by removeMarker and freed on the GL thread at the end of a
 * frame.
 */
package com.garvatec.android.globe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.Keep;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.R;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.map.MapDrawingListener;
import com.garvatec.android.map.MapRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.FileOperations;
import name.raltelio.common.GlUtils;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.TextureQuad;
import name.raltelio.common.Utility;
import name.raltelio.common.astro.Astronomy;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.position.SunPosition;
import name.raltelio.common.dialog.ScreenRotationHelper;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.graphics.GridPolyhedron;
import name.raltelio.common.graphics.Mesh;
import name.raltelio.common.spacetime.MapUtility;

/**
 * GLSurfaceView calls the three Renderer overrides on its own rendering thread, while the setters,
 * marker methods and lifecycle methods are called from other threads; state crossing between them
 * is volatile, synchronized on this, or kept in a concurrent map.
 */
public class GlobeRenderer implements GLSurfaceView.Renderer {
    /**
     * Only the application context is kept, so the renderer holds no activity. useCustomTime
     * selects ClockHelper time in setDate, turns on the globe outline, and dims or restores
     * ambient brightness in onPause and onResume.
     */
    GlobeRenderer(Context context, boolean useCustomTime) {
        new ReentrantLock();
        if (debugConfig.enabled) {
            Log.d(TAG, "constructor");
        }

        appContext = context.getApplicationContext();
        this.useCustomTime = useCustomTime;
        resources = appContext.getResources();
        screenRotationHelper = ScreenRotationHelper.getInstance(appContext);
        displayMetrics = resources.getDisplayMetrics();
        boolean highQuality = GlobeGraphics.isHighQualityDevice(appContext);
        globe = new GLGlobe(context, highQuality);
        globe.setOutlineEnabled(this.useCustomTime);
        // Stored in a static field, so every instance shares it; it becomes the moon's distance in
        // loadMoon and sets the small/large texture threshold in applyMoon. With a radius of 4,
        // moonScale = (5 + 1.5) / 4 = 1.625.
        moonOrbitalRadius = resources.getInteger(R.integer.moon_orbital_radius);
        moonScale = (moonOrbitalRadius * 1.25f + 1.5f) / 4.0f;
        // Diffuse intensities above 1 saturate after OpenGL clamps the lit colour, so the lower
        // value of 4 softens the moon's terminator compared with 20.
        lightColor = BaseApp.isArcDevice
                ? new float[] { 4, 4, 4, 0 }
                : new float[] { 20, 20, 20, 0 };
        preferences = new ResourcePrefs(appContext);
    }

    /**
     * Stays "N/A" until onSurfaceCreated has read GL_MAX_TEXTURE_SIZE; it is static so callers
     * need no renderer instance. A limit of 4096 gives "4096px".
     */
    public static String describeMaxTextureSize() {
        return (maxTextureSize == 0)
                ? "N/A"
                : maxTextureSize + "px";
    }

    @Keep
    void setScale(float scale) {
        this.scale = scale;
    }

    @Keep
    void setXBaseline(float xBaseline) {
        this.xBaseline = xBaseline;
    }

    @Keep
    void setYBaseline(float yBaseline) {
        this.yBaseline = yBaseline;
    }

    @Keep
    void setZAngle(float zAngle) {
        this.zAngle = zAngle;
    }
    @Keep
    void setXAngle(float xAngle) {
        this.xAngle = xAngle;
    }
    @Keep
    void setYAngle(float yAngle) {
        this.yAngle = yAngle;
    }
    @Keep
    void setXOffset(float xOffset) {
    }
    @Keep
    void setYOffset(float yOffset) {
    }

    /**
     * Runs on loaderThread and hands each finished bitmap to the GL thread through a volatile
     * field. It checks the interrupt flag between steps so onPause can stop it early, although a
     * decode already in progress still completes.
     */
    private class TextureLoader implements Runnable {
        @Override
        public void run() {
            try {
                // The sun needs both its preference and layer 64.
                showSun = preferences.getBooleanOrResource("globe_sun", R.bool.pref_globe_sun_default)
                        && isLayerEnabled(64);
                // The sun bitmap is decoded once and kept for later sprite rebuilds. ARGB_8888
                // keeps its alpha for blending, and a target density of 160 keeps the decoded size
                // from growing with screen density. An OutOfMemoryError ends the whole run, so the
                // sky and moon are not loaded either.
                if (sunBitmap == null) {
                    FileOperations.BitmapOptions options = new FileOperations.BitmapOptions();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inTargetDensity = 160;
                    try {
                        sunBitmap = BitmapFactory.decodeResource(
                                resources, R.drawable.noon_sun_classic, options);
                    }
                    catch (OutOfMemoryError e) {
                        return;
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                skyDone = false;
                showStars = preferences.getBooleanOrResource("globe_stars", R.bool.pref_globe_stars_default);
                if (!showStars) {
                    skyBitmap = null;
                }
                else if (((!skyDone) || (stagingWidth <= 64) || (stagingHeight <= 32))) {
                    skyDone = false;
                    stagingHeight = stagingWidth = 1024;
                    Bitmap stagingBitmap = null;
                    while (true) {
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        try {
                            stagingBitmap = Bitmap.createBitmap(
                                    stagingWidth, stagingHeight, Bitmap.Config.RGB_565);
                            break;
                        }
                        catch (OutOfMemoryError oome) {
                            if (stagingHeight <= 64) {
                                throw (oome);
                            }
                            if (stagingWidth == stagingHeight) {
                                stagingHeight /= 2;
                            }
                            else {
                                stagingWidth /= 2;
                            }
                        }
                    }
                    if (debugConfig.enabled) {
                        Log.v(TAG, "staging created at width " + stagingWidth);
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // The sky is painted black first and then tiled with the stars image through a
                    // REPEAT shader. If decoding the stars runs out of memory, the black sky is
                    // still handed over.
                    Canvas canvas = new Canvas(stagingBitmap);
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    canvas.drawColor(Color.BLACK);
                    try {
                        Bitmap starsBitmap = BitmapFactory.decodeResource(resources, R.drawable.stars);
                        if (starsBitmap != null) {
                            if (debugConfig.enabled) {
                                Log.v(TAG, "starsBitmap loaded" );
                            }
                            BitmapShader shader = new BitmapShader(starsBitmap,
                                    Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            paint.setShader(shader);
                            canvas.drawPaint(paint);
                            if (debugConfig.enabled) {
                                Log.v(TAG, "stars drawn onto sky" );
                            }
                        }
                    }
                    catch (OutOfMemoryError oome) {
                        Log.w(TAG, "Insufficient device memory to load stars");
                    }
                    // Publishing only after drawing is finished means applySky never uploads a
                    // half-painted image.
                    skyBitmap = stagingBitmap;
                    System.gc();
                }
                // Clearing both flags makes applyMoon upload the newly decoded moon images on a
                // later frame.
                moonLargeDone = moonSmallDone = false;
                showMoon = preferences.getBooleanOrResource("globe_moon", R.bool.pref_globe_moon_default);
                if (!showMoon) {
                    moonSmallBitmap = moonLargeBitmap = null;
                    System.gc();
                    return;
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // The decoded image is copied to a mutable RGB_565 bitmap so shiftImage can
                // rewrite its pixels. The shift is normalize(π + longitude) × width / 2π pixels;
                // for width 128 and longitude 0 that is 64. moonPosition comes from loadMoon via
                // setDate, which is why onResume calls setDate first. Any exception leaves
                // moonSmallBitmap as it was.
                if (!BitmapUtils.isUsable(moonSmallBitmap)) {
                    try {
                        moonSmallBitmap = BitmapFactory.decodeResource(resources,
                                R.drawable.moon_e_128_64, new FileOperations.BitmapOptions()).copy(Bitmap.Config.RGB_565, true);
                        MapUtility.shiftImage(moonSmallBitmap, (int)(Utility.normalizeRadiansPositive(Math.PI + moonPosition.longitude) * moonSmallBitmap.getWidth() / (2.0 * Math.PI)));
                    }
                    catch (Exception ex) {
                        if (debugConfig.enabled) {
                            ex.printStackTrace();
                            System.exit(0);
                        }
                    }
                }
                // Decoding is tried at sample sizes 1, 2, 4 and 8, doubling after each
                // OutOfMemoryError. A 1024x512 source at size 4 gives 256x128. If size 8 also
                // fails, the loop ends with no large moon. A successful return ends run.
                if (!BitmapUtils.isUsable(moonLargeBitmap)) {
                    FileOperations.BitmapOptions options = new FileOperations.BitmapOptions();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = 1;

                    while (options.inSampleSize < 16) {
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        try {
                            moonLargeBitmap = BitmapFactory.decodeResource(resources,
                                    R.drawable.moon_e_1024_512, options).copy(Bitmap.Config.RGB_565, true);
                            MapUtility.shiftImage(moonLargeBitmap, (int)(Utility.normalizeRadiansPositive(Math.PI + moonPosition.longitude) * moonLargeBitmap.getWidth() / (2.0 * Math.PI)));
                            return;
                        } catch (OutOfMemoryError e) {
                            Log.w(TAG, "OOM in GlobeRenderer.loadMoon; degrading image to compensate.");
                            options.inSampleSize *= 2;
                            System.gc();
                        } catch (Exception ex) {
                            if (debugConfig.enabled) {
                                ex.printStackTrace();
                                System.exit(0);
                            }
                            return;
                        }
                    }
                }
            } finally {
                // This runs on every exit path, including interrupted returns and a rethrown
                // OutOfMemoryError, so startTextureLoader can start a new loader later.
                loaderThread = null;
            }
        }
    }

    @Keep
    float getScale() {
        return scale;
    }

    /**
     * Interrupting the loader only makes it return at its next check. The current view is saved to
     * the static lastLocation so a later setViewCenter(null), even on a new renderer, can restore
     * it. Clearing the moon flags lets applyMoon upload again once the loader delivers fresh
     * bitmaps.
     */
    public void onPause() {
        if (debugConfig.enabled) {
            Log.d(TAG, "onPause");
        }
        scaleAmount = haloScale = 0;
        globe.stopLoading();
        if (useCustomTime) {
            globe.setAmbientBrightness(0.3f);
        }
        if (loaderThread != null) {
            loaderThread.interrupt();
        }
        lastLocation = this.getViewLocation();
        moonLargeDone = moonSmallDone = false;
    }

    /**
     * setDate runs before the loader starts because the loader reads moonPosition.longitude to
     * shift the moon images, and loadMoon inside setDate creates moonPosition.
     */
    public void onResume() {
        if (debugConfig.enabled) {
            Log.d(TAG, "onResume");
        }
        if (useCustomTime && globe.isEarthReady()) {
            globe.setAmbientBrightness(1.0f);
        }
        setDate();
        startTextureLoader();
    }

    /**
     * Only the gesture angles are reset; xBaseline and yBaseline keep the centred location.
     */
    public void resetRotation() {
        zAngle = yAngle = xAngle = 0f;
    }

    /**
     * Synchronized with the other methods that share this monitor, such as startTextureLoader and
     * setViewCenter. The moon is rebuilt when it is missing or the time moved more than 3,600,000
     * ms in either direction. The first call always rebuilds it because lastUpdateMillis starts at
     * 0. When neither the sun nor the moon is shown, sunPosition is created once and sunVector is
     * not updated.
     */
    synchronized void setDate() {
        if (useCustomTime) {
            dateMillis = ClockHelper.getNowMillis();
        }
        else {
            dateMillis = System.currentTimeMillis();
        }
        if (debugConfig.enabled) {
            Log.d(TAG, "setDate: " + new Date(dateMillis));
        }
        updateCenterLocation();

        if (skyTexture == null) {
            loadSky();
        }
        if (showSun || showMoon) {
            updateSunPosition();
        } else if (sunPosition == null) {
            sunPosition = new SunPosition(dateMillis, null);
        }
        if (moonTexture == null || Math.abs(lastUpdateMillis - dateMillis) > 60 * 60 * 1000) {
            moonPosition = null;
            loadMoon();
        }
        lastUpdateMillis = dateMillis;
    }

    void disableMarkerListeners() {
        for (MapDrawingListener listener : this.globe.getListeners().values()) {
            listener.setActive(false);
        }
    }

    /**
     * Builds the camera from zoom, spin, tilt and gesture angles, then draws in this order: sky,
     * globe, moon, sun sprite, halo and markers. It frees queued textures last.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn until the view baseline has been set
        if (xBaseline == -1) {
            return;
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // Spinning zooms out: scaleAmount = scale / (1.25 + |spin|). With scale 1.25 and spin 0
        // this gives 1.0 and haloScale 0; with scale 0.625 it gives 0.5 and haloScale 0.1.
        scaleAmount = scale / (1.25f + Math.abs(spin));
        haloScale = 0.2f * (1.0f - scaleAmount);
        // These are the half extents at the 0.7 near plane, and the long screen axis gets the
        // larger one. Landscape with scaleAmount 1 and aspect 2 gives top 0.21 and right 0.42;
        // portrait with aspect 0.5 gives right 0.21 and top 0.42.
        if (isLandscape) {
            top = 0.3f * Math.min(0.7f, scaleAmount);
            right = top * aspectRatio;
        }
        else {
            right = 0.3f * Math.min(0.7f, scaleAmount);
            top = right / aspectRatio;
        }
        // The off-axis shift is tan(yOffset_Scale) × 0.7 × (1 − scaleAmount / 0.7), fading
        // linearly to 0 at scaleAmount 0.7. With yOffset_Scale 0.1 and scaleAmount 0.35 it is
        // about 0.035. It moves the frustum along x in landscape and along y in portrait.
        float yOffset = (scaleAmount < 0.7f)
                ? (float) (Math.tan(yOffset_Scale) * 0.7f - ((Math.tan(yOffset_Scale) * 0.7f * scaleAmount) / 0.7f))
                : 0;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        if (isLandscape) {
            gl.glFrustumf(-yOffset - right, -yOffset + right, -top, top, 0.7f, 1100f);
        } else {
            gl.glFrustumf(-right, right, yOffset - top, yOffset + top, 0.7f, 1100f);
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // These rotations come before the translation, so they turn the view around the camera
        // rather than turning the globe.
        rotateAround = spin * 13f;
        gl.glRotatef(tilt, 1, 0, 0);
        gl.glRotatef(rotateAround, 0, 1, 0);

        // At scaleAmount 0.7 or more the frustum stays fixed and the camera backs away (1.0 gives
        // 4.0 units). Below 0.7 the distance stays at 2.8 and the narrowing frustum magnifies
        // instead. Dividing by cos(yOffset_Scale) lengthens the move along the tilted axis.
        float cameraDistance = computeCameraDistance();
        if (GlobeActivity.getPaneMode() == 1) {
            gl.glRotatef((float)Math.toDegrees(yOffset_Scale), 0, 1, 0);
        }
        else {
            gl.glRotatef((float)Math.toDegrees(yOffset_Scale), 1, 0, 0);
        }
        gl.glTranslatef(0, 0, -(float) (cameraDistance / Math.cos(yOffset_Scale)));
        // When orientation is negative, the view is turned upside down by negating the x angle and
        // subtracting 180 from the y angle. glY is clamped to ±90 before that, so the view cannot
        // pass over a pole; for example, yBaseline 40 plus yAngle 60 becomes 90. Spin and tilt
        // also feed glX twice over.
        if (orientation < 0) {
            glX = -(xBaseline + xAngle + 2 * (rotateAround + tilt));
            glY = clampAxis(-yBaseline + yAngle - tilt, 90) - 180;
            if (GlobeActivity.getPaneMode() == 1) {
                glX += Math.toDegrees(yOffset_Scale / 2);
            }
        }
        else {
            glX = xBaseline + xAngle + 2 * (rotateAround + tilt);
            glY = clampAxis(yBaseline + yAngle - tilt, 90);
            if (GlobeActivity.getPaneMode() == 1) {
                glX -= Math.toDegrees(yOffset_Scale / 2);
            }
        }
        glZ = xOffset_Scale + zAngle;
        // In fixed-function GL, the last rotation listed applies first, so vertices turn by glX
        // about y (longitude), then by glY about x (latitude), then by glZ about z.
        gl.glRotatef(glZ, 0, 0, 1);
        gl.glRotatef(glY, 1, 0, 0);
        gl.glRotatef(glX, 0, 1, 0);
        // Turns the globe by centerLatitude about an axis through centerLongitude; the third call
        // undoes the first. setGlobeOrientation stores only -1, 0 or 1, so this holds for the
        // initial -99.
        if (Math.abs(orientation) > 1) {
            gl.glRotatef(centerLongitude, 0, 1, 0);
            gl.glRotatef(centerLatitude, 1, 0, 0);
            gl.glRotatef(-centerLongitude, 0, 1, 0);
        }

        // MODULATE multiplies each texel by the lit vertex colour. The switch to GL_TEXTURE means
        // the sky rotation below turns texture coordinates, not geometry.
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();

// Render background
        if ((showStars) && applySky(gl)) {
            // One degree per day since the epoch, wrapped at 360; the opposite rotation afterwards
            // restores the texture matrix for the globe.
            float degrees = dateMillis / 86400000f % 360f;
            gl.glDisable(GL10.GL_LIGHTING);
            gl.glRotatef(degrees, 0, 0, 1);
            skyTexture.render(gl);
            gl.glRotatef(-degrees, 0, 0, 1);
        }

// Render globe
        globe.onDrawFrame(gl);

// Render moon
        gl.glTranslatef(0, -tilt * 0.01f, 0);
        // LIGHT1 gives the moon white ambient light. With layer 16, LIGHT0 sits at the sun
        // position with lightColor, and an ambient material of 0.1 leaves the night side dark.
        // Without layer 16 the moon is evenly lit. Specular and shininess are zeroed so there is
        // no highlight.
        if (showMoon && applyMoon(gl)) {
            if (moonTexture != null) {
                gl.glEnable(GL10.GL_LIGHTING);
                gl.glEnable(GL10.GL_LIGHT1);
                gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, GLGlobe.colors.getWhiteColor(), 0);
                if (isLayerEnabled(16)) {
                    gl.glEnable(GL10.GL_LIGHT0);
                    gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, sunVector, 0);
                    gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightColor, 0);
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, GLGlobe.colors.getWhiteColor(), 0);
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ambientColor, 0);
                } else {
                    gl.glDisable(GL10.GL_LIGHT0);
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, GLGlobe.colors.getWhiteColor(), 0);
                }
                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, GLGlobe.colors.getNoColor(), 0);
                gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 0);
                moonTexture.render(gl);
            }
        }
        // Lighting is switched off so the sprites and markers drawn next use their texture colours
        // unchanged.
        gl.glDisable(GL10.GL_LIGHT0);
        gl.glDisable(GL10.GL_LIGHT1);
        gl.glDisable(GL10.GL_LIGHTING);

// Render sunSprite and halo
        if (showSun) {
            loadSunHalo(gl);
            if (sunSprite != null) {
                sunSprite.position = sunVector;
                sunSprite.draw(gl, glX, glY);
            }
        }
        // The halo needs a ready globe and layer 128. The ecliptic rotation is undone first with
        // the opposite latitude sign. The halo is then placed on a sphere of radius haloScale,
        // with polar angle 90° − glY and azimuth −glX. At glY 0 this gives (haloScale·sin(−glX),
        // 0, haloScale·cos(−glX)), and at haloScale 0 it sits at the origin.
        if ((globe.isEarthReady()) && isLayerEnabled(128)) {
            if (Math.abs(orientation) > 1) {
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glRotatef(centerLongitude, 0, 1, 0);
                gl.glRotatef(-centerLatitude, 1, 0, 0);
                gl.glRotatef(-centerLongitude, 0, 1, 0);
                gl.glMatrixMode(GL10.GL_TEXTURE);
            }
            sunAngle = (float) (Math.PI / 2.0 - Math.toRadians(glY));
            haloSprite.position[0] =
                (haloScale * (float) Math.sin(sunAngle) * (float) Math.sin(Math.toRadians(-glX)));
            haloSprite.position[1] =
                (haloScale * (float) Math.cos(sunAngle));
            haloSprite.position[2] = haloScale * (float) Math.sin(sunAngle) * (float) Math.cos(Math.toRadians(-glX));
            haloSprite.draw(gl, glX, glY);
        }
        // Markers are drawn only while not spinning. Unlike isLayerEnabled, a null layerFilter
        // hides them.
        if ((spin == 0) && (!(markers.isEmpty()))
                && (layerFilter != null) && layerFilter.hasLayer(512)) {
            drawMarkers(gl);
        }
        // Textures queued by removeMarker are freed here because deletion needs the GL thread's
        // current context.
        deleteTextures(gl);
    }

    /**
     * pixelScale is 0.2 divided by the shorter screen side in inches. For a 1080x2340 screen at
     * 420 dpi, the shorter side is about 2.571 in, so pixelScale is about 0.0778 and pixelOffset
     * about 0.00156. glGetError reports one flag per call, which is why the loop drains it until
     * GL_NO_ERROR.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        if (debugConfig.enabled) {
            Log.d(TAG, "onSurfaceChanged " + w + " x " + h);
        }
        screenRotation = screenRotationHelper.getRotation();
        if (debugConfig.enabled) {
            Log.v(TAG, "onSurfaceChanged, screenRotation = " + screenRotation);
        }
        isLandscape = (aspectRatio = (float) w / h) > 1;
        scaleAmount = haloScale = 0;
        pixelScale = 0.2f / Math.min((float) w / displayMetrics.xdpi, (float) h / displayMetrics.ydpi);
        pixelOffset = 0.02f * pixelScale;
        globe.onSurfaceChanged(gl, w, h);
        int e;
        while ((e = gl.glGetError()) != GL10.GL_NO_ERROR) {
            Log.w(TAG, "OpenGL error of " + e + " (" + GLU.gluErrorString(e)
                    + ") at end of onSurfaceChanged");
        }
        // A different GL object means textures from the old context are gone, so the three used
        // ids are created again, the halo is rebuilt, and loadSky runs. skyTexture is static and
        // is only built when it is null.
        if (gl != glContext) {
            // This is a new context (or not the same one as last time)
            glContext = gl;
            if (debugConfig.enabled) {
                Log.i(TAG, "onSurfaceChanged, creating new context");
            }
            GlUtils.deleteTextureIds(gl, new int[] { skyTextureId, moonSmallTextureId, moonLargeTextureId });
            gl.glGenTextures(textureIds.length, textureIds, 0);
            skyTextureId = textureIds[0];
            moonSmallTextureId = textureIds[1];
            moonLargeTextureId = textureIds[2];

            BitmapFactory.Options options = new FileOperations.BitmapOptions();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inTargetDensity = 160;
            Bitmap halo = BitmapFactory.decodeResource(resources, R.drawable.halo_256, options);
            haloSprite = new TextureQuad(gl, halo);
            haloSprite.size = 2.0f;
            loadSky();
        }
        GlobeUI.lastTouchNanos = 0;
        deleteTextures(gl);
    }

    /**
     * Blending uses standard source-alpha compositing, and LEQUAL lets a surface drawn at equal
     * depth pass. sunSprite is cleared so loadSunHalo rebuilds it for the new context.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initRotation = screenRotationHelper.getRotation();
        if (debugConfig.enabled) {
            Log.d(TAG, "onSurfaceCreated, initRotation = " + initRotation);
        }
        gl.glClearColor(0f, 0f, 0f, 1f);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_DITHER);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_FASTEST);
        gl.glHint(GL11.GL_LINE_SMOOTH_HINT, GL11.GL_FASTEST);

        int e;
        if (gl instanceof GL11) {
            while ((e = gl.glGetError()) != GL10.GL_NO_ERROR) {
                Log.i(TAG, "OpenGL error of " + e + " (" + GLU.gluErrorString(e) + ") setting mipmap option");
            }
        }

        sunSprite = null;

        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_LIGHT1);
        gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, new float[] {1, 1, 1, 1}, 0);
        gl.glDisable(GL10.GL_LIGHT1);

        // The GL bindings need a direct, native-order buffer. A smaller device limit lowers
        // ClockHelper.maxEquirectWidth: a limit of 2048 with a width of 4096 gives 2048.
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        bb.order(ByteOrder.nativeOrder());
        IntBuffer ib = bb.asIntBuffer();
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, ib);
        if (ib.get(0) > 0) {
            maxTextureSize = ib.get(0);
            if ((maxTextureSize < ClockHelper.maxEquirectWidth) && (maxTextureSize > 0)) {
                ClockHelper.maxEquirectWidth = Math.min(ClockHelper.maxEquirectWidth, maxTextureSize);
            }
        }
        if (debugConfig.enabled) {
            Log.i(TAG, "Max texture size = " + maxTextureSize);
        }

        while ((e = gl.glGetError()) != GL10.GL_NO_ERROR) {
            Log.w(TAG, "OpenGL error of " + e + " (" + GLU.gluErrorString(e)
                    + ") at end of onSurfaceCreated");
        }
        globe.onSurfaceCreated(gl);
    }

    /**
     * Scale 0.5 gives 2.8 units and scale 1.0 gives 4.0 units; the 0.7 floor matches the frustum
     * cap in onDrawFrame.
     */
    float computeCameraDistance() {
        return 4.0f * Math.max(0.7f, scaleAmount);
    }


    /**
     * Synchronized so two callers cannot both see a null loaderThread and start two loaders; a new
     * loader starts only after the previous one cleared the field in its finally block.
     */
    synchronized void startTextureLoader() {
        reloadSettings();
        if ((loaderThread == null)) {
            loaderThread = new Thread(new TextureLoader());
            loaderThread.start();
        }
    }

    /**
     * The astronomical distance is replaced by the orbital radius resource so the moon sits in
     * scene units. Colatitude θ = π/2 − latitude gives x = r sinθ sin(lon), y = r cosθ, z = r sinθ
     * cos(lon), the same convention as updateSunPosition and drawMarker; latitude 0, longitude 0
     * gives (0, 0, r).
     */
    public void loadMoon() {
        if (debugConfig.enabled) {
            Log.d(TAG, "loadMoon");
        }
        showMoon = preferences.getBooleanOrResource("globe_moon", R.bool.pref_globe_moon_default);
        if (!showMoon) {
            moonTexture = null;
            System.gc();
        }
        else {
            moonPosition = new MoonPosition(dateMillis, null);
            moonPosition.distance = moonOrbitalRadius;
            moonVector[2] = (float) (moonPosition.distance * Math.sin(Math.PI / 2 - moonPosition.latitude) * Math.cos(moonPosition.longitude));
            moonVector[0] = (float) (moonPosition.distance * Math.sin(Math.PI / 2 - moonPosition.latitude) * Math.sin(moonPosition.longitude));
            moonVector[1] = (float) (moonPosition.distance * Math.cos(Math.PI / 2 - moonPosition.latitude));

            GridPolyhedron.GridBuilder moonBuilder = new GridPolyhedron.GridBuilder(0.27241f, 5);
            moonBuilder.setColor(moonVector);
            moonTexture = moonBuilder.build();
        }
    }

    /**
     * Settings are read again on every start of the loader. A null layerFilter is skipped, and
     * isLayerEnabled then treats the sun layer as on.
     */
    public void reloadSettings() {
        showStars = preferences.getBooleanOrResource("globe_stars", R.bool.pref_globe_stars_default);
        showSun = preferences.getBooleanOrResource("globe_sun", R.bool.pref_globe_sun_default) && isLayerEnabled(64);
        showMoon = preferences.getBooleanOrResource("globe_moon", R.bool.pref_globe_moon_default);
        if (layerFilter != null) {
            layerFilter.refreshLayers(false);
        }
        globe.updateLayers();
    }

    /**
     * The mesh is built only when absent, because skyTexture is static and survives new contexts
     * and renderers. A radius of 1000 stays inside the 1100 far plane.
     */
    public void loadSky() {
        if (debugConfig.enabled) {
            Log.d(TAG, "loadSky");
        }
        showSun = preferences.getBooleanOrResource("globe_sun", R.bool.pref_globe_sun_default) && isLayerEnabled(64);
        showStars = preferences.getBooleanOrResource("globe_stars", R.bool.pref_globe_stars_default);
        if (showStars) {
            if (skyTexture == null) {
                skyDone = false;
                // A 5.5-inch diagonal gives a texture scale of about 4.58.
                float diagonalInches = (float) Math.hypot(displayMetrics.widthPixels, displayMetrics.heightPixels) / displayMetrics.densityDpi;
                GridPolyhedron.GridBuilder builder = new GridPolyhedron.GridBuilder(1000f, 2);
                builder.setTextureScale((diagonalInches * 1000.0f) / 1200f);
                skyTexture = builder.build();
                // The camera sits inside this sphere, so clockwise faces count as front and
                // survive the back-face culling enabled in onSurfaceCreated.
                skyTexture.frontFace = GL10.GL_CW;
            }
        }
    }


    /**
     * Only the ecliptic orientations use this. A pole at latitude 70 gives centerLatitude −20, the
     * tilt applied in onDrawFrame and applyViewLocation.
     */
    private void updateCenterLocation() {
        if (Math.abs(orientation) > 1) {
            Location pole = Astronomy.getEclipticPole(dateMillis);
            centerLongitude = (float) pole.getLongitude();
            centerLatitude = (float) pole.getLatitude() - 90;
        }
    }

    /**
     * A radius of 800 keeps the sun inside the 1000-unit sky sphere, and w = 1 makes the light
     * positional. A fresh array is built each call, and the globe is given the exact opposite of
     * the sun vector as the moon position.
     */
    private void updateSunPosition() {
        sunPosition = new SunPosition(dateMillis, null);
        float sunColatitude = (float) (Math.PI / 2f - sunPosition.latitude);
        float sunRadius = 800f;
        sunVector = new float[] {
                sunRadius * (float) Math.sin(sunColatitude) * (float) Math.sin(sunPosition.longitude),
                sunRadius * (float) Math.cos(sunColatitude),
                sunRadius * (float) Math.sin(sunColatitude) * (float) Math.cos(sunPosition.longitude),
                1 };
        globe.setSunPosition(sunVector);
        globe.setMoonPosition(new float[] { -sunVector[0], -sunVector[1], -sunVector[2], 1 });
    }

    /**
     * This reverses the baseline mapping in applyViewLocation. With a positive orientation, glY 30
     * and glX −45 give latitude 30 and longitude 45. When both angles are exactly 0, the default
     * location is returned instead.
     */
    Location getViewLocation() {
        if (glX == 0 && glY == 0) {
            // No rotation; go home.
            return ClockHelper.getDefaultLocation(appContext);
        }
        else {
            if (orientation < 0) {
                return LocationUtils.createLocation(-180 - glY, 180 - glX, scale, "manual");
            }
            else {
                return LocationUtils.createLocation(glY, -glX, scale, "manual");
            }
        }
    }

    /**
     * Opacity stays 1 up to scaleAmount 1.5 and falls linearly to 0 at 2.5. With depth testing
     * off, markers are not hidden by the globe. The combiner outputs the constant colour times the
     * texture for both RGB and alpha, and drawMarker sets that constant per marker. The
     * environment is left in COMBINE mode, and onDrawFrame switches it back to MODULATE on the
     * next frame.
     */
    private void drawMarkers(GL10 gl) {
        float scaleOpacity = Math.min(1, 2.5f - scaleAmount);
        if (debugConfig.enabled) {
            Log.v(TAG, "drawMarkers, appliedScale = " + scaleAmount + ", opacity = " + scaleOpacity);
        }
        Location centerLoc = getViewLocation();
        double centerLat = Math.toRadians(centerLoc.getLatitude());
        double centerLon = Math.toRadians(centerLoc.getLongitude());
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_CONSTANT);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL10.GL_TEXTURE);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_COLOR);

        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_MODULATE);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA, GL11.GL_CONSTANT);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA, GL10.GL_TEXTURE);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA, GL10.GL_SRC_ALPHA);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA, GL10.GL_SRC_ALPHA);
        GlobeUI.GlobeMarker lastMarker = null;

        // Only user places are drawn. The selected marker is held back and drawn last so it
        // appears on top.
        for (GlobeUI.GlobeMarker marker : getMarkers()) {
            if ((marker != null) && (marker.place != null) && (marker.place.isUserPlace())) {
                if (marker.isSelected()) {
                    lastMarker = marker;
                }
                else {
                    drawMarker(gl, marker, scaleOpacity, centerLat, centerLon);
                }
            }
        }
        if (lastMarker != null) {
            drawMarker(gl, lastMarker, scaleOpacity, centerLat, centerLon);
        }
        gl.glEnable(GL10.GL_DEPTH_TEST);
    }

    /**
     * For example, clamping (120, 90) gives 90 and clamping (−100, 90) gives −90.
     */
    private static float clampAxis(float axis, float limit) {
        return Math.max(Math.min(axis, limit), -limit);
    }

    /**
     * Maps a location to baselines and resets zoom and offsets, replacing a scale of 0 with 1.25.
     * Orientation 1 with longitude 30 and latitude 45 gives xBaseline −30 and yBaseline 45;
     * orientation −1 gives 210 and 45. Orientation 0 leaves both baselines unchanged.
     */
    private void applyViewLocation(Location viewLocation) {
        xOffset_Scale = scaleAmount = haloScale = 0;
        if (scale == 0) {
            scale = 1.25f;
        }
        float viewLongitude = (float) viewLocation.getLongitude();
        float viewLatitude = (float) viewLocation.getLatitude();
        if (orientation > 0) {
            xBaseline = -viewLongitude;
            yBaseline = viewLatitude;
        } else if (orientation < 0) {
            xBaseline = 180 + viewLongitude;
            yBaseline = viewLatitude;
        }
        // The ecliptic tilt is split between the two baselines according to the longitude
        // difference from the pole.
        if (Math.abs(orientation) > 1) {
            updateCenterLocation();
            double dLon = Math.toRadians(centerLongitude - viewLongitude);
            if (orientation > 0) {
                yBaseline -= centerLatitude * Math.cos(dLon);
                xBaseline -= centerLatitude * Math.sin(dLon);
            } else {
                yBaseline += centerLatitude * Math.cos(dLon);
                xBaseline += centerLatitude * Math.sin(dLon);
            }
        }
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Synchronized against clearMap, which clears sunSprite. The sprite is rebuilt from the
     * retained sunBitmap, at size 200 and 800 units away.
     */
    private synchronized void loadSunHalo(GL10 gl) {
        if (sunSprite == null) {
            if (BitmapUtils.isUsable(sunBitmap)) {
                sunSprite = new TextureQuad(gl, sunBitmap);
                sunSprite.size = 200;
            }
        }
    }

    /**
     * Returns true whenever the mesh exists, even before the loader's bitmap arrives. The upload
     * happens once, on the first frame the bitmap is usable; the reference is then dropped and
     * skyDone prevents a repeat. If the upload throws, skyDone stays false.
     */
    private boolean applySky(GL10 gl) {
        if (skyTexture == null) {
            return false;
        }
        synchronized (this) {
            if (! (skyDone)) {
                if (BitmapUtils.isUsable(skyBitmap)) {
                    if (debugConfig.enabled) {
                        Log.d(TAG, "applySky");
                    }
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, skyTextureId);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
                    try {
                        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, skyBitmap, 0);
                        skyBitmap = null;
                        skyTexture.buildGeometry(skyTextureId);
                        skyDone = true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The small texture is used when scale is below 3.6 / moonOrbitalRadius; with radius 4 that
     * threshold is 0.9, so scale 0.5 picks small and 1.25 picks large. Once either texture is
     * uploaded the block is skipped, so zoom changes do not switch textures until the done flags
     * are cleared.
     */
    private boolean applyMoon(GL10 gl) {
        if (moonTexture == null) {
            return false;
        }
        if (!(moonSmallDone || moonLargeDone)) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            if (scale < 3.6 / moonOrbitalRadius) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, moonSmallTextureId);
                if ((! (moonSmallDone)) && (BitmapUtils.isUsable(moonSmallBitmap))) {
                    if (debugConfig.enabled) {
                        Log.d(TAG, "applyMoon: small");
                    }
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, moonSmallBitmap, 0);
                    moonSmallBitmap = null;
                    moonSmallDone = true;
                }
                moonTexture.buildGeometry(moonSmallTextureId);
            }
            else {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, moonLargeTextureId);
                if ((! (moonLargeDone)) && (BitmapUtils.isUsable(moonLargeBitmap))) {
                    if (debugConfig.enabled) {
                        Log.d(TAG, "applyMoon: large");
                    }
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, moonLargeBitmap, 0);
                    moonLargeBitmap = null;
                    moonLargeDone = true;
                }
                moonTexture.buildGeometry(moonLargeTextureId);
            }
        }
        return true;
    }

    /**
     * Both ecliptic and physical requests reduce to 1 (north) or −1 (south), and an unknown string
     * gives 0. Only a change re-centres the view, on the location currently visible.
     */
    int setGlobeOrientation(String orientationRequest) {
        if (debugConfig.enabled) {
            Log.d(TAG, "setGlobeOrientation " + orientationRequest);
        }
        int newOrientation;
        switch (orientationRequest) {
            case "ecliptic_north": {
                newOrientation = 0;
                break;
            }
            case "north": {
                newOrientation = 1;
                break;
            }
            case "ecliptic_south": {
                newOrientation = 2;
                break;
            }
            case "south": {
                newOrientation = 3;
                break;
            }
            default: {
                newOrientation = -1;
            }
        }
        switch (newOrientation) {
            case 0:  // 'north ecliptic'
            case 1: { // 'north physical'
                newOrientation = 1;
                break;
            }
            case 2:  // 'south ecliptic'
            case 3: { // 'south physical'
                newOrientation = -1;
                break;
            }
            default: {
                newOrientation = 0;
            }
        }
        if (newOrientation != orientation) {
            orientation = newOrientation;
            applyViewLocation(getViewLocation());
        }
        return orientation;
    }


    /**
     * Locking the list keeps it consistent with removeMarker, which queues ids from other threads.
     */
    private void deleteTextures(GL10 gl) {
        synchronized (texturesToDelete) {
            if (!texturesToDelete.isEmpty()) {
                GlUtils.deleteTextures(gl, texturesToDelete);
                texturesToDelete.clear();
            }
        }
    }

    /**
     * A null filter counts as having every layer.
     */
    private boolean isLayerEnabled(int layerId) {
        return (layerFilter == null) || layerFilter.hasLayer(layerId);
    }


    /**
     * The fallback order is the given location, then the static lastLocation saved by onPause,
     * then the default location.
     */
    synchronized void setViewCenter(Location storedLocation) {
        if (debugConfig.enabled) {
            Log.d(TAG, "setViewCenter: " + storedLocation);
        }
        Location viewLocation = (storedLocation == null) ? lastLocation : storedLocation;
        if (viewLocation == null) {
            viewLocation = ClockHelper.getDefaultLocation(appContext);
        }
        applyViewLocation(viewLocation);
    }


    /**
     * Drops the sprite and the unuploaded sky bitmap; loadSunHalo later rebuilds the sprite from
     * sunBitmap.
     */
    void clearMap() {
        synchronized (this) {
            if (debugConfig.enabled) {
                Log.d(TAG, "clearMap");
            }
            globe.clearMap();
            synchronized (this) {
                sunSprite = null;
                skyBitmap = null;
            }
            System.gc();
        }
    }


    /**
     * Returns a live view of the concurrent map, whose iteration tolerates markers being added or
     * removed while a frame draws.
     */
    Iterable<? extends GlobeUI.GlobeMarker> getMarkers() {
        return markers.values();
    }

    /**
     * marker.scale is reused as alpha. Location.distanceTo returns metres, and beyond the
     * threshold alpha drops by the excess divided by the threshold; one and a half thresholds
     * away, a base of 1 falls to 0.5 (about 127 out of 255). Below 0.01 the marker is skipped.
     * Markers sit on a sphere of radius 1.004.
     */
    private void drawMarker(GL10 gl, GlobeUI.GlobeMarker marker, float scaleOpacity, double centerLat, double centerLng) {
        Location markerLoc = marker.place.getLocation();
        if (markerLoc == null) {
            return;
        }
        double distanceKm;
        marker.scale = scaleOpacity * marker.baseAlpha;
        if (marker.scale >= 0.01f) {
            distanceKm = markerLoc.distanceTo(getViewLocation()) / 1000.0;
            // Fade markers that are far from the view center
            if (distanceKm > 4003.023193359375) {
                marker.scale = (float) (marker.scale - (distanceKm - 4003.023193359375) / 4003.023193359375);
            }
            if (marker.scale >= 0.01f) {
                gl.glTexEnvfv(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR,
                        GlUtils.colorToFloats(
                                androidx.core.graphics.ColorUtils.setAlphaComponent(marker.color, (int)(marker.scale * 255f))
                        ), 0);
                double markerLat = Math.toRadians(markerLoc.getLatitude());
                double markerLng = Math.toRadians(markerLoc.getLongitude());
                sunAngle = (float) (Math.PI / 2.0 - markerLat);
                markerPosition[0] = (float) (1.004f * Math.sin(sunAngle) * Math.sin(markerLng));
                markerPosition[1] = (float) (1.004f * Math.cos(sunAngle));
                markerPosition[2] = (float) (1.004f * Math.sin(sunAngle) * Math.cos(markerLng));
                TextureQuad screenTexture = marker.getScreenTexture(gl);
                if (screenTexture != null) {
                    screenTexture.position = markerPosition;
                    screenTexture.size = pixelScale * scaleAmount;
                    screenTexture.draw(gl, (float) -markerLoc.getLongitude(), (float) markerLoc.getLatitude());
                }
                // The label quad shares markerPosition, so the offsets below move its anchor. The
                // offset is sizePx.y × quadScale, negative in the southern hemisphere, with y
                // raised by 1.1 times that.
                if (layerFilter.hasLayer(1024)) {
                    float quadScale = pixelOffset * scaleAmount;
                    TextureQuad glTexture = marker.getGlTexture(gl);
                    if (glTexture != null) {
                        double textOffset = marker.sizePx.y * quadScale * ((markerLat < 0) ? -1.0 : 1.0);
                        glTexture.position = markerPosition;
                        markerPosition[0] += textOffset * Math.sin(centerLat) * -Math.sin(centerLng);
                        markerPosition[1] += 1.1f * textOffset;
                        markerPosition[2] += textOffset * Math.sin(centerLat) * -Math.cos(centerLng);
                        glTexture.size = quadScale * marker.sizePx.x;
                        glTexture.draw(gl, glX, glY);
                    }
                }
            }
        }
    }


    /**
     * Goes through removeMarker so each marker's texture ids are queued for deletion; removing
     * while iterating a ConcurrentHashMap does not throw.
     */
    void clearMarkers() {
        if (debugConfig.enabled) {
            Log.d(TAG, "clearMarkers");
        }
        for (GlobeUI.GlobeMarker marker: markers.values()) {
            removeMarker(marker.getPlaceId());
        }
        markers.clear();
    }


    /**
     * Only the first id of each quad is queued, and deleteTextures frees them on the next frame.
     */
    void removeMarker(int markerId) {
        GlobeUI.GlobeMarker marker = markers.get(markerId);
        if (marker != null) {
            synchronized (texturesToDelete) {
                TextureQuad screenTexture = marker.getScreenTexture(null);
                if (screenTexture != null) {
                    texturesToDelete.add(screenTexture.getTextureIds()[0]);
                }
                TextureQuad glTexture = marker.getGlTexture(null);
                if (glTexture != null) {
                    texturesToDelete.add(glTexture.getTextureIds()[0]);
                }
            }
            markers.remove(markerId);
        }
    }


    /**
     * Markers are keyed by place id; adding a marker with an existing id replaces the old one
     * without queuing its textures.
     */
    void addMarker(GlobeUI.GlobeMarker marker) {
        markers.put(marker.getPlaceId(), marker);
    }


    GlobeUI.GlobeMarker getMarker(int markerId) {
        return markers.get(markerId);
    }


    /**
     * A null or unknown id deselects the other markers. Markers under negative keys keep their
     * selection state.
     */
    GlobeUI.GlobeMarker selectMarker(Integer markerId) {
        GlobeUI.GlobeMarker result = (markerId == null) ? null : markers.get(markerId);
        if (result != null) {
            result.setSelected(true);
        }
        for (Integer markerKey : markers.keySet()) {
            if (markerKey >= 0) {
                GlobeUI.GlobeMarker marker = markers.get(markerKey);
                if ((marker != null) && (marker != result)) {
                    marker.setSelected(false);
                }
            }
        }
        return result;
    }


    private static final BaseApp.LogState debugConfig = BaseApp.logState;
    private static final String TAG = "GlobeRenderer";
    /**
     * Stays 0 until onSurfaceCreated reads the device limit.
     */
    static int maxTextureSize = 0;
    static float moonOrbitalRadius;
    /**
     * Null means isLayerEnabled reports every layer; direct hasLayer calls in drawing need it
     * non-null.
     */
    public volatile MapRenderer layerFilter;
    public float xAngle;
    /**
     * −1 means no view centre yet, and onDrawFrame skips frames until applyViewLocation replaces
     * it.
     */
    public float xBaseline = -1.0f;
    public float xOffset_Scale;
    public float yAngle;
    public float yBaseline;
    public float zAngle;
    public float spin = 0.0f;
    public Semaphore frameSemaphore = new Semaphore(1, true);
    public float scale = 1.25f;
    float yOffset_Scale = 0.0f;
    private float haloScale;
    int initRotation;
    int screenRotation;
    float glX;
    float glY;
    float glZ;
    float moonScale;
    private final Context appContext;
    private final Resources resources;
    private DisplayMetrics displayMetrics;
    private final ResourcePrefs preferences;
    private final boolean useCustomTime;
    private ScreenRotationHelper screenRotationHelper;
    /**
     * Static, so these meshes outlive the renderer and its GL context; they are built only while
     * null.
     */
    private static volatile Mesh moonTexture = null;
    private static volatile Mesh skyTexture = null;
    private final GLGlobe globe;
    private float aspectRatio;
    private boolean moonLargeDone = false;
    private boolean moonSmallDone = false;
    private boolean skyDone = false;
    /**
     * The initial −99 counts as negative and satisfies the |orientation| > 1 checks until
     * setGlobeOrientation changes it.
     */
    private volatile int orientation = -99;
    /**
     * These volatile bitmaps pass images from the loader thread to the GL thread, which nulls each
     * one after upload.
     */
    private volatile Bitmap skyBitmap = null;
    private volatile Bitmap sunBitmap = null;
    private volatile TextureQuad sunSprite = null;
    private volatile TextureQuad haloSprite = null;
    private volatile Bitmap moonLargeBitmap = null;
    private volatile Bitmap moonSmallBitmap = null;
    private volatile float centerLongitude;
    private volatile float centerLatitude;
    volatile float tilt;
    private volatile Thread loaderThread = null;
    private int[] textureIds = new int[4];
    /**
     * Stay 0 until the first onSurfaceChanged with a new context generates them.
     */
    private volatile int skyTextureId = 0;
    private volatile int moonLargeTextureId = 0;
    private volatile int moonSmallTextureId = 0;
    private float pixelOffset;
    private float pixelScale;
    private volatile boolean showSun = true;
    volatile boolean showMoon = true;
    private volatile boolean showStars = true;
    private volatile float scaleAmount = 0.0f;
    volatile SunPosition sunPosition = null;
    private volatile MoonPosition moonPosition = null;
    private volatile float sunAngle;
    /**
     * Holds a default until updateSunPosition replaces the array.
     */
    private float[] sunVector = new float[] { 0, 0, 100, 1 };
    private float[] moonVector = new float[] { 0, 0, 0 };
    private final Map<Integer, GlobeUI.GlobeMarker> markers = new ConcurrentHashMap<>();
    /**
     * Guarded by its own monitor; filled off the GL thread and drained in deleteTextures.
     */
    private final List<Integer> texturesToDelete = new ArrayList<>();
    private float[] lightColor;
    /**
     * A reusable buffer for marker positions, shared with the marker quads during drawing.
     */
    private float[] markerPosition = new float[3];
    private float[] ambientColor = new float[] { 0.1f, 0.1f, 0.1f, 1.0f };
    private boolean isLandscape;
    private volatile float right;
    private volatile float top;
    private volatile float rotateAround;
    /**
     * Remembers the last staging size the loader managed to allocate.
     */
    private int stagingWidth = 0;
    private int stagingHeight = 0;
    /**
     * Compared by identity in onSurfaceChanged to detect a new GL context.
     */
    private GL10 glContext = null;
    private long dateMillis = 0L;
    private long lastUpdateMillis = 0L;

    /**
     * Static, so a view saved at onPause outlives the renderer instance.
     */
    private static Location lastLocation;

}
