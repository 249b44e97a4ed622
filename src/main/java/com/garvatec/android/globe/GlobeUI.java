/*
 * Turns touch, pinch, fling and device-orientation input into rotation and zoom changes on a
 * shared GlobeRenderer, and builds the text labels for clock markers on the globe. Touch events go
 * through handleTouch into a GestureDetector and a ScaleGestureDetector; drags feed a smoothed
 * spin velocity, and flings and auto-rotation hand that velocity to a background SpinTask thread.
 * Both paths end in rotateBy, which moves the renderer's baselines. OrientationSensors writes
 * sensor angles into the same renderer, relative to a baseline taken from the first samples. The
 * volatile paused, touching and velocity fields are shared between the UI thread and spin threads;
 * onResume must clear paused before any spin can run.
 */
package com.garvatec.android.globe;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.ClockTimeFormat;
import com.garvatec.android.R;
import com.garvatec.android.poly.ClockEntry;
import com.garvatec.android.poly.LocalZone;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import name.raltelio.common.BaseApp;
import name.raltelio.common.FeatureCheck;
import name.raltelio.common.GlUtils;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.SimpleAnimatorListener;
import name.raltelio.common.TextureQuad;
import name.raltelio.common.Utility;
import name.raltelio.common.astro.Astronomy;
import name.raltelio.common.display.ScreenInfo;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.spacetime.MapUtility;

import net.danlew.android.joda.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 Touch, zoom and sensor handling for the globe view.
 */
@SuppressWarnings("WeakerAccess")
public abstract class GlobeUI implements Closeable {
	private static final BaseApp.LogState DEBUG = BaseApp.logState;
	/**
	 Spins and sensor readings only trigger rendering once more than 20 ms have passed since this time.
	 */
	@SuppressWarnings("WeakerAccess")
	protected static long lastTouchNanos = Long.MAX_VALUE;
	private static String TAG = "GlobeUI";
	/**
	 * Lower-cased once so configureGyroThreshold can match manufacturer names with plain equals.
	 */
	@SuppressLint("DefaultLocale")
	private static final String manufacturer = Build.MANUFACTURER.toLowerCase();
	/**
	 * Smallest change, in degrees, between a rotation-vector angle and its smoothed value that
	 * OrientationSensors will accept; smaller changes are ignored as jitter.
	 */
	private static double gyroThreshold = 0.2;
	/**
	 Location at the center of the globe
	 */
	public Location location;
	/**
	 * Holds only the sign of the renderer's orientation value, so it is -1, 0 or 1; it flips
	 * east-west spin and north-south drag direction, and 0 cancels east-west spin in
	 * updateSpinVelocity.
	 */
	public int orientation;
	public volatile GlobeRenderer renderer;
	public boolean accelEnabled;
	protected boolean autoRotation;
	protected ResourcePrefs prefs;
	/**
	 Set while the globe is paused
	 */
	protected volatile boolean paused = true;
	/**
	 * Rate passed to every registerListener call in OrientationSensors.
	 */
	int sensorDelay = SensorManager.SENSOR_DELAY_GAME;
	volatile boolean gyroEnabled;
	protected boolean nsEnabled;
	/**
	 * Spin speed below which SpinTask treats an axis as stopped; loadPreferences sets it to
	 * degreesPerPixel with auto-rotation and to 0.2 without.
	 */
	protected float spinStopThreshold;
	/**
	 * Upper bound for renderer.scale, derived from moonScale in the constructor.
	 */
	float maxZoom;
	GestureDetector gestureDetector;
	/**
	 * Degrees of spin per pixel, set in the constructor from screen size and density; it also
	 * becomes the resting auto-rotation speed.
	 */
	protected float degreesPerPixel;
	protected boolean ewEnabled;
	/**
	 Spin speed kept up while auto-rotating
	 */
	protected float spinRestValue = 0;
	protected boolean zoomEnabled = true;
	protected Resources resources;
	private SensorManager sensorManager;
	private boolean centerOnSun = false;
	/**
	 * Lower bound for renderer.scale; updateMinZoom can lower it below 1.25 on small screens but
	 * never raise it above.
	 */
	protected float minZoom = 1.25f;
	/**
	 * A value of -1 on either coordinate means there is no drag anchor, so onScroll records the
	 * point without rotating.
	 */
	private float lastTouchX = -1;
	private float lastTouchY = -1;
	private Thread spinThread;
	/**
	 * Volatile because the UI thread and SpinTask threads both write these through
	 * updateSpinVelocity.
	 */
	private volatile float spinVelocityX = 0;
	private volatile float spinVelocityY = 0;
	/**
	 * Read by SpinTask, which quits when a touch begins while dragging is enabled on either axis.
	 */
	private volatile boolean touching = false;
	private AnimatorSet panAnimator = null;
	private Animator zoomAnimator = null;
	long zoomDuration = 250L;
	private Sensor accelerometer = null;
	private Sensor compass = null;
	private Sensor gyroscope = null;
	private ClockTimeFormat timeFormatter;
	/**
	 * Pointer count of the previous event; a change re-anchors the drag so a finger lifting or
	 * landing does not cause a jump.
	 */
	private int pointerCount = 0;
	private ScreenInfo screenSize;
	/**
	 * Shared by every marker's screen texture through getScreenTexture.
	 */
	private Bitmap crosshairBitmap;

	/**
	 * Calls requestRender without forcing on each interpolation step, so every animation frame
	 * also asks for a redraw; linearInterpolator below does the same.
	 */
	Interpolator accelerateInterpolator = new AccelerateDecelerateInterpolator() {
		@Override
		public float getInterpolation(float input) {
			requestRender(false);
			return super.getInterpolation(input);
		}
	};

	private Interpolator linearInterpolator = new LinearInterpolator() {
		@Override
		public float getInterpolation(float input) {
			requestRender(false);
			return super.getInterpolation(input);
		}
	};
	private DisplayMetrics displayMetrics;
	private ScaleGestureDetector scaleDetector;
	private OrientationSensors orientationSensors;

	/**
	 * The renderer is created first because maxZoom and loadOrientation read it, and
	 * loadPreferences runs before the sensor lookup because gyroEnabled decides whether a
	 * rotation-vector sensor is requested.
	 */
	@SuppressLint("HandlerLeak")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected GlobeUI(Context activity) {
		if (DEBUG.enabled) Log.d(TAG, "constructor");
		// Subclassing the renderer lets GlobeUI hook every drawn frame through onFrameDrawn after
		// the normal drawing.
		renderer = new GlobeRenderer(activity, isTransparent()) {
			@Override
			public void onDrawFrame(GL10 unused) {
				super.onDrawFrame(unused);
				GlobeUI.this.onFrameDrawn();
			}
		};
		prefs = new ResourcePrefs(activity);
		// The resources field is assigned inside this call; loadPreferences and loadOrientation
		// below depend on it being set.
		crosshairBitmap = BitmapFactory.decodeResource(this.resources = activity.getResources(), R.drawable.crosshair_24dp_enabled);
		// GestureDetector needs a Looper on the creating thread, so one is prepared when the
		// calling thread has none.
		if (Looper.myLooper() == null) Looper.prepare();
		gestureDetector = new GestureDetector(activity, new GestureListener());
		scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());
		// Largest scale permitted, scaled from the renderer's moonScale.
		maxZoom = renderer.moonScale / 0.67f;
		screenSize = ScreenInfo.get(activity);
		displayMetrics = new DisplayMetrics();
		screenSize.getMetrics(displayMetrics);
		timeFormatter = new ClockTimeFormat(activity);
		// Screen size in pixels over densityDpi gives inches, so bigger screens spin fewer degrees
		// per pixel; for example 1080 px at 480 dpi is 2.25 in, giving about 0.031 degrees per
		// pixel.
		degreesPerPixel = 0.07f / (((float) screenSize.getSizePx() / displayMetrics.densityDpi));
		loadPreferences();
		loadOrientation();
		// Get an instance of the SensorManager
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// A rotation-vector sensor is used only when gyro use is enabled in preferences and the
		// device reports a gyroscope.
		if (gyroEnabled && FeatureCheck.hasFeature(activity, PackageManager.FEATURE_SENSOR_GYROSCOPE))
			gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// The accelerometer and compass are looked up only as a fallback when no rotation-vector
		// sensor was obtained; registerSensors picks between these in the same order.
		if (gyroscope == null) {
			if (FeatureCheck.hasFeature(activity, PackageManager.FEATURE_SENSOR_ACCELEROMETER))
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (FeatureCheck.hasFeature(activity, PackageManager.FEATURE_SENSOR_COMPASS))
				compass = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		orientationSensors = new OrientationSensors(activity);
	}

	@Keep
	public float getZoom() {
		return 1 / renderer.scale;
	}

	void stopOrientation() {
		orientationSensors.unregisterSensors();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onEvent(GLGlobe.ImageReadyEvent e) {
		requestRender(true);
	}

	public void reset() {
		if (DEBUG.enabled) Log.d(TAG, "reset");
	}

	void startOrientation() {
		orientationSensors.registerSensors();
	}

	/**
	 * Invoked by the ObjectAnimator instance in {@link #animateZoomTo(float)}
	 *
	 * @param value The new zoom, the inverse of the {@link #renderer} {@code scale}
	 */
	@Keep
	public void setZoom(float value) {
		if (DEBUG.enabled) Log.v(TAG, "setZoom() called with: value = [" + value + "]");
		// Passing value times the current scale makes setZoomClamped compute scale / (value ×
		// scale), which sets scale to 1 / value before clamping; for example value 0.5 gives scale
		// 2.
		setZoomClamped(value * renderer.scale);
	}

	private void setZoomClamped(float factor) {
		// Dividing by factor means a factor above 1 lowers scale, which raises getZoom; for
		// example zoomBy(2) at scale 3 gives 1.5, then the result is clamped to minZoom..maxZoom.
		renderer.scale = Math.max(minZoom, Math.min(maxZoom, renderer.scale / factor));
		// Keep the camera clear of the moon's orbit
		if (Math.abs(renderer.scale * 4 - 0.7f - GlobeRenderer.moonOrbitalRadius) < 0.27241f)
			renderer.scale *= 1 - 0.27241f / GlobeRenderer.moonOrbitalRadius;
		if (DEBUG.enabled) Log.v(TAG, "doZoom " + factor + " giving " + renderer.scale);
		requestRender(true);
	}

	/**
	 * Smoothly zoom from current zoom level to {@code target}.
	 *
	 * @param target As accepted by {@link #setZoom(float)}
	 */
	void animateZoomTo(float target) {
		if (DEBUG.enabled) Log.d(TAG, "zoomTo() called with: target = [" + target + "]");
		// Only one zoom animation runs at a time; cancelling the old one also fires its
		// onAnimationEnd listener.
		if (zoomAnimator != null) zoomAnimator.cancel();
		// The "zoom" property resolves to getZoom and setZoom by reflection.
		zoomAnimator = ObjectAnimator.ofFloat(this, "zoom", getZoom(), target);
		zoomAnimator.setDuration(zoomDuration);
		// With the default 250 ms duration the linear interpolator is chosen;
		// accelerate-decelerate is used only from 500 ms up.
		if (zoomDuration < 500L)
			zoomAnimator.setInterpolator(linearInterpolator);
		else
			zoomAnimator.setInterpolator(accelerateInterpolator);
		// Sensors are switched on or off for the new scale once the zoom ends or is cancelled.
		zoomAnimator.addListener(new SimpleAnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				updateSensorState();
			}
		});
		zoomAnimator.start();
	}

	/**
	 * Radius in screen pixels within which touches count as on the globe: 1.25 times the
	 * subclass's globe radius, divided by the absolute scale.
	 */
	float getTouchRadius() {
		return getGlobeRadius() * 1.25f / Math.abs(renderer.scale);
	}

	/**
	 Reloads the renderer's date and textures.
	 */
	public void refreshRenderer() {
		// Skipped until the renderer has recorded a positive maximum texture size.
		if (renderer != null && GlobeRenderer.maxTextureSize > 0) {
			renderer.setDate();
			renderer.startTextureLoader();
		}
	}

	/**
	 Update orientation of globe
	 */
	public void loadOrientation() {
		String orientationPref = prefs.getString("globe_orientation", resources.getString(R.string.pref_globe_orientation_default));
		// The renderer returns a signed orientation value; only its sign is kept here, while
		// renderer.getOrientation still gives the full value.
		orientation = (int) Math.signum(renderer.setGlobeOrientation(orientationPref));
	}

	/**
	 Load user preferences to configure globe appearance and behavior
	 */
	public void loadPreferences() {
		ewEnabled = prefs.getBoolean("globe_ew", resources.getBoolean(R.bool.pref_globe_ew_default));
		nsEnabled = prefs.getBoolean("globe_ns", resources.getBoolean(R.bool.pref_globe_ns_default));
		accelEnabled = prefs.getBoolean("globe_accel", resources.getBoolean(R.bool.pref_globe_accel_default));
		gyroEnabled = prefs.getBoolean("globe_gyro", true);
		autoRotation = prefs.getBoolean("globe_auto_rotation", resources.getBoolean(R.bool.pref_globe_auto_rotation_default));
		// With auto-rotation the stop threshold equals the rest speed, so SpinTask keeps the globe
		// turning at degreesPerPixel per step; without it, spins below 0.2 end.
		if (autoRotation) {
			spinRestValue = spinStopThreshold = degreesPerPixel;
		} else {
			spinStopThreshold = 0.2f;
			spinRestValue = 0;
		}
		centerOnSun = "sun".equals(prefs.getString("globe_center", resources.getString(R.string.pref_globe_center_default)));
	}

	/**
	 * Stop animations and spinning threads
	 */
	public void onPause() {
		if (DEBUG.enabled) Log.d(TAG, "onPause");
		// Set first so SpinTask threads and rotateBy stop acting before the renderer is paused.
		paused = true;
		try {
			// Sleeps 25 ms after setting paused, before unregistering events and pausing the
			// renderer.
			Thread.sleep(25);
		} catch (InterruptedException ignored) {
		}
		EventBus.getDefault().unregister(this);
		// renderer.onPause runs whether or not the frame semaphore was free; the permit is
		// released only if this call actually took it.
		boolean acquired = renderer.frameSemaphore.tryAcquire();
		try {
			renderer.onPause();
		} finally {
			if (acquired) renderer.frameSemaphore.release();
		}
		if (accelEnabled) stopOrientation();
	}

	/**
	 * Restart animations and spinning threads
	 */
	public void onResume() {
		if (DEBUG.enabled) Log.d(TAG, "onResume");
		// Preferences are reloaded first because accelEnabled and autoRotation below depend on
		// them.
		loadPreferences();
		// Sensors start only at scale 1.125 or more, the same cut-off used by updateSensorState.
		if (accelEnabled && renderer.scale >= 1.125f) startOrientation();
		reset();
		renderer.onResume();
		try {
			// EventBus throws if this object is already registered, which is ignored so a repeated
			// resume is harmless.
			EventBus.getDefault().register(this);
		} catch (EventBusException ignored) {
		}
		// Cleared before the spin thread starts, since SpinTask quits at once while paused is set.
		paused = false;
		if (autoRotation)
			new Thread(new SpinTask(spinRestValue, 0)).start();
		else if (!accelEnabled) {
			// Without auto-rotation or sensors, a tiny tilt change plus a forced render produces a
			// fresh frame after resuming.
			renderer.yAngle += 0.01f;
			requestRender(true);
		}
	}

	/**
	 Tune {@link #gyroThreshold} for device manufacturer
	 @return {@code true} to continue with configuration
	 */
	public static boolean configureGyroThreshold(Context context) {
		// Only devices reporting a gyroscope get a manufacturer-specific threshold; the method
		// always returns true.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
			if (manufacturer.equals("lge")) {
				gyroThreshold = 0.25;
			} else if (manufacturer.equals("samsung")) {
				gyroThreshold = 0.1;
			} else if (BaseApp.isAmazonApi14) {
			}
		}
		return true;
	}

	/**
	 Spin the globe to center on {@code location}; does nothing if it is {@code null}.
	 */
	void updateSunFromLocation(Location location) {
		if (location == null) return;
		// Latitude and longitude of the given location, which become the spin target.
		float lat = (float) location.getLatitude(), lon = (float) location.getLongitude();
		int orientation = renderer.getOrientation();
		// For orientation values with magnitude above 1, latitude is shifted by the subsolar
		// latitude minus 90, weighted by the cosine of the longitude gap to the subsolar point.
		if (Math.abs(orientation) > 1) {
			Location sunLocation = Astronomy.getSubsolarPoint(ClockHelper.getNowMillis());
			float sunDivisor = (float) (sunLocation.getLatitude() - 90);
			lat = (float) (lat - sunDivisor * Math.cos(Math.toRadians(sunLocation.getLongitude() - lon)));
		}
		// Positive orientation aims at the negated longitude; otherwise the target is the
		// longitude plus 180, so for longitude 30 the targets are -30 and 210.
		if (orientation > 0)
			spinTo(new PointF(-lon, lat));
		else
			spinTo(new PointF(lon + 180, lat));
	}

	/**
	 Decide whether the globe should be redrawn.

	 @param force If true, any allowance for skipping is waived
	 @return True if the globe should be redrawn
	 */
	public boolean requestRender(boolean force) {
		// Without sensors, the screen rotation is reset to its initial value on every call.
		if (!accelEnabled) renderer.screenRotation = renderer.initRotation;
		// Delay the first call to let baselineSamples accumulate
		return !accelEnabled || force || orientationSensors.sampleCount >= orientationSensors.baselineSamples;
	}

	/**
	 * Clears the map, runs reset and then a zero rotation, which still renders and invalidates
	 * every marker's cached distance.
	 */
	void resetView() {
		renderer.clearMap();
		reset();
		rotateBy(0, 0, 0);
	}

	/**
	 Sets the location at the center of the globe; when {@code null}, the sun's or the stored location is used.
	 */
	@SuppressWarnings("ConstantConditions")
	public void setLocation(Location location) {
		// A null argument is replaced by the sun's subpoint when the centre-on-sun preference is
		// set and a renderer exists, otherwise by the stored location.
		if (location == null) {
			if (centerOnSun && renderer != null) {
				if (renderer.sunPosition == null) renderer.setDate();
				location = renderer.sunPosition.getSubpoint();
			} else
				location = ClockHelper.findStoredLocation(getActivityContext());
		}
		this.location = location;
		if (renderer != null) {
			// With auto-rotation only the latitude is applied, since longitude keeps changing as
			// the globe spins.
			if (autoRotation) {
				renderer.yBaseline = (float) location.getLatitude();
			} else {
				// An altitude of exactly 0 is replaced by the current scale before the location
				// becomes the view centre; note this writes into the caller's Location object.
				if (location.getAltitude() == 0) {
					location.setAltitude(renderer.scale);
				}
				renderer.setViewCenter(location);
			}
		}
	}

	/**
	 * The thread is kept so a new touch can interrupt it in handleTouch.
	 */
	private void startSpin(float x, float y) {
		spinThread = new Thread(new SpinTask(x, y));
		spinThread.start();
	}

	public void zoomBy(float factor) {
		// Rejects null renderers and any factor that is not above zero, which also rejects NaN
		// because NaN > 0 is false.
		if (renderer == null || !(factor > 0)) return;
		if (DEBUG.enabled) Log.d(TAG, "zoomBy " + factor + " -> " + renderer.scale);
		setZoomClamped(factor);
		updateSensorState();
	}

	private void spinTo(PointF target) {
		// Offset by the current sensor azimuth
		target.x -= renderer.xAngle;
		// Take the shorter way round
		while (Math.abs(renderer.xBaseline - target.x) > 180)
			target.x += Math.signum(renderer.xBaseline - target.x) * 360;
		if (DEBUG.enabled) Log.d(TAG, "spinTo 2, target = " + target);
		// Holds the animations played together: an interrupted zoom, if any, and the three angle
		// animations.
		List<Animator> items = new ArrayList<>(4);
		long duration = 1500;
		// A running zoom is cancelled and replayed inside the set, and the whole pan shortens to
		// 500 ms, because the set's duration applies to every child.
		if (zoomAnimator != null && zoomAnimator.isRunning()) {
			zoomAnimator.cancel();
			items.add(zoomAnimator);
			duration /= 3;
		}
		// The loop above keeps the longitude difference within 180; for example xBaseline 170 and
		// target -170 differ by 340, so the target becomes 190 and the globe turns 20 degrees.
		items.add(ObjectAnimator.ofFloat(renderer, "xBaseline", renderer.xBaseline, target.x));
		items.add(ObjectAnimator.ofFloat(renderer, "yBaseline", renderer.yBaseline, target.y));
		items.add(ObjectAnimator.ofFloat(renderer, "yAngle", renderer.yAngle, 0));
		if (accelEnabled)
			// Disable sensors when specifying a spin destination
			prefs.putAny("globe_accel", false);
		// Any earlier pan is cancelled so only one AnimatorSet drives the baselines.
		if (panAnimator != null) panAnimator.cancel();
		panAnimator = new AnimatorSet();
		panAnimator.playTogether(items);
		panAnimator.setDuration(duration);
		panAnimator.setInterpolator(accelerateInterpolator);
		panAnimator.start();
	}

	public abstract float getGlobeRadius();

	/**
	 * Handles transit of touch event to the globe.
	 */
	public boolean handleTouch(MotionEvent event) {
		int eventX = (int) event.getX(), eventY = (int) event.getY();
		if (DEBUG.enabled) Log.v(TAG, "onTouchEvent x:" + eventX + " y:" + eventY);
		if (renderer == null) return false;

		// Distance of the touch from the view centre, compared with getTouchRadius.
		double distance = Math.hypot(eventX - getWidth() / 2f, eventY - getHeight() / 2f);
		// Touches outside the touch radius are rewritten as ACTION_UP, which ends the drag and
		// clears the anchor.
		if (distance > getTouchRadius()) {
			// Doesn't touch the globe; treat as release
			event.setAction(MotionEvent.ACTION_UP);
		}

		// The action is compared whole, so only plain down, up and cancel reach these branches.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				if (event.getPointerCount() == 1) {
					lastTouchX = eventX;
					lastTouchY = eventY;
				}
				// A new touch zeroes velocity and stops any spin thread, pan and zoom animation,
				// so the globe holds still under the finger.
				updateSpinVelocity(0, 0);
				if (spinThread != null) {
					spinThread.interrupt();
					spinThread = null;
				}
				if (panAnimator != null) {
					panAnimator.cancel();
					panAnimator = null;
				}
				if (zoomAnimator != null)
					zoomAnimator.cancel();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				lastTouchX = lastTouchY = -1;
				break;
		}

		// Update last touch
		if (event.getPointerCount() != pointerCount) {
			// Number of pointers changed; restart from the current point
			lastTouchX = eventX;
			lastTouchY = eventY;
		}
		// Both detectors see the event after any rewrite above, so a touch outside the radius
		// reaches them as a release.
		pointerCount = event.getPointerCount();
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	private void updateSpinVelocity(float dX, float dY) {
		if (renderer == null) {
			spinVelocityX = spinVelocityY = 0;
			return;
		}
		// Moving average to smooth the steps
		if (Float.isNaN(dX) || dX == 0)
			spinVelocityX = 0;
		else
			spinVelocityX = spinVelocityX * 0.5f + dX * 0.5f;
		if (Float.isNaN(dY) || dY == 0)
			spinVelocityY = 0;
		else
			spinVelocityY = spinVelocityY * 0.5f + dY * 0.5f;
		// Each axis is an equal mix of the old velocity and the new step, reset to zero on a zero
		// or NaN step; for example 4 then 2 gives 3. Longitude is multiplied by orientation, so
		// orientation 0 gives no east-west turn.
		rotateBy(spinVelocityX * orientation, spinVelocityY, 0);
	}

	/**
	 * max is a size in density-independent units; for example a 1080 px short side, max 400 and
	 * density 3 give minZoom 0.9, and the current scale is clamped again at once.
	 */
	void updateMinZoom(float max) {
		float size = Math.min(screenSize.getWidth(), screenSize.getHeight());
		minZoom = Math.min(
				1.25f,
				size / max / displayMetrics.density
		);
		renderer.scale = Math.max(minZoom, Math.min(maxZoom, renderer.scale));
	}

	/**
	 * Sensors run only at scale 1.125 or more; below that they are stopped.
	 */
	protected void updateSensorState() {
		if (accelEnabled && renderer != null) {
			if (renderer.scale < 1.125f)
				stopOrientation();
			else
				startOrientation();
		}
	}

	protected abstract boolean isTransparent();

	protected void onFrameDrawn() {
	}

	/**
	 * Returns false without changes while paused; otherwise it adds the deltas to the renderer and
	 * reports whether requestRender agreed to draw.
	 */
	private boolean rotateBy(float azimuth, float elevation, float tilt) {
		if (paused || renderer == null) return false;
		if (azimuth != 0) renderer.xBaseline += azimuth;
		if (tilt != 0) renderer.tilt += tilt;
		if (elevation != 0) renderer.yBaseline += elevation;
		boolean rendered = false;
		// Every marker's distance is marked stale so getDistanceKm recomputes it from the new
		// view.
		if (System.nanoTime() - lastTouchNanos > 20_000_000)
			rendered = requestRender(true);
		// Invalidate cached marker distances
		for (GlobeMarker marker : renderer.getMarkers())
			marker.cachedDistance = -1;
		return rendered;
	}

	@Override
	public void close() {
	}

	abstract protected Context getActivityContext();

	abstract public int getHeight();

	abstract public int getWidth();

	/**
	 * A label for one clock entry: a square bitmap showing place name, time and optional day note,
	 * plus lazily created GL textures for the label and the crosshair, and hit testing against
	 * both.
	 */
	class GlobeMarker {
		final Point sizePx = new Point();
		private final TextPaint textPaint;
		private final Paint boxPaint;
		/**
		 Cached distance in km from the view location; a value less than zero means it needs updating.
		 */
		private volatile float cachedDistance;
		ClockEntry place;
		/**
		 * baseAlpha is animated by fadeIn and fadeOut through setBaseAlpha.
		 */
		float baseAlpha = 1, scale = 1;
		int color = resources.getColor(R.color.unselected_marker);
		Bitmap bitmap;
		private volatile TextureQuad screenTexture;
		private volatile TextureQuad glTexture;
		private boolean selected = false;

		/**
		 * A null place leaves the field null, yet updateLabel at the end of this constructor reads
		 * place, so callers must pass a non-null entry.
		 */
		GlobeMarker(ClockEntry place) {
			if (place != null) this.place = place;
			textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setColor(Color.WHITE);
			// Dividing one sp by one dp gives the font scale, so the label text is 28 units scaled
			// by the user's font-size setting.
			float factor = resources.getDimension(R.dimen.one_sp) * 28 / resources.getDimension(R.dimen.one_dp);
			textPaint.setTextSize(factor);
			boxPaint = new Paint();
			boxPaint.setStyle(Paint.Style.FILL);
			boxPaint.setColor(resources.getColor(R.color.text_box_background));
			updateLabel();
		}

		/**
		 @return The clock ID of the place
		 */
		Integer getPlaceId() {
			return place.getClockId();
		}

		boolean isSelected() {
			return selected;
		}

		void updateLabel() {
			// today uses the default time zone, while localDate below uses the zone from
			// LocalZone; the two differ only when those zones are on different dates.
			LocalDate today = new LocalDate();
			LocalDate localDate = new LocalDate(ClockHelper.getNowMillis(), LocalZone.Companion.getTimeZone(getActivityContext()));
			DateTime nowInZone = new DateTime(ClockHelper.getNowMillis(), place.getZone());
			String timeText = timeFormatter.formatTime(nowInZone);
			float textWidth = textPaint.measureText(timeText);
			String dateText = null;
			// When those dates differ, the place's full numeric date is shown; otherwise the
			// place's offset in days from today decides the note.
			if (!localDate.equals(today))
				dateText = DateUtils.formatDateTime(getActivityContext(), nowInZone, android.text.format.DateUtils.FORMAT_NUMERIC_DATE);
			else {
				// Days from today to the place's local date: -1 and 1 get the yesterday and
				// tomorrow strings, other non-zero values get a signed count such as " +2" plus
				// the day abbreviation, and 0 adds no line.
				int days = Days.daysBetween(today, nowInZone.toLocalDate()).getDays();
				if (days == -1)
					dateText = resources.getString(R.string.yesterday);
				else if (days == 1)
					dateText = resources.getString(R.string.tomorrow);
				else if (days != 0)
					dateText = String.format(Locale.getDefault(), " %+1d%s", days, resources.getString(R.string.day_abbrev));
			}
			// Counts text lines so the height below can be line height times lines.
			int countLines = 1;
			if (dateText != null) {
				textWidth = Math.max(textWidth, textPaint.measureText(dateText));
				timeText += "\n" + dateText;
				countLines++;
			}
			String placeName = place.getPlace().getName();
			// An unnamed current-location entry is labelled with the "local" string; an unnamed
			// other entry gets no name line.
			if (TextUtils.isEmpty(placeName) && place.isCurrentLocation())
				placeName = resources.getString(R.string.local);
			if (TextUtils.isEmpty(placeName))
				placeName = "";
			else {
				countLines++;
				textWidth = Math.max(textWidth, textPaint.measureText(placeName));
				placeName += "\n";
			}
			Paint.FontMetrics paintFontMetrics = textPaint.getFontMetrics();
			// Width is the widest of the time, date and name lines; height is font top-to-bottom
			// times the number of lines, rounded up.
			sizePx.x = (int) Math.ceil(textWidth);
			sizePx.y = (int) Math.ceil((paintFontMetrics.bottom - paintFontMetrics.top) * countLines);
			// The layout wraps at exactly the measured width and centres each line.
			StaticLayout layout = new StaticLayout(placeName + timeText, textPaint, sizePx.x, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
			float mInset = 3 * displayMetrics.density;
			// The bitmap is replaced under the marker's lock, so code locking on the same marker
			// never sees a half-drawn label.
			synchronized (GlobeMarker.this) {
				int size = Math.max(sizePx.x, sizePx.y) + (int) (mInset * 2);
				bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bitmap);
				// Before Lollipop a plain rectangle is drawn because the float-coordinate
				// drawRoundRect overload is not available.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					c.drawRect(0F, ((float) bitmap.getHeight() - sizePx.y) / 2, (float) bitmap.getWidth(), (bitmap.getHeight() + sizePx.y) / 2F, boxPaint);
				else
					c.drawRoundRect(0F, ((float) bitmap.getHeight() - sizePx.y) / 2, (float) bitmap.getWidth(), (bitmap.getHeight() + sizePx.y) / 2F, mInset * 1.5f, mInset * 1.5f, boxPaint);
				// The bitmap is square, with a side of the larger of width and height + 2 × inset.
				// This offset centres the text block inside the box. For example, width 100,
				// height 60 and inset 6 give a 112 px bitmap, a box from 26 to 86 and a text offset
				// of (6, 26).
				c.translate(((float) bitmap.getWidth() - sizePx.x) / 2, ((float) bitmap.getHeight() - sizePx.y) / 2);
				layout.draw(c);
			}
			requestRender(false);
		}

		@Keep()
		//For ObjectAnimator
		void setBaseAlpha(float value) {
			// Invoked reflectively by the baseAlpha ObjectAnimator, so each animation step also
			// asks for a redraw.
			baseAlpha = value;
			requestRender(false);
		}

		@Override
		public String toString() {
			return place.toString();
		}

		void setSelected(boolean selected) {
			if (selected != this.selected) {
				this.selected = selected;
				color = selected ? Color.WHITE : resources.getColor(R.color.unselected_marker);
				requestRender(false);
			}
		}

		/**
		 * The argument is used as the animation's duration; fadeOut does the same in reverse
		 * towards 0.
		 */
		public void fadeIn(long initialDelay) {
			ObjectAnimator.ofFloat(this, "baseAlpha", baseAlpha, 1).setDuration(initialDelay).start();
		}

		/**
		 Delete the label texture, if any.

		 @param gl The OpenGL context, typically passed to {@link android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(GL10, int, int)}
		 */
		void releaseGlTexture(GL10 gl) {
			if (glTexture != null && gl != null) {
				GlUtils.deleteTextureIds(gl, glTexture.getTextureIds());
				glTexture = null;
			}
		}

		TextureQuad getScreenTexture(GL10 gl) {
			// Created once per marker from the shared crosshair bitmap when a GL context is given;
			// a null gl returns whatever already exists, possibly null.
			if (gl != null && screenTexture == null) {
				screenTexture = new TextureQuad(gl, crosshairBitmap);
				if (DEBUG.enabled)
					Log.v(TAG, "creating markerScreen, gl = " + gl +
									", textureID = " + screenTexture.getTextureIds()[0] +
									", location = " + place
					);
			}
			return screenTexture;
		}

		void fadeOut(long initialDelay) {
			ObjectAnimator.ofFloat(this, "baseAlpha", baseAlpha, 0).setDuration(initialDelay).start();
		}

		/**
		 * Distance in km from the renderer's view location, cached until rotateBy marks it stale
		 * by setting -1.
		 */
		double getDistanceKm() {
			if (cachedDistance < 0)
				cachedDistance = renderer.getViewLocation().distanceTo(place.getLocation()) / 1000;
			return cachedDistance;
		}

		TextureQuad getGlTexture(GL10 gl) {
			// A new GL texture is made when there is none or when the current bitmap's hashCode
			// differs from the one the texture stored, and the old texture IDs are deleted first.
			if (gl != null && bitmap != null && (glTexture == null || glTexture.getImageHash() != bitmap.hashCode())) {
				releaseGlTexture(gl);
				glTexture = new TextureQuad(gl, bitmap);
			}
			return glTexture;
		}

		/**
		 Check if a point lies within a marker's inset rectangle or centering circle, and if so,
		 return distance to the center.

		 Does NOT check that the touch is in the near hemisphere.

		 @param touchX Horizontal screen coordinate of a touch
		 @param touchY Vertical screen coordinate of a touch
		 @return {@code null} if miss; proximity if hit
		 */
		Float hitTest(float touchX, float touchY) {
			// A local copy keeps the checks and the projection below on the same entry even if the
			// field changes meanwhile.
			ClockEntry place = this.place;
			// Only user places can be hit.
			if (place == null || !place.isUserPlace()) return null;
			PointF myCoords = MapUtility.locationToGlobePoint(place.getLocation(), getTouchRadius(),
					renderer.getViewLocation(), renderer.computeCameraDistance(), renderer.getOrientation());
			// The projection is relative to the globe centre, so half the view size moves it into
			// screen coordinates.
			myCoords.x += getWidth() / 2f;
			myCoords.y += getHeight() / 2f;
			if (DEBUG.enabled)
				Log.d(TAG, "tapDistance " + getPlaceId() + ", myCoords = " + myCoords.x + ", " + myCoords.y);
			float dist = (float) Math.hypot(touchX - myCoords.x, touchY - myCoords.y);
			// A tap within the tap_radius dimension of the projected point hits, returning that
			// distance.
			if (dist < resources.getDimension(R.dimen.tap_radius))
				return dist;
			// Not near enough to center, so check bounding rectangle
			PointF halfSize = new PointF(sizePx.x * 1.5f / 2, sizePx.y * 1.5f);
			RectF rectF;
			// The rectangle is 1.5 times the label width and 1.5 times its height, placed above
			// the point unless the latitude's sign is the opposite of the orientation's; for
			// example a 100 × 40 label spans 75 px each side and 60 px vertically.
			if (Math.signum(place.getLocation().getLatitude()) != -Math.signum(renderer.getOrientation()))
				rectF = new RectF(myCoords.x - halfSize.x, myCoords.y - halfSize.y, myCoords.x + halfSize.x, myCoords.y);
			else
				rectF = new RectF(myCoords.x - halfSize.x, myCoords.y, myCoords.x + halfSize.x, myCoords.y + halfSize.y);
			if (rectF.contains(touchX, touchY))
				return (float) Math.hypot(touchX - rectF.centerX(), touchY - rectF.centerY());
			return null;
		}
	}

	protected class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The detector's fling velocities are not used; the spin starts from the smoothed drag
			// velocity left by onScroll.
			if (ewEnabled || nsEnabled)
				startSpin(spinVelocityX, spinVelocityY);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			float eventX = e2.getX(), eventY = e2.getY();
			if (DEBUG.enabled)
				Log.v(TAG, "onScroll" + "     x:" + eventX + " y:" + eventY);
			// Nothing rotates until a previous point exists; the anchor is still updated at the
			// end.
			if (lastTouchX > -1 && lastTouchY > -1) {
				Location centerLocation = LocationUtils.createLocation(renderer.glY, renderer.glX, "screen");
				// With north-south dragging off, the old y is set to the new one so no vertical
				// movement is measured.
				if (!nsEnabled) lastTouchY = eventY;
				float touchRadius = getTouchRadius();
				// Both points are mapped inside a square of side twice the touch radius centred on
				// the view; a point off the globe gives NaN coordinates, which the checks below
				// treat as no movement.
				int startX = getWidth() / 2, startY = getHeight() / 2;
				Location start = MapUtility.globePixelToLocation((int) (lastTouchX - (startX - touchRadius)),
						(int) (lastTouchY - (startY - touchRadius)),
						renderer.glZ, touchRadius, centerLocation),
						end = MapUtility.globePixelToLocation((int) (eventX - (startX - touchRadius)),
								(int) (eventY - (startY - touchRadius)),
								renderer.glZ, touchRadius, centerLocation);
				float dY = 0;
				if (nsEnabled && !Double.isNaN(start.getLatitude()) && !Double.isNaN(end.getLatitude())) {
					// The vertical step uses screen movement turned by the renderer's z angle,
					// then divided by at least 1; for example a 40 px drag at angle 0 and density
					// 3 becomes 40 / 1.5 ≈ 26.7.
					double radians = Math.toRadians(renderer.glZ);
					dY = (float) ((eventY - lastTouchY) * Math.cos(radians) +
							(eventX - lastTouchX) * Math.sin(radians)) /
							Math.max(1, (displayMetrics.density / 2));
					// Flipped by orientation, then scaled by 0.004 at moon scale or beyond,
					// otherwise by scale × 0.125; the 26.7 above at scale 2 becomes about 6.7
					// degrees.
					dY *= orientation;
					if (renderer.scale >= renderer.moonScale)
						dY *= 0.004f;
					else
						dY *= renderer.scale * 0.125f;
				}
				float dX = 0;
				if (ewEnabled) {
					if (!Double.isNaN(start.getLongitude()) && !Double.isNaN(end.getLongitude())) {
						// The longitude change is normalised and multiplied by scale; below moon
						// scale the later division by scale leaves 0.8 times the change, so 10
						// degrees becomes 8.
						dX = (float) Utility.normalizeDegrees(end.getLongitude() - start.getLongitude()) * renderer.scale;
						if (renderer.scale >= renderer.moonScale)
							dX *= 0.02f;
						else
							dX = dX * 0.8f / renderer.scale;
						// Each step is limited to 20 degrees in either direction.
						if (dX != 0) dX = Math.signum(dX) * Math.min(20, Math.abs(dX));
					}
				}
				// Velocity is updated only when dragging is enabled on either axis.
				if (ewEnabled || nsEnabled) updateSpinVelocity(dX, dY);
			}
			lastTouchX = eventX;
			lastTouchY = eventY;
			return true;
		}
	}

	/**
	 * Listener that turns either rotation-vector events or accelerometer plus compass events into
	 * smoothed azimuth, pitch and roll, then writes offsets from a baseline into the renderer.
	 */
	protected class OrientationSensors implements SensorEventListener {
		/**
		 * Non-zero defaults let the accelerometer-and-compass block run from the first event; the
		 * first rotation-vector event sets both to null.
		 */
		float[] gravity = new float[]{1, 1, 1};
		float[] magnetic = new float[]{1, 0, 0};
		/**
		 Axes passed to {@link SensorManager#remapCoordinateSystem(float[], int, int, float[])}.
		 */
		private int remapX = SensorManager.AXIS_X, remapY = SensorManager.AXIS_Z;
		private float[] rotationMatrix = new float[16];
		private float[] remappedMatrix = new float[16];
		private float[] rotationVector = new float[4];
		private float[] orientationAngles = new float[3];
		/**
		 * Smoothed azimuth, pitch and roll in degrees; a value of 0 is treated as not yet seeded.
		 */
		private float[] smoothedAngles = new float[]{0, 0, 0};
		/**
		 * Weight given to each new reading; 0.1 means a jump of 10 degrees moves the smoothed
		 * value by 1.
		 */
		private float angle, smoothing = 0.1f, lastTimestamp = 0;
		private int sensorIndex;
		private float baselineX = 0, baselineY = 0;
		/**
		 * Events counted before the baseline is fixed; requestRender refuses non-forced draws
		 * until sampleCount reaches baselineSamples.
		 */
		private int baselineSamples = 32, sampleCount = 0;
		/**
		 * unregistered makes registerSensors and unregisterSensors act only on a real change of
		 * state.
		 */
		private boolean unregistered = true, moving = false;
		private boolean hasCompass;
		/**
		 * 1 skips azimuth when there is no compass, leaving pitch and roll.
		 */
		private int axisStart;

		@TargetApi(Build.VERSION_CODES.FROYO)
		OrientationSensors(Context activity) {
			hasCompass = FeatureCheck.hasFeature(activity, PackageManager.FEATURE_SENSOR_COMPASS);
			if (hasCompass) axisStart = 0;
			else axisStart = 1;
			// Landscape devices flagged isAmazonApi14 swap the remap axes to their negatives;
			// other devices flagged isAmazon take the baseline from the first event.
			if (BaseApp.isAmazon) {
				if (BaseApp.isAmazonApi14) {
					if (screenSize.getWidth() > screenSize.getHeight()) {
						remapX = SensorManager.AXIS_MINUS_X;
						remapY = SensorManager.AXIS_MINUS_Z;
					}
				} else
					baselineSamples = 1;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Events are ignored while sensors are disabled in preferences or no renderer exists.
			if (!accelEnabled || renderer == null) return;
			switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					magnetic = event.values.clone();
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					gravity = event.values.clone();
					break;
				case Sensor.TYPE_ROTATION_VECTOR:
					// At most four values are copied, since the rotation vector buffer holds four.
					System.arraycopy(event.values, 0, rotationVector, 0, Math.min(event.values.length, 4));
					// getRotationMatrixFromVector can throw IllegalArgumentException; the event is
					// then dropped.
					try {
						SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
					} catch (IllegalArgumentException e) {
						return;
					}
					SensorManager.remapCoordinateSystem(rotationMatrix, remapX, remapY, remappedMatrix);
					SensorManager.getOrientation(remappedMatrix, orientationAngles);
					// Skip the azimuth without a compass
					for (sensorIndex = axisStart; sensorIndex < 3; sensorIndex++) {
						// Azimuth, pitch and roll in degrees
						angle = (float) Math.toDegrees(orientationAngles[sensorIndex]);
						// Changes below gyroThreshold degrees are skipped entirely.
						if (Math.abs(angle - smoothedAngles[sensorIndex]) < gyroThreshold) continue;
						// An axis at 0 takes the reading directly instead of blending.
						if (smoothedAngles[sensorIndex] == 0)
							smoothedAngles[sensorIndex] = angle;
						else {
							// A jump over 270 degrees in azimuth means the reading crossed the
							// ±180 boundary, so the smoothed value shifts by 360 towards it before
							// blending; for example smoothed 175 and reading -178 move the
							// smoothed value to -185.
							if (sensorIndex == 0) {
								// Unwrap the azimuth across the +/-180 boundary
								if (Math.abs(angle - smoothedAngles[sensorIndex]) > 270)
									smoothedAngles[sensorIndex] += Math.signum(angle - smoothedAngles[sensorIndex]) * 360;
							}
							// Smooth the reading
							smoothedAngles[sensorIndex] = smoothedAngles[sensorIndex] * (1 - smoothing) + angle * smoothing;
							moving = true;
						}
					}
					// The first two raw rotation-vector values decide whether the device counts as
					// moving; small totals mean it is still.
					if (Math.abs(event.values[0]) + Math.abs(event.values[1]) < 0.0872665)
						moving = false;
					// On the first rotation-vector event both fallback arrays are set to null, so
					// the accelerometer-and-compass block below stops running.
					if (lastTimestamp == 0) {
						gravity = magnetic = null;
					}
					lastTimestamp = event.timestamp;
					break;
			}
			// Runs only while both arrays hold readings.
			if (gravity != null && magnetic != null) {
				SensorManager.getRotationMatrix(rotationMatrix, null, magnetic, gravity);
				SensorManager.remapCoordinateSystem(rotationMatrix, remapX, remapY, remappedMatrix);
				SensorManager.getOrientation(remappedMatrix, orientationAngles);
				// A pitch of exactly 0 is treated as unseeded and all three angles are taken
				// straight from this reading.
				if (smoothedAngles[1] == 0) {
					// Initialize smoothed angles
					smoothedAngles[0] = (float) Math.toDegrees(orientationAngles[0]);
					smoothedAngles[1] = (float) Math.toDegrees(orientationAngles[1]);
					smoothedAngles[2] = (float) Math.toDegrees(orientationAngles[2]);
				}
				// Skip the azimuth without a compass
				for (sensorIndex = axisStart; sensorIndex < 3; sensorIndex++) {
					// Azimuth, pitch and roll in degrees
					angle = (float) Math.toDegrees(orientationAngles[sensorIndex]);
					// Each reading is moved by 360 when it lies more than 180 from the truncated
					// smoothed value, so blending never goes the long way round.
					if (angle > (int) smoothedAngles[sensorIndex] + 180)
						angle -= 360;
					else if (angle < (int) smoothedAngles[sensorIndex] - 180)
						angle += 360;
					// This overwrites the shared smoothing field: 0.1 for azimuth, 0.05 for pitch
					// and roll.
					smoothing = sensorIndex == 0 ? 0.1f : 0.05f;
					// Smooth the reading
					smoothedAngles[sensorIndex] = smoothedAngles[sensorIndex] * (1 - smoothing) + angle * smoothing;
					// Moving is decided from the second component of the array filled by
					// accelerometer events.
					moving = Math.abs(magnetic[1]) > 0.0872665;
				}
			}
			// The first baselineSamples events only count towards the baseline and do not move the
			// globe.
			if (sampleCount < baselineSamples) {
				sampleCount++;
				// The baseline is the smoothed azimuth and pitch at the final counted sample.
				if (sampleCount == baselineSamples) {
					baselineX = smoothedAngles[0];
					baselineY = smoothedAngles[1];
					if (DEBUG.enabled)
						Log.d(TAG, "Baseline established at " + baselineX + ", " + baselineY);
				}
			} else {
				// Renderer angles are offsets from the baseline, so the globe starts still at the
				// pose the device had when sampling ended.
				renderer.xAngle = smoothedAngles[0] - baselineX;
				renderer.yAngle = smoothedAngles[1] - baselineY;
				// Roll plus screen rotation, normalised, is reduced by the cosine of pitch; for
				// example a 60 degree pitch halves it.
				renderer.zAngle = (float) (Utility.normalizeDegrees(smoothedAngles[2] + renderer.screenRotation) *
						Math.cos(Math.toRadians(smoothedAngles[1])));
				// Respond if moving
				if (moving && System.nanoTime() - lastTouchNanos > 20_000_000)
					requestRender(true);
			}
		}

		/**
		 Stop listening to sensors
		 */
		private synchronized void unregisterSensors() {
			// The unregistered flag makes repeated calls do nothing.
			if (!unregistered) {
				unregistered = true;
				sensorManager.unregisterListener(orientationSensors);
			}
		}

		/**
		 Start listening for sensors
		 */
		private synchronized void registerSensors() {
			// The rotation vector is preferred; the accelerometer and compass are used otherwise,
			// and with neither available sensor use is switched off for this instance.
			if (unregistered) {
				unregistered = false;
				if (gyroscope != null)
					sensorManager.registerListener(orientationSensors, gyroscope, sensorDelay);
				else if (accelerometer != null || compass != null) {
					if (accelerometer != null)
						sensorManager.registerListener(orientationSensors, accelerometer, sensorDelay);
					if (compass != null)
						sensorManager.registerListener(orientationSensors, compass, sensorDelay);
					// The fallback pair starts with the lower smoothing weight.
					orientationSensors.smoothing = 0.05f;
				} else
					accelEnabled = false;
			}
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Pinch factors go through zoomBy, which clamps scale and updates sensor state.
			if (zoomEnabled)
				zoomBy(detector.getScaleFactor());
			return true;
		}
	}

	/**
	 * Background loop that keeps feeding a decaying spin velocity to updateSpinVelocity about
	 * every 30 ms until the spin stops, the view pauses, the thread is interrupted or a drag
	 * begins.
	 */
	private class SpinTask implements Runnable {
		float spinX, spinY;

		SpinTask(float x, float y) {
			spinX = x;
			spinY = y;
		}

		@Override
		public void run() {
			if (DEBUG.enabled) Log.d(TAG, "New spin task:" + new PointF(spinX, spinY));
			long lastTime = System.nanoTime();
			while (true) {
				// Touching stops the spin only when dragging is enabled on some axis; otherwise a
				// touch leaves auto-rotation running.
				if (paused || Thread.interrupted() || (touching && (ewEnabled || nsEnabled))) {
					if (DEBUG.enabled)
						Log.d(TAG, "Bailing out of spin task: " + (touching ? "touching" : "paused"));
					break;
				}
				// The step is averaged with the previous velocity, so the actual turn lags the
				// decaying value.
				updateSpinVelocity(spinX, spinY);
				// Longitude decays by 0.92 per step and latitude by 0.736; for example 10 becomes
				// 9.2 and then about 8.46.
				spinX *= 0.92f;
				spinY = spinY * 0.92f * 0.8f;
				boolean stop = false;
				// With auto-rotation a slow longitude spin resets to the rest speed and never
				// stops; without it, the loop ends once both axes are below the threshold.
				if (Math.abs(spinX) < spinStopThreshold) {
					if (autoRotation) spinX = spinRestValue;
					else stop = true;
				}
				if (Math.abs(spinY) < spinStopThreshold) {
					spinY = 0;
					if (stop) break;
				}
				long now = System.nanoTime();
				// The 30 ms sleep is skipped if the clock reads earlier than the last recorded
				// time.
				if (now >= lastTime)
					try {
						Thread.sleep(30);
						lastTime = now;
					} catch (InterruptedException e) {
						if (DEBUG.enabled) Log.i(TAG, "Spin task interrupted");
						// The interrupt flag is restored and the method returns without zeroing
						// velocity.
						Thread.currentThread().interrupt();
						return;
					}
			}
			// A normal end zeroes velocity, which also renders once and marks marker distances
			// stale.
			updateSpinVelocity(0, 0);
			if (DEBUG.enabled)
				Log.d(TAG, "Finishing spin task: " + new PointF(spinX, spinY));
		}
	}
}
