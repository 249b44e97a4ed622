/*
 * Keeps the settings, sizes and current time for drawing a world map or globe, derives cache file
 * names from them, and draws sun and moon markers onto a canvas. The constructor runs init, which
 * sets up resources, bitmap format, interval and jitter. It then runs refreshLayers, which folds
 * preferences and the flags argument into a layer bitmask, picks the projection and sizes the
 * source and map. refresh moves the time forward and clears the cached sun and moon positions,
 * which are recomputed lazily when next needed.
 */
package com.garvatec.android.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.TerraFileOps;
import com.garvatec.android.globe.GlobeGraphics;
import com.garvatec.android.resources.DrawableIds;
import com.garvatec.android.resources.StringIds;

import java.io.File;
import java.io.FilenameFilter;

import name.raltelio.common.BaseApp;
import name.raltelio.common.FileOperations;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.Utility;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.position.SunPosition;
import name.raltelio.common.spacetime.MapUtility;

import org.joda.time.Instant;

public class MapRenderer implements Cloneable {

	static {
		BaseApp.LogState logState = BaseApp.logState;
	}

	public int interval;
	public int stepMinutes = 10;
	public int layers = 0;

	public int mapType;
	protected char projection = 0;

	public int sourceWidth = 0;
	public int sourceHeight = 0;
	public int mapWidth = 0;
	public int mapHeight = 0;
	public int lastFrame = -1;
	public long lastUpdate = 0;
	protected long memoryLimit = Runtime.getRuntime().maxMemory();
	public Context context;
	public TerraFileOps fileOps;
	private SunPosition sunPosition = null;
	public CacheFileFilter cacheFilter;
	/**
	 * Bit field: 1 live, 2 fixed, 4 dynamic, 0x10 overlay, read by the is* methods and changed by
	 * setLive.
	 */
	public int state;
	private Instant time;
	public float density;
	public Bitmap.Config bitmapConfig;
	public ResourcePrefs prefs;
	public int yOffset = 0;
	final int flags;
	/**
	 * Requested output size from the constructor; in the Mercator sizing a width of zero or less
	 * counts as none given.
	 */
	private final int maxWidth;
	private final int maxHeight;
	private String packageName;
	private int markerRadius;
	private float pixelsPerDegree;
	private final Point moonPoint = new Point();
	private final Point sunPoint = new Point();
	protected Resources resources;
	protected DisplayMetrics displayMetrics;
	private MoonPosition moonPosition;
	private Bitmap moonBitmap;
	private long moonPhaseTime = 0;
	private Bitmap sunBitmap;
	private int jitter;
	private boolean wallpaper;
	private String prefix;


	/**
	 * init must set resources, display metrics and package name before refreshLayers reads
	 * preferences and sizes the maps.
	 */
	public MapRenderer(Context context, ResourcePrefs prefs, int mapType, int flags, int width, int height, int state) {
		this.context = context.getApplicationContext();
		if (prefs == null) {
			this.prefs = new ResourcePrefs(this.context);
		} else {
			this.prefs = prefs;
		}
		this.mapType = mapType;
		this.flags = flags;
		maxWidth = width;
		maxHeight = height;
		this.state = state;
		init();
		refreshLayers(false);
	}

	private boolean readBoolPref(String key) {
		String fullKey = prefix + key;
		if (prefs.contains(fullKey)) {
			return prefs.getBoolean(fullKey, false);
		} else {
			// With no stored value, the default comes from a bool resource named after the full
			// key, e.g. mapType 1 and key sun look up pref_globe_sun_default; if that resource is
			// missing, the result is false.
			int prefId = resources.getIdentifier("pref_" + fullKey + "_default", "bool", packageName);
			if (prefId == 0) {
				return false;
			} else {
				return prefs.getBoolean(fullKey, resources.getBoolean(prefId));
			}
		}
	}

	private void init() {
		fileOps = new TerraFileOps(context);
		packageName = context.getPackageName();
		resources = context.getResources();
		displayMetrics = resources.getDisplayMetrics();
		density = displayMetrics.density;
		markerRadius = (int) (9 * density);
		if (isLive()) {
			time = new Instant(ClockHelper.getClockDateTime(context));
		} else {
			time = new Instant();
		}
		// Above 32 MiB of heap the 4-byte ARGB_8888 format is used, otherwise the 2-byte RGB_565.
		if (memoryLimit > (1024 * 1024 * 32)) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		} else {
			bitmapConfig = Bitmap.Config.RGB_565;
		}

		if (prefs == null) {
			prefs = new ResourcePrefs(context);
		}

		if (mapType == 0) {
			prefix = "";
		} else {
			prefix = "globe_";
		}

		loadInterval();

		// Zero means unset, so a new offset of up to one hour is drawn and saved; later instances
		// read the saved value.
		jitter = prefs.getInt("jitter", 0);
		if (jitter == 0) {
			jitter = (int) (Math.random() * (60 * 60 * 1000)); //60 minutes milliseconds max;
			prefs.edit().putInt("jitter", jitter).apply();
		}
	}

	private void loadInterval() {
		interval = Integer.parseInt(prefs.getStringOrResource("interval",StringIds.pref_interval_default));
	}

	public void storeValue(String key, CharSequence value) {
		// Saves only keys starting with map_, or any key when the cache reports feature -5, and
		// then only when not live or when the clock is real time.
		if ((key.startsWith("map_") || TerraFileOps.getCacheInstance().hasFeature(-5)) && (!isLive() || ClockHelper.isRealTime())) {
			if (!key.contains("_")) {
				key = getMapKey(key);
			}
			fileOps.saveString(key, value.toString());
		}
	}

	public void clearCache() {
		fileOps.saveString(getCacheKey(), "");
	}

	public void invalidateSunPosition() {
		sunPosition = null;
	}

	public String getCacheKey() {
		// E.g. layers 0x243 with overlay enabled give the map key followed by L243_ol_; the
		// trailing underscore lets CacheFileFilter split off the minute index.
		String cacheKey = getMapKey("map") + 'L' + String.format("%x", layers)
			+ (isOverlayEnabled() ? "_ol_" : "_fc_");
		return cacheKey;
	}

	public StringBuilder buildFileName() {
		return new StringBuilder(getCacheKey()).append(getMinuteIndex());
	}

	long getAdjustedTime() {
		return time.getMillis() - jitter;
	}

	public MapGraphics newRenderTask() {
		return new MapGraphics(this);
	}

	public float getScaleFactor() {
		return (float) sourceWidth / (float) mapWidth;
	}

	public int getLayerFlags() {
		// E.g. interval 10, equirectangular, layers 1: 10 + 0x100 + 0x200 = 778, returned as -778
		// unless wallpaper is on.
		int layerFlags = interval + (projection == 'm' ? 0 : 0x100) + layers * 0x200;
		return wallpaper ? layerFlags : -1 * layerFlags;
	}

	public long getTimeMillis() {
		return time == null ? System.currentTimeMillis() : time.getMillis();
	}

	public long getMinuteIndex() {
		return Utility.floorToInterval(getTimeMillis(), interval * 60) / 60000L ;
	}

	protected void updateProjection() {
		char newProjection = mapType == 0 ? prefs.getStringOrResource("map_projection",StringIds.pref_map_projection_default).charAt(0) :  'e';
		if (projection != newProjection) {
			projection = newProjection;
			// Zeroing the source size makes the next refreshLayers recompute all sizes for the new
			// projection.
			sourceWidth = sourceHeight = 0;
		}
	}

	boolean isLive() {
		return (state & 1) > 0;
	}

	boolean isFixed() {
		return (state & 2) > 0;
	}

	public SunPosition getSunPosition() {
		if (sunPosition == null) {
			sunPosition = new SunPosition(getTimeMillis(), null);

			// Longitude in radians maps to x: -π gives 0, 0 gives mapWidth / 2, and π gives
			// mapWidth.
			sunPoint.x = (int) (mapWidth*(sunPosition.longitude/(2*Math.PI)+ .5));
			if (projection == 'm') {
				// Mercator converts the latitude before scaling by pixelsPerDegree; y shrinks as
				// latitude grows.
				sunPoint.y = mapHeight /2 - (int)(MapUtility.latitudeToMercator(Math.toDegrees(sunPosition.latitude)) * pixelsPerDegree);
			} else {
				sunPoint.y = mapHeight /2 - (int) (Math.toDegrees(sunPosition.latitude)*pixelsPerDegree);
			}
			sunPoint.y += yOffset;
		}
		return sunPosition;
	}

	@NonNull
	@Override
	public String toString() {
		return buildFileName().toString();
	}

	public boolean isOverlayEnabled() {
		return (state & 0x10) > 0;
	}

	public void refresh() {
		long now = isLive() ? ClockHelper.getNowMillis() : System.currentTimeMillis();
		// A jump of more than a day drops the moon bitmap; smaller moves keep it until drawMoon's
		// four-hour check.
		if (java.lang.Math.abs(now - getTimeMillis()) > 1000 * 60 * 60 * 24) {
			moonBitmap = null;
		}
		time = new Instant(now);
		cacheFilter = new CacheFileFilter(this);
		sunPosition = null;
		moonPosition = null;
	}

	public void drawSun(Canvas canvas, float scaleFactor) {
		if (readBoolPref("sun")) {
			getSunPosition();
			if (sunBitmap == null) {
				sunBitmap = BitmapFactory.decodeResource(resources, DrawableIds.noon_sun_classic, new FileOperations.BitmapOptions());
			}

			final Paint markerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			float offsetX = sunBitmap.getWidth() / 2f;
			float offsetY = sunBitmap.getHeight() / 2f;

			canvas.save();
			// Scaling about the sun point keeps the marker centred there; x steps are divided by
			// scaleFactor so the copies drawn one map width left and right stay a full map apart
			// after scaling.
			canvas.scale(scaleFactor, scaleFactor, sunPoint.x, sunPoint.y);
			float y = sunPoint.y - offsetY;
			for (int i = -1; i < 2; i++) {
				float x = sunPoint.x - offsetX + i * (mapWidth / scaleFactor);
				canvas.drawBitmap(sunBitmap, x, y, markerPaint);
			}
			canvas.restore();
		}
	}

	public String getMapKey(String baseKey) {
		if (baseKey.equals("map")) {
			return MapUtility.buildTileKey(baseKey, projection, mapWidth, mapHeight);
		} else {
			return MapUtility.buildTileKey(baseKey, projection, sourceWidth, sourceHeight);
		}
	}

	public boolean refreshLayers(boolean force) {
		String oldCacheKey = buildFileName().toString();
		if (mapType == 0) {
			prefix = "";
		} else {
			prefix = "globe_";
		}
		loadInterval();

		layers = 0;
		// Bits by preference: 2 when sea is off, 4 ice, 8 clouds, 16 shadow, 32 citylights, 64
		// day, 128 atmo, 256 sun_riset, 0x200 markers, 1024 labels; bit 1 is set unconditionally
		// by flag groups 1 and 8.
		if ((flags & 1) > 0) {
			layers |= (readBoolPref("day") ? 64 : 0)
					| 1
					| (readBoolPref("sea") ? 0 : 2);

			// Shadow, and with it sun_riset, is skipped for mapType 2 on high-quality devices.
			if (mapType != 2 || !GlobeGraphics.isHighQualityDevice(context)) {
				layers |= (readBoolPref("shadow") ? 16 : 0);
				if (hasLayer(16) && hasLayer(64)) {
					layers |= (readBoolPref("sun_riset") ? 256 : 0);
				}
			}
		}
		if ((flags & 8) > 0) {
			layers |= (readBoolPref("day") ? 64 : 0)
					| 1
					| (readBoolPref("sea") ? 0 : 2);
			// hasLayer(16) sees only a shadow bit set by the flags & 1 block above, not one set by
			// the later flags & 2 block.
			if (hasLayer(16) && hasLayer(64)) {
				layers |= (readBoolPref("sun_riset") ? 256 : 0);
			}
		}

		if ((flags & 2) > 0) {
			layers |= (readBoolPref("day") ? 64 : 0)
				| (readBoolPref("citylights") ? 32 : 0)
				| (readBoolPref("shadow") ? 16 : 0);
		}

		if ((flags & 4) > 0) {
			layers |= (readBoolPref("sun_riset") ? 256 : 0)
				| (readBoolPref("day") ? 64 : 0)
				| (readBoolPref("sea") ? 0 : 2)
				| (readBoolPref("clouds") ? 8 : 0)
				| (readBoolPref("ice") ? 4 : 0);
		}
		if (mapType == 2 && (flags & 7) > 0) {
			layers |= readBoolPref("atmo") ? 128 : 0;
		}
		if (readBoolPref("markers")) {
			layers |= (readBoolPref("labels") ? 1024 : 0)
					| 0x200;
		}

		wallpaper = readBoolPref("wallpaper");

		updateProjection();
		// Sizes are recomputed only when forced or after the source size was reset, e.g. by a
		// projection change.
		if (force || sourceWidth == 0) {
			if (projection == 'm') {
				// E.g. a 1080 x 2340 screen and a 256 MiB heap: min(2160, 16384 / 5 = 3276) gives
				// 2160.
				int maxReasonableWidth = Math.min(
						Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 2,
						(int) (Math.sqrt(memoryLimit) / 5)
				);
				float aspectRatio = maxWidth <= 0 ? 1f : (float)maxWidth/(float)maxHeight;
				// Portrait: a square source no larger than maxHeight, with the map at least as
				// tall as the requested height.
				if (aspectRatio<1f) {
					if (maxHeight>0) {
						sourceWidth = Math.min(maxHeight, maxReasonableWidth);
						sourceHeight = Math.min(maxHeight, sourceWidth);
					} else {
						sourceHeight = sourceWidth = maxReasonableWidth;
					}
					mapWidth = sourceWidth;
					mapHeight = Math.max(sourceHeight, maxHeight);
				} else if (maxWidth > 0) {
					// Landscape: the source width is capped and its height follows the aspect
					// ratio, while the map keeps the full requested size.
					sourceWidth = Math.min(maxWidth, maxReasonableWidth);
					sourceHeight = Math.min(maxHeight, Math.round((float)sourceWidth/aspectRatio));
					mapWidth = maxWidth;
					mapHeight = maxHeight;
				} else {
					mapWidth = maxReasonableWidth;
					sourceWidth = maxReasonableWidth;
					sourceHeight = mapHeight = Math.round(maxReasonableWidth / aspectRatio);
				}

			} else {
				sourceWidth = Math.max(maxWidth, ClockHelper.getMaxEquirectWidth(context));
				sourceHeight = sourceWidth / 2;
				int layerTypeCount = 1;
				// Memory estimate counts 4 bytes per pixel per layer group: 1, plus 1 if shadow or
				// ice, plus 1 if clouds or citylights.
				if ((layers & 0x14) > 0) {
					layerTypeCount++;
				}
				if ((layers & 0x28) > 0) {
					layerTypeCount++;
				}
				// shrink until the source is at most twice the maximum width and fits in memory
				while ((maxWidth > 0 && sourceWidth > maxWidth * 2) ||
						sourceWidth*sourceHeight*layerTypeCount*4 >= memoryLimit) {
					// Snaps to maxWidth when halving would drop below it, e.g. maxWidth 1200 and
					// width 2000 over the memory limit become 1200, not 1000.
					if (sourceWidth > maxWidth && sourceWidth / 2 < maxWidth) {
						sourceWidth = maxWidth;
					} else {
						sourceWidth = sourceWidth / 2;
					}
					sourceHeight = sourceWidth / 2;
				}
				mapWidth = sourceWidth;
				mapHeight = sourceHeight;
			}
			pixelsPerDegree = (float) sourceWidth / 360;

			// Centres the scaled source inside the map: half the leftover height, never negative
			// before the mapType 0 shift.
			yOffset = Math.max(0, Math.round((mapHeight - ((sourceHeight) / getScaleFactor()))) / 2);
			if (mapType == 0) {
				// mapType 0 grows the map by one row and moves markers up one pixel, so yOffset
				// can reach -1.
				mapHeight++;
				yOffset--;
			}
		}
		cacheFilter = new CacheFileFilter(this);
		return !buildFileName().toString().equals(oldCacheKey);
	}

	boolean isDynamic() {
		return (state & 4) > 0;
	}

	public void setLive(boolean live) {
		if (live) {
			state |= 1;
		} else {
			state &= ~1;
		}
		fileOps.setAsyncEnabled(live);
	}

	public void drawMoon(Canvas canvas, float scaleFactor) {
		if (readBoolPref("moon")) {
			// The sun position is computed first because the moon's shading angle uses sunPoint.
			getSunPosition();
			if (moonPosition == null) {
				moonPosition = new MoonPosition(getTimeMillis(), null);

				moonPoint.x = (int) (mapWidth*(moonPosition.longitude/(2*Math.PI)+ .5));
				if (projection == 'm') {
					moonPoint.y = mapHeight /2 - (int)(MapUtility.latitudeToMercator(Math.toDegrees(moonPosition.latitude))*pixelsPerDegree);
				} else {
					moonPoint.y = mapHeight /2 - (int)(Math.toDegrees(moonPosition.latitude)*pixelsPerDegree);
				}
				moonPoint.y += yOffset;
			}

			// The phase image is rebuilt when missing or more than four hours from the time it was
			// last shaded for.
			if (moonBitmap == null || java.lang.Math.abs(moonPhaseTime - getTimeMillis()) > 1000*60*60*4) {
				MoonPhase moonPhase = new MoonPhase(getTimeMillis());

				Bitmap moonOutline = Bitmap.createBitmap(markerRadius*2, markerRadius*2, Bitmap.Config.ARGB_8888);
				Canvas offCanvas = new Canvas(moonOutline);
				Paint moonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				moonPaint.setColor(MapGraphics.lightGray);
				offCanvas.drawCircle(markerRadius, markerRadius, markerRadius, moonPaint);

				// The sun's x is shifted by a map width when it is more than half a map away, so
				// the angle uses the copy nearer the moon across the wrap.
				int offsetX = sunPoint.x;
				if (moonPoint.x - offsetX > mapWidth/2) {
					offsetX += mapWidth;
				} else if (offsetX - moonPoint.x > mapWidth / 2) {
					offsetX -= mapWidth;
				}

				final float theta;
				// Past half phase the atan2 angle is negated; otherwise it is subtracted from 180
				// degrees.
				if (moonPhase.phaseFraction > .5) {
					theta = (float) - Math.toDegrees(Math.atan2(moonPoint.x - offsetX,moonPoint.y-sunPoint.y));
				} else {
					theta = 180f - (float) Math.toDegrees(Math.atan2(moonPoint.x - offsetX,moonPoint.y-sunPoint.y));
				}
				moonBitmap = moonPhase.shadeBitmap(moonOutline, false, theta, markerRadius);
				moonPhaseTime = moonPhase.timeMillis;
			}

			final Paint markerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

			canvas.save();
			canvas.scale(scaleFactor, scaleFactor, moonPoint.x, moonPoint.y);
			float y = moonPoint.y - markerRadius;
			for (int i = -1; i < 2; i++) {
				float x = moonPoint.x - markerRadius + i * (mapWidth / scaleFactor);
				canvas.drawBitmap(moonBitmap, x, y, markerPaint);
			}
			canvas.restore();
		}
	}

	public boolean hasLayer(int layerFlag) {
		return (layerFlag & layers) > 0;
	}

	public static class CacheFileFilter implements FilenameFilter {
		private final String cachePrefix;
		private final long minuteStamp;
		private final long intervalMinutes;

		public CacheFileFilter(MapRenderer mapRenderer) {
			cachePrefix = mapRenderer.getCacheKey();
			minuteStamp = mapRenderer.getTimeMillis() / 60000L;
			intervalMinutes = mapRenderer.interval;
		}

		@Override
		public boolean accept(File dir, String name) {
			if (!name.startsWith(cachePrefix))
				return false;

			// Drops the last four characters, such as a .png extension, leaving the minute index
			// after the last underscore.
			String name2 = name.substring(0, name.length()-4); // strip off the file extension
			String[] tokens = name2.split("_");
			try {
				int index = Integer.parseInt(tokens[tokens.length - 1]);
				// E.g. stamp 1000 with interval 10 accepts indexes 991 to 1009; a non-numeric
				// index gives false.
				return java.lang.Math.abs(minuteStamp - index) < intervalMinutes;
			} catch (Exception ex) {
				return false;
			}
		}
	}
}
