/*
 * Hosts an OpenGL globe that shows the user's saved clock places as markers and lets the user
 * zoom, tap markers, toggle map layers and tilt the view with motion sensors. The fragment owns
 * the layouts, buttons, layer menu and preferences, while the inner ForegroundUi drives the
 * GLSurfaceView renderer and receives time and clock broadcasts. A UiCreator builds ForegroundUi
 * on a background thread, then creates and attaches the GLSurfaceView on the UI thread. Preference
 * changes, size changes, touches and lifecycle callbacks are all routed into ForegroundUi, which
 * re-renders only when needed. Expensive texture reloads are deferred through a Handler.
 */
package com.garvatec.android.globe;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.PrefSyncService;
import com.garvatec.android.R;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.map.MapRenderer;
import com.garvatec.android.poly.ClockEntry;
import com.garvatec.android.poly.TimeChangeBus;
import com.garvatec.android.poly.UserDatabase;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import name.raltelio.common.BaseApp;
import name.raltelio.common.FeatureCheck;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.NamedPlace;
import name.raltelio.common.spacetime.MapUtility;
import name.raltelio.common.spacetime.TimeChangeReceiver.TimeChangeListener;
import name.raltelio.common.ui.BooleanListener;
import name.raltelio.common.ui.IntQuadListener;
import name.raltelio.common.ui.ResizeEvent;
import name.raltelio.common.ui.SizedRelativeLayout;
import name.raltelio.common.ui.ZoomControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobeFragment extends Fragment
	implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		BooleanListener,
		IntQuadListener,
		View.OnClickListener,
		View.OnTouchListener,
		PopupMenu.OnMenuItemClickListener
	{

	private static final String TAG = "GlobeFragment";
	private static final BaseApp.LogState	debugConfig = BaseApp.logState;
	/**
	 * Shared by every instance; held around each check-and-call of glView.onResume() so that
	 * onStart and the UiCreator's UI-thread step do not resume the surface at the same time.
	 */
	private static final ReentrantLock renderLock = new ReentrantLock();
	/**
	 * Wraps the renderer for the foreground globe. It reads the fragment's fields directly, such
	 * as activity, rootLayout, glView and the buttons, so those must already be set when UiCreator
	 * constructs it.
	 */
	public class ForegroundUi
		extends GlobeUI
		implements TimeChangeListener
	{
		/**
		 * Becomes true after the first frame is drawn; size-based zooming and the moon menu item
		 * stay off until then.
		 */
		boolean initialized = false;
		private Snackbar snackbar = null;
		private TimeChangeBus timeChangeBus;
		/**
		 * Runs on the UiCreator background thread, which is why the UI work in updateIcon is
		 * posted to the UI thread.
		 */
		ForegroundUi() {
			super(activity);
            if (debugConfig.enabled) Log.d(TAG, "ForegroundUI constructor");
            timeChangeBus = new TimeChangeBus(this, 65535);
            gestureDetector = new GestureDetector(getActivityContext(), new TapGestureListener());
            // A gyroscope overrides the Motorola exception, so a Motorola device with the gyro
            // enabled still gets the fastest sensor rate.
            if (!BaseApp.isNook && (gyroEnabled || !Build.MANUFACTURER.toLowerCase().startsWith("moto"))) {
                sensorDelay = SensorManager.SENSOR_DELAY_FASTEST;
            } else {
                // Nook and Motorola devices get the slower rate
                sensorDelay = SensorManager.SENSOR_DELAY_GAME;
            }
			// Restores the zoom last recorded by zoomBy, so a rebuilt UI keeps its previous scale.
			// Zero means no zoom was saved.
			if (savedZoom != 0) {
				renderer.scale = savedZoom;
			}
			updateIcon();
		}

		/**
		 * Picks one of three sensor-button icons. Below a scale of 1.125 it shows the disabled
		 * icon, the same threshold under which onSharedPreferenceChanged ignores the globe_accel
		 * toggle. Otherwise the icon reflects accelEnabled.
		 */
		private void updateIcon() {
			activity.runOnUiThread(() -> {
				if (renderer != null & renderer.scale < 1.125f) {
					sensorsButton.setImageResource(R.drawable.ic_360_white_off_24dp_disabled);
				} else {
					if (accelEnabled) {
						sensorsButton.setImageResource(R.drawable.ic_360_white_on_24dp);
					} else {
						sensorsButton.setImageResource(R.drawable.ic_360_white_off_24dp_enabled);
					}
				}
			});
		}

		// renders once more after a short delay
		private void scheduleRender() {
			// The Handler binds to the Looper of the calling thread, so this must be called from a
			// thread with a Looper. The render fires 100 ms later.
			new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					requestRender(false);
					return false;
				}
			}).sendEmptyMessageDelayed(0, 100);
		}

		private void dismissSnackbar() {
			if (snackbar != null) {
				snackbar.dismiss();
			}
		}

		private class TapGestureListener
			extends GlobeUI.GestureListener
		{
            @Override
            public boolean onDoubleTap(final MotionEvent ev) {
                // The globe is treated as a square of side 2 * touch radius centred in the window.
                // For example, with width 1080, height 1920 and radius 400, a tap at x=600 maps to
                // glX = 600 - (540 - 400) = 460.
                int windowX = getWidth() / 2;
                int windowY = getHeight() / 2;
                float globeSize = getTouchRadius();
                // convert back to texture coordinates
                float glX = ev.getX() - (windowX - globeSize);
                float glY = ev.getY() - (windowY - globeSize);
                Location touchLocation = MapUtility.globePixelToLocation(
                    (int) glX, (int) glY,
                    renderer.glZ,
					globeSize, renderer.getViewLocation()
				);
                // Zooming in divides by 0.67, so a zoom of 1.0 becomes about 1.49. The same factor
                // is used by the + button in onToggled.
                animateZoomTo(getZoom() / 0.67f);
                updateSunFromLocation(touchLocation);
                return super.onDoubleTap(ev);
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent ev) {
                if (debugConfig.enabled) Log.d(TAG, "onSingleTapUp() called for " + ev.getX() + ", " + ev.getY());
                // Markers faded to a scale of 0.01 or less count as hidden and can't be tapped. If
                // none are visible, the tap is left unhandled.
                ArrayList<GlobeMarker> liveMarkers = new ArrayList<>();
                for (GlobeMarker m : renderer.getMarkers()) {
                    if (m.scale > 0.01f) liveMarkers.add(m);
                }
                if (liveMarkers.isEmpty()) return false;
                // Y is shifted by the root layout's bottom padding before hit testing, because
                // that padding changes with the ad view and resize events.
                final PointF p = new PointF(ev.getX(), ev.getY() + rootLayout.getPaddingBottom());
                final SparseArray<GlobeMarker> hits = new SparseArray<>();
                for (GlobeMarker m : liveMarkers) {
                    Float z = m.hitTest(p.x, p.y);
                    if (z != null) {
                        // Depths are truncated to int keys. Two markers whose depths truncate to
                        // the same int keep only the one tested last.
                        hits.put(z.intValue(), m);
                    }
                }
                if (hits.size() > 0) {
                    // take the hit with the minimum Z
                    GlobeMarker best = hits.get(hits.keyAt(0));

                    renderer.selectMarker(best.getPlaceId());
                    ClockHelper.setSelectedId(activity, best.getPlaceId());
                    // The sun and view move only for markers whose distance exceeds this
                    // threshold. Closer markers are just selected.
                    if (best.getDistanceKm() > 4003.023193359375) {
                        updateSunFromLocation(best.place.getLocation());
                    }
                    return true;
                }
                return super.onSingleTapUp(ev);
            }
        }

        /**
         * Reconciles the renderer's markers with the clocks stored in the database. New user
         * places get a marker, existing ones fade back in, and markers whose clock is gone are
         * removed. It then repositions the fullscreen button.
         */
        private void loadLocationMarkers() {
			if (debugConfig.enabled) Log.d(TAG, "loadLocationMarkers");

			// Broadcasts are only subscribed while the fragment is started. release() is the
			// matching unregister.
			if (resumed) timeChangeBus.register(getActivityContext());

			// keep track of all pre-existing markers, so we can remove deleted entries.
			ArrayList<GlobeMarker> remainingMarkers = new ArrayList<>();
			for (GlobeMarker m : renderer.getMarkers()) {
				remainingMarkers.add(m);
			}
			Integer selectedId = ClockHelper.getSelectedId();
			int markerCount = 0;
			// Try-with-resources closes the cursor even if building a zone throws.
			try (Cursor cursor = UserDatabase.Companion.getInstance(activity).getAllClocks()) {
				while (cursor.moveToNext()) {
					ClockEntry entry = UserDatabase.Companion.createZone(activity, cursor, null);
					Integer placeId = entry != null ? entry.getClockId() : null;
					// Rows that produce no entry or no id, or that are not user places, get no
					// marker and are not counted.
					if (placeId == null || !entry.isUserPlace()) continue;
					GlobeMarker m = renderer.getMarker(placeId);
					if (m == null) {
						addMarker(entry);
					} else {
						// What is left in remainingMarkers after the loop are the markers with no
						// matching row, and those are removed below.
						remainingMarkers.remove(m);
						m.fadeIn(250);
					}
					// The marker is looked up again here because addMarker may have just created
					// it.
					if (placeId.equals(selectedId)) {
						updateSunFromLocation(renderer.getMarker(placeId).place.getLocation());
					}
					markerCount++;
				}
			}
			// remove any that no longer exist
			for (GlobeMarker m : remainingMarkers) {
				renderer.removeMarker(m.getPlaceId());
			}

			// relocate the fullscreen icon button, we key it off of the number of markers
			RelativeLayout.LayoutParams fullscreenButtonLp = (RelativeLayout.LayoutParams)
					fullscreenButton.getLayoutParams();
			// In pane mode 1, with at most one marker or layout type 8, the button sits at the top
			// end below the layers button. Otherwise it goes to the top start. Each branch removes
			// the other branch's rules first, so the two placements never mix.
			if (GlobeActivity.getPaneMode() == 1 &&
				(markerCount <= 1 || GlobeActivity.getLayoutType() == 8)) {
				fullscreenButtonLp.removeRule(RelativeLayout.ALIGN_PARENT_START);
				fullscreenButtonLp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
				fullscreenButtonLp.addRule(RelativeLayout.ALIGN_PARENT_END);
				fullscreenButtonLp.addRule(RelativeLayout.BELOW, R.id.layers);
			} else {
				fullscreenButtonLp.removeRule(RelativeLayout.BELOW);
				fullscreenButtonLp.removeRule(RelativeLayout.ALIGN_PARENT_END);
				fullscreenButtonLp.addRule(RelativeLayout.ALIGN_PARENT_START);
				fullscreenButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			fullscreenButton.setLayoutParams(fullscreenButtonLp);
			fullscreenButton.setVisibility(View.VISIBLE);
		}

		private void release() {
			if (debugConfig.enabled) Log.d(TAG, "ForegroundUI.onDestroy");
			timeChangeBus.unregister(getActivityContext());
		}

		@Override
        protected Context getActivityContext() {
            return getActivity();
        }
        /**
         * Auto-rotation needs continuous frames. Otherwise frames are drawn only on requestRender,
         * which keeps idle rendering down.
         */
        private void updateRenderMode() {
			if (glView != null) {
				if (!autoRotation) {
					glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				} else {
					glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				}
			}
		}

		/**
		 * Markers are reloaded before the base refresh so that the refresh sees the current marker
		 * set.
		 */
		@Override
		public void refreshRenderer() {
            loadLocationMarkers();
			super.refreshRenderer();
		}

		@Override
		protected void onFrameDrawn() {
			GlobeUI.lastTouchNanos = System.nanoTime();
			if (foregroundUi != null && foregroundUi.renderer != null) {
				foregroundUi.renderer.frameSemaphore.release();
			}
			initialized = true;
		}

		@Override
        public void onPause() {
            if (debugConfig.enabled) Log.d(TAG, "ForegroundUI.onPause");
			// Saves the view centre into the static lastLocation. onResume restores it through
			// setLocation(null).
			lastLocation = renderer.getViewLocation();
            super.onPause();
        }

        @Override
        public void onResume() {
            if (debugConfig.enabled) Log.d(TAG, "ForegroundUI.onResume");
            // Order matters here. The tilt is cleared and the saved centre restored before markers
            // load, because loading may move the sun to the selected marker. The base onResume
            // runs next. A first render is requested only once the map layers have a height, and
            // scheduleRender adds a follow-up render 100 ms later.
            paused = false;
			renderer.zAngle = 0f;
			setLocation(null);
			loadLocationMarkers();
            super.onResume();
            if (layers != null) requestRender(layers.mapHeight > 0);
            updateRenderMode();
            scheduleRender();
			updateIcon();
        }

		@Override
		public int getHeight() {
			if (rootLayout == null) return 0;
			return rootLayout.getHeight();
		}

		@Override
		public int getWidth() {
			if (rootLayout == null) return 0;
			return rootLayout.getWidth();
		}

		@Override
		public float getGlobeRadius() {
			if (glView == null) return 0;
			// Radius is 0.433 of the view's shorter side. For example, a 1080x1920 view gives
			// 467.64 px. It returns 0 until glView exists.
			float globeSize = Math.min(glView.getWidth(), glView.getHeight()) * 0.433f;
			if (debugConfig.enabled) Log.v(TAG, "getBaseRadius = " + globeSize);
			return globeSize;
		}

		@Override
		public void zoomBy(float scale) {
			super.zoomBy(scale);
			// Records the resulting scale so a ForegroundUi rebuilt later starts at the same zoom.
			savedZoom = renderer.scale;
		}

		/**
		 * Fades every marker out. It is called with 0 ms when the system UI is hidden.
		 */
		private void animateMarkersIn(final long animationDuration) {
            for (GlobeMarker m : renderer.getMarkers()) {
                m.fadeOut(animationDuration);
            }
        }

		/**
		 * Fades every marker back in. It is called with 0 ms when the view returns from full size.
		 */
		private void animateMarkersOut(final long animationDuration) {
            for (GlobeMarker m : renderer.getMarkers()) {
                m.fadeIn(animationDuration);
            }
        }

		/**
		 * Submit the refresh request to the rendering pipeline.
		 *
		 * @return true if we dispatched a render request to the view
		 */
		@Override
		public boolean requestRender(boolean force) {
			// Returns true only when the base class accepted the request and the view is in
			// when-dirty mode. While auto-rotating it returns false even if the base class
			// accepted.
			if (super.requestRender(force)) {
				if (glView != null && !autoRotation) {
					// when auto-rotating, the view renders continuously instead
					glView.requestRender();
					return true;
				}
			}
			return false;
		}

		@Override
		public void setLocation(Location pos) {
			// A null position falls back to the center saved in onPause().
			super.setLocation(pos != null ? pos : lastLocation);
		}

		@Override
		protected void updateSensorState() {
			super.updateSensorState();
			updateZoomControls();
			updateIcon();
		}

		/**
		 * The switch is on the action string, so an action not listed here is ignored.
		 */
		@Override
		public void onTimeChanged(String intentType, Bundle extras) {
			if (debugConfig.enabled) Log.d(TAG, "ForegroundUI: onTimeChanged() called with: action = [" + intentType + "]");
			switch (intentType) {
				case "selection_changed":
					selectionChanged: {
						int selectedId = extras.getInt("selected_id", -1);
						// A missing selected_id defaults to -1, and the labeled break then skips
						// the rest of the case.
						if (selectedId <= -1) break selectionChanged;
						GlobeMarker marker = renderer.getMarker(selectedId);
						if (marker != null) {
							// An already selected marker is left alone, so the sun doesn't move
							// again for a repeat notice. An id with no marker clears the
							// selection.
							if (!marker.isSelected()) {
								renderer.selectMarker(selectedId);
								updateSunFromLocation(marker.place.getLocation());
							}
						} else {
							renderer.selectMarker(null);
						}
					}
					break;
				case "selection_confirmed":
					userSelected: {
						// when edits confirmed, relocate the globe
						int selectedId = extras.getInt("selected_id", -1);
						if (selectedId <= -1) break userSelected;
						GlobeMarker marker = renderer.getMarker(selectedId);
						if (marker != null) {
							updateSunFromLocation(marker.place.getLocation());
						}
					}
					break;
				case "app.terratime.action.CLOCK_CHANGED":
					// The old marker is removed at once on this thread, while the clock is read
					// again from the database on a new thread and added back as a fresh marker
					// built from the updated entry.
					int luid = extras.getInt("clock_luid", -1);
					if (luid <= -1) break;
					new Thread(new Runnable() {
						@Override
                        public synchronized void run() {
							ClockEntry entry = UserDatabase.Companion.getInstance(activity).getClock(
							        activity, luid
                            );
                            if (entry != null) {
                                addMarker(entry);
                            }
                        }
                    }).start();
					renderer.removeMarker(luid);
					break;
				case "app.terratime.action.CLOCK_DELETED":
					// Here the missing-id default is -3 and only values of -3 or less are skipped.
					// An id of -1 or -2 still reaches removeMarker.
					int _luid = extras.getInt("clock_luid", -3);
					if (_luid <= -3) break;
					renderer.removeMarker(_luid);
					break;
				case Intent.ACTION_TIME_TICK:
				case Intent.ACTION_TIME_CHANGED:
					// Labels are rebuilt so the info label shows the new time. refreshUi(false)
					// reloads markers only if the update interval has passed.
					for (GlobeMarker m : renderer.getMarkers()) {
						m.updateLabel();// to show updated times in info label
					}
					refreshUi(false);
					break;
			}
		}

		private void addMarker(ClockEntry entry) {
			GlobeMarker m = new GlobeMarker(entry);
			renderer.addMarker(m);
		}

		@Override
		protected boolean isTransparent() {
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		// A button faded to near-zero alpha is treated as hidden and ignores clicks.
		if (v.getAlpha() < 0.01f) {
			return;
		}
		if (v == fullscreenButton) {
            if (foregroundUi != null) foregroundUi.scheduleRender();
            activity.hideSystemUI();
		} else if (v == sensorsButton) {
            if (foregroundUi != null) {
                // Only the preference is flipped here. The icon and orientation change later, in
                // onSharedPreferenceChanged, and only at a scale of at least 1.125.
                prefs.putAny("globe_accel", !foregroundUi.accelEnabled);
            }
        } else if (v == layersButton) {
			// Each checkbox is set from a layer flag bit before the menu is shown. The labels item
			// can only be checked and enabled while the markers bit is set.
			if (layers.hasLayer(512)) {
				markersItem.setChecked(true);
				labelsItem.setChecked(layers.hasLayer(1024));
				labelsItem.setEnabled(true);
			} else {
				markersItem.setChecked(false);
				labelsItem.setChecked(false);
				labelsItem.setEnabled(false);
			}
			cloudsItem.setChecked(layers.hasLayer(8));
			moonItem.setChecked(isMoonEnabled());
			atmosphereItem.setChecked(layers.hasLayer(128));
			starsItem.setChecked(isStarsEnabled());
			// The sea item is checked when bit 2 is absent, so this layer's flag has the opposite
			// sense to the others.
			seaItem.setChecked(!layers.hasLayer(2));
			iceItem.setChecked(layers.hasLayer(4));
			nightItem.setChecked(layers.hasLayer(16));
			if (layers.hasLayer(64)) {
				dayItem.setChecked(true);
			} else {
				dayItem.setChecked(false);
				sunItem.setChecked(false);
			}
			sunriseItem.setChecked(layers.hasLayer(256));
			sunItem.setChecked(isSunEnabled());
			cityLightsItem.setChecked(layers.hasLayer(32));
			// night and day can't both be off
			if (!nightItem.isChecked()) {
				dayItem.setChecked(true);
				dayItem.setEnabled(false);
				sunItem.setEnabled(true);
				cityLightsItem.setChecked(false);
				cityLightsItem.setEnabled(false);
				sunriseItem.setEnabled(false);
				sunriseItem.setChecked(false);
			} else if (!dayItem.isChecked()) {
				nightItem.setChecked(true);
				nightItem.setEnabled(false);
				cityLightsItem.setEnabled(true);
				sunItem.setChecked(false);
				sunItem.setEnabled(false);
				sunriseItem.setEnabled(false);
				sunriseItem.setChecked(false);
			} else {
				nightItem.setEnabled(true);
				dayItem.setEnabled(true);
				cityLightsItem.setEnabled(true);
				sunItem.setEnabled(true);
				sunriseItem.setEnabled(true);
			}
			layersMenu.show();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (debugConfig.enabled) Log.d(TAG, "onAttach");
		activity = (GlobeActivity) context;
		prefs = new ResourcePrefs(context);
		resources = getResources();
		displayMetrics = resources.getDisplayMetrics();
		watchFaceSync = new PrefSyncService.SyncClient(context);
		watchFaceSync.filter = new ClockHelper.CombinedPrefSyncFilter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (debugConfig.enabled) Log.d(TAG, "onActivityCreated");
		// The sensors button stays visible and clickable only when this expression is true.
		// Otherwise it is removed from the layout.
		hasSensors =
				FeatureCheck.hasFeature(activity, "android.hardware.sensor.accelerometer") ||
				!FeatureCheck.hasFeature(activity, "android.hardware.sensor.compass");
		if (!hasSensors) {
			sensorsButton.setVisibility(View.GONE);
		} else {
			sensorsButton.setOnClickListener(this);
		}
		// Building the UI off the main thread keeps renderer construction out of the UI thread. No
		// UiCreator is started for an activity that is finishing.
		if (!activity.isFinishing()) {
			uiCreator = new UiCreator();
			new Thread(uiCreator).start();
		}
		// In layout mode 9 the zoom control stays on screen instead of hiding itself.
		if (GlobeActivity.layoutMode == 9) {
			zoomControl.show();
			zoomControl.setAutoDismiss(false);
		}

		// The menu items are looked up once and kept in fields so that onClick can sync their
		// state before each show().
		layersMenu = new PopupMenu(activity, layersButton);
		layersMenu.inflate(R.menu.menu_globe_layers);
		layersMenu.setOnMenuItemClickListener(this);

		Menu mainMenu = layersMenu.getMenu();
		markersItem = mainMenu.findItem(R.id.menu_markers);
		labelsItem = mainMenu.findItem(R.id.menu_labels);
		seaItem = mainMenu.findItem(R.id.menu_sea);
		iceItem = mainMenu.findItem(R.id.menu_ice);
		nightItem = mainMenu.findItem(R.id.menu_night);
		cityLightsItem = mainMenu.findItem(R.id.menu_citylights);
		dayItem = mainMenu.findItem(R.id.menu_day);
		sunItem = mainMenu.findItem(R.id.menu_sun);
		sunriseItem = mainMenu.findItem(R.id.menu_sun_riset);
		cloudsItem = mainMenu.findItem(R.id.menu_clouds);
		moonItem = mainMenu.findItem(R.id.menu_moon);
		atmosphereItem = mainMenu.findItem(R.id.menu_atmo);
		starsItem = mainMenu.findItem(R.id.menu_stars);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debugConfig.enabled) Log.d(TAG, "onCreate");
		// A retained instance survives configuration changes, so foregroundUi, layers and the
		// timing fields carry over to the new activity.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (debugConfig.enabled) Log.d(TAG, "onCreateView");

		rootLayout = (SizedRelativeLayout) inflater.inflate(
				R.layout.globe_fragment, container, false);
		rootLayout.setSizeChangeListener(this);
		rootLayout.setOnTouchListener(this);
		// In pane mode 0 a visible ad view's height becomes the bottom padding, so the globe and
		// tap hit tests stay clear of it. onEvent(ResizeEvent) keeps this padding up to date.
		if (GlobeActivity.getPaneMode() == 0) {
			View adView = activity.findViewById(resources.getIdentifier(
					"ad_view", "id", activity.getPackageName()));
			if (adView != null && adView.getVisibility() == View.VISIBLE) {
				rootLayout.setPadding(0, rootLayout.getPaddingTop(), 0, adView.getHeight());
			}
		}

		zoomControl = rootLayout.findViewById(R.id.zoom_controls);
		zoomControl.setZoomListener(this);

		fullscreenButton = rootLayout.findViewById(R.id.fullscreen);
		if (BaseApp.isNook) fullscreenButton.setVisibility(View.GONE);
		else fullscreenButton.setOnClickListener(this);
		layersButton = rootLayout.findViewById(R.id.layers);
		layersButton.setOnClickListener(this);
		sensorsButton = rootLayout.findViewById(R.id.sensors);

		// Registered here and unregistered in onDestroyView, so resize events arrive only while a
		// view exists.
		EventBus.getDefault().register(this);
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		if (debugConfig.enabled) Log.d(TAG, "onDestroy");
		if (foregroundUi != null) {
			foregroundUi.release();
			foregroundUi = null;
		}
		if (uiCreator != null) {
			uiCreator.cancel();
		}
		lastUpdateTime = 0;

		if (foregroundUi != null) foregroundUi.close();
		foregroundUi = null;
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (debugConfig.enabled) Log.d(TAG, "onDestroyView");
		// Detaching and nulling glView lets the next UiCreator run create a new surface for the
		// new view hierarchy, while the retained ForegroundUi is reused.
		if (globeContainer != null && glView != null) {
			globeContainer.removeView(glView);
			glView = null;
		}
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	@SuppressWarnings("unused") // called from EventBus
	public void onEvent(ResizeEvent evt) {
		if (debugConfig.enabled) Log.d(TAG, "onEvent() called with: ResizeEvent = [" + evt + "]");
		if (GlobeActivity.getPaneMode() == 0
				&& rootLayout != null
				&& evt.getHeight() != rootLayout.getPaddingBottom()) {
			rootLayout.setPadding(0, rootLayout.getPaddingTop(), 0, evt.getHeight());
		}
		if (foregroundUi != null) {
			foregroundUi.requestRender(false);
		}
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		// The popup does not toggle items by itself, so the new value is the inverse of the
		// current state. The item is re-read from the layer flags the next time onClick opens the
		// menu.
		final boolean checked = !item.isChecked();
		switch (item.getItemId()) {
			case R.id.menu_markers:
                applyPrefChange("globe_markers", checked);
				return true;
			case R.id.menu_labels:
                applyPrefChange("globe_labels", checked);
				return true;
			case R.id.menu_sea:
                applyPrefChange("globe_sea", checked);
				return true;
			case R.id.menu_ice:
                applyPrefChange("globe_ice", checked);
				return true;
			case R.id.menu_night:
                applyPrefChange("globe_shadow", checked);
				return true;
			case R.id.menu_citylights:
                applyPrefChange("globe_citylights", checked);
				return true;
			case R.id.menu_day:
                applyPrefChange("globe_day", checked);
				return true;
			case R.id.menu_sun:
                applyPrefChange("globe_sun", checked);
				return true;
			case R.id.menu_sun_riset:
                applyPrefChange("globe_sun_riset", checked);
				return true;
			case R.id.menu_clouds:
                applyPrefChange("globe_clouds", checked);
				return true;
			case R.id.menu_moon:
                applyPrefChange("globe_moon", checked);
				return true;
			case R.id.menu_atmo:
                applyPrefChange("globe_atmo", checked);
				return true;
			case R.id.menu_stars:
                applyPrefChange("globe_stars", checked);
				return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		if (debugConfig.enabled) Log.d(TAG, "onPause");
		if (foregroundUi != null) foregroundUi.onPause();
		// Preference changes made while paused are not handled live. onStart recomputes the layers
		// and refreshes if the flags changed.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		if (debugConfig.enabled) Log.d(TAG, "onResume");
		super.onResume();
		// ForegroundUi is resumed only when its paused flag is set, which avoids resuming it
		// twice.
		if (foregroundUi != null && foregroundUi.paused) {
			foregroundUi.onResume();
		}
		activity.selectMode(R.string.globe);
		// Stores 0 as the last activity, marking the globe as the most recent screen.
		prefs.edit().putInt("last_activity", 0).apply();
        prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only globe_ keys are relevant. Nothing happens until the UI and its renderer exist and
        // the UI is running.
        if (!key.startsWith("globe_")) return;
		if (debugConfig.enabled) Log.d(TAG, "onSharedPreferenceChanged, key = [" + key + "]");
		if (foregroundUi == null ||
			foregroundUi.renderer == null ||
			foregroundUi.paused) {
			return;
		}
		switch (key) {
			case "globe_accel":
				// Below a scale of 1.125 the toggle is ignored, the same threshold that shows the
				// disabled icon. When sensors turn off, the tilt animates back to 0 instead of
				// jumping.
				if (foregroundUi != null
						&& foregroundUi.renderer != null
						&& foregroundUi.renderer.scale >= 1.125f) {
					foregroundUi.accelEnabled = sharedPreferences.getBoolean(key, foregroundUi.accelEnabled);
					foregroundUi.updateIcon();
					if (foregroundUi.accelEnabled) {
						foregroundUi.startOrientation();
					} else {
						foregroundUi.stopOrientation();
						ObjectAnimator oa = ObjectAnimator.ofFloat(
								foregroundUi.renderer, "zAngle",
								foregroundUi.renderer.zAngle, 0f);
						oa.setInterpolator(foregroundUi.accelerateInterpolator);
						oa.start();
					}
					// The orientation lock is re-evaluated after each sensor toggle.
					activity.lockOrientation(this);
				}
				return;
			case "globe_atmo":
				foregroundUi.renderer.layerFilter.refreshLayers(false);
				foregroundUi.requestRender(false);
				return;
			case "globe_moon":
				foregroundUi.renderer.loadMoon();
				activity.invalidateOptionsMenu();
				return;
			case "globe_stars":
			case "globe_sun":
				foregroundUi.renderer.loadSky();
				foregroundUi.requestRender(false);
				return;
			case "globe_day":
			case "globe_shadow":
			case "globe_sun_riset":
				// Day, shadow and sunrise changes are applied at once only on high-quality
				// devices. Otherwise they fall through to the delayed refresh.
				if (GlobeGraphics.isHighQualityDevice(activity)) {
					foregroundUi.renderer.reloadSettings();
					foregroundUi.requestRender(false);
					return;
				}
				break;
			default:
				break;
		}
		// texture reloads are slow, so they are delayed
		prefHandler.removeMessages(0);
		prefHandler.sendEmptyMessageDelayed(0, prefChangeDelay);
    }

	@Override
	public void onStart() {
		super.onStart();
		if (debugConfig.enabled) Log.d(TAG, "onStart");
		// The preference is in minutes. For example, "30" becomes 30 * 60 * 1000 = 1,800,000 ms.
		updateInterval = Integer.parseInt(prefs.getStringOrResource(
				"interval",
				R.string.pref_interval_default)) * 60 * 1000;
		NamedPlace deviceLocation = DeviceLocation.getInstance(activity);
		renderLock.lock();
		try {
			// Resumes the surface only if it has already been built. Otherwise UiCreator resumes
			// it once it is created, because resumed is set just below.
			if (glView != null && foregroundUi != null && foregroundUi.renderer != null) {
				glView.onResume();
			}
		} finally {
			renderLock.unlock();
		}
		resumed = true;
		// see if we really need to redraw here
		boolean changed = true;
		long now = ClockHelper.getNowMillis();
		// The first start creates the layer renderer. Later starts re-read the layers and compare
		// them with the state saved in onStop.
		if (layers == null) {
			int equirectWidth = ClockHelper.getMaxEquirectWidth(activity);
			layers = new MapRenderer(activity, prefs,
					2,
					7,
					equirectWidth, equirectWidth / 2,
					1);
		} else {
			layers.refreshLayers(true);
			// The time state is kept only if the layer flags match, less than two update intervals
			// have passed and the device location is unchanged. For example, with a 30-minute
			// interval, a restart after 50 minutes at the same place keeps it.
			if (savedLayers == layers.getLayerFlags() &&
				Math.abs(now - lastUpdateTime) <= updateInterval * 2 &&
				(deviceLocation.isSameLocation(lastStopLocation))) {
				changed = false;
			}
		}
		// clearTimeState resets the view only when lastUpdateTime was already set. Stamping now
		// afterwards starts a new interval.
		if (changed) {
			clearTimeState();
			lastUpdateTime = now;
		}

		if (foregroundUi != null) {
			foregroundUi.loadOrientation();
		}

		// Watch-face sync runs only while started, when the preference or its resource default
		// allows it. onStop stops it.
		if (prefs.getBoolean(
				"watch_face_sync",
				getResources().getBoolean(R.bool.pref_watch_face_sync_default))) {
			watchFaceSync.start();
		}
	}

	@Override
	public void onStop() {
		if (debugConfig.enabled) Log.d(TAG, "onStop");
		watchFaceSync.stop();
		if (layers != null) {
			// Saves the layer flags and device location that onStart compares against.
			savedLayers = layers.getLayerFlags();
		}
		lastStopLocation = DeviceLocation.getInstance(activity).getLocation();
		activity.onRefresh();
		if (foregroundUi != null) {
			if (foregroundUi.renderer != null) {
				// Sensors and view reset happen only if the renderer exists, since both act on it.
				foregroundUi.stopOrientation();
				foregroundUi.resetView();
			}
		}

		// Pausing the surface, together with setPreserveEGLContextOnPause, lets onStart resume it
		// without rebuilding the GL context.
		if (glView != null) glView.onPause();
		resumed = false;
		super.onStop();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
        // Lifting a finger refreshes the zoom buttons to the new scale and shows the control
        // again.
        if (event.getAction() == MotionEvent.ACTION_UP) {
			updateZoomControls();
			zoomControl.show();
        }
        if (foregroundUi != null) {
            return foregroundUi.handleTouch(event);
        }
        return false;
    }

	/**
	 * Resumes the UI if it is paused, then forces a render.
	 */
	private void refreshRendering() {
		if (foregroundUi == null) return;

		if (foregroundUi.paused) foregroundUi.onResume();
		foregroundUi.requestRender(true);
	}

	/**
	 * Sets the renderer's view angle from the space the globe has to clear
	 * beside or above it.
	 */
	private void updateViewAngle() {
		// It waits until the GL view and root layout have real sizes, because a root under 100 px
		// gives no usable angle.
		if (glView == null || glView.getHeight() == 0) return;
        if (rootLayout == null || rootLayout.getHeight() < 100) return;
        if (foregroundUi == null) return;
        View layoutContainer = activity.findViewById(R.id.legacy_content);
        float remainingPixels;
        if (GlobeActivity.getPaneMode() == 1) {
            remainingPixels = rootLayout.getWidth() - glView.getWidth();
        } else {
            // In pane mode 1 the free space is the root width left beside the GL view. Otherwise
            // it is the negated top of the content container.
            remainingPixels = - layoutContainer.getTop();
        }
        // Free space is divided by the globe diameter and turned into an angle with atan2 against
        // 4. For example, 200 px free and a radius of 250 give 0.4, and atan2(0.4, 4) is about
        // 0.0997.
        float zoom = remainingPixels / (foregroundUi.getGlobeRadius() * 2);
		final double pixelsToZ = 4;
		float zoomDuration = (float) Math.atan2(zoom, pixelsToZ);
		foregroundUi.renderer.yOffset_Scale = zoomDuration;
		foregroundUi.requestRender(false);
	}

	/**
	 * Built on a background thread and finished on the UI thread. It also listens for the first
	 * layout of the GL view.
	 */
	private class UiCreator implements Runnable, ViewTreeObserver.OnGlobalLayoutListener {
		Thread creatorThread = null;
		UiCreator() {
			if (debugConfig.enabled) Log.d(TAG, "UICreator constructor");
		}

		public void cancel() {
			if (creatorThread != null && creatorThread.isAlive()) {
				creatorThread.interrupt();
			}
		}

		@Override
		public void onGlobalLayout() {
			if (glView != null) {
				glView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				updateViewAngle();
			}
		}

		@Override
		public void run() {
			if (debugConfig.enabled) Log.d(TAG, "UICreator.run");
			if (foregroundUi == null) {
				// An existing ForegroundUi, such as one kept by the retained fragment, is reused
				// rather than rebuilt.
				foregroundUi = new ForegroundUi();
				foregroundUi.renderer.layerFilter = layers;
				foregroundUi.zoomDuration = zoomControl.getZoomSpeed();
			}
			// Thread.interrupted() also clears the interrupt flag. An interrupted or finishing run
			// skips view creation.
			if (!Thread.interrupted() && !activity.isFinishing()) {
				if (debugConfig.enabled) Log.d(TAG, "UICreator completed");
				activity.runOnUiThread(() -> {
					// Checked again on the UI thread, because the activity may have finished or
					// another run may have created a view while this was queued.
					if (glView == null && foregroundUi != null && activity != null && !activity.isFinishing()) {
						if (debugConfig.enabled) Log.d(TAG, "createViews doing its work");
						glView = new GLSurfaceView(getActivity());
						glView.setEGLConfigChooser(true);
						glView.setOnTouchListener(GlobeFragment.this);
						glView.setRenderer(foregroundUi.renderer);
						// Keeping the EGL context through pauses avoids reloading textures when
						// onStop and onStart cycle the surface.
						glView.setPreserveEGLContextOnPause(true);
						glView.getViewTreeObserver().addOnGlobalLayoutListener(UiCreator.this);
						glView.setLayoutParams(new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT
						));
						globeContainer = activity.findViewById(R.id.globe_container);
						// Inserted at index 0 so the surface sits behind the buttons in the
						// container.
						globeContainer.addView(glView, 0);
					}
					renderLock.lock();
					try {
						// The surface is resumed here only if onStart already ran. Otherwise
						// onStart resumes it.
						if (resumed && glView != null) {
							glView.onResume();
						}
					} finally {
						renderLock.unlock();
					}
					// onStart has made the layers by now; the UI may have been built before it.
					foregroundUi.renderer.layerFilter = layers;
					refreshRendering();
					updateZoomControls();
					foregroundUi.requestRender(true);
				});
			}
			// Cleared on every path, so onDestroy has nothing to cancel after completion.
			uiCreator = null;
		}
	}

	/**
	 * Called from onMenuItemClick()
	 */
	private void applyPrefChange(final String pref, boolean checked) {
        // A delay of 0 makes slow refreshes triggered from the menu run on the next message. The
        // handler restores 1000 ms afterwards.
        prefChangeDelay = 0;
		prefs.putAny(pref, checked);
		if (foregroundUi != null &&
				foregroundUi.renderer != null &&
				!foregroundUi.paused) {
			switch (pref) {
				case "globe_markers":
				case "globe_labels":
				case "globe_atmo":
					foregroundUi.renderer.layerFilter.refreshLayers(false);
					foregroundUi.requestRender(false);
					break;
				case "globe_moon":
					foregroundUi.renderer.loadMoon();
					activity.invalidateOptionsMenu();
					break;
				case "globe_stars":
				case "globe_sun":
					foregroundUi.renderer.loadSky();
					foregroundUi.requestRender(false);
					break;
				case "globe_day":
				case "globe_shadow":
				case "globe_sun_riset":
					// On devices that are not high quality, the missing break lets these keys fall
					// into the delayed refresh in default.
					if (GlobeGraphics.isHighQualityDevice(activity)) {
						foregroundUi.renderer.reloadSettings();
						foregroundUi.requestRender(false);
						break;
					}
				default:
					// texture reloads are slow, so they are delayed
					prefHandler.removeMessages(0);
					prefHandler.sendEmptyMessageDelayed(0, prefChangeDelay);
			}
		}

		// Flags the activity so the globe widget is updated after any layer change, whether or not
		// the UI is running.
		activity.needsGlobeWidgetUpdate = true;
	}

	private boolean isMoonEnabled() {
        return prefs.getBooleanOrResource("globe_moon", R.bool.pref_globe_moon_default);
    }

	private boolean isStarsEnabled() {
		return prefs.getBooleanOrResource("globe_stars", R.bool.pref_globe_stars_default);
    }

	private boolean isSunEnabled() {
		return prefs.getBooleanOrResource("globe_sun", R.bool.pref_globe_sun_default);
    }

	private void updateMoonItemEnabled() {
		if (foregroundUi == null ||
				foregroundUi.renderer == null ||
				moonItem == null) return;
		// The moon item is enabled only after the first frame has been drawn and at a scale of at
		// least 0.8.
		moonItem.setEnabled(foregroundUi.initialized &&
				foregroundUi.renderer.scale >= 0.8);
	}

	private void updateZoomControls() {
		if (foregroundUi == null ||
			foregroundUi.renderer == null ||
			zoomControl == null) return;
		// tryAcquire does not block. If no permit is free, the scale is read without one, and a
		// permit is returned only if it was taken.
		boolean acquired = foregroundUi.renderer.frameSemaphore.tryAcquire();
		try {
			zoomControl.setZoomInEnabled(foregroundUi.renderer.scale > foregroundUi.minZoom);
			zoomControl.setZoomOutEnabled(foregroundUi.renderer.scale < foregroundUi.maxZoom);
			updateMoonItemEnabled();
		} finally {
			if (acquired) foregroundUi.renderer.frameSemaphore.release();
		}
	}

    /**
     * Reloads markers and the base renderer at most once per updateInterval, but always forces a
     * render. Setting lastUpdateTime to 0 forces the reload, because the elapsed time then exceeds
     * any interval.
     */
    public void refreshUi(boolean forceRepaint) {
        if (foregroundUi != null) {
            foregroundUi.loadOrientation();
            long t = ClockHelper.getNowMillis();
            if (Math.abs(t - lastUpdateTime) > updateInterval) {
                foregroundUi.refreshRenderer();
                lastUpdateTime = t;
            }
            foregroundUi.requestRender(true);
        }
    }
	@Override
	public void onIntsChanged(int newW, int newH, int oldW, int oldH) {
		if (debugConfig.enabled) Log.d(TAG, "onSizeChanged from " + oldW + "x" + oldH + " to " + newW + "x" + newH);
		// In full screen the buttons are removed and the markers faded out. They come back only
		// when leaving a size at least as large as the display.
		if (activity.systemUiHidden) {
			layersButton.setVisibility(View.GONE);
			fullscreenButton.setVisibility(View.GONE);
			sensorsButton.setVisibility(View.GONE);
			if (foregroundUi != null) {
				foregroundUi.animateMarkersIn(0);
				foregroundUi.dismissSnackbar();
				foregroundUi.scheduleRender();
			}
		} else {
			if (oldW >= displayMetrics.widthPixels &&
				oldH >= displayMetrics.heightPixels) {
				layersButton.setVisibility(View.VISIBLE);
				if (hasSensors) sensorsButton.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					if (activity.isInMultiWindowMode()) {
						fullscreenButton.setVisibility(View.GONE);
					} else {
						fullscreenButton.setVisibility(View.VISIBLE);
					}
				} else {
					fullscreenButton.setVisibility(View.VISIBLE);
				}
				if (foregroundUi != null) {
					foregroundUi.animateMarkersOut(0);
					foregroundUi.scheduleRender();
				}
			}
		}
		// Zooming by size change starts after the first frame and needs a non-zero previous size,
		// since oldH and oldW are divisors below.
		if (oldH > 0 && oldW > 0 && foregroundUi != null && foregroundUi.initialized && glView != null) {
			float zoom;
			if (newH > oldH && oldH < oldW) {
				// growing vertically, in landscape
				zoom = Math.max(1, (float) Math.min(newW, newH) / Math.max(newW/2, oldH));
				if (debugConfig.enabled) Log.v(TAG, "onSizeChanged h1 zoom = " + zoom);
			} else if (newH < oldH && newH < newW) {
				// shrinking vertically
				zoom = Math.min(1, (float) Math.max(newW/2, newH) / Math.min(newW, oldH));
				if (debugConfig.enabled) Log.v(TAG, "onSizeChanged h2 zoom = " + zoom);
			} else if (newW > oldW) {
				// growing horizontally
				zoom = Math.max(1, (float) Math.min(newW, newH) / Math.max(oldW, newH/2));
				if (debugConfig.enabled) Log.v(TAG, "onSizeChanged w1 zoom = " + zoom);
			} else {
				// shrinking horizontally
				zoom = Math.min(1, (float) Math.max(newW, newH/2) / Math.min(oldW, newH));
				if (debugConfig.enabled) Log.v(TAG, "onSizeChanged w2 zoom = " + zoom);
			}
			foregroundUi.zoomBy(zoom);
		}
		updateViewAngle();
	}

	public void clearTimeState() {
		// Does nothing on an initial start, when lastUpdateTime is 0. Otherwise it clears the time
		// and resets the view, so the next refreshUi reloads.
		if (lastUpdateTime > 0) {
			lastUpdateTime = 0;
			if (foregroundUi != null) {
				foregroundUi.resetView();
			}
			System.gc();
		}
	}

	@Override
	public void onToggled(boolean plus) {
		if (debugConfig.enabled) Log.v(TAG, "onZoom: " + (plus ? "in" : "out"));
		if (plus) {
			// The + button divides by 0.67 and the - button multiplies by it, so one step in and
			// one step out return to the starting zoom.
			foregroundUi.animateZoomTo(foregroundUi.getZoom() / 0.67f);
		} else {
			foregroundUi.animateZoomTo(foregroundUi.getZoom() * 0.67f);
		}
	}


	// fields
	private SizedRelativeLayout rootLayout;
	private GlobeActivity activity;
	private ViewGroup globeContainer; // android:id="@+id/globe_container"
	private ZoomControl zoomControl;
	private ImageButton fullscreenButton, layersButton, sensorsButton;
	private PopupMenu layersMenu;
	private MenuItem markersItem, labelsItem,
                        seaItem, iceItem, cityLightsItem,
                        nightItem, dayItem, sunItem, sunriseItem,
                        cloudsItem, starsItem, moonItem, atmosphereItem;
	/**
	 * Layer flags saved in onStop and compared in onStart to decide whether a refresh is needed.
	 */
	private int savedLayers;

	//// state fields

	// if foregroundUi is non-null, the UI has been created.
	private volatile ForegroundUi foregroundUi = null;
	private volatile GLSurfaceView glView = null;
	private DisplayMetrics displayMetrics;

	private boolean hasSensors;
	/**
	 * Overwritten in onStart from the interval preference.
	 */
	private int updateInterval = 1800000; // 0.5 hour in milliseconds
	/**
	 * Static, so the saved view centre is shared by every instance and survives a ForegroundUi
	 * rebuild.
	 */
	public static Location lastLocation = null;
	private ResourcePrefs prefs;
	private Resources resources;
	/**
	 * Delay in ms before a deferred preference refresh. Menu changes set it to 0 and the handler
	 * restores it to 1000.
	 */
	private long prefChangeDelay = 1000;
	private Location lastStopLocation;

	// in the middle of creating the UI
	private UiCreator uiCreator = null;
	/**
	 * Zero marks a start with no recorded update. refreshUi and clearTimeState both treat it that
	 * way.
	 */
	private long lastUpdateTime; // 0 = initial start
	private PrefSyncService.SyncClient watchFaceSync;

	private MapRenderer layers = null;
	/**
	 * Zero means no zoom has been recorded yet.
	 */
	private float savedZoom = 0;
	/**
	 * True between onStart and onStop. It gates surface resumes and broadcast registration.
	 */
	private boolean resumed = false;
	/**
	 * Created when the fragment is constructed, so it runs on that thread's Looper. It performs
	 * the deferred refresh for preference changes.
	 */
	private Handler prefHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (debugConfig.enabled) Log.d(TAG, "prefChangeHandler.handleMessage");
			// Clearing the timestamp makes refreshUi reload markers instead of waiting out the
			// interval.
			lastUpdateTime = 0;// force refresh
			refreshUi(false);
			if (getContext() instanceof Activity) {
				//noinspection ConstantConditions
				((Activity) getContext()).invalidateOptionsMenu();
			}
			prefChangeDelay = 1000;
			return false;
        }
    });

	@Override
	public String toString() {
		return "Globe";
	}
}
