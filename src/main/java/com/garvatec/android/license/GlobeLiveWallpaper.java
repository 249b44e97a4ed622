/*
 * Serves the globe as an Android live wallpaper. Each GlobeEngine owns an LwpUi whose renderer
 * draws on the wallpaper surface only when a render is requested. Map redraws come from three
 * broadcast actions, from onCommand and from preference changes. Becoming visible starts an
 * UpdateTask thread that redraws the map when the preference-derived key has changed and sets a
 * repeating AlarmManager broadcast. Becoming hidden cancels that alarm and pauses the UI. Launcher
 * page swipes reach onOffsetsChanged and become spin or longitude offset in updateRotation. LwpUi
 * reads its size from the engine's surface through a weak reference.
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
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.garvatec.android.R;
import com.garvatec.android.WallpaperHelper;
import com.garvatec.android.globe.GlobeGraphics;
import com.garvatec.android.globe.GlobeUI;
import com.garvatec.android.map.MapListener;
import com.garvatec.android.map.MapRenderer;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;
import name.raltelio.common.BaseApp;
import name.raltelio.common.ResourcePrefs;

public class GlobeLiveWallpaper extends GLWallpaperService implements MapListener {
	private static final String TAG = "GlobeLiveWallpaper";
	private static final BaseApp.LogState log = BaseApp.logState;
	/**
	 * Static, so every engine shares it. onCreate only ever sets it to false, when the default
	 * launcher is on the blacklist, and LwpUi.onResume then keeps rotation disabled.
	 */
	private static boolean transitionsEnabled = true;
	/**
	 * Holds the most recently created engine, which onZoom uses.
	 */
	private GlobeEngine engine;

	@Override
	public GLWallpaperService.GLEngine onCreateEngine() {
		if (log.enabled) Log.d(TAG, "onCreateEngine");
		engine = new GlobeEngine();
		return engine;
	}
	
    /**
     * Determines whether this live wallpaper is in use.
     * @return true, if this is the current live wallpaper
     */
    public static boolean isCurrentWallpaper(Context ctx) {
        // Returns false when no live wallpaper is set, or when another component is the current
        // one.
        WallpaperManager wpm = WallpaperManager.getInstance(ctx);
        if (wpm != null) {
            WallpaperInfo info = wpm.getWallpaperInfo();
            if (null != info) {
                ComponentName cn = new ComponentName(ctx.getPackageName(), GlobeLiveWallpaper.class.getName());
                return cn.equals(info.getComponent());
            }
        }
        return false;
    }

	@Override
	public void onZoom(float zoomLevel, int effects) {
		// Forces a render with a zone reset only while an on-demand redraw is pending.
		if (null != engine && null != engine.ui)
			if (engine.ui.redrawPending)
				engine.ui.requestRender(true);
	}

	@Override
	public void onRefresh() { }

	class GlobeEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private long lastDrawMillis;
		private ResourcePrefs prefs;
        private WallpaperColors cachedColors;
        private boolean visible;
		/**
		 * lastMapKey starts at 0, and the surface sizes stay 0 until onSurfaceChanged runs.
		 */
		private int lastMapKey, surfaceWidth = 0, surfaceHeight = 0;
		private volatile LwpUi ui = null;
		private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (log.enabled) Log.d(TAG, "updateReceiver.onReceive, action=" + action);
				if (WallpaperHelper.INSTANCE.isUpdateAction(action)) {
					// Only the on-demand action sets redrawPending. The periodic and one-shot
					// actions clear it, and isTransparent returns this flag.
					ui.redrawPending = "com.garvatec.android.action.MAP_UPDATE_ON_DEMAND".equals(action);
					refresh(action);
				}
			}
		};
		/**
		 * Runs drawMap on the thread that created the engine, when the debounced message from
		 * onSharedPreferenceChanged arrives.
		 */
		private Handler prefHandler = new Handler(msg -> {
                if (log.enabled)
                    Log.d(TAG, "prefChangeHandler.handleMessage");
                drawMap();
                return false;
            });

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			if (log.enabled)
				Log.d(TAG, "onCommand, action=" + action);
			if (WallpaperHelper.INSTANCE.isUpdateAction(action))
				refresh(action);
			return null;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.O_MR1)
		public WallpaperColors onComputeColors() {
            // Computed once from the thumbnail drawable rather than from the rendered globe, then
            // reused.
            if (cachedColors == null)
                cachedColors = WallpaperColors.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.globe_lwp_thumbnail));
            return cachedColors;
		}

		@Override
		@SuppressLint("MissingPermission")
	    public void onCreate(SurfaceHolder surfaceHolder) {
			if (log.enabled) Log.d(TAG, "GlobeEngine.onCreate");
			super.onCreate(surfaceHolder);
			prefs = new ResourcePrefs(GlobeLiveWallpaper.this);
	        ui = new LwpUi(this);

			Intent iHome = new Intent(Intent.ACTION_MAIN);
			iHome.addCategory(Intent.CATEGORY_HOME);
			String defLauncher = iHome.resolveActivity(getPackageManager()).getPackageName();

			// Transitions are turned off for every engine when the default home app is on the
			// blacklist.
			for (String launcher : getResources().getStringArray(R.array.lwp_transition_blacklist))
				if (defLauncher.equals(launcher)) {
					transitionsEnabled = false;
					break;
				}
			for (String launcher : getResources().getStringArray(R.array.lwp_home_left_launchers))
				if (defLauncher.equals(launcher)) {
					// On these launchers the home page sits at offset 0 rather than in the middle.
					ui.homeOffset = 0f;
					break;
				}
			// Starting swipeScale at the home offset makes updateRotation place the globe at its
			// home position.
			ui.swipeScale = ui.homeOffset;
			ui.updateRotation();
			setEGLConfigChooser(true);
			setRenderer(ui.renderer);
			// With render-when-dirty, a frame is drawn only when requestRender is called.
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			updateLocation();
	        setTouchEventsEnabled(true);
		
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND");
			intentFilter.addAction("com.garvatec.android.action.MAP_UPDATE_PERIODIC");
			intentFilter.addAction("com.garvatec.android.action.MAP_UPDATE_ONE_SHOT");
			registerReceiver(updateReceiver, intentFilter);

            // Analytics are logged only for the real wallpaper, never the preview, and any failure
            // is only logged.
            if (!isPreview()) try {
                FirebaseAnalytics mAnalytics = FirebaseAnalytics.getInstance(GlobeLiveWallpaper.this);
                mAnalytics.logEvent("wallpaper_globe", null);
            } catch(Exception e) {
                if (log.enabled) Log.w(TAG, "analytics failed: " + e.getMessage());
            }

            prefs.registerOnSharedPreferenceChangeListener(this);
	    }

		@Override
		public void onDestroy() {
			if (log.enabled) Log.d(TAG, "GlobeEngine.onDestroy");

			// The alarm is cancelled before the receiver that handles its broadcast is
			// unregistered.
			clearSchedule();

		    unregisterReceiver(updateReceiver);
			prefs.unregisterOnSharedPreferenceChangeListener(this);

			if (null != ui)
				ui.close();
			ui = null;

			super.onDestroy();
		}

		@Override
	    public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int x, int y) {
			if (log.enabled) Log.v(TAG, "onOffsetsChanged, xOffset=" + xOffset + ", xOffsetStep=" + xStep + ", visibility=" + visible);

	    	// Offsets are ignored while hidden, in preview, when rotation is disabled, or before a
	    	// renderer or location exists.
	    	if (!visible || !ui.rotationEnabled || isPreview() || ui.renderer == null || ui.location == null)
	    		return;

	        ui.swipeScale = xOffset;
			// The page step is taken as positive. For example, five launcher pages give 0.25.
			ui.offsetStep = Math.abs(xStep);
		    // Vertical panning applies only when zoomed to 1.25 or more and the launcher reports
		    // vertical pages. For example, with orientation 1 and yOffset moving from 0.5 to 0.75,
		    // yBaseline changes by -45 degrees.
		    if (ui.renderer.scale >= 1.25f && yStep != 0.0 && yOffset != 0.0) {
				ui.renderer.yBaseline += ui.orientation * (ui.lastYOffset - yOffset) * 180f;
				ui.lastYOffset = yOffset;
				ui.checkIdle();
		    }
		    ui.updateRotation();
		}
	
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		    if (ui == null || ui.renderer == null)
		    	return;
			// Handled keys return early. Other keys, and the day, shadow and sunrise keys on
			// devices that are not high quality, fall through to the delayed full redraw.
			switch (key) {
				case "globe_accel":
				case "globe_gyro":
					ui.renderer.resetRotation();
					requestRender();
					return;
				case "globe_lwp_rotation":
				case "globe_lwp_ew":
				case "globe_auto_rotation":
					ui.swipeScale = ui.homeOffset;
					ui.updateRotation();
					return;
				case "globe_stars":
				case "globe_sun":
					ui.renderer.loadSky();
					ui.requestRender(false);
					return;
				case "globe_moon":
					ui.renderer.loadMoon();
					return;
				case "globe_atmo":
					ui.renderer.layerFilter.refreshLayers(false);
					ui.requestRender(false);
					return;
				case "globe_day":
				case "globe_shadow":
				case "globe_sun_riset":
					if (GlobeGraphics.isHighQualityDevice(getContext())) {
						ui.renderer.reloadSettings();
						ui.requestRender(false);
						return;
					}
					break;
				default:
					break;
			}
			// redraw the map after a short delay
			prefHandler.removeMessages(0);
			prefHandler.sendEmptyMessageDelayed(0, 1000);
	    }
	
		@Override
	    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (log.enabled) Log.d(TAG, "onSurfaceChanged, mapWidth=" + width + ", mapHeight=" + height);

	        // The sizes are stored first because LwpUi.getWidth and getHeight read them. The map
	        // layer is then rebuilt at a 2:1 ratio of the new width.
	        surfaceWidth = width;
	        surfaceHeight = height;
			super.onSurfaceChanged(holder, format, width, height);
	        ui.renderer.layerFilter = new MapRenderer(getContext(), prefs, 2, 7, width, width / 2, 9);
		    ui.reset();
		    ui.requestRender(false);
	    }

		@Override
	    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
			if (log.enabled) Log.d(TAG, "onSurfaceRedrawNeeded");

	        super.onSurfaceRedrawNeeded(holder);
	        ui.requestRender(false);
	    }
	
		@Override
	    public void onTouchEvent(MotionEvent event) {
	        super.onTouchEvent(event);
	        if (ui != null)
	        	ui.handleTouch(event);
	    }
	
		@Override
		public void onVisibilityChanged(boolean visible) {
			if (log.enabled) Log.d(TAG, "onVisibilityChanged, visibility=" + visible);
	        this.visible = visible;
			if (visible) {
				// Each time the wallpaper becomes visible, a new thread runs UpdateTask.
				new Thread(new UpdateTask()).start();
			} else {
				clearSchedule();
	            // When hidden, the alarm is cancelled and any pending on-demand redraw is dropped.
	            ui.onPause();
	            ui.redrawPending = false;
			}
		}

		private void clearSchedule() {
			if (log.enabled) Log.d(TAG, "clearSchedule");
			// Preview engines never set an alarm, so there is nothing to cancel.
			if (isPreview())
				return;
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				Intent intent = new Intent("com.garvatec.android.action.MAP_UPDATE_PERIODIC");
				// The same action and request code 0 as in setSchedule match that PendingIntent,
				// so this cancels it.
				alarmManager.cancel(PendingIntent.getBroadcast(GlobeLiveWallpaper.this, 0, intent, 0));
			}
		}

        private void drawMap() {
			if (log.enabled) Log.d(TAG, "drawMap");
			// Recorded so that setSchedule can time the next alarm from the last draw.
			lastDrawMillis = System.currentTimeMillis();
	        if (null != ui) {
				ui.refreshRenderer();
		        ui.requestRender(true);
	        }
        }

		private void setSchedule() {
			int interval = Integer.parseInt(prefs.getStringOrResource("interval", R.string.pref_interval_default));
			if (log.enabled) Log.d(TAG, "setSchedule " + interval);
			if (isPreview())
				return;

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("com.garvatec.android.action.MAP_UPDATE_PERIODIC");
			PendingIntent pIntent = PendingIntent.getBroadcast(GlobeLiveWallpaper.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Intervals of 15, 30 or 60 minutes use inexact repeating with the same period. Any
			// other interval keeps -1 and uses exact repeating.
			long intervalFuzz = -1;
			switch (interval) {
				case 15: intervalFuzz = 15 * 60 * 1000; break;
				case 30: intervalFuzz = 30 * 60 * 1000; break;
				case 60: intervalFuzz = 60 * 60 * 1000; break;
			}
			int intervalMillis = (int) (interval * 60 * 1000L);
			// This reduces to lastDrawMillis + intervalMillis. For example, with a 30-minute
			// interval and a draw 10 minutes ago, the first alarm comes in 20 minutes. If the last
			// draw is older than the interval, nextTime is already in the past.
			long nextTime = System.currentTimeMillis() + intervalMillis - (System.currentTimeMillis() - lastDrawMillis);
			if (alarmManager != null) {
				if (intervalFuzz == -1)
					alarmManager.setRepeating(AlarmManager.RTC, nextTime, intervalMillis, pIntent);
				else
					alarmManager.setInexactRepeating(AlarmManager.RTC, nextTime, intervalFuzz, pIntent);
			}
		}

	    private void updateLocation() {
			if (log.enabled) Log.d(TAG, "updateLocation");
			if (null != ui)
				ui.setLocation(null);
	    }

		public Context getContext() {
			return GlobeLiveWallpaper.this;
		}

	    private void refresh(String action) {
			if (log.enabled) Log.d(TAG, "refresh");
	
	        ui.reset();
			drawMap();
		}

	    private class UpdateTask implements Runnable {
			@Override
			public final void run() {
		        updateLocation();
		        // On the first run lastMapKey is 0, so any nonzero key causes a redraw. After
		        // that, the map is redrawn only when the preference flags change.
		        int curKey = GlobeGraphics.GlobeSpecs.buildFlags(GlobeLiveWallpaper.this, prefs);
		        if (curKey != lastMapKey) {
		            lastMapKey = curKey;
		            ui.loadOrientation();
		            // redrawPending is true only in preview, which makes the UI transparent and
		            // lets onZoom re-render.
		            ui.redrawPending = isPreview();
		            drawMap();
		        } else
		        	ui.orientation = (int) Math.signum(ui.renderer.getOrientation());
				// The catch covers ui or the engine's references becoming null while this thread
				// runs.
				try {
		            ui.onResume();
		            ui.updateRotation();
		            ui.requestRender(false);
					setSchedule();
					try {
						// A second render, with a zone reset, follows 750 ms after the first.
						Thread.sleep(750);
						ui.requestRender(true);
					} catch (InterruptedException e) { /* ignore */ }
				} catch (NullPointerException npe) { /* ignore */ }
			}
		}
	}

	private class LwpUi extends GlobeUI  {

		private float lastYOffset = 0.501f, swipeScale = 0.501f, offsetStep = 1f, homeOffset = 0.5f, baseRotation = 0f, baseRadius = 0;
		private boolean redrawPending = false, rotationEnabled = true;

		/**
		 * A weak reference, so the UI does not keep the engine alive.
		 */
		final WeakReference<GlobeEngine> engineRef;

		LwpUi(GlobeEngine engine) {
			super(GlobeLiveWallpaper.this);
			engineRef = new WeakReference<>(engine);
			// Lets the user zoom out to 0.8 scale, below the 1.25 threshold at which swipes change
			// longitude instead of spin.
			minZoom = 0.8f;
		}

		private void updateRotation() {
			if (renderer.scale < 1.25f) {
				// For example, scale 0.8 gives ux 1. With offsetStep 0.25 and swipeScale 0.25,
				// scalar is 0.5, so spin is 0.5. With one page (offsetStep 1), scalar is
				// swipeScale itself.
				float ux = 1f - (renderer.scale - minZoom) / (1.25f - minZoom); // 1 going out, 0 back in
				float scalar = offsetStep < 1f ? 2f * swipeScale : swipeScale;
				renderer.spin = (1f - scalar) * ux;
			} else {
				renderer.spin = 0f;
				float scrollSpan = offsetStep * 5f;
				// When orientation is 1 or -1 it appears squared, so its sign cancels. For
				// example, with offsetStep 0.25, scrollSpan is 1.25, and swipeScale 0.75 against
				// homeOffset 0.5 gives -72 degrees from baseRotation.
				renderer.xBaseline = baseRotation + orientation * (homeOffset - swipeScale) * orientation / scrollSpan * 360f;
			}
			requestRender(false);
		}
	
	    private void checkIdle() {
			// 20000000 ns is 20 ms since the last frame was drawn.
			if (System.nanoTime() - lastTouchNanos > 20000000L) // idle to redraw
				requestRender(true);
		}

		@Override
		public float getGlobeRadius() {
			// Computed the first time the result is nonzero, then cached. While the surface size
			// is still 0, it is recomputed on each call.
			if (baseRadius == 0.0f) {
				baseRadius = 0.433f * Math.min(getWidth(), getHeight());
				if (log.enabled) Log.v(TAG, "getBaseRadius = " + baseRadius);
			}
			return baseRadius;
		}
	
	    @Override
	    protected Context getActivityContext() {
			return GlobeLiveWallpaper.this;
		}

	    @Override
	    public boolean requestRender(boolean resetZones) {
			// The engine is asked to render when the base class accepts the request or a zone
			// reset is forced. Any exception, such as from a cleared reference, leaves the result
			// false.
			if (super.requestRender(resetZones) || resetZones)
				try {
					engineRef.get().requestRender();
					return true;
				} catch ( Exception e ) { /* ignore */ }
			return false;
		}

		@Override
		protected boolean isTransparent() {
			return redrawPending;
		}

		@Override
	    public int getHeight() { return engineRef.get().surfaceHeight; }

	    @Override
	    protected void onFrameDrawn() {
			lastTouchNanos = System.nanoTime();
			renderer.frameSemaphore.release();
		}

		@Override
	    public void onResume() {
			super.onResume();
			// nsEnabled is always turned off for the wallpaper.
			nsEnabled = false;
			if (!transitionsEnabled)
				rotationEnabled = false;
			else
				rotationEnabled = prefs.getBooleanOrResource("globe_lwp_rotation", R.bool.pref_globe_lwp_rotation_default);
			ewEnabled = prefs.getBooleanOrResource("globe_lwp_ew", R.bool.pref_globe_lwp_ew_default);
			zoomEnabled = prefs.getBooleanOrResource("globe_multitouch", R.bool.pref_globe_multitouch_default);
			setLocation(null);
		}
	
		@Override
		public void reset() {
	    	super.reset();
			setLocation(null);
		}
	
		@Override
	    public void setLocation(Location location) {
			super.setLocation(location);
			// xBaseline is read after the base class applies the location, so swipe offsets in
			// updateRotation are measured from it. The scale is restored from the zoom saved by
			// zoomBy, or 1.25 if none was saved.
			baseRotation = this.renderer.xBaseline;
			renderer.scale = prefs.getFloat("globe_lwp_zoom", 1.25f);
	    }
	
		@Override
		public int getWidth() {
			return engineRef.get().surfaceWidth;
		}
	
		@Override
		public void zoomBy(float delta) {
			super.zoomBy(delta);
			// Saves the zoom so that later setLocation calls restore it.
			prefs.putAny("globe_lwp_zoom", renderer.scale);
		}

		@Override
		public boolean handleTouch(MotionEvent event) {
			boolean interestingTouch = super.handleTouch(event);
	        // Below 1.25 zoom, spin depends on scale, so every touch recomputes it.
	        if (renderer.scale < 1.25f)
	    		updateRotation();
			return interestingTouch;
		}
	}
}
