/*
 * Runs a live wallpaper that shows a world map, scrolls it with the launcher's pages, zooms it on
 * double tap and redraws it on alarms or broadcasts. The service's onCreate sets appContext, prefs
 * and screenSize before any MapEngine exists, because the engine's field initializers read them.
 * Each engine's drawMap asks MapGraphics to render through its renderer; the listener's callbacks
 * store the result in the service-wide mapBitmap and call showMap, which locks the surface and
 * paints through drawTo. Becoming visible arms a repeating alarm whose broadcast reaches
 * updateReceiver, which calls refresh and then drawMap. The zoom center is kept across engines in
 * the prefs keys "zoomX" and "zoomY".
 */
package com.garvatec.android.license;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.R;
import com.garvatec.android.TerraFileOps;
import com.garvatec.android.WallpaperHelper;
import com.garvatec.android.map.MapDrawingListener;
import com.garvatec.android.map.MapGraphics;
import com.garvatec.android.map.MapRenderer;
import com.garvatec.android.poly.ClockEntry;
import com.garvatec.android.poly.LocalZone;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FilenameFilter;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.astro.position.OrbitalPosition;

public class MapLiveWallpaper extends WallpaperService {
	private static final BaseApp.LogState logConfig = BaseApp.LOG_STATE;
	private Context appContext;
	private ResourcePrefs prefs;
	private Point screenSize;
	/**
	 * Last map image, held by the service so every engine it creates shares it; listener callbacks
	 * replace it and service destroy drops it.
	 */
	private Bitmap mapBitmap = null;

	public void onCreate() {
		super.onCreate();
		if (logConfig.enabled)
			Log.d("MapLiveWallpaper", "onCreate");
		appContext = getApplicationContext();
		prefs = new ResourcePrefs(appContext);
		// Desired minimum wallpaper size, or 0,0 when no WallpaperManager is returned; the engine
		// sizes its renderer from it.
		screenSize = getDesiredSize(appContext);
		if (logConfig.enabled)
			Log.v("MapLiveWallpaper", "Wallpaper size = " + screenSize);
	}

	/**
	 * A fresh engine per call; its renderer, file helper and gesture detector are all built from
	 * state set in the service's onCreate.
	 */
	public Engine onCreateEngine() {
		if (logConfig.enabled)
			Log.d("MapLiveWallpaper", "onCreateEngine");
		return new MapEngine();
	}

	public void onDestroy() {
		if (logConfig.enabled)
			Log.d("MapLiveWallpaper", "onDestroy");
		super.onDestroy();
		mapBitmap = null;
	}

	class MapEngine extends Engine {
		/**
		 * The renderer is sized to the desired wallpaper size from the service's onCreate, not to
		 * the surface, which arrives later in onSurfaceChanged.
		 */
		private final MapRenderer mapDrawer = new MapRenderer(
				appContext, prefs, 0,
				7, screenSize.x, screenSize.y,
				0);
		private final TerraFileOps fileOps = new TerraFileOps(appContext);
		private final MapWallpaperListener listener = new MapWallpaperListener();
		/**
		 * When still true at engine destroy, the listener is released; progressUpdates decides
		 * whether partial bitmaps from onProgressUpdate reach the screen.
		 */
		private boolean redrawPending = true;
		private boolean progressUpdates = false;
		/**
		 * Time of the last drawMap, used by scheduleUpdates to place the first alarm one period
		 * after it.
		 */
		private long lastUpdateMillis = 0;
		/**
		 * Last value of the renderer's layer flags; a change seen in onVisibilityChanged discards
		 * the bitmap and renders again.
		 */
		private int lastDay = 0;
		/**
		 * Surface pixels per map pixel, set by updateScale; xShift and yShift are the map pixels
		 * cut off on the left and top so the scaled map stays centered.
		 */
		private float scale = 1.0f;
		private int xShift;
		private int yShift;
		private float horizontalOffset = 0.5F;
		private float verticalOffset = 0.5F;
		/**
		 * Launcher offset treated as the home page: 0.5 by default, 0 for launchers listed in
		 * lwp_home_left_launchers.
		 */
		private float homeOffset = 0.5F;
		/**
		 * Zoom center in map pixels; zoomLevel is the scale in use and targetZoom the level
		 * showMap animates toward, 1 or 2.
		 */
		private Point zoomCenter = null;
		private boolean doubleTapEnabled = true;
		private float zoomLevel = 1.0f;
		private float targetZoom = 1.0f;
		/**
		 * Non-null only when the map_center pref is "sun"; drawTo then centers on the sun's
		 * longitude instead of the stored location.
		 */
		private OrbitalPosition sunPosition = null;
		private ClockEntry localZone;
		private int screenWidth = 0;
		private int screenHeight = 0;
		private WallpaperColors mColors;
		/**
		 * Sun and moon are painted only after a finished render or a loaded map file, never over
		 * progress or message bitmaps.
		 */
		boolean drawOverlay = false;
		private boolean isVisible;

		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			if (logConfig.enabled)
				Log.d("MapLiveWallpaper", "onCommand, action=" + action);
			// Update commands from the wallpaper host always render live and start a refresh.
			if (WallpaperHelper.INSTANCE.isUpdateAction(action)) {
				mapDrawer.setLive(true);
				refresh(action);
			}
			return null;
		}

		@TargetApi(Build.VERSION_CODES.O_MR1)
		@Override
		public WallpaperColors onComputeColors() {
			// Colors come once from the bundled thumbnail, not from the current map, and are
			// cached for later calls.
			if (mColors == null) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.map_lwp_thumbnail);
				mColors = WallpaperColors.fromBitmap(bitmap);
			}
			return mColors;
		}

		@SuppressLint("MissingPermission")
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			if (logConfig.enabled)
				Log.d("MapLiveWallpaper", "MapEngine.onCreate");
			{
				// Resolves the default home app and matches its package against the listed
				// launchers; a match makes the first page the home page, and the starting offset
				// follows it.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				String name = intent.resolveActivity(getPackageManager())
						.getPackageName();
				for (String launcher : getResources().getStringArray(
						R.array.lwp_home_left_launchers)) {
					if (name.equals(launcher)) {
						homeOffset = 0.0F;
						break;
					}
				}
				horizontalOffset = homeOffset;
			}
			{
				// A saved zoom center needs both coordinates positive; the engine then starts at
				// 2x, and since targetZoom equals zoomLevel showMap draws it without animating.
				int x = prefs.getInt("zoomX", -1);
				int y = prefs.getInt("zoomY", -1);
				if (x > 0 && y > 0) {
					zoomCenter = new Point(x, y);
					targetZoom = zoomLevel = 2.0F;
				}
			}
			// In preview a cached bitmap is reused; without one the newest map file named "mapm…"
			// is loaded as RGB_565, at two bytes per pixel.
			if (isPreview()) {
				if (mapBitmap == null) {
					String mapFile = fileOps
							.findFile(new MapFileFilter(
									));
					if (TextUtils.isEmpty(mapFile)) {
						redrawPending = true;
						progressUpdates = true;
					} else {
						redrawPending = true;
						progressUpdates = false;
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						mapBitmap = fileOps.loadBitmap(mapFile, false, options);
					}
					// After the file lookup both flags end false whichever branch ran.
					redrawPending = false;
					progressUpdates = false;
				} else {
					// With a bitmap already present the preview shows partial images from the next
					// render.
					redrawPending = true;
					progressUpdates = true;
				}
			}
			// Touch events must be on for the gesture detector to see double taps.
			setTouchEventsEnabled(true);
			{
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND");
				filter.addAction("com.garvatec.android.action.MAP_UPDATE_PERIODIC");
				filter.addAction("com.garvatec.android.action.MAP_UPDATE_ONE_SHOT");
				// Registered once per engine and unregistered in onDestroy; the periodic and
				// one-shot actions come from this engine's own alarms.
				appContext.registerReceiver(updateReceiver, filter);
			}
			// Analytics are logged only for the real wallpaper; any exception is logged and
			// ignored so engine creation goes on.
			if (!isPreview()) {
				try {
					FirebaseAnalytics.getInstance(MapLiveWallpaper.this)
							.logEvent("wallpaper_map",
									null);
				} catch (Exception e) {
					if (logConfig.enabled)
						Log.w("MapLiveWallpaper", "analytics failed: " + e.getMessage());
				}
			}
		}

		@Override
		public void onDestroy() {
			if (logConfig.enabled)
				Log.d("MapLiveWallpaper", "MapEngine.onDestroy");
			super.onDestroy();
			// The listener is released only while a redraw is pending; the flag passed is true for
			// a real wallpaper, false for preview.
			if(redrawPending)
				listener.release(!isPreview());
			// The alarm is cancelled before the receiver goes, so no further periodic broadcasts
			// are asked for.
			clearSchedule();
			appContext.unregisterReceiver(updateReceiver);
			System.gc();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			if (logConfig.enabled)
				Log.v("MapLiveWallpaper", "onOffsetsChanged, xOffset="
						+ xOffset + ", yOffset=" + yOffset + ", xOffsetStep="
						+ xOffsetStep + ", yOffsetStep=" + yOffsetStep);
			// map the launcher's page offset onto a fraction of the screen width
			float newOffset = (homeOffset - xOffset) / (2 * xOffsetStep);
			if (xOffsetStep != 0.0F && newOffset != horizontalOffset)
				horizontalOffset = newOffset;
			// A zero yOffset keeps the previous vertical offset rather than moving to the top.
			if (yOffsetStep != 0.0F && yOffset != 0.0F) {
				if (yOffset != verticalOffset)
					verticalOffset = yOffset;
			}
			// Scrolling only repaints the held bitmap; it never starts a render.
			if (BitmapUtils.isUsable(mapBitmap))
				showMap(mapBitmap);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			if (logConfig.enabled)
				Log.d("MapLiveWallpaper",
						"MapEngine.onSurfaceChanged, screenWidth = "
								+ width
								+ ", screenHeight = " + height);
			super.onSurfaceChanged(holder, format, width, height);
			// Size is stored before updateScale because every scale and shift is derived from it;
			// with no usable bitmap a render starts.
			screenWidth = width;
			screenHeight = height;
			updateScale();
			if (BitmapUtils.isUsable(mapBitmap))
				showMap(mapBitmap);
			else
				drawMap();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (logConfig.enabled)
				Log.v("MapLiveWallpaper", "onTouchEvent, event="
						+ event.describeContents());
			// Double taps are detected before the engine's default touch handling runs.
			gestureDetector.onTouchEvent(event);
			super.onTouchEvent(event);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (logConfig.enabled)
				Log.d("MapLiveWallpaper",
						"MapEngine.onVisibilityChanged, visibility=" + visible);
			isVisible = visible;
			if (visible) {
				// Center mode, local zone and layers are reread each time the wallpaper shows, so
				// pref changes made while hidden take effect.
				String centerPref = prefs.getString("map_center", appContext
						.getResources().getString(R.string.pref_map_center_default));
				sunPosition = "sun".equals(centerPref) ? mapDrawer.getSunPosition() : null;
				localZone = LocalZone.Companion.load(appContext);
				// Only a user-set place is kept as the local zone.
				if(localZone != null && ! localZone.isUserPlace())
					localZone = null;
				mapDrawer.refreshLayers(false);
				int newDay = mapDrawer.getLayerFlags();
				// Changed layer flags recycle the old bitmap and force a new render; the renderer
				// goes live only in preview.
				if(newDay != lastDay) {
					mapBitmap = BitmapUtils.recycleBitmap(mapBitmap);
					redrawPending = true;
					mapDrawer.setLive(isPreview());
					lastDay = newDay;
					updateScale();
				}

				if(BitmapUtils.isUsable(mapBitmap))
					showMap(mapBitmap);
				else {
					// Without a bitmap the render shows its progress images.
					progressUpdates = true;
					drawMap();
				}

				doubleTapEnabled = prefs.getBoolean(
						"doubletap",
						appContext.getResources().getBoolean(R.bool.pref_doubletap_default));
				// Alarms run only while visible and are cancelled when hidden.
				scheduleUpdates();
			} else {
				clearSchedule();
			}
		}

		/**
		 * Converts the scroll offsets into a map-pixel origin; for example horizontalOffset 0.5,
		 * width 1080, zoom 1 and scale 0.5 give x = 1080, and verticalOffset 0.5 gives y = 0.
		 */
		private Point computeOrigin() {
			return new Point(
					Math.round(horizontalOffset * screenWidth
							/ (zoomLevel * scale)), Math.round((0.5F - verticalOffset) * screenHeight
							/ (zoomLevel * 2 * scale)));
		}

		/**
		 * Fits the map to the surface height, or to its width when the height-fitted map is too
		 * narrow. Example: height 1920, source height 960 gives scale 2; a map width of 2048
		 * becomes 4096 > 1080, so xShift = (4096 - 1080) / 2 / 2 = 754.
		 */
		private void updateScale() {
			if(screenHeight == 0) {
				scale = 1.0F;
				xShift = 0;
				yShift = mapDrawer.yOffset;
			} else {
				scale = (float) screenHeight / mapDrawer.sourceHeight;
				// A known height with no width shifts by a quarter of the desired width and leaves
				// yShift as it was.
				if (screenWidth == 0)
					xShift = screenSize.x / 4;
				else if (screenWidth < mapDrawer.mapWidth * scale) {
					xShift = Math.round((mapDrawer.mapWidth * scale - screenWidth)
							/ scale / 2);
					yShift = Math.round((mapDrawer.mapHeight * scale - screenHeight)
							/ scale / 2
							+ mapDrawer.yOffset);
				} else {
					// The map would be narrower than the screen, so width decides the scale and
					// only the vertical excess is split.
					scale = (float) screenWidth / mapDrawer.mapWidth;
					xShift = 0;
					yShift = Math.round((mapDrawer.mapHeight * scale - screenHeight)
							/ scale / 2);
				}
			}
		}

		/**
		 * The PendingIntent uses action MAP_UPDATE_PERIODIC and request code 0, matching
		 * clearSchedule so cancel finds it; FLAG_CANCEL_CURRENT replaces any earlier one.
		 * Intervals of 15, 30 and 60 minutes use the platform's inexact constants; any other value
		 * repeats exactly.
		 */
		private void scheduleUpdates() {
			if (logConfig.enabled)
				Log.d("MapLiveWallpaper", "setSchedule");
			if (isPreview())
				return;
			AlarmManager alarmManager = (AlarmManager) appContext
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("com.garvatec.android.action.MAP_UPDATE_PERIODIC");
			PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			int minutes = Integer.parseInt(
					prefs.getStringOrResource("interval",
							R.string.pref_interval_default));
			long intervalMillis = -1;
			switch (minutes) {
			case 15:
				intervalMillis = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
				break;
			case 30:
				intervalMillis = AlarmManager.INTERVAL_HALF_HOUR;
				break;
			case 60:
				intervalMillis = AlarmManager.INTERVAL_HOUR;
				break;
			}
			// A 15-minute pref gives 60000 * 15 = 900000.
			int periodMillis = 60000 * minutes;
			// This reduces to lastUpdateMillis + periodMillis; when that is already past, as with
			// no draw yet, AlarmManager fires at once.
			long nextPossibleAlarm = System.currentTimeMillis() + periodMillis
					- (System.currentTimeMillis() - lastUpdateMillis);
			if (intervalMillis == -1) {
				alarmManager.setRepeating(AlarmManager.RTC,
						nextPossibleAlarm, periodMillis, alarmIntent);
			} else {
				alarmManager.setInexactRepeating(AlarmManager.RTC,
						nextPossibleAlarm, intervalMillis, alarmIntent);
			}
		}

		/**
		 * Does nothing while the listener reports a render in progress, which it sets only from
		 * the first progress callback. The old bitmap is dropped, not recycled, and the overlay
		 * stays off until the asynchronous render reports back to the listener.
		 */
		private void drawMap() {
			if (logConfig.enabled)
				Log.d("MapLiveWallpaper", "MapEngine.drawMap");
			if (listener.inProgress)
				return;
			lastUpdateMillis = System.currentTimeMillis();
			if (BitmapUtils.isUsable(mapBitmap))
				mapBitmap = null;
			System.gc();
			drawOverlay = false;
			mapDrawer.refreshLayers(true);
			mapDrawer.refresh();
			MapGraphics.requestMap(mapDrawer, listener);
		}

		/**
		 * Progress images are shown only for on-demand updates; a sun-centered map also gets a
		 * recomputed sun position before drawing.
		 */
		private void refresh(String action) {
			if (logConfig.enabled)
				Log.d("MapLiveWallpaper", "refresh");
			redrawPending = true;
			progressUpdates = "com.garvatec.android.action.MAP_UPDATE_ON_DEMAND".equals(action);
			mapDrawer.refreshLayers(true);
			if(sunPosition != null) {
				mapDrawer.invalidateSunPosition();
				sunPosition = mapDrawer.getSunPosition();
			}
			drawMap();
		}

		/**
		 * Shows a text bitmap built from the message; running out of memory leaves the surface as
		 * it was.
		 */
		private void refreshForAction(String action) {
			try {
				drawOverlay = false;
				showMap(WallpaperHelper.INSTANCE.renderTextBitmap(action, screenSize));
			} catch (OutOfMemoryError e) {
				return;
			}
		}

		private void clearSchedule() {
			if (logConfig.enabled)
				Log.d("MapLiveWallpaper", "clearSchedule");
			if(isPreview())
				return;
			AlarmManager alarmManager = (AlarmManager) appContext
					.getSystemService(Context.ALARM_SERVICE);
			// Same action and request code as in scheduleUpdates, so the cancel matches the alarm
			// set there.
			Intent intent = new Intent("com.garvatec.android.action.MAP_UPDATE_PERIODIC");
			PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0,
					intent, 0);
			alarmManager.cancel(alarmIntent);
		}

		/**
		 * The caller has already scaled the canvas, so all offsets here are in map pixels. Preview
		 * ignores scrolling; the origin then moves left by the center longitude's share of the
		 * width, e.g. 90 degrees on a 2048-pixel source is 512 pixels.
		 */
		private void drawTo(Canvas canvas, Bitmap bitmap, Point origin) {
			if (logConfig.enabled)
				Log.v("MapLiveWallpaper",
						"MapEngine.drawTo, starting origin = " + origin);
			canvas.save();
			canvas.drawARGB(0xFF, 0, 0, 0);
			if (isPreview())
				origin.x = 0;
			origin.x -= xShift;
			origin.y -= yShift;
			double centerOffset;
			if(sunPosition != null) {
				centerOffset = Math.toDegrees(sunPosition.longitude);
				origin.x = (int) (origin.x - mapDrawer.sourceWidth * centerOffset / 360);
			}
			else {
				Location location = ClockHelper.findStoredLocation(MapLiveWallpaper.this);
				// The location branch scales by mapWidth while the sun branch uses sourceWidth.
				centerOffset = location.getLongitude();
				origin.x = (int) (origin.x - mapDrawer.mapWidth
						* centerOffset / 360);
			}
			canvas.translate(origin.x, origin.y);
			if (logConfig.enabled)
				Log.v("MapLiveWallpaper", "MapEngine.drawTo, origin = " + origin);
			canvas.drawBitmap(bitmap, 0, 0, null);
			// A second copy one map width away fills the gap: an origin of x = 100 leaves 100
			// pixels on the left, covered by a copy at -mapWidth; a map ending before the screen's
			// right edge gets a copy at +mapWidth.
			int wrap = 0;
			if (origin.x > 0)
				wrap = -mapDrawer.mapWidth;
			else if (origin.x + mapDrawer.mapWidth < screenWidth / scale)
				wrap = mapDrawer.mapWidth;
			if (logConfig.enabled)
				Log.v("MapLiveWallpaper", "MapEngine.drawTo, wrap = " + wrap);
			if(wrap != 0)
				canvas.drawBitmap(bitmap, wrap, 0, null);

			// Sun and moon are drawn inside the same translation, so they line up with the map;
			// 1/scale is the inverse of the surface scale.
			if (drawOverlay) {
				mapDrawer.drawSun(canvas, 1 / scale);
				mapDrawer.drawMoon(canvas, 1 / scale);
			}
			canvas.restore();
		}

		/**
		 * Draws only while visible. An image narrower than the desired width, such as a message
		 * bitmap, is placed unscaled; otherwise the canvas is scaled, with an extra zoom around
		 * zoomCenter when zoomed, or the zoom is animated.
		 */
		private void showMap(Bitmap mapImage) {
			if (logConfig.enabled)
				Log.v("MapLiveWallpaper", "MapEngine.showMap, image = "
						+ mapImage);
			if(! BitmapUtils.isUsable(mapImage)) {
				Log.w("MapLiveWallpaper", "MapEngine.showMap called with null mapImage");
				return;
			}
			if (this.isVisible) {
				SurfaceHolder holder = getSurfaceHolder();
				Canvas canvas = null;
				try {
					if(mapImage.getWidth() < screenSize.x) {
						int x = (screenSize.x / 2 - mapImage.getWidth()) / 2;
						int y = (screenSize.y - mapImage.getHeight()) / 2 - yShift;
						canvas = holder.lockCanvas();
						if (canvas != null)
							drawTo(canvas, mapImage, new Point(x, y));
					} else if (targetZoom == zoomLevel) {
						canvas = holder.lockCanvas();
						if (canvas != null) {
							canvas.scale(scale, scale, 0.0F, 0.0F);
							// Zoom levels above 1.5 count as zoomed; zoomCenter is set by a double
							// tap or a restored pref before this is reached.
							if(zoomLevel > 1.5)
								canvas.scale(zoomLevel, zoomLevel, zoomCenter.x, zoomCenter.y);
							drawTo(canvas, mapImage, computeOrigin());
						}
					} else {
						// Steps 0.05 per frame with a 10 ms pause, about 20 frames from 1 to 2.
						// The loop stops once zoomLevel leaves 1 to 2, so it ends just past 2 or
						// just under 1, and that value becomes the target so later draws take the
						// steady branch.
						float increment = .05F * Math.signum(targetZoom - zoomLevel);
						zoomLevel += increment;
						do {
							canvas = holder.lockCanvas();
							if (canvas != null) {
								canvas.scale(scale, scale, 0.0F, 0.0F);
								canvas.scale(zoomLevel, zoomLevel, zoomCenter.x,
										zoomCenter.y);
								drawTo(canvas, mapImage, computeOrigin());
								holder.unlockCanvasAndPost(canvas);
								canvas = null;
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									// An interrupt ends the animation at the current level.
									targetZoom = zoomLevel;
									break;
								}
							}
							zoomLevel += increment;
						} while (1.0F <= zoomLevel && zoomLevel <= 2.0F);
						targetZoom = zoomLevel;
					}
				} finally {
					// Unlocks a canvas still held when drawing threw or a non-animated path
					// finished.
					if (canvas != null)
						holder.unlockCanvasAndPost(canvas);
				}
				System.gc();
			}
		}

		private class MapWallpaperListener extends MapDrawingListener {
			/**
			 * Read by drawMap and updateReceiver to skip starting a render while one is running.
			 */
			boolean inProgress;
			@Override
			public void release(boolean isApp) {
				inProgress = false;
				super.release(isApp);
			}

			@Override
			public void onDrawingComplete() {
				if (logConfig.enabled)
					Log.d("MapLiveWallpaper",
							"MapWallpaperListener.onCompletion, result.succeeded = "
									+ getProgress().success);
				String message = null;
				// Success keeps the bitmap, turns the overlay on and stops progress images.
				if (getProgress().success) {
					mapBitmap = getProgress().bitmap;
					drawOverlay = true;
					showMap(getProgress().bitmap);
					progressUpdates = false;
				} else {
					message = appContext.getString(R.string.cant_display_map)
							+ "\n";
					if(isPreview())
						message = message
								+ appContext.getString(R.string.check_network);
					else {
						message = message
								+ appContext.getString(R.string.will_retry);
						// The real wallpaper retries in five minutes through a one-shot broadcast
						// that updateReceiver handles.
						AlarmManager alarmManager = (AlarmManager) appContext
								.getSystemService(Context.ALARM_SERVICE);
						Intent intent = new Intent("com.garvatec.android.action.MAP_UPDATE_ONE_SHOT");
						PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0,
								intent, 0);
						alarmManager.set(AlarmManager.ELAPSED_REALTIME,
								SystemClock.elapsedRealtime() + 5 * 60000, alarmIntent);
					}
					// After a failure the newest cached map file is shown; the message appears
					// only when there is neither a file nor a held bitmap.
					String mapFile = fileOps.findFile(new MapFileFilter());
					if (! TextUtils.isEmpty(mapFile)) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						mapBitmap = fileOps.loadBitmap(
								mapFile, false, options);
						drawOverlay = true;
						showMap(mapBitmap);
					} else if(! BitmapUtils.isUsable(mapBitmap))
							refreshForAction(message);
				}
				// Cleared last so a refresh triggered during display still sees the render as
				// running.
				inProgress = false;
			}

			@Override
			public void onProgressUpdate() {
				if (logConfig.enabled)
					Log.d("MapLiveWallpaper", "MapWallpaperListener.onProgress: " + progressUpdates);
				// Any progress marks the render as running; running out of memory stops further
				// progress images for this render.
				inProgress = true;
				if (progressUpdates){
					try {
						if (getProgress().bitmap != null) {
							mapBitmap = getProgress().bitmap;
							showMap(getProgress().bitmap);
						}
					} catch (OutOfMemoryError e) {
						if (logConfig.enabled)
							Log.w("MapLiveWallpaper",
									"Out of memory - discontinuing progress messages");
						progressUpdates = false;
					}
				}
			}

			@Override
			public void onPendingNamesEmpty() {
				// Starts a one-shot refresh once the drawing listener reports no pending names.
				refresh("com.garvatec.android.action.MAP_UPDATE_ONE_SHOT");
			}
		}

		private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (logConfig.enabled)
					Log.d("MapLiveWallpaper",
							"updateReceiver.onReceive, action=" + action);
				if(WallpaperHelper.INSTANCE.isUpdateAction(action)) {
					// Only on-demand broadcasts render live; every update action is ignored while
					// a render runs.
					mapDrawer.setLive("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND".equals(action));
					if(! listener.inProgress)
						refresh(action);
				}
			}
		};

		private final GestureDetector gestureDetector = new GestureDetector(
				appContext, new GestureDetector.SimpleOnGestureListener() {
					// Toggles between 1x and 2x. Zooming in stores the tap in map pixels, e.g. x
					// 540 at scale 2 with origin.x 100 gives 170, and saves it; zooming out
					// removes the saved keys. The tap is always consumed.
					public boolean onDoubleTap(MotionEvent e) {
						if (logConfig.enabled)
							Log.d("MapLiveWallpaper", "onDoubleTap: x="
									+ e.getX() + ",  y=" + e.getY());
						if (isVisible && doubleTapEnabled) {
							if (zoomLevel < 1.5) {
								targetZoom = 2.0F;
								Point origin = computeOrigin();
								zoomCenter = new Point(
										(int) (e.getX() / scale - origin.x),
										(int) (e.getY() / scale - origin.y));
								prefs
										.edit()
										.putInt("zoomX",
												zoomCenter.x)
										.putInt("zoomY", zoomCenter.y)
										.apply();
							} else {
								targetZoom = 1.0F;
								prefs
										.edit().remove("zoomX")
										.remove("zoomY").apply();
							}
							if(BitmapUtils.isUsable(mapBitmap))
								showMap(mapBitmap);
						}
						return true;
					}
				});
	}

	/**
	 * Accepts cached map files by their "mapm" name prefix.
	 */
	private static class MapFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith("mapm");
		}

	}

	/**
	 * True only when the current live wallpaper's component is this service in the caller's
	 * package.
	 */
	public static boolean isActiveWallpaper(Context context) {
		WallpaperManager manager = WallpaperManager.getInstance(context);
		if (manager == null)
			return false;
		WallpaperInfo info = manager.getWallpaperInfo();
		if (info == null)
			return false;
		ComponentName myName = new ComponentName(context.getPackageName(),
				MapLiveWallpaper.class.getName());
		return myName.equals(info.getComponent());
	}

	/**
	 * Falls back to 0,0 when no WallpaperManager is returned.
	 */
	public static Point getDesiredSize(Context context) {
		WallpaperManager manager = WallpaperManager.getInstance(context);
		if(manager != null)
			return	new Point(manager.getDesiredMinimumWidth(), manager.getDesiredMinimumHeight());
		return new Point(0, 0);
	}
}
