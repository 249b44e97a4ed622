/*
 * Runs the globe as a full-screen, non-interactive Android daydream. onCreate builds the prefs, a
 * time-change bus and a DreamUi, and it must run first because onAttachedToWindow dereferences
 * dreamUi when it attaches a map layer and wraps the UI's renderer in a GLSurfaceView that draws
 * continuously. onDreamingStarted reads the refresh interval, registers for time changes and
 * resumes the UI. onDreamingStopped and onDetachedFromWindow pause it. Each time-change callback
 * redraws the map only once the interval has passed since the last refresh.
 */
package com.garvatec.android.license;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.service.dreams.DreamService;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.R;
import com.garvatec.android.globe.GlobeUI;
import com.garvatec.android.map.MapRenderer;
import com.garvatec.android.poly.TimeChangeBus;

import name.raltelio.common.BaseApp;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.spacetime.TimeChangeReceiver;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class GlobeDreamService extends DreamService implements TimeChangeReceiver.TimeChangeListener {

	private static final String TAG = "GlobeDreamService";
	private static final BaseApp.LogState log = BaseApp.logState;

    private ResourcePrefs prefs;
	private TimeChangeReceiver timeChangeBus;
	/**
	 * Volatile so that a thread other than the one that assigns these references sees the latest
	 * value.
	 */
	private volatile DreamUi dreamUi = null;
	private volatile GLSurfaceView glView = null;
	/**
	 * Starts at 0, so the first refreshIfStale call after the dream starts finds the map stale and
	 * refreshes it.
	 */
	private long lastUpdateMillis;
	/**
	 * Defaults to 30 minutes and is overwritten from the "interval" preference in
	 * onDreamingStarted.
	 */
	private int refreshIntervalMillis = 30 * 60 * 1000;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (log.enabled) Log.d(TAG, "onAttachedToWindow");
		int maxWidth = ClockHelper.getMaxEquirectWidth(this);
		// The layer is sized at maxWidth by maxWidth / 2, a 2:1 equirectangular map.
		dreamUi.renderer.layerFilter = new MapRenderer(this, prefs, 2, 7, maxWidth, maxWidth / 2, 1);
		glView = new GLSurfaceView(this);
		glView.setEGLConfigChooser(true);
		glView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		glView.setRenderer(dreamUi.renderer);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		setInteractive(false);
		setFullscreen(true);
		setContentView(glView);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (log.enabled) Log.d(TAG, "onCreate");

		prefs = new ResourcePrefs(this);
		timeChangeBus = new TimeChangeBus(this, 1);
        dreamUi = new DreamUi();
	    dreamUi.setLocation(null);
		dreamUi.loadOrientation();
	}

	@Override
	public void onDestroy() {
		if (log.enabled) Log.d(TAG, "onDestroy");
		if (dreamUi != null)
			dreamUi.close();
		dreamUi = null;
		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (log.enabled) Log.d(TAG, "onDetachedFromWindow");

		if (dreamUi != null)
			dreamUi.onPause();
	}

	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();

		if (log.enabled) Log.d(TAG, "onDreamingStarted");

	    // The preference holds minutes as a string, so "15" becomes 900000 ms. A non-numeric value
	    // makes Integer.parseInt throw NumberFormatException.
	    refreshIntervalMillis = Integer.parseInt(prefs.getStringOrResource("interval", R.string.pref_interval_default)) * 60 * 1000;
		timeChangeBus.register(this);

		if (dreamUi != null)
			dreamUi.onResume();

        // The listener is registered before this first refresh, so any later time change can also
        // trigger a refresh.
        refreshIfStale();
	}

	@Override
	public void onDreamingStopped() {
		super.onDreamingStopped();

		if (log.enabled) Log.d(TAG, "onDreamingStopped");

		if (dreamUi != null)
			dreamUi.onPause();
		timeChangeBus.unregister(this);
	}


	@Override
	public void onTimeChanged(String action, Bundle extra) {
		refreshIfStale();
	}

	private void refreshIfStale() {
		// Math.abs makes a clock moved backwards count as stale too. For example, with a 15-minute
		// interval (900000 ms) and a last update 20 minutes ago, the gap is 1200000 ms, so the map
		// is refreshed.
		if (dreamUi != null && Math.abs(lastUpdateMillis - ClockHelper.getNowMillis()) > refreshIntervalMillis) {
            lastUpdateMillis = System.currentTimeMillis();
            dreamUi.refreshRenderer();
        }
	}

	protected class DreamUi extends GlobeUI {

		DreamUi() {
			super(GlobeDreamService.this);
			if (log.enabled) Log.d(TAG, "DreamUI constructor");
		}

		@Override
		public boolean requestRender(boolean resetZones) {
			// A render counts as requested only once the GL view exists.
			return super.requestRender(resetZones) && glView != null;
		}

		@Override
		public float getGlobeRadius() {
			// This is 0.433 of the shorter side, so 1080x1920 gives 467.64. It is 0 before glView
			// is created, because the width and height then read 0.
			float baseRadius = Math.min(getWidth(), getHeight()) * 0.433f;
			if (log.enabled) Log.v(TAG, "getBaseRadius = " + baseRadius);
			return baseRadius;
		}

        @Override
        protected Context getActivityContext() {
			return GlobeDreamService.this;
		}

		@Override
		public int getHeight() {
			return glView != null ? glView.getHeight() : 0;
		}

		@Override
		public int getWidth() {
			return glView != null ? glView.getWidth() : 0;
		}

		@Override
		public void loadPreferences() {
			super.loadPreferences();
			// Auto-rotation is forced on whatever the preference says, and both spin limits are
			// set to degreesPerPixel.
			autoRotation = true;
			spinRestValue = spinStopThreshold = degreesPerPixel;
		}

		@Override
		protected void onFrameDrawn() {
			// Releases one permit of the renderer's frameSemaphore after every frame drawn.
			lastTouchNanos = System.nanoTime();
			if (renderer != null)
				renderer.frameSemaphore.release();
		}

		@Override
		public void onPause() {
			if (log.enabled) Log.d(TAG, "DreamUI.onPause");
			// The guard lets both onDetachedFromWindow and onDreamingStopped call this without
			// pausing twice.
			if (!paused) {
				if (null != glView)
					glView.onPause();
				super.onPause();
			}
		}

		@Override
		public void onResume() {
			if (log.enabled) Log.d(TAG, "DreamUI.onResume");
			if (paused) {
				paused = false;
				// The globe's z rotation is reset before the base class resumes, and the location
				// is then reapplied.
				renderer.zAngle = 0;
				super.onResume();
				setLocation(null);
			}
		}

		@Override
		protected boolean isTransparent() {
			return true;
		}
	}
}
