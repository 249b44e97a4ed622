/*
 * Shows a world map that can be panned and zoomed as a horizontally tiled background drawable,
 * with clock, sun and moon markers laid over it as child text views. The map bitmap arrives
 * asynchronously. loadMap builds a renderer and requests a drawing. The listener's callbacks store
 * the bitmap and call drawMap, which fixes the scale and places the sun and moon markers.
 * loadClocks then reads user places on a background thread and adds, rebinds or removes markers
 * keyed by clock id. Touch, pinch, fling, zoom buttons and animators all end in changeOffsets or
 * doZoom/setScale, which share the offset, scale and mapSize fields and reposition the markers;
 * time and selection broadcasts arrive through onTimeChanged.
 */
package com.garvatec.android.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.ClockTimeFormat;
import com.garvatec.android.R;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.license.MapLiveWallpaper;
import com.garvatec.android.poly.ClockEntry;
import com.garvatec.android.poly.LocalZone;
import com.garvatec.android.poly.TimeChangeBus;
import com.garvatec.android.poly.UserDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.Utility;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.astro.position.CelestialPosition;
import name.raltelio.common.astro.position.SunPosition;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.dialog.TitledDialogBuilder;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.spacetime.MapUtility;
import name.raltelio.common.spacetime.TimeChangeReceiver;
import name.raltelio.common.ui.BooleanListener;
import name.raltelio.common.ui.IntQuadListener;
import name.raltelio.common.ui.ResizeEvent;
import name.raltelio.common.ui.SizedRelativeLayout;
import name.raltelio.common.ui.ZoomControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * The fragment is its own listener for size changes (onIntsChanged, registered on the root
 * layout), zoom button toggles (onToggled), touches on the root, clicks on markers and buttons,
 * and layer menu choices.
 */
public class MapFragment extends Fragment implements TimeChangeReceiver.TimeChangeListener, IntQuadListener,
		View.OnTouchListener, BooleanListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	private static final BaseApp.LogState LOG = BaseApp.logState;

	/**
	 * Id of the last selected marker, shared across instances; loadClocks compares it with the
	 * stored selection to decide whether to pan to the selected clock.
	 */
	private static Integer selectedId = null;
	/**
	 * Map centre saved by onSaveInstanceState, with the scale carried in the altitude field;
	 * drawMap restores both from it and then clears it.
	 */
	public static Location lastLocation = null;

	private ImageButton fullscreenButton;
	private ImageButton layersButton;
	private SizedRelativeLayout rootView;
	private ZoomControl zoomControl;
	private View mapView;

	private GlobeActivity activity;
	/**
	 * Pixel offsets of the map drawable. changeOffsets keeps X within one map width either side of
	 * zero and Y between a lower bound and 0.
	 */
	private float mapYOffset = 0.0f;
	private float mapXOffset = 0.0f;
	/**
	 * Previous touch position, used to decide whether the latest move was fast enough to allow a
	 * fling.
	 */
	private float lastTouchX;
	private float lastTouchY;
	private MapDrawable mapDrawable;
	/**
	 * Focus point in view coordinates that doZoom scales around; zoomTo and zoomAtFocus set it
	 * before zooming.
	 */
	private PointF zoomCenter = new PointF(0.0f, 0.0f);
	private MapRenderer mapDrawer = null;
	private Bitmap mapBitmap = null;
	private Resources resources;
	/**
	 * Negated half of the gap between the renderer's map height and the bitmap-derived
	 * sourceHeight; it feeds mapYBase and the vertical part of point conversions.
	 */
	private int baseShift;
	private ResourcePrefs prefs;
	private ClockTimeFormat timeFormat;
	private LocalDate localDate;
	private LocalDate todayDate;
	private SunPosition sunPosition;

	/**
	 * These values are compared to the original image size, which varies according
	 * to resolution.
	 */
	private float currentScale = 0.0f;
	/**
	 * minScale makes the map exactly as tall as the view (viewHeight / sourceHeight); maxScale is
	 * fixed in onAttach from the screen density.
	 */
	private float minScale = 1.0f, maxScale = 1.0f;

	private GestureDetector gestureDetector;
	private GestureListener gestureListener = new GestureListener();
	private ScaleGestureDetector scaleDetector;
	/**
	 * Scaled map size in pixels (source size times current scale), kept up to date by setScale and
	 * used for wrapping and clamping.
	 */
	private PointF mapSize = new PointF(0.0f, 0.0f);
	private int viewWidth;
	private int viewHeight;
	private DisplayMetrics displayMetrics;
	private Bitmap selectedCrosshair, unselectedCrosshair;
	/**
	 * Unscaled map size: width is the bitmap width and height follows the renderer's aspect ratio.
	 */
	private float sourceWidth, sourceHeight;
	/**
	 * True between onStart and onStop; it gates time bus registration, marker fade-out on removal
	 * and the failure dialog.
	 */
	private boolean started;

	private MapListener mapListener;
	/**
	 * Projection saved in onStop so that loadMap can tell when the projection changed and reset
	 * the scale.
	 */
	private char lastProjection = ' ';
	/**
	 * Keyed by clock id, with -1 for the sun and -2 for the moon; a concurrent map because
	 * loadClocks reads it on a worker thread while the UI thread adds and removes entries.
	 */
	private final Map<Integer, MarkerView> markers = new ConcurrentHashMap<>();
	private MarkerView sunMarker, moonMarker;
	/**
	 * Vertical pixel shift from baseShift and any extra bitmap height, computed in setScale and
	 * used in clamping and point conversions.
	 */
	private int mapYBase;
	private MenuItem seaItem, iceItem, nightItem, cityLightsItem, dayItem, sunItem, sunRisetItem, cloudsItem, moonItem;
	private MenuItem markersItem, labelsItem;
	private boolean sunEnabled, moonEnabled;
	private TimeChangeBus timeChangeBus;

	/**
	 * Pan and zoom animators, kept so that a new animation or a touch-down can cancel the running
	 * one.
	 */
	private AnimatorSet panAnimator = null;
	private Animator zoomAnimator = null;

	private PopupMenu layersMenu;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host must be this activity type; any other host fails with a ClassCastException
		// here.
		activity = (GlobeActivity) context;
		timeFormat = new ClockTimeFormat(activity);
		prefs = new ResourcePrefs(activity);
		resources = getResources();
		displayMetrics = resources.getDisplayMetrics();
		// Example: density 2.0 gives a maximum scale of 3.2 times the unscaled map.
		maxScale = displayMetrics.density * 1.6f;
		// Delivers time and selection broadcasts to onTimeChanged; loadClocks registers it only
		// while started, and onStop unregisters it.
		timeChangeBus = new TimeChangeBus(this, 65535);
		gestureDetector = new GestureDetector(activity, gestureListener);
		scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());
		// Both crosshair bitmaps are decoded once and shared by every clock marker as its selected
		// or unselected icon.
		selectedCrosshair = BitmapFactory.decodeResource(resources, R.drawable.crosshair_24dp_enabled);
		unselectedCrosshair = BitmapFactory.decodeResource(resources, R.drawable.crosshair_24dp_disabled);
	}

	@Override
	public void onClick(View v) {
		// Markers faded to alpha 0 while system UI is hidden ignore taps.
		if (v.getAlpha() < 0.01f) return;
		if (v instanceof MarkerView && v.getTag() instanceof ClockEntry) {
			ClockEntry clock = (ClockEntry) v.getTag();
			Integer selectedId = clock.getClockId();
			// Selects locally first, then stores the selection; the stored value may come back
			// later as a selection broadcast.
			selectMarker(selectedId);
			ClockHelper.setSelectedId(activity, selectedId);
		} else if (v == fullscreenButton) {
			activity.hideSystemUI();
		} else if (v == layersButton) {
			// layer bits: 2 no sea, 4 ice, 8 clouds, 16 shadow, 32 city lights, 64 day,
			// 256 sunrise/sunset, 512 markers, 1024 labels
			if (mapDrawer.hasLayer(512)) {
				markersItem.setChecked(true);
				labelsItem.setChecked(mapDrawer.hasLayer(1024));
				labelsItem.setEnabled(true);
			} else {
				markersItem.setChecked(false);
				labelsItem.setChecked(false);
				labelsItem.setEnabled(false);
			}
			// Menu check states are rebuilt from the renderer's layers and the sun and moon prefs
			// every time before the menu is shown.
			cloudsItem.setChecked(mapDrawer.hasLayer(8));
			moonItem.setChecked(moonEnabled);
			seaItem.setChecked(!mapDrawer.hasLayer(2));
			iceItem.setChecked(mapDrawer.hasLayer(4));
			nightItem.setChecked(mapDrawer.hasLayer(16));
			if (!mapDrawer.hasLayer(64)) {
				dayItem.setChecked(false);
				sunItem.setChecked(false);
			} else {
				dayItem.setChecked(true);
			}
			sunRisetItem.setChecked(mapDrawer.hasLayer(256));
			sunItem.setChecked(sunEnabled);
			cityLightsItem.setChecked(mapDrawer.hasLayer(32));
			// These branches keep at least one of day and night switched on. With night off, day
			// is forced on and locked. With day off, night is locked. Sunrise/sunset can only be
			// switched when both are on.
			if (!nightItem.isChecked()) {
				dayItem.setChecked(true);
				dayItem.setEnabled(false);
				sunItem.setEnabled(true);
				cityLightsItem.setChecked(false);
				cityLightsItem.setEnabled(false);
				sunRisetItem.setEnabled(false);
				sunRisetItem.setChecked(false);
			} else if (!dayItem.isChecked()) {
				nightItem.setChecked(true);
				nightItem.setEnabled(false);
				cityLightsItem.setEnabled(true);
				sunItem.setChecked(false);
				sunItem.setEnabled(false);
				sunRisetItem.setEnabled(false);
				sunRisetItem.setChecked(false);
			} else {
				nightItem.setEnabled(true);
				dayItem.setEnabled(true);
				cityLightsItem.setEnabled(true);
				sunItem.setEnabled(true);
				sunRisetItem.setEnabled(true);
			}
			layersMenu.show();
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LOG.enabled) Log.d("MapFragment", "onCreate");
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (LOG.enabled) Log.d("MapFragment", "onCreateView");
		rootView = (SizedRelativeLayout) inflater.inflate(R.layout.map_fragment, container, false);
		rootView.setSizeChangeListener(this);
		rootView.setOnTouchListener(this);
		mapView = rootView.findViewById(R.id.map);

		// Applies the current size of the activity's ad container as bottom padding right away,
		// since a later resize event would otherwise be the first to apply it.
		View adContainer = activity.findViewById(R.id.ad_container);
		if (adContainer != null) {
			onEvent(new ResizeEvent(adContainer.getWidth(), adContainer.getHeight()));
		}

		zoomControl = rootView.findViewById(R.id.zoom_controls);
		zoomControl.setZoomListener(this);
		// In this layout mode the zoom controls stay shown instead of dismissing themselves.
		if (GlobeActivity.layoutMode == 9) {
			zoomControl.show();
			zoomControl.setAutoDismiss(false);
		}
		fullscreenButton = rootView.findViewById(R.id.fullscreen);
		// On this device flag the fullscreen button is hidden and never gets a click listener.
		if (BaseApp.isNook) {
			fullscreenButton.setVisibility(View.GONE);
		} else {
			fullscreenButton.setOnClickListener(this);
		}
		layersButton = rootView.findViewById(R.id.layers);
		layersButton.setOnClickListener(this);
		layersMenu = new PopupMenu(activity, layersButton);
		layersMenu.inflate(R.menu.menu_map_layers);
		layersMenu.setOnMenuItemClickListener(this);
		Menu inflatedMenu = layersMenu.getMenu();
		markersItem = inflatedMenu.findItem(R.id.menu_markers);
		labelsItem = inflatedMenu.findItem(R.id.menu_labels);
		seaItem = inflatedMenu.findItem(R.id.menu_sea);
		iceItem = inflatedMenu.findItem(R.id.menu_ice);
		nightItem = inflatedMenu.findItem(R.id.menu_night);
		cityLightsItem = inflatedMenu.findItem(R.id.menu_citylights);
		dayItem = inflatedMenu.findItem(R.id.menu_day);
		sunItem = inflatedMenu.findItem(R.id.menu_sun);
		sunRisetItem = inflatedMenu.findItem(R.id.menu_sun_riset);
		cloudsItem = inflatedMenu.findItem(R.id.menu_clouds);
		moonItem = inflatedMenu.findItem(R.id.menu_moon);

		// Paired with the unregister call in onDestroyView; ResizeEvent is delivered on the main
		// thread.
		EventBus.getDefault().register(this);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Clock markers are removed from the root layout before the view goes away; the sun and
		// moon markers stay in the map.
		removeStaleMarkers();
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ResizeEvent resize) {
		if (LOG.enabled) Log.d("MapFragment", "onEvent() called with: ResizeEvent = [" + resize + "]");
		// Only pane mode 0 adjusts padding. Left and right are zeroed and the bottom matches the
		// reported height, which avoids a relayout when the height is unchanged.
		if (GlobeActivity.getPaneMode() == 0 && rootView != null) {
			if (resize.getHeight() != rootView.getPaddingBottom()) {
				rootView.setPadding(0, rootView.getPaddingTop(), 0, resize.getHeight());
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// The item's own check state is not changed here; the inverted value is stored as a pref,
		// and onClick rebuilds the checks from the renderer next time.
		boolean checked = !menuItem.isChecked();
		switch (menuItem.getItemId()) {
			case R.id.menu_markers:
				applyLayerPref("markers", checked);
				return true;
			case R.id.menu_labels:
				applyLayerPref("labels", checked);
				return true;
			case R.id.menu_sea:
				applyLayerPref("sea", checked);
				return true;
			case R.id.menu_ice:
				applyLayerPref("ice", checked);
				return true;
			case R.id.menu_stars:
				applyLayerPref("stars", checked);
				return true;
			case R.id.menu_night:
				applyLayerPref("shadow", checked);
				return true;
			case R.id.menu_citylights:
				applyLayerPref("citylights", checked);
				return true;
			case R.id.menu_day:
				applyLayerPref("day", checked);
				return true;
			case R.id.menu_sun:
				applyLayerPref("sun", checked);
				return true;
			case R.id.menu_sun_riset:
				applyLayerPref("sun_riset", checked);
				return true;
			case R.id.menu_clouds:
				applyLayerPref("clouds", checked);
				return true;
			case R.id.menu_moon:
				applyLayerPref("moon", checked);
				return true;
			case R.id.menu_atmo:
				applyLayerPref("atmo", checked);
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onResume() {
		if (LOG.enabled) Log.d("MapFragment", "onResume");
		super.onResume();
		activity.selectMode(R.string.map);
		prefs.putAny("last_activity", 1);
		// Recomputes minScale for the current height, then zooms by 1.0. doZoom does not return
		// early for a factor of exactly 1, so setScale clamps the existing scale into the new
		// range and the offsets move by zero.
		if (sourceWidth > 0 && sourceHeight > 0) {
			minScale = viewHeight / sourceHeight;
			zoomAtCenter(1.0f);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (LOG.enabled) Log.d("MapFragment", "onSaveInstanceState");

		// The view centre becomes a location. Example: scale 2.5 is saved as altitude 2.5, and
		// drawMap clamps it back into the scale range.
		lastLocation = locationAtPoint(viewWidth / 2.0f, viewHeight / 2.0f);
		if (lastLocation != null) {
			lastLocation.setAltitude(getScale()); // store scale as altitude
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (LOG.enabled) Log.d("MapFragment", "onStart");
		// The sun and moon prefs are read before loadMap because drawMap uses them to build and
		// show those markers.
		sunEnabled = prefs.getBooleanOrResource("sun", R.bool.pref_sun_default);
		moonEnabled = prefs.getBooleanOrResource("moon", R.bool.pref_moon_default);
		loadMap();
		started = true;
	}

	@Override
	public void onStop() {
		if (LOG.enabled) Log.d("MapFragment", "onStop");
		// Cleared first so that marker removals during release happen at once rather than after a
		// fade.
		started = false;
		timeChangeBus.unregister(getContext());
		// Saved so that the next loadMap can detect a projection change.
		lastProjection = mapDrawer.projection;
		releaseMap();
		super.onStop();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A single-finger lift shows and updates the zoom controls, but only while this fragment
		// is the main one.
		if (zoomControl != null && event.getAction() == MotionEvent.ACTION_UP && event.getPointerCount() == 1) {
			if (activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) == this) {
				updateZoomButtons();
				zoomControl.show();
			}
		}

		// Any touch stops a running fling so the finger takes control.
		if (flingTask != null) {
			flingTask.cancel(true);
			flingTask = null;
		}
		// Each new gesture starts with fling allowed and stops pan and zoom animations.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			gestureListener.flingAllowed = true;
			if (panAnimator != null) panAnimator.cancel();
			if (zoomAnimator != null) zoomAnimator.cancel();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A fling is allowed only if the last move went beyond the touch slop, so a drag that
			// ends slowly stops without drifting.
			double distance = Math.hypot(lastTouchX - event.getX(), lastTouchY - event.getY());
			gestureListener.flingAllowed = distance > GlobeActivity.touchSlop;
			lastTouchX = event.getX();
			lastTouchY = event.getY();
		}
		// Both detectors see every event; returning true keeps the rest of the gesture coming to
		// this listener.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	private void removeStaleMarkers() {
		// removes every clock marker, keeping the sun and moon
		for (MarkerView marker : markers.values()) {
			if (marker != sunMarker && marker != moonMarker) {
				removeMarker(marker);
			}
		}
	}

	@SuppressWarnings({"deprecation", "NewApi"})
	private void drawMap() {
		// Nothing is drawn until the view has a height, a usable bitmap exists and the views are
		// inflated; later size or bitmap callbacks call drawMap again.
		if (viewHeight == 0 || !BitmapUtils.isUsable(mapBitmap)
				|| mapView == null
				|| rootView == null) {
			if (LOG.enabled) Log.v("MapFragment", "bailing out of drawMap");
			return;
		}
		if (LOG.enabled) Log.d("MapFragment", "drawMap");

		// Clears the old background before a new drawable is built around the current bitmap.
		mapView.setBackgroundResource(0);
		mapDrawable = new MapDrawable(resources, mapBitmap);
		// Horizontal repeat lets panning wrap around the globe; vertical clamp stops the map at
		// the poles.
		mapDrawable.setTileModeX(Shader.TileMode.REPEAT);
		mapDrawable.setTileModeY(Shader.TileMode.CLAMP);
		mapDrawable.offsetX = mapXOffset;
		mapDrawable.offsetY = mapYOffset;
		int bitmapWidth = mapBitmap.getWidth();
		// The scale is reinitialised on first draw (scale 0), when the scale is at or below the
		// minimum, or when the bitmap width changed; otherwise the new drawable keeps the current
		// scale.
		if (currentScale <= minScale || bitmapWidth != sourceWidth || currentScale == 0.0f) {
			sourceWidth = bitmapWidth;
			// Example: renderer source 2048x1024 and bitmap width 1000 give sourceHeight 500.
			float bitmapRatio = mapDrawer.sourceHeight / (float) mapDrawer.sourceWidth;
			sourceHeight = sourceWidth * bitmapRatio;
			// Example: a renderer mapHeight of 600 against sourceHeight 500 gives baseShift
			// -(100)/2 = -50.
			baseShift = -(mapDrawer.mapHeight - (int) sourceHeight) / 2;
			minScale = viewHeight / sourceHeight;
			if (LOG.enabled) Log.d("MapFragment", "Scale range set to " + minScale + " - " + maxScale);
			float scale;
			// A restored scale comes from the saved altitude, clamped to the range. Otherwise the
			// map fills the view width but is never below minScale: view 1500x1000 with source
			// 1000x500 gives max(2.0, 1.5) = 2.0.
			if (lastLocation != null && lastLocation.getAltitude() != 0.0) {
				float altitude = (float) lastLocation.getAltitude();
				scale = Math.max(minScale, Math.min(maxScale, altitude));
			} else {
				scale = Math.max(minScale, viewWidth / sourceWidth);
			}
			setScale(scale);
		} else {
			mapDrawable.scale = currentScale;
		}
		mapView.setBackground(mapDrawable);

		// The moon position is computed only when the moon is enabled, and it is used only in the
		// branch below.
		CelestialPosition moonPosition = moonEnabled ? new MoonPosition(mapDrawer.getTimeMillis(), null) : null;
		// The sun marker is rebuilt on every draw from the renderer's current sun position and
		// always sits under key -1.
		removeMarker(sunMarker);
		sunMarker = new MarkerView(sunPosition.getSubpoint(), BitmapFactory.decodeResource(resources, R.drawable.noon_sun_classic));
		markers.put(-1, sunMarker);
		if (moonEnabled) {
			removeMarker(moonMarker);
			moonMarker = new MarkerView(moonPosition.getSubpoint(), null);
			markers.put(-2, moonMarker);
			MoonPhase phase = new MoonPhase(mapDrawer.getTimeMillis());
			// The moon icon is a light gray disk 17 density units across, which the phase shading
			// then darkens.
			float size = mapDrawer.density * 17;
			Bitmap moonMap = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(moonMap);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(MapGraphics.lightGray);
			float size2 = size / 2;
			canvas.drawCircle(size2, size2, size2, p);
			float sunX = sunMarker.point.x;
			// Example: map width 2000, sun at x 100 and moon at x 1900 differ by 1800, more than
			// half a width, so sunX becomes 2100 and the vector to the moon is -200.
			if (moonMarker.point.x - sunMarker.point.x > mapSize.x / 2) {
				sunX += mapSize.x;
			} else if (sunMarker.point.x - moonMarker.point.x > mapSize.x / 2) {
				sunX -= mapSize.x;
			}
			// sunX is shifted by one map width so the angle isn't measured across the x wrap
			float radians = phase.phaseFraction > 0.5 ?
					-(float) Math.toDegrees(Math.atan2(moonMarker.point.x - sunX, moonMarker.point.y - sunMarker.point.y)) :
					(180 - (float) Math.toDegrees(Math.atan2(moonMarker.point.x - sunX, moonMarker.point.y - sunMarker.point.y)));
			// The shading angle comes from atan2 of the sun-to-moon screen vector and is converted
			// to degrees. A phase fraction above 0.5 uses the negated angle; otherwise 180 minus
			// it is used.
			moonMarker.setIcon(phase.shadeBitmap(moonMap, false, radians, (float) Math.floor(size2)));
		}

		// The sun marker shows only when the sun pref and the day layer are both on.
		if (sunMarker != null) {
			sunMarker.setVisibility(sunEnabled && mapDrawer.hasLayer(64) ?
					View.VISIBLE : View.GONE);
		}
		if (moonMarker != null) {
			moonMarker.setVisibility(moonEnabled ? View.VISIBLE : View.GONE);
		}

		// Moves the saved location to the view centre, then clears it so later redraws keep the
		// user's position.
		if (lastLocation != null) { // restore position
			PointF pin = locationToPoint(lastLocation);
			setMapXOffset(viewWidth / 2.0f - pin.x);
			setMapYOffset(viewHeight / 2.0f - pin.y);
			lastLocation = null;
		}
	}

	/**
	 * Converts a view point to a location; the inverse of locationToPoint. Returns null before a
	 * renderer exists.
	 */
	private Location locationAtPoint(float mapX, float mapY) {
		if (mapDrawer == null) return null;
		// Removes the same vertical shift that locationToPoint adds, so both conversions agree.
		mapY -= (-2 * getScale() * baseShift + mapYBase);
		return LocationUtils.createLocation(MapUtility.yToLatitude(mapSize,
						mapY - mapYOffset, mapDrawer.projection),
				MapUtility.xToLongitude(mapSize, mapX - mapXOffset), null);
	}

	private PointF locationToPoint(Location location) {
		PointF pin = new PointF(mapXOffset + MapUtility.longitudeToX(mapSize, location.getLongitude()),
				mapYOffset + MapUtility.latitudeToY(mapSize, location.getLatitude(), mapDrawer.projection));
		// wrap x into the map width
		while (mapSize.x > 0 && pin.x > mapSize.x) pin.x -= mapSize.x;
		while (mapSize.x > 0 && pin.x < 0) pin.x += mapSize.x;
		// Example: scale 2 and baseShift -50 add 200 plus mapYBase to y.
		pin.y += -2 * getScale() * baseShift + mapYBase;
		return pin;
	}

	/**
	 * Handles size changes. Only height changes matter. The first height draws the map. Later
	 * changes rescale so the content keeps its place, and entering or leaving hidden system UI
	 * toggles the buttons and markers.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onIntsChanged(int width, int height, int oldWidth, int oldHeight) {
		if (LOG.enabled) Log.d("MapFragment", "onSizeChanged " + width + "x" + height
				+ ", mapDrawable = " + mapDrawable);
		viewWidth = width;
		viewHeight = height;
		if (height != oldHeight) {
			// With no drawable yet, this is the first usable size, so the map is drawn instead of
			// rescaled.
			if (mapDrawable == null) {
				drawMap();
			} else if (oldWidth > displayMetrics.widthPixels / 4 && oldHeight > displayMetrics.heightPixels / 4
					&& sourceWidth > 0 && sourceHeight > 0) {
				// The proportional zoom runs only when the old size was at least a quarter of the
				// screen each way, which skips early tiny layouts. Example: height 800 to 1000
				// zooms by 1.25.
				minScale = viewHeight / sourceHeight;
				if (LOG.enabled) Log.v("MapFragment", "Scale range updated to " + minScale + " - " + maxScale);
				PointF center = new PointF(oldWidth / 2.0f, oldHeight / 2.0f);
				// With system UI visible, the zoom keeps the selected marker in place if it is on
				// screen.
				if (!activity.systemUiHidden) {
					center = adjustCenter(center);
				}
				zoomAtFocus(height / (float) oldHeight, center.x, center.y);
			}
			// Hiding system UI hides both buttons and fades clock markers to alpha 0, and onClick
			// then ignores them.
			if (activity.systemUiHidden) {
				layersButton.setVisibility(View.GONE);
				fullscreenButton.setVisibility(View.GONE);
				animateMarkersAlpha(0);
				mapView.postInvalidate();
			} else if (oldWidth >= displayMetrics.widthPixels && oldHeight >= displayMetrics.heightPixels) {
				layersButton.setVisibility(View.VISIBLE);
				// In multi-window mode on API 24+ the fullscreen button stays hidden.
				if (Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode()) {
					fullscreenButton.setVisibility(View.GONE);
				} else {
					fullscreenButton.setVisibility(View.VISIBLE);
				}
				animateMarkersIn(0);
			}
		}
	}

	/**
	 * Drops the drawable. mapListener is non-null only while a drawing request is pending
	 * (onDrawingComplete clears it), so the request is released and the bitmap dropped only in
	 * that case.
	 */
	public void releaseMap() {
		mapView.setBackgroundResource(0);
		mapDrawable = null;
		if (mapListener != null) {
			mapListener.release(true);
			mapBitmap = null;
		}
		System.gc();
	}

	/**
	 * The drawable's scale wins when one exists and is copied back into currentScale.
	 */
	private float getScale() {
		if (mapDrawable != null) {
			currentScale = mapDrawable.scale;
		}
		return currentScale;
	}

	/**
	 * Registers for time broadcasts, then reconciles clock markers with the user database on a new
	 * thread. View changes are posted to the UI thread.
	 */
	private void loadClocks() {
		if (started) timeChangeBus.register(getContext());
		final Thread clockThread = new Thread(new Runnable() {
			@SuppressWarnings("CheckResult")
			@Override
			public synchronized void run() {
				localDate = new LocalDate(ClockHelper.getNowMillis(),
						LocalZone.Companion.getTimeZone(activity));
				todayDate = new LocalDate();
				// A snapshot of the current markers; any not matched by a database row is removed
				// at the end.
				final ArrayList<MarkerView> unusedMarkers =
						new ArrayList<>(markers.size());
				unusedMarkers.addAll(markers.values());
				final Integer selectedId = ClockHelper.getSelectedId();
				final Cursor c = UserDatabase.Companion.getInstance(activity).queryAllZones();
				int clockCount = 0;
				try {
					while (c.moveToNext()) {
						ClockEntry clock = UserDatabase.Companion.createZone(activity, c, null);
						Integer clockId = clock != null ? clock.getClockId() : null;
						// Only rows that yield a user place with an id get markers.
						if (clockId != null && clock.isUserPlace()) {
							MarkerView marker = markers.get(clockId);
							// New ids get a marker created on the UI thread; existing markers are
							// rebound to the fresh row and faded in.
							if (marker == null) {
								addClockMarker(clock);
							} else {
								unusedMarkers.remove(marker);
								marker.bindClock(clock);
								activity.runOnUiThread(() -> marker.fadeIn(250));
							}
							// Panning happens only when the stored selection differs from the
							// static selectedId, so reloading markers does not move the map again.
							if (clockId.equals(selectedId)) {
								activity.runOnUiThread(() -> {
									// addClockMarker's runnable was posted before this one, so a
									// marker new in this pass is already in the map here.
									boolean changed = !Objects.equals(MapFragment.selectedId, selectedId);
									MarkerView selectedMarker = selectMarker(selectedId);
									if (changed) panTo(selectedMarker.location);
								});
							}
							clockCount++;
						}
					}
				} finally {
					if (c != null) c.close();
				}
				final int finalClockCount = clockCount;
				// Runs after every earlier post from this thread. It removes unmatched clock
				// markers, refreshes positions and labels, then places the fullscreen button.
				activity.runOnUiThread(() -> {
					for (MarkerView unusedMarker : unusedMarkers) {
						if (unusedMarker != sunMarker && unusedMarker != moonMarker) {
							removeMarker(unusedMarker);
						}
					}
					for (MarkerView marker : markers.values()) {
						marker.updatePosition();
						marker.updateText();
					}
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullscreenButton.getLayoutParams();
					// In pane mode 1 with at most one clock, or in layout type 8, the fullscreen
					// button goes top-end under the layers button; otherwise top-start.
					if (GlobeActivity.getPaneMode() == 1 &&
							(finalClockCount <= 1 || GlobeActivity.getLayoutType() == 8)) {
						params.removeRule(RelativeLayout.ALIGN_PARENT_START);
						params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.addRule(RelativeLayout.ALIGN_PARENT_END);
						params.addRule(RelativeLayout.BELOW, R.id.layers);
					} else {
						params.removeRule(RelativeLayout.BELOW);
						params.removeRule(RelativeLayout.ALIGN_PARENT_END);
						params.addRule(RelativeLayout.ALIGN_PARENT_START);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					fullscreenButton.setLayoutParams(params);
					fullscreenButton.setVisibility(View.VISIBLE);
				});
			}
		});
		clockThread.start();
	}

	/**
	 * Builds a new renderer sized for the wallpaper's desired size; applyLayerPref calls it after
	 * writing a layer pref.
	 */
	private void createMapDrawer() {
		Point desiredSize = MapLiveWallpaper.getDesiredSize(activity);
		mapDrawer = new MapRenderer(activity, prefs, 0, 7, desiredSize.x, desiredSize.y, 5);
	}

	/**
	 * Rereads the sun and moon prefs, releases any pending drawing and requests a new map.
	 */
	private void reloadMap() {
		if (LOG.enabled) Log.d("MapFragment", "reloadMap");
		sunEnabled = prefs.getBooleanOrResource("sun", R.bool.pref_sun_default);
		moonEnabled = prefs.getBooleanOrResource("moon", R.bool.pref_moon_default);
		if (mapListener != null) mapListener.release(true);
		loadMap();
	}

	/**
	 * Recomputes the local and today dates that updateText compares, then relabels the clock
	 * markers only.
	 */
	private void refreshMarkers() {
		localDate = new LocalDate(ClockHelper.getNowMillis(),
				LocalZone.Companion.getTimeZone(activity));
		todayDate = new LocalDate();
		for (MarkerView marker : markers.values()) {
			if (marker != null && marker != sunMarker && marker != moonMarker) {
				marker.updateText();
			}
		}
	}

	/**
	 * Zoom out stays enabled only above minScale, zoom in only below maxScale.
	 */
	private void updateZoomButtons() {
		if (LOG.enabled) Log.v("MapFragment", "updateZoomButtonsEnabled");
		zoomControl.setZoomOutEnabled(getScale() > minScale);
		zoomControl.setZoomInEnabled(getScale() < maxScale);
	}

	/**
	 * Starts an asynchronous map drawing; results arrive through MapListener callbacks, which call
	 * drawMap.
	 */
	public void loadMap() {
		if (LOG.enabled) Log.d("MapFragment", "loadMap");
		createMapDrawer();
		// A projection change sets scale to 0 so drawMap recomputes scale and source sizes.
		if (mapDrawer.projection != lastProjection) {
			// resets scale initialization
			currentScale = 0.0f;
		}
		lastProjection = mapDrawer.projection;

		// The sun position is invalidated before the request and read after it; drawMap uses it
		// for the sun marker.
		mapDrawer.invalidateSunPosition();
		mapListener = new MapListener();
		MapGraphics.requestMap(mapDrawer, mapListener);
		sunPosition = mapDrawer.getSunPosition();
	}

	/**
	 * Animates both offsets over one second to the values that centre the location, cancelling any
	 * earlier pan.
	 */
	private void panTo(Location location) {
		if (location != null) {
			PointF center = centerOn(location);
			if (LOG.enabled) {
				Log.d("MapFragment", "panTo, target = " + center
						+ ", mapXOffset = " + mapXOffset);
			}
			List<Animator> animations = new ArrayList<>(2);
			// The property names resolve to the @Keep setters below, so each frame passes through
			// changeOffsets.
			animations.add(ObjectAnimator.ofFloat(this, "mapXOffset", mapXOffset, center.x));
			animations.add(ObjectAnimator.ofFloat(this, "mapYOffset", mapYOffset, center.y));
			if (panAnimator != null) panAnimator.cancel();
			panAnimator = new AnimatorSet();
			panAnimator.playTogether(animations);
			panAnimator.setDuration(1000);
			panAnimator.start();
		}
	}

	// animated properties
	@Keep
	private void setMapXOffset(float x) {
		// The absolute value from the animator becomes a delta, so X wrapping and Y clamping still
		// apply.
		changeOffsets(x - mapXOffset, 0);
	}

	@Keep
	private void setMapYOffset(float y) {
		changeOffsets(0, y - mapYOffset);
	}

	/**
	 * Zoom animator setter: turns an absolute scale into a factor. Example: scale 2.0 and value
	 * 2.5 zoom by 1.25 around zoomCenter.
	 */
	@Keep
	private void setZoom(float value) {
		if (LOG.enabled) Log.d("MapFragment", "setZoom() called with: value = [" + value + "]");
		doZoom(value / getScale());
	}

	/**
	 * Zoom animator getter; reports the current scale.
	 */
	@Keep
	private float getZoom() {
		return getScale();
	}

	/**
	 * Each step is a factor of 0.67. Example: zooming in from 2.0 targets about 2.985, out targets
	 * 1.34; both are clamped in doZoom.
	 */
	@Override
	public void onToggled(boolean isUp) {
		// Zooms around the selected marker when it is on screen, else around the view centre.
		PointF center = adjustCenter(new PointF(viewWidth / 2.0f, viewHeight / 2.0f));
		if (isUp) {
			zoomTo(getZoom() / 0.67f, center, zoomControl.getZoomSpeed());
		} else {
			zoomTo(getZoom() * 0.67f, center, zoomControl.getZoomSpeed());
		}
	}

	@Override
	public void onTimeChanged(String action, Bundle data) {
		if (LOG.enabled) Log.d("MapFragment", "onTimeChanged, action = " + action);
		switch (action) {
			// Pans only when the marker was not already selected. An id with no marker clears the
			// selection; -1 leaves it unchanged.
			case "selection_changed":
				int selectionId = data.getInt("selected_id", -1);
				if (selectionId > -1) {
					MarkerView marker = markers.get(selectionId);
					if (marker != null) {
						if (!marker.isSelected()) {
							panTo(marker.location);
						}
						selectMarker(selectionId);
					} else {
						selectMarker((Integer) null);
					}
				}
				break;
			// A confirmed selection always pans, even if the marker is already selected.
			case "selection_confirmed":
				selectionId = data.getInt("selected_id", -1);
				if (selectionId > -1) {
					MarkerView marker = markers.get(selectionId);
					if (marker != null) {
						selectMarker(selectionId);
						panTo(marker.location);
					}
				}
				break;
			// The old marker is removed at once; the clock is reloaded on a worker thread and
			// re-added if it is still a user place.
			case "app.terratime.action.CLOCK_CHANGED":
				final int clockId = data.getInt("clock_luid", -1);
				if (clockId > -1) {
					final Thread zoneThread = new Thread(new Runnable() {
						@SuppressWarnings("CheckResult")
						@Override
						public synchronized void run() {
							ClockEntry clock = UserDatabase.Companion.getInstance(activity)
									.loadZone(activity, clockId);
							if (clock != null && clock.isUserPlace()) {
								addClockMarker(clock);
							}
						}
					});
					zoneThread.start();
					removeMarker(markers.get(clockId));
				}
				break;
			// Removes the marker for the deleted id, if present.
			case "app.terratime.action.CLOCK_DELETED":
				final int luid = data.getInt("clock_luid", -3);
				if (luid > -3) {
					removeMarker(markers.get(luid));
				}
				break;
			// Time changes re-render the map, since sun and shadow depend on time, and refresh the
			// clock labels.
			case "android.intent.action.TIME_SET":
			case "android.intent.action.TIME_TICK":
				reloadMap();
				for (Integer key : markers.keySet()) {
					if (key >= 0) {
						refreshMarkers();
					}
				}
				break;
		}
	}

	@Override
	public String toString() {
		return "Map";
	}

	@SuppressLint("RtlHardcoded")
	private class MarkerView extends AppCompatTextView implements ViewTreeObserver.OnGlobalLayoutListener {
		private float halfWidth = displayMetrics.density * 12; // estimate until an icon is set
		/**
		 * Stays 0 until measured; updatePosition does nothing while either half size is 0.
		 */
		private float halfHeight = 0.0f;
		private PointF point = new PointF(0.0f, 0.0f);
		private Location location;

		public MarkerView(Location location, final Bitmap icon) {
			super(activity);
			ViewTreeObserver vto = getViewTreeObserver();
			vto.addOnGlobalLayoutListener(this);

			if (location != null) {
				// The location is copied so the marker holds its own instance.
				this.location = new Location(location);
				point = locationToPoint(location);
			}

			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// A new marker starts invisible and 1000 px above, then is added to the root; its
			// first layout places it and fades it in.
			activity.runOnUiThread(() -> {
				setCompoundDrawablePadding(resources.getDimensionPixelOffset(R.dimen.map_marker_padding));
				setAlpha(0.0f);
				setIcon(icon);
				setTranslationY(-1000.0f);
				setMinHeight(resources.getDimensionPixelSize(R.dimen.map_label_min_height));
				rootView.addView(this, params);
			});
		}

		public ClockEntry getClock() {
			if (getTag() instanceof ClockEntry) {
				return (ClockEntry) getTag();
			} else {
				return null;
			}
		}

		/**
		 * While started and not finishing, it fades over 250 ms and is removed after the same
		 * delay; otherwise it is removed at once.
		 */
		public void recycle() {
			setIcon((Bitmap) null);
			if (started && !activity.isFinishing()) {
				fadeOut(250);
				new Handler((msg) -> {
							rootView.removeView(MarkerView.this);
							return false;
						}
				).sendEmptyMessageDelayed(0, 250);
			} else {
				rootView.removeView(MarkerView.this);
			}
		}

		/**
		 * Centres the icon on the location's point.
		 */
		public void updatePosition() {
			if (halfWidth == 0 || halfHeight == 0 || location == null) return;
			point = locationToPoint(location);
			// Example: map width 2000, view 1000, point x 1995, halfWidth 12. The right half would
			// cross 2000, so x becomes -5 and the marker shows at the left edge. When the map is
			// no wider than the view, it wraps only past the edge itself.
			if (point.x + (mapSize.x <= viewWidth ? 0 : halfWidth) > mapSize.x) {
				point.x -= mapSize.x;
			}
			setTranslationX(point.x - halfWidth);
			setTranslationY(point.y - halfHeight);
		}

		/**
		 * Labels appear only with the labels layer on. Otherwise the text is cleared and only the
		 * icon remains.
		 */
		public void updateText() {
			ClockEntry clock = getClock();
			if (clock != null && mapDrawer.hasLayer(1024)) {
				StringBuilder sb = new StringBuilder();
				String title = clock.getPlace().getName();
				// An unnamed current-location clock is titled with the local string.
				if (TextUtils.isEmpty(title) && clock.isCurrentLocation()) {
					title = resources.getString(R.string.local);
				}
				if (!TextUtils.isEmpty(title)) {
					sb.append(title).append('\n');
				}
				DateTime clockTime = new DateTime(ClockHelper.getNowMillis(), clock.getZone());
				sb.append(timeFormat.formatZoneOffset(clockTime));
				// When the device's configured zone and the default zone are on different dates,
				// that date is appended: after a newline when the year differs, after a bullet
				// otherwise.
				if (!localDate.equals(todayDate)) {
					if (localDate.getYear() != todayDate.getYear()) {
						sb.append('\n');
					} else {
						sb.append(" \u2022 ");
					}
					sb.append(net.danlew.android.joda.DateUtils.formatDateTime(getContext(), clockTime, 131072));
				} else {
					// Otherwise the clock's day is compared with today. Example: -1 adds
					// yesterday, 1 tomorrow, 2 gives " +2" with the day abbreviation.
					int daysAway = Days.daysBetween(todayDate, clockTime.toLocalDate()).getDays();
					if (daysAway == -1) {
						sb.append('\n').append(resources.getString(R.string.yesterday));
					} else if (daysAway == 1) {
						sb.append('\n').append(resources.getString(R.string.tomorrow));
					} else if (daysAway != 0) {
						sb.append(String.format(Locale.getDefault(), " %+1d%s", daysAway,
								resources.getString(R.string.day_abbrev)));
					}
				}
				setText(sb.append(' '));
				setGravity(Gravity.LEFT);
				setHorizontallyScrolling(true);
				setTextColor(androidx.core.content.res.ResourcesCompat.getColor(resources, R.color.geo_marker, activity.getTheme()));
				setBackgroundResource(R.drawable.map_marker_background);
			} else {
				setText(null);
			}
		}

		/**
		 * One-shot: takes the measured height, then fades in. Sun and moon have no clock, so they
		 * appear at once; clocks fade in over 250 ms.
		 */
		@Override
		public void onGlobalLayout() {
			ViewTreeObserver obs = getViewTreeObserver();
			obs.removeOnGlobalLayoutListener(this);
			halfHeight = getMeasuredHeight() / 2.0f;
			fadeIn(getClock() == null ? 0 : 250);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			if (LOG.enabled) Log.v("MapFragment", "onMeasure " + this);
			// A marker added during a layout pass (drawMap from onSizeChanged) sees its global
			// layout before its first measure, so its height is taken here as well.
			if (halfHeight == 0) halfHeight = getMeasuredHeight() / 2.0f;
			updatePosition();
		}

		/**
		 * Swaps the crosshair and adds a shadow and, on API 21+, elevation, so the selected marker
		 * stands out above the others.
		 */
		@Override
		public void setSelected(boolean selected) {
			super.setSelected(selected);
			if (LOG.enabled) Log.d("MapFragment", "setSelected (" + selected + ") " + this);
			if (selected) {
				setIcon(selectedCrosshair);
				setShadowLayer(1.0f * 2 * mapDrawer.density, 0, 0, Color.BLACK);
				if (Build.VERSION.SDK_INT >= 21) {
					setElevation(1.0f);
				}
			} else {
				setIcon(unselectedCrosshair);
				setShadowLayer(0.0f, 0, 0, Color.TRANSPARENT);
				if (Build.VERSION.SDK_INT >= 21) {
					setElevation(0.0f);
				}
			}
		}

		@Override
		public String toString() {
			return point.toString() + " " + getClock();
		}

		public void fadeIn(long duration) {
			updatePosition();
			animate().alpha(1.0f).setDuration(duration).start();
		}

		/**
		 * A null or unusable bitmap still replaces the drawable but keeps the previous halfWidth,
		 * and the method returns false.
		 */
		public boolean setIcon(Bitmap bitmap) {
			setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(resources, bitmap), null, null, null);
			if (BitmapUtils.isUsable(bitmap)) {
				halfWidth = bitmap.getWidth() / 2.0f;
				invalidate();
				return true;
			}
			return false;
		}

		/**
		 * Rebinds the marker to a fresh row; the new location takes effect at the next
		 * updatePosition.
		 */
		public void bindClock(ClockEntry clock) {
			setTag(clock);
			location = clock.getLocation();
		}

		public void fadeOut(long duration) {
			animate().alpha(0.0f).setDuration(duration).start();
		}
	}

	/**
	 * Coasts the map after a fling on a background thread, applying decaying per-frame velocities
	 * to the offsets.
	 */
	private class MapFlingTask extends Utility.BackgroundTask<Float, Float, Void> {
		/**
		 * Velocity is multiplied by 0.9 every ~16 ms frame. Example: 100 px/frame falls to 2 or
		 * below after 38 frames, about 0.6 s.
		 */
		private static final double INERTIA = 0.9d;
		/**
		 * Fixed at construction. Example: scale 2 caps each axis at 30000 px per frame.
		 */
		private final float maxVelocity = 60000 / getScale();
		private float velocityX = 0.0f;
		private float velocityY = 0.0f;

		MapFlingTask(Activity c) {
			super(c);
		}

		@Override
		protected Void doInBackground(Float... velocities) {
			velocityX = Math.max(-maxVelocity, Math.min(maxVelocity, velocities[0]));
			velocityY = Math.max(-maxVelocity, Math.min(maxVelocity, velocities[1]));
			if (LOG.enabled) Log.d("MapFragment", "MapFlingTask: velocity = " + velocityX + ", inertia = " + INERTIA);
			// Stops when cancelled, interrupted, or when the combined speed drops to 2 px per
			// frame or less.
			while (!isCancelled() && Math.hypot(velocityX, velocityY) > 2.0d) {
				if (LOG.enabled) Log.v("MapFragment", "velocityX: " + velocityX);
				publishProgress(velocityX, velocityY);
				velocityX *= INERTIA;
				velocityY *= INERTIA;
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					break;
				}
			}
			// Clears the shared reference when the loop ends, so onTouch has nothing left to
			// cancel.
			flingTask = null;
			return null;
		}

		@Override
		protected void onProgressUpdate(final Float... values) {
			// Offsets change only on the main thread; values are rounded to whole pixels.
			if ("main".equals(Thread.currentThread().getName())) {
				changeOffsets(Math.round(values[0]), Math.round(values[1]));
			} else {
				activity.runOnUiThread(() -> changeOffsets(Math.round(values[0]), Math.round(values[1])));
			}
		}
	}

	/**
	 * Animates the zoom property from the current scale to the target. Durations under 500 ms are
	 * linear, longer ones ease in and out.
	 */
	private void zoomTo(float targetScale, PointF center, long duration) {
		if (LOG.enabled) Log.d("MapFragment", "zoomTo() called with: target = ["
				+ targetScale + "], center = [" + center + "], duration = [" + duration + "]");
		if (zoomAnimator != null) zoomAnimator.cancel();
		zoomCenter = center;
		zoomAnimator = ObjectAnimator.ofFloat(this, "zoom", getZoom(), targetScale);
		zoomAnimator.setDuration(duration);
		if (duration < 500) {
			zoomAnimator.setInterpolator(new LinearInterpolator());
		} else {
			zoomAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		zoomAnimator.start();
	}

	/**
	 * Returns the selected user-place marker's point if it lies inside the view, else the given
	 * point.
	 */
	private PointF adjustCenter(PointF point) {
		Integer selectedId = ClockHelper.getSelectedId();
		PointF focus = null;
		MarkerView marker = selectedId != null ? markers.get(selectedId) : null;
		if (marker != null) {
			if (marker.getClock() != null && marker.getClock().isUserPlace()) {
				focus = locationToPoint(marker.getClock().getLocation());
			}
		}
		if (focus != null && !(focus.x < 0) && !(focus.x > viewWidth)
				&& !(focus.y < 0) && !(focus.y > viewHeight)) {
			point = focus;
		}
		return point;
	}

	@SuppressLint("NewApi")
	private void zoomAtCenter(float multiplier) {
		zoomAtFocus(multiplier, viewWidth / 2.0f, viewHeight / 2.0f);
	}

	private void zoomAtFocus(float zoomFactor, float focusX, float focusY) {
		zoomCenter = new PointF(focusX, focusY);
		doZoom(zoomFactor);
	}

	/**
	 * Scales the map around zoomCenter so the map point under the focus stays still.
	 */
	private void doZoom(float zoomFactor) {
		float currentScale = getScale();
		// Zooming further in at max, or further out at min, does nothing.
		if (zoomFactor > 1 && currentScale >= maxScale
				|| zoomFactor < 1 && currentScale <= minScale) {
			return;
		}
		// adjust all offsets based on focus
		float newXOffset = mapXOffset - zoomCenter.x;
		float newYOffset = mapYOffset - zoomCenter.y;
		// Example: offset -300, focus 500, factor 1.25. The distance is -800, the change is -200,
		// and the offset becomes -500.
		setScale(Math.max(minScale, Math.min(maxScale, currentScale * zoomFactor)));
		// scale the distance to the focus by the same factor
		changeOffsets(newXOffset * zoomFactor - newXOffset,
				newYOffset * zoomFactor - newYOffset);
		if (LOG.enabled) Log.d("MapFragment", "doZoom: " + zoomFactor + " => " + getScale());
		updateZoomButtons();
	}

	/**
	 * Nothing changes until source sizes and a usable bitmap exist.
	 */
	private void setScale(float newScale) {
		if (LOG.enabled) Log.d("MapFragment", "setScale: " + newScale);
		if (sourceWidth > 0 && sourceHeight > 0 && BitmapUtils.isUsable(mapBitmap)) {
			mapSize.x = sourceWidth * newScale;
			mapSize.y = sourceHeight * newScale;
			// Because mapSize.y is sourceHeight times scale, the second term is nonzero only when
			// the bitmap is taller than sourceHeight. Example: scale 2, sourceHeight 500, bitmap
			// height 600 and baseShift -50 give -100 + (-100) = -200.
			mapYBase = (int) (baseShift * newScale
					+ Math.min(0.0f, (mapSize.y - mapBitmap.getHeight() * newScale) / 2.0f));
			currentScale = newScale;
			if (mapDrawable != null) mapDrawable.scale = newScale;
		}
	}

	/**
	 * Returns the offsets that put the location at the view centre; pin minus the current offset
	 * is the location's place relative to the map's origin.
	 */
	private PointF centerOn(Location location) {
		PointF pin = locationToPoint(location);
		PointF center = new PointF(viewWidth / 2.0f - (pin.x - mapXOffset),
				viewHeight / 2.0f - (pin.y - mapYOffset));
		// keep the target within half a map width of the current offset
		while (mapSize.x > 0 && Math.abs(center.x - mapXOffset) > mapSize.x / 2) {
			center.x -= mapSize.x * Math.signum(center.x - mapXOffset);
		}
		return center;
	}

	private class MapListener extends MapDrawingListener {
		/**
		 * Handles the end of a drawing: on success it shows the bitmap and loads markers if the
		 * markers layer is on; on failure it shows a dialog while started. The activity refreshes
		 * in either case.
		 */
		@SuppressWarnings("CheckResult")
		@Override
		public void onDrawingComplete() {
			if (LOG.enabled) Log.d("MapFragment", "MapListener.onCompletion");
			// Cleared first so that releaseMap sees no pending request.
			mapListener = null;
			if (!isReleased()) {
				if (getProgress().success) {
					mapBitmap = getProgress().bitmap;
					drawMap();
					if (mapDrawer.hasLayer(512)) {
						loadClocks();
					}
				} else {
					if (started && !activity.isFinishing()) {
						try {
							TitledDialogBuilder bld = new TitledDialogBuilder(activity);
							bld.setMessage(R.string.cant_create);
							bld.setPositiveButton("OK", null);
							bld.create().show();
						} catch (RuntimeException e) {
							// ignore
						}
					}
				}
			}
			activity.onRefresh();
		}

		@SuppressLint("NewApi")
		@Override
		public void onProgressUpdate() {
			if (LOG.enabled) Log.v("MapFragment", "MapListener.onProgress, increment=" + getProgress().retries);
			if (activity == null || activity.isFinishing() || isReleased()) return;
			activity.runOnUiThread(() -> {
				// Progress is retries over the renderer's step minutes, capped at 1. Partial
				// bitmaps are drawn only while this fragment is the main one.
				float increment = Math.min(1.0f, (float) getProgress().retries / mapDrawer.stepMinutes);
				if (increment >= 0 && MapFragment.this.equals(
						activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment))) {
					activity.onZoom(increment, getProgress().messageId);
					mapBitmap = getProgress().bitmap;
					drawMap();
				} else {
					activity.onRefresh();
				}
			});
		}

		/**
		 * When pending names are resolved, the map is loaded again on the UI thread.
		 */
		@Override
		public void onPendingNamesEmpty() {
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(MapFragment.this::loadMap);
			}
		}
	}

	/**
	 * The running fling; onFling replaces it and any touch cancels it.
	 */
	private MapFlingTask flingTask;

	/**
	 * flingAllowed is set by onTouch and cleared by the pinch listener.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private boolean flingAllowed;

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			zoomTo(getZoom() / 0.67f, new PointF(e.getX(), e.getY()), zoomControl.getZoomSpeed());
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (LOG.enabled) Log.d("MapFragment", "onFling: velocityX = " + velocityX + ", velocityY = " + velocityY);
			// The detector's velocities are replaced by the drag distance divided by (scale + 1) *
			// 6. Example: a 600 px drag at scale 2 starts at about 33 px per frame.
			if (flingAllowed) {
				flingTask = new MapFlingTask(activity);
				velocityX = (e2.getX() - e1.getX()) / ((getScale() + 1) * 6);
				velocityY = (e2.getY() - e1.getY()) / ((getScale() + 1) * 6);
				flingTask.execute(velocityX, velocityY);
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scroll distances are previous minus current, so they are negated to move the map
			// with the finger.
			changeOffsets(-distanceX, -distanceY);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A confirmed single tap becomes a click on the map view.
			return mapView.performClick();
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoomAtFocus(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			gestureListener.flingAllowed = false; // avoids fling during pinch
			return true;
		}
	}

	/**
	 * Removes the marker under whatever key it has, then fades it out or drops it from the layout.
	 */
	private void removeMarker(MarkerView marker) {
		if (marker != null) {
			markers.values().remove(marker);
			marker.recycle();
		}
	}

	/**
	 * Runs on the UI thread because it creates a view; the marker is stored under the clock id.
	 */
	private void addClockMarker(final ClockEntry clock) {
		activity.runOnUiThread(() -> {
			MarkerView me = new MarkerView(clock.getLocation(), null);
			me.setTag(clock);
			me.setOnClickListener(MapFragment.this);
			me.setIcon(unselectedCrosshair);
			me.updateText();
			markers.put(clock.getClockId(), me);
		});
	}

	/**
	 * Fades in clock markers only; the sun and moon keep their own visibility.
	 */
	private void animateMarkersIn(long duration) {
		for (MarkerView marker : markers.values()) {
			if (marker.getClock() != null) {
				marker.fadeIn(duration);
			}
		}
	}

	/**
	 * Fades out clock markers only; the sun and moon stay visible.
	 */
	private void animateMarkersAlpha(long duration) {
		for (MarkerView marker : markers.values()) {
			if (marker.getClock() != null) {
				marker.fadeOut(duration);
			}
		}
	}

	/**
	 * Selects the marker for the id and deselects every clock marker (key 0 or above). A null or
	 * unknown id deselects all and returns null.
	 */
	private MarkerView selectMarker(Integer luid) {
		MarkerView selectedMarker = luid != null ? markers.get(luid) : null;
		if (selectedMarker != null) selectedMarker.setSelected(true);
		for (Integer key : markers.keySet()) {
			if (key >= 0) {
				MarkerView marker = markers.get(key);
				if (marker != null && marker != selectedMarker) {
					marker.setSelected(false);
				}
			}
		}
		MapFragment.selectedId = luid;
		return selectedMarker;
	}

	private void changeOffsets(final float x, final float y) {
		// shifts the offsets by the given deltas
		if (LOG.enabled) Log.v("MapFragment", "changeOffsets " + x + ", " + y + " / " + (x / y));
		// Zero and NaN deltas are skipped, which leaves that axis untouched.
		if (x != 0 && !Float.isNaN(x)) {
			mapXOffset += x;
			// Example: width 2000 and offset 2300 wrap to 300; -2100 becomes -100.
			while (mapSize.x > 0 && mapXOffset > mapSize.x) {
				mapXOffset -= mapSize.x;
			}
			while (mapSize.x > 0 && mapXOffset < -mapSize.x) {
				mapXOffset += mapSize.x;
			}
			if (mapDrawable != null) mapDrawable.offsetX = mapXOffset;
		}
		if (y != 0 && !Float.isNaN(y)) {
			// Example: view 1000, mapSize.y 1200 and mapYBase -20 allow Y from -180 to 0, so no
			// gap shows above or below the map.
			mapYOffset = Math.min(0.0f, Math.max(viewHeight - mapSize.y - mapYBase, mapYOffset + y));
			if (mapDrawable != null) mapDrawable.offsetY = mapYOffset;
		}
		mapView.invalidate();
		// Every marker is repositioned after each shift, including ones currently hidden.
		for (MarkerView marker : markers.values()) {
			marker.updatePosition();
		}
	}

	/**
	 * The pref is saved first so that everything rebuilt below reads the new value.
	 */
	private void applyLayerPref(String key, boolean value) {
		prefs.putAny(key, value);
		switch (key) {
			// Markers and labels change only the overlay views, not the rendered bitmap.
			case "markers":
				createMapDrawer();
				if (value) {
					loadClocks();
				} else {
					removeStaleMarkers();
				}
				break;
			case "labels":
				createMapDrawer();
				refreshMarkers();
				break;
			// Any other layer needs a new render, and the activity is flagged to update the map
			// widget.
			default:
				reloadMap();
				activity.needsMapWidgetUpdate = true;
		}
	}
}
