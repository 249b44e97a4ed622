/*
 * Renders a square clock view made of stacked layers: face, hands, sun/moon markers, compass
 * chrome and loading text. Each layer is filled with bitmaps drawn off the UI thread. Size
 * changes, debounced preference changes, time-change broadcasts and resume all lead to rebuilding
 * the ClockSpecs and then calling applyCompassMode or updateFace, which start FaceTask and
 * HandsTask; their results come back through applyFace and applyHands. In compass mode a heading
 * rotates the face and marker layers, or for the watch style scrolls them sideways. That heading
 * comes from the orientation sensor, a drag gesture or the shared RotateHandler animation, and
 * adjustHeading smooths sensor readings into it. The host must call resume and pause so the
 * preference listener, the time bus and the sensor are registered and released in pairs.
 */
package com.garvatec.android.clock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.PrefSyncService;
import com.garvatec.android.R;
import com.garvatec.android.map.TiledBitmapDrawable;
import com.garvatec.android.poly.TimeChangeBus;

import java.lang.ref.WeakReference;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.FeatureCheck;
import name.raltelio.common.Utility;
import name.raltelio.common.dialog.CompassCalibration;
import name.raltelio.common.spacetime.TimeChangeReceiver;
import name.raltelio.common.ui.IntQuadListener;
import name.raltelio.common.ui.RotatedImageView;

/**
 * Acts as its own touch, preference and time-change listener; every constructor calls init, so the
 * child-view fields and specs are non-null once construction ends.
 */
public class GarvaTec extends RelativeLayout
implements View.OnTouchListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        TimeChangeReceiver.TimeChangeListener {

    /* Member vars */
    private static final BaseApp.LogState debugFlags = BaseApp.logState;
    /**
     * Decides, together with two fixed keys in isRelevantKey, which preference changes schedule a
     * reload.
     */
    private PrefSyncService.SyncFilter prefSync;
    private AppCompatActivity activity;
    /**
     * init sets a zero-size instance, so code that reads specs.width before the first layout sees
     * 0 rather than null.
     */
    public ClockSpecs specs = null;
    /**
     * Replaced only on a full reset in applyCompassMode; setHeading and onScroll treat its
     * faceColor as the number of pixels that spans one full 360° turn.
     */
    public BaseClockGraphics drawer = null;
    /**
     * Registered in resume and unregistered in pause; it delivers onTimeChanged.
     */
    private TimeChangeBus timeChangeBus = new TimeChangeBus(this, 65535);
    /**
     * Notified only when the square size really changes, not when settings are merely reloaded at
     * the same size.
     */
    public IntQuadListener sizeListener = null;
    public TextView loadingText;
    /**
     * Built in applyCompassMode from the current location and time, and only when a compass sensor
     * exists; its declination corrects headings toward true north.
     */
    public GeomagneticField geomagneticField = null;
    /**
     * how long to wait for pref changes to trigger a clock update (ms)
     */
    public long updateIntervalMs = 1000L;
    private RotatedImageView faceView;
    /**
     * Holds the marker bitmap shown in compass mode for non-watch styles; showPlaceholder recycles
     * it.
     */
    private Bitmap faceBitmap = null;
    /**
     * Holds either the hands image from HandsTask or, in compass mode, the blank overlay bitmap
     * that setHeading redraws; clearHands recycles it.
     */
    private Bitmap handsBitmap = null;
    private ImageView handsView;
    private RotatedImageView sunMoonView;
    private ImageView compassView;
    private SharedPreferences prefs;
    /**
     * Degrees, not kept within 0..360; adjustHeading unwraps each sensor reading relative to it.
     */
    private float heading = 0;
    /**
     * Re-entry guard: while it is true, adjustHeading drops incoming readings.
     */
    private boolean updatingHeading = false;
    private CompassListener compassSensor;
    /**
     * Set once in init from the platform feature flag; when it is false, compassSensor stays null
     * and every sensor call is guarded by this flag.
     */
    boolean hasCompassSensor;
    private GestureDetector gestureDetector;
    /**
     * Calibration offset in normalized degrees, added to sensor readings only in compass mode.
     */
    private int compassOffset;
    /**
     * Side of the square, the shorter of width and height; it stays 0 until onSizeChanged runs,
     * which keeps both background tasks from rendering.
     */
    int size = 0;

    /* Constructors */
    public GarvaTec(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GarvaTec(Context context) {
        super(context);
        init(context);
    }

    /**
     * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
     * bitmap.
     */
    public void clearHands() {
        handsView.setImageBitmap(null);
        handsBitmap = BitmapUtils.recycleBitmap(handsBitmap);
    }

    public void updateSpecs() {
        // The old cache key is captured before specs is replaced; comparing it with the new key
        // decides whether applyCompassMode does a full reset with new graphics and cleared hands.
        final String prevKey = specs == null ? "" : specs.buildCacheKey();
        specs = new ClockSpecs(activity, size);
        // An unusable size shows the grey placeholder and drops the hands instead of drawing.
        if (specs.isValidSize()) {
            applyCompassMode(!prevKey.equals(specs.buildCacheKey()));
        } else {
            showPlaceholder();
            clearHands();
        }
    }

    public void pause() {
        if (debugFlags.enabled) Log.d("GarvaTec", "onPause");
        timeChangeBus.unregister(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Mirrors applyCompassMode, which starts the sensor only in compass mode.
        if (hasCompassSensor && getCompassMode()) {
            //noinspection ConstantConditions
            compassSensor.stop();
        }
    }

    public void resume() {
        if (debugFlags.enabled) Log.d("GarvaTec", "onResume");
        // A width of 0 or less means no layout has happened yet, so only the listeners are
        // registered and drawing waits for onSizeChanged.
        if (specs.width <= 0) {
            /* onSizeChanged not yet called */
        } else if (specs.hasLocation()) {
            specs.loadSettings(activity);
            applyCompassMode(true);
        } else {
            updateSpecs();
        }
        prefs.registerOnSharedPreferenceChangeListener(this);
        timeChangeBus.register(getContext());
    }

    public void updateFace() {
        if (debugFlags.enabled)
            Log.d("GarvaTec", "updateFace started for size " + size);
        // The face task runs asynchronously, so the heading work below finishes before the new
        // face arrives through applyFace.
        if (size <= 0 || specs == null)
            showPlaceholder();
        else
            new FaceTask(this).execute();
        // Raising updatingHeading blocks sensor-driven adjustHeading calls while pending rotation
        // messages are cleared and the current heading is reapplied.
        if (getCompassMode()) updatingHeading = true;
        if (getCompassMode()) {
            rotateHandler.removeMessages(0);
            setHeading(heading);
            compassView.setVisibility(VISIBLE);
            updatingHeading = false;
            updateHands();
        } else {
            compassView.setVisibility(GONE);
            // Outside compass mode, on non-watch styles that have a sensor, one message starts the
            // RotateHandler animation that eases the heading back to its rest angle.
            if (hasCompassSensor && !specs.isWatch()) {
                Message m = Message.obtain(rotateHandler);
                m.obj = this;
                m.sendToTarget();
            }
        }
        faceView.invalidate();
    }

    public void updateHands() {
        if (debugFlags.enabled) Log.d("GarvaTec", "updateHands...");
        // HandsTask builds its own specs from size, so this check only guards against a missing
        // field.
        if (specs == null) {
            return;
        }
        new HandsTask(this).execute();
    }

    public boolean getCompassMode() {
        // Before specs exists, it falls back to the stored preference, which defaults to false.
        return specs != null ? specs.isCompassMode() : prefs.getBoolean("compass_mode", false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Debounce: each relevant change cancels the pending message and schedules a new one, so a
        // burst of edits causes a single reload updateIntervalMs after the last edit.
        if (isRelevantKey(key)) {
            if (debugFlags.enabled)
                Log.d("GarvaTec", "onSharedPreferenceChanged, key = [" + key + "]");
            prefChangeHandler.removeMessages(0);
            prefChangeHandler.sendEmptyMessageDelayed(0, updateIntervalMs);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (debugFlags.enabled) Log.v("GarvaTec", "onSizeChanged " + w + 'x' + h);
        // Forces a square: the longer side's layout parameter is clamped to the shorter one, so
        // 1080×1500 gives size 1080 and a height of 1080.
        if (w < h) {
            size = w;
            getLayoutParams().height = w;
        } else {
            size = h;
            getLayoutParams().width = h;
        }
        // At an unchanged size only the settings reload; a new size rebuilds specs and moves both
        // rotation pivots to the new centre.
        if (size == specs.width) {
            specs.loadSettings(activity);
        } else {
            updateSpecs();
            setRotateCenter(faceView);
            setRotateCenter(sunMoonView);
            if (sizeListener != null) {
                sizeListener.onIntsChanged(w, h, oldw, oldh);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On touch-down the parent is asked not to intercept, so a horizontal drag reaches the
        // gesture detector; every event is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void setCompassMode(boolean value) {
        // On leaving compass mode, the heading is shifted by 180° under the same
        // hemisphere-XOR-noonOrientation test that makes applyCompassMode start at 180° on a full
        // reset.
        if (getCompassMode() && !value && specs.getLocation() != null) {
            if (Utility.exclusiveOr(specs.noonOrientation, specs.getLocation().getLatitude() < 0)) {
                heading -= 180;
            }
        }
        // The preference is saved and specs updated in memory first, so getCompassMode already
        // returns the new value inside applyCompassMode.
        prefs.edit().putBoolean("compass_mode", value).apply();
        specs.setCompassMode(value);
        applyCompassMode(true);
    }

    public void setHeading(float newHeading) {
        if (hasCompassSensor & specs.trueNorth && geomagneticField != null) {
            newHeading += geomagneticField.getDeclination();
        }
        // The watch style never rotates; instead the heading becomes the horizontal scroll of the
        // tiled face and marker backgrounds. For example, with faceColor 720 and a heading of 90°,
        // position = 720·90/−360 = −180, so the face offset becomes centerX − 180.
        if (specs.isWatch()) {
            faceView.angle = 0;
            sunMoonView.angle = 0;
            try {
                TiledBitmapDrawable tbd = (TiledBitmapDrawable) faceView.getBackground();
                int position = (int) (drawer.faceColor * Utility.normalizeDegreesPositive(newHeading) / -360);
                tbd.offsetX = (int) (specs.centerX + position);
                faceView.invalidate();
                tbd = (TiledBitmapDrawable) sunMoonView.getBackground();
                tbd.offsetX = position;
                sunMoonView.invalidate();
            } catch (Exception e) {
                if (debugFlags.enabled)
                    Log.w("GarvaTec", "setHeading: " + e.getMessage());
                return;
            }
            // Clears and redraws the overlay onto the bitmap that applyCompassMode created at view
            // size.
            handsBitmap.eraseColor(Color.TRANSPARENT);
            drawer.drawOverlayAt(new Canvas(handsBitmap), newHeading);
            handsView.setImageBitmap(handsBitmap);
            faceView.invalidate();
        } else {
            // Other styles rotate both the face and the markers by the negative heading around the
            // pivots set in setRotateCenter.
            faceView.angle = sunMoonView.angle = -newHeading;
            sunMoonView.invalidate();
            if (getCompassMode()) {
                sunMoonView.angle = -newHeading;
                sunMoonView.invalidate();
            }
            faceView.invalidate();
        }
    }

    /**
     * The pivots must follow the specs centre, so onSizeChanged calls this after each rebuild.
     */
    public void setRotateCenter(RotatedImageView target) {
        target.pivotX = specs.centerX;
        target.pivotY = specs.centerY;
    }

    public void reloadSpecs(boolean force) {
        if (force) {
            // A forced reload shows the placeholder with the loading text while the new specs are
            // drawn.
            showPlaceholder();
            loadingText.setText(R.string.loading_ellipses);
        }
        updateSpecs();
    }

    private void init(Context c) {
        if (debugFlags.enabled) Log.d("GarvaTec", "init");
        // The context must be an AppCompatActivity, because of this cast and because the layout is
        // inflated through it into this view.
        activity = (AppCompatActivity) c;
        activity.getLayoutInflater().inflate(R.layout.daylight_clock, this, true);
        faceView = findViewById(R.id.clock_face);
        faceView.setScaleType(ImageView.ScaleType.CENTER);
        handsView = findViewById(R.id.clock_hands);
        sunMoonView = findViewById(R.id.sun_moon_markers);
        compassView = findViewById(R.id.compass_chrome);
        loadingText = findViewById(R.id.clock_loading);
        prefSync = new ClockHelper.CombinedPrefSyncFilter();
        prefs = BaseApp.getPreferences(activity);
        // Assignment inside the condition: the flag is stored, and the listener is created only
        // when the feature is present.
        if (hasCompassSensor = FeatureCheck.hasFeature(activity, PackageManager.FEATURE_SENSOR_COMPASS)) {
            //noinspection ConstantConditions
            compassSensor = new CompassListener(activity) {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Only orientation events are used; their first value is the azimuth passed to
                    // adjustHeading.
                    if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                        adjustHeading(event.values[0]);
                    }
                }
            };
        }
        setFocusableInTouchMode(true);
        // A zero-size specs object stands in until onSizeChanged supplies the real size.
        specs = new ClockSpecs(activity, 0);
    }

    boolean isRelevantKey(String key) {
        // Accepts any key the sync filter takes, plus "rim" and "clock_date".
        return prefSync.accepts(key) || "rim".equals(key) || "clock_date".equals(key);
    }

    /**
     * Attached only in compass mode on watch styles without a sensor, where dragging replaces the
     * compass as the heading source.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("GarvaTec", "onFling() called with: e1 = [" + e1 + "], e2 = [" + e2 + "], velocityX = [" + velocityX + "], velocityY = [" + velocityY + "]");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d("GarvaTec", "onScroll: " + distanceX);
            // Dragging faceColor pixels turns the heading by 360°; with faceColor 720, a scroll of
            // 36 px adds 18°.
            heading += distanceX / drawer.faceColor * 360;
            setHeading(heading);
            return true;
        }
    }

    /*
     * Init methods
     */

    public GarvaTec(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /*
     * Overridden methods
     */

    @Override
    public void onTimeChanged(String action, Bundle bundle) {
        if (debugFlags.enabled)
            Log.d("GarvaTec", "onTimeChanged, action = " + action);
        // Rebuilds specs first, so the face and hands tasks start from the new time settings.
        updateSpecs();
        updateFace();
        updateHands();
    }

    /*
     * Display methods
     */

    private void applyHands(Bitmap newBitmap) {
        if (debugFlags.enabled) Log.d("GarvaTec", "applyHands: " + newBitmap);
        // Results that arrive after the activity starts finishing are dropped.
        if (activity != null && activity.isFinishing()) {
            return;
        }
        // In compass mode the bitmap goes to the marker layer instead of the hands layer: for
        // watch styles as a horizontally repeating background that setHeading scrolls, otherwise
        // as a plain image that setHeading rotates.
        if (specs.isCompassMode()) {
            if (specs.isWatch()) {
                TiledBitmapDrawable tiledBitmap = new TiledBitmapDrawable(getResources(), newBitmap);
                tiledBitmap.setTileModeX(Shader.TileMode.REPEAT);
                sunMoonView.setBackground(tiledBitmap);
                sunMoonView.setImageBitmap(null);
            } else {
                sunMoonView.setBackground(null);
                sunMoonView.setImageBitmap(faceBitmap = newBitmap);
            }
            sunMoonView.setVisibility(VISIBLE);
        } else {
            handsView.setImageBitmap(handsBitmap = newBitmap);
            handsView.setVisibility(VISIBLE);
        }
        invalidate();
    }

    public void showPlaceholder() {
        // Clears the marker layer and recycles faceBitmap before choosing a grey box for style 'w'
        // or a grey disc for any other style.
        loadingText.setText(null);
        sunMoonView.setImageBitmap(null);
        faceBitmap = BitmapUtils.recycleBitmap(faceBitmap);
        Drawable placeholder;
        if (specs.clockStyle == 'w')
            placeholder = getResources().getDrawable(R.drawable.gray_box);
        else
            placeholder = getResources().getDrawable(R.drawable.gray_disc);
        if (specs.width > 0 && specs.height > 0) {
            Bitmap b = Bitmap.createBitmap(specs.height, specs.height, Bitmap.Config.ARGB_8888);
            placeholder.setBounds(0, 0, specs.width, specs.height);
            Canvas c = new Canvas(b);
            specs.createGraphics().drawOverlay(c);
            placeholder.draw(c);
        }
        faceView.setImageDrawable(placeholder);
        invalidate();
    }

    private void applyFace(BaseClockGraphics graphics, Bitmap newBitmap) {
        if (activity != null && activity.isFinishing()) {
            return;
        }
        // A null bitmap means FaceTask failed or was cancelled, so the placeholder is shown.
        if (newBitmap == null) {
            showPlaceholder();
        } else {
            if (specs.isWatch()) {
                TiledBitmapDrawable tiledBitmap = new TiledBitmapDrawable(getResources(), newBitmap);
                tiledBitmap.setTileModeX(Shader.TileMode.REPEAT);
                // The repeating face is shifted so that its centre lines up with the view before
                // any heading scroll is applied.
                tiledBitmap.offsetX = -graphics.getCenter().x;
                faceView.setBackground(tiledBitmap);
                // For square watches with a positive offset, a mask is drawn with SRC mode: a
                // rounded rectangle of background colour, then transparent paint that clears the
                // band from offset to height − offset, which leaves opaque strips of height offset
                // at the top and bottom over the scrolling face.
                if (specs.square && graphics.offset > 0) {
                    Bitmap b = Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    if (specs.showBackground) {
                        paint.setColor(graphics.getBackgroundColor());
                        RectF rect = new RectF(0, 0, specs.width, specs.height);
                        c.drawRoundRect(rect, graphics.offset + graphics.rotation, graphics.offset + graphics.rotation, paint);
                    }
                    paint.setColor(Color.TRANSPARENT);
                    c.drawRect(0, graphics.offset, specs.width, specs.height - graphics.offset, paint);
                    faceView.setImageBitmap(b);
                } else {
                    faceView.setImageBitmap(null);
                }
            } else {
                faceView.setBackgroundResource(0);
                faceView.setImageBitmap(newBitmap);
            }
            // Reapplies the current heading so that the new face takes the present rotation or
            // scroll at once.
            if (getCompassMode()) {
                setHeading(heading);
            }
        }
        faceView.invalidate();
    }

    public void applyCompassMode(boolean fullReset) {
        if (debugFlags.enabled)
            Log.d("GarvaTec", "applyCompassMode, value = " + getCompassMode());
        // Does nothing until a real size is known.
        if (specs.width <= 0 || specs.height <= 0)
            return;
        // A full reset drops the old hands and creates new graphics from the current specs; a
        // partial call reuses the existing drawer.
        if (fullReset) {
            clearHands();
            drawer = specs.createGraphics();
        }
        // Clock mode hides the markers, asks for new hands and stops the sensor.
        if (!getCompassMode()) {
            if (fullReset) {
                showPlaceholder();
            }
            sunMoonView.setVisibility(INVISIBLE);
            updateHands();
            if (hasCompassSensor) {
                //noinspection ConstantConditions
                compassSensor.stop();
            }
        } else {
            if (fullReset) {
                loadingText.setText(null);
                faceView.setImageBitmap(null);
            }
            // Compass mode gets a fresh transparent view-size bitmap for setHeading's overlay, and
            // the compass chrome is drawn once into its own bitmap.
            handsView.setImageBitmap(handsBitmap = Bitmap.createBitmap(
                    specs.width, specs.height, Bitmap.Config.ARGB_8888));
            Bitmap b = Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            drawer.drawOverlay(c);
            compassView.setImageBitmap(b);
            if (hasCompassSensor) {
                //noinspection ConstantConditions
                compassSensor.start();
            }
            // The calibration offset is reread each time, so a new calibration takes effect on the
            // next call.
            compassOffset = (int) Utility.normalizeDegrees(CompassCalibration.getInstance(getContext()).getOffset());
            Location location = specs.getLocation();
            if (location != null) {
                // The starting heading is set only on a full reset: 180° when the
                // southern-hemisphere test and noonOrientation differ, otherwise 0°; partial
                // updates keep the current heading.
                if (fullReset) {
                    if (hasCompassSensor && Utility.exclusiveOr(location.getLatitude() < 0, specs.noonOrientation)) {
                        heading = 180;
                    } else {
                        heading = 0;
                    }
                }
                if (hasCompassSensor) {
                    geomagneticField = new GeomagneticField((float) location.getLatitude(),
                            (float) location.getLongitude(), (float) location.getAltitude(),
                            System.currentTimeMillis());
                }
            }
        }
        updateFace();
        // The drag control is attached only for a watch in compass mode with no sensor; otherwise
        // the touch listener is removed so that touches pass through normally.
        if (getCompassMode() && !hasCompassSensor && specs.isWatch()) {
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(activity, new FlingListener());
            }
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
        }
    }

    void adjustHeading(float newHeading) {
        if (updatingHeading) {
            return;
        } else {
            updatingHeading = true;
        }
        int headingI = (int) heading;
        // Unwraps the reading to within 180° of the current heading. For example, heading 350 and
        // reading 5: 5 < −180 + 350 = 170, so the reading becomes 365 and smoothing moves forward
        // instead of swinging back through 180.
        if (newHeading > 180 + headingI) {
            newHeading -= 360;
        } else if (newHeading < -180 + headingI) {
            newHeading += 360;
        }
        if (getCompassMode()) {
            newHeading += compassOffset;
        }
        // smooth sensor readings into the displayed heading
        heading = .9f * heading + .1f * newHeading;
        setHeading(heading);
        updatingHeading = false;
    }

    /**
     * Builds a separate ClockSpecs on the UI thread when constructed, then renders the face in the
     * background; the weak reference lets a discarded view be collected.
     */
    private static class FaceTask extends AsyncTask<Void, Void, Bitmap> {
        final WeakReference<GarvaTec> clockRef;
        BaseClockGraphics drawer;
        final ClockSpecs specs;

        @SuppressLint("StaticFieldLeak")
        FaceTask(GarvaTec clock) {
            clockRef = new WeakReference<>(clock);
            if (clock != null && clock.size > 0) {
                specs = new ClockSpecs(clock.getContext(), clock.size);
                // Without a location, the hours setting is forced to "12".
                if (!specs.hasLocation()) specs.setHoursSetting("12");
            } else {
                specs = null;
            }
        }

        @Override
        protected Bitmap doInBackground(Void... none) {
            if (debugFlags.enabled) Log.d("GarvaTec", "UpdateFaceTask executing");
            if (clockRef.get() == null || specs == null) {
                return null;
            }
            drawer = specs.createGraphics();
            try {
                return drawer.getFaceBitmap();
            } catch (IllegalStateException ise) {
                Log.e("GarvaTec", "UpdateFaceTask: drawFace() failed", ise);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap newFaceBitmap) {
            final GarvaTec clock;
            if ((clock = clockRef.get()) == null) {
                return;
            }
            // A result is discarded when the view's current height differs from the height it was
            // rendered for, because the size changed while the task ran.
            if (specs == null || clock.specs.height != specs.height) {
                if (debugFlags.enabled) Log.i("GarvaTec", "UpdateFaceTask: size changed");
                return;
            }
            clock.applyFace(drawer, newFaceBitmap);
        }
    } // end inner class

    /**
     * Same life cycle as FaceTask, but the result is delivered through publishProgress, so
     * applyHands runs on the UI thread before the hand files are cleaned.
     */
    private static class HandsTask extends AsyncTask<Void, Bitmap, Void> {
        final WeakReference<GarvaTec> clockRef;
        final ClockSpecs specs;

        @SuppressLint("StaticFieldLeak")
        HandsTask(GarvaTec clock) {
            clockRef = new WeakReference<>(clock);
            if (clock != null && clock.size > 0) {
                specs = new ClockSpecs(clock.getContext(), clock.size);
                if (!specs.hasLocation()) specs.setHoursSetting("12");
            } else {
                specs = null;
            }
        }

        @Override
        protected Void doInBackground(Void... none) {
            if (debugFlags.enabled) Log.d("GarvaTec", "UpdateHandsTask executing");
            GarvaTec clock;
            if ((clock = clockRef.get()) == null || specs == null) {
                return null;
            }
            BaseClockGraphics drawer = specs.createGraphics();
            if (!clock.getCompassMode()) {
                Bitmap newBitmap = null;
                // Tries scale 1 and then scale 2 when memory runs out; the loop ends once scale
                // reaches 4. For width 1000 that means 1000 px, then 500 px with the canvas scaled
                // by 0.5.
                for (int scale = 1; scale < 4; scale *= 2) {
                    try {
                        newBitmap = Bitmap.createBitmap(specs.width / scale, specs.width / scale,
                                Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError oome) {
                        newBitmap = null;
                        Log.w("GarvaTec", "OOM in UpdateHandsTask; dropping back to scale of " + (scale * 2));
                    }
                    if (newBitmap != null) {
                        Canvas c = new Canvas(newBitmap);
                        c.scale((float) 1 / scale, (float) 1 / scale);
                        if (drawer.hasFaceContent()) {
                            drawer.drawRim(c);
                        }
                        drawer.drawHands(c, null);
                        // The density is set to scale × 160 to record the reduction; the overlay
                        // is then drawn on top of the rim and hands.
                        BitmapUtils.setBitmapDensity(newBitmap, scale * 160);
                        Canvas c2 = new Canvas(newBitmap);
                        drawer.drawOverlay(c2);
                        break;
                    }
                }
                Bitmap b = newBitmap;
                // If both sizes fail, null is published and onProgressUpdate ignores it.
                publishProgress(b);
            } else {
                // In compass mode, a strip faceColor wide and specs.height tall receives hands 0
                // and 1; applyHands then uses it as the marker layer.
                Bitmap b = Bitmap.createBitmap(drawer.faceColor, specs.height,
                        Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                drawer.drawHand(c, 0);
                drawer.drawHand(c, 1);
                publishProgress(b);
            }
            // Runs after either branch, once this pass's drawing is complete.
            ClockSpecs.cleanHandFiles(drawer.fileOps);
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            if (values.length == 0 || values[0] == null) {
                return;
            }
            GarvaTec clock;
            if ((clock = clockRef.get()) == null) {
                return;
            }
            if (specs == null || clock.specs.height != specs.height) {
                if (debugFlags.enabled) Log.i("GarvaTec", "UpdateHandsTask: size changed");
                return;
            }
            clock.applyHands(values[0]);
        }
    } // end inner class

    /**
     * Animates the heading toward a target of 0°, or minus the declination when true north is on.
     * It reposts itself every 20 ms while a location exists and the gap is large, then applies the
     * target directly. The 360.1 shift means the test passes only when the heading is within 0.1°
     * of the target: heading 90 gives 450.1 % 360 = 90.1, so it keeps stepping (90 → 81 → 72.9…),
     * while a heading equal to the target gives 0.1 and stops.
     */
    private static class RotateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // The target view travels in msg.obj because this handler is static and shared.
            GarvaTec clock = (GarvaTec) msg.obj;
            if (debugFlags.enabled)
                Log.d("GarvaTec", "rotateClockHandler, old value = " + clock.heading);

            float sensorHeading = 0f;
            if (clock.specs.trueNorth && clock.geomagneticField != null) {
                sensorHeading = -clock.geomagneticField.getDeclination();
            }
            if (clock.specs.hasLocation() && (Math.abs(clock.heading + 360.1 - sensorHeading) % 360) > .2) {
                clock.adjustHeading(sensorHeading);
                Message nextMsg = Message.obtain();
                nextMsg.obj = clock;
                sendMessageDelayed(nextMsg, 20L);
            } else {
                clock.setHeading(sensorHeading);
            }
        }
    } // end class RotateHandler

    /**
     * Runs the debounced reload: settings are reloaded into the existing specs, then a partial
     * compass update is done if a location exists, otherwise the hours are forced to "12" and only
     * the hands are redrawn.
     */
    private final Handler prefChangeHandler = new Handler(msg -> {
        if (debugFlags.enabled)
            Log.d("GarvaTec", "prefChangeHandler.handleMessage");
        specs.loadSettings(getContext());
        if (specs.hasLocation()) {
            applyCompassMode(false);
        } else {
            specs.setHoursSetting("12");
            updateHands();
        }
        // Resets the debounce delay to one second after each reload.
        updateIntervalMs = 1000L;
        return false;
    });

    /**
     * Shared by all instances; updateFace's removeMessages(0) clears every pending step, since all
     * messages here are obtained with what 0.
     */
    public static Handler rotateHandler = new RotateHandler();

} // end class GarvaTec
