/*
 * Renders a globe view by reprojecting equirectangular images (the surface map, a shadow mask,
 * city lights and clouds) onto a disc and compositing them onto one square bitmap. The disc is
 * centred on the subsolar point or on the stored location. GlobeSpecs holds the view settings that
 * refreshLayers reads from preferences, builds the cache keys, and creates the GlobeGraphics task
 * that draws with those settings. draw() pulls each layer through loadSpherical, which reuses a
 * cached disc image named by source, rounded centre and time, or else flattens the source and
 * saves the result. createShadow builds or reloads the mask that draw() also reuses to shade city
 * lights and clouds.
 */
package com.garvatec.android.globe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.R;
import com.garvatec.android.TerraFileOps;
import com.garvatec.android.map.MapDrawingListener;
import com.garvatec.android.map.MapGraphics;
import com.garvatec.android.map.MapRenderer;

import java.util.Locale;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.FileOperations;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.Utility;
import name.raltelio.common.astro.Astronomy;
import name.raltelio.common.astro.position.OrbitalPosition;
import name.raltelio.common.astro.position.SunPosition;
import name.raltelio.common.graphics.ShadowGraphics;
import name.raltelio.common.spacetime.MapUtility;

import org.joda.time.DateTime;

public class GlobeGraphics extends MapGraphics {
	/**
	 * Render settings shared by the drawing task: the disc diameter, a signed orientation code,
	 * the day-gradient switch and the bitmap config.
	 */
	public static class GlobeSpecs extends MapRenderer {
		/**
		 * Set by refreshLayers: 1 or -1 for north or south up, doubled to 2 or -2 for ecliptic
		 * values; draw() rotates from this.
		 */
		private int orientation;
		public boolean dayGradient;
		/** the most progress steps draw() reports: base map, city lights, shadow (3), clouds (2), shadow cache */
		public final int totalSteps = 8;

		/**
		 * Disc diameter, two pixels less than the surface, so draw() centres it with a one-pixel
		 * margin; it is also part of every spherical cache name via getMapKey.
		 */
		private int drawSize;

		public GlobeSpecs(Context context, ResourcePrefs prefs, int surfaceWidth, int layers) {
			super(context, prefs, 1, 7, surfaceWidth, surfaceWidth, layers);

			if (debugFlags.enabled) Log.d("GlobeGraphics", "GlobeSpecs constructor, diameter = " + surfaceWidth);

			drawSize = surfaceWidth - 2;
			mapHeight =
			mapWidth =
			sourceHeight =
			sourceWidth = surfaceWidth;
			yOffset = 0;
			cacheFilter = new CacheFileFilter(this);
			// With more than 32 MB available the globe uses 4 bytes per pixel; otherwise ARGB_4444
			// halves that to 2.
			if (memoryLimit > 32L * 1024 * 1024) {
				bitmapConfig = Bitmap.Config.ARGB_8888;
			} else {
				bitmapConfig = Bitmap.Config.ARGB_4444;
			}
		}

	    /**
	     * Each call recomputes the centre: the subsolar point at the current render time when
	     * globe_center is "sun", else the stored location.
	     */
	    private Location init() {
	    	return "sun".equals(prefs.getString("globe_center", resources.getString(R.string.pref_globe_center_default)))?
	    			Astronomy.getSubsolarPoint(getTimeMillis()) :
					ClockHelper.findStoredLocation(context);
    	}

		@Override
		public String getCacheKey() {
			return super.getCacheKey() +
					String.format(Locale.US, "%d_%d_%d_%s",
							roundToFive(init().getLatitude()),
							roundToFive(init().getLongitude()),
							orientation,
							dayGradient?"d_":"n_");
		}

		@Override
		public MapGraphics newRenderTask() {
			return new GlobeGraphics(this);
		}

		@Override
		protected void updateProjection() {
			projection = 's';
		}

		@Override
		public boolean refreshLayers(boolean refreshPrefs) {
			// Orientation is parsed here rather than in the constructor, so it and dayGradient are
			// only set once this has run. The cache filter is rebuilt afterwards because it is
			// made from these settings.
			super.refreshLayers(refreshPrefs);
			// Any value ending in "south" gives a negative value, and ecliptic values give magnitude 2.
			String orientationPref = prefs.getStringOrResource("globe_orientation",
					R.string.pref_globe_orientation_default);
			if (orientationPref.endsWith("south")) {
				orientation = -1;
			} else {
				orientation = 1;
			}
			if (orientationPref.startsWith("ecliptic")) {
				orientation *= 2;
			}
			dayGradient = isHighQualityDevice(context) &&
					prefs.getBoolean("widget_day_gradient", true);
			cacheFilter = new CacheFileFilter(this);
			return true;
		}
		@Override
		public String getMapKey(String sourcePrefix) {
			// Spherical cache names carry the disc size, e.g. prefix "night" with drawSize 298
			// gives "night_s_298".
			return sourcePrefix + "_s_" + drawSize;
		}

		/**
		 * Packs the globe preferences into one int, one value per setting. The interval preference
		 * is added as a plain number; orientation adds 4096, 8192, 16384 or 32768, and 12288 for
		 * any other value. City lights count only when the shadow is on. Example: clouds, shadow,
		 * north and interval 15, with nothing else set, give 256+512+4096+15 = 4879. This becomes
		 * -4879 when globe wallpaper is off.
		 */
		public static int buildFlags(Context context, ResourcePrefs globePrefs) {
			if (globePrefs == null) {
				globePrefs = new ResourcePrefs(context); // default preferences, if caller doesn't supply
			}
			int flags = 0;
			Resources resources = context.getResources();
			//	Map drawing optimizations
			if (globePrefs.getBooleanOrResource("globe_accel",
					R.bool.pref_globe_accel_default)) {
				flags ++;
			}
			if (globePrefs.getBooleanOrResource("globe_ew",
					R.bool.pref_globe_ew_default)) {
				flags += 2;
			}
			flags += Integer.parseInt(globePrefs.getStringOrResource("interval", R.string.pref_interval_default));

			//	Shadow and clouds
			if (globePrefs.getBooleanOrResource("globe_clouds",
					R.bool.pref_globe_clouds_default)) {
				flags += 256;
			}

			if (globePrefs.getBooleanOrResource("globe_shadow",
					R.bool.pref_globe_shadow_default)) {
				flags += 512;
				if (globePrefs.getBooleanOrResource("globe_citylights",
						R.bool.pref_globe_citylights_default)) {
					flags += 1024;
				}
			}

			if (globePrefs.getBooleanOrResource("globe_ice",
					R.bool.pref_globe_ice_default)) {
				flags += 2048;
			}
			String orientation = globePrefs.getStringOrResource("globe_orientation",
					R.string.pref_globe_orientation_default);
			switch (orientation) {
				case "north":
					flags += 4096;
					break;
				case "south":
					flags += 8192;
					break;
				case "ecliptic_north":
					flags += 16384;
					break;
				case "ecliptic_south":
					flags += 32768;
					break;
				default:
					flags += 12288;
					break;
			}
			//	Sky layers
			if (globePrefs.getBooleanOrResource("globe_stars",
					R.bool.pref_globe_stars_default)) {
				flags += 65536;
			}
			if (globePrefs.getBooleanOrResource("globe_sun",
					R.bool.pref_globe_sun_default)) {
				flags += 131072;
			}
			if (globePrefs.getBooleanOrResource("globe_moon",
					R.bool.pref_globe_moon_default)) {
				flags += 262144;
			}

			//	Globe center and day gradient
			if ("sun".equals(globePrefs.getString("globe_center", resources.getString(R.string.pref_globe_center_default)))) {
				flags += 2097152;
			}
			if (globePrefs.getBoolean("widget_day_gradient", true)) {
				flags += 4194304;
			}
			if (!globePrefs.getBooleanOrResource("globe_wallpaper",
					R.bool.pref_globe_wallpaper_default)) {
				flags *= -1; // Negative indicates wallpapers disabled
			}

			return flags;
		}
	}
	
	private GlobeSpecs specs;
	private int interval;
	private static final BaseApp.LogState debugFlags = BaseApp.logState;
	public static final boolean useCache = true;

	/**
	 * The renderer must be a GlobeSpecs, because the cast below fails for any other MapRenderer.
	 */
	public GlobeGraphics (MapRenderer specs) {
		super(specs);
		this.specs = (GlobeSpecs)specs;
		if (debugFlags.enabled) Log.d("GlobeGraphics", "GlobeGraphics constructor");
		// Read once per task; createShadow scales it by 60 to bucket shadow cache names by time.
		interval = Integer.parseInt(this.specs.prefs.getStringOrResource("interval", R.string.pref_interval_default));
	}

	/**
	 * Rounds to the nearest multiple of 5 so small moves of the centre reuse cache names. For
	 * example, 52.5 gives 55 and -2.5 gives 0, because Math.round rounds halves upward.
	 */
	private static long roundToFive(double in) {
		return 5*Math.round(in/5.0);
	}

	//	True on Wear devices, or on KitKat and later with a heap of at least 128 MB
	public static boolean isHighQualityDevice(Context context) {
		if (context.getResources().getBoolean(R.bool.is_wear)) {
			return true;
		}
		long heapSize = Runtime.getRuntime().maxMemory();
		return BaseApp.sdkVersion >= Build.VERSION_CODES.KITKAT &&
				heapSize >= 128*1024*1024;
	}

	@Override
	public void draw(final MapDrawingListener listener) throws MapUtility.MapException {
		if (debugFlags.enabled) Log.d("GlobeGraphics", "draw");
		DrawState state = listener.getProgress();
		long millis;
		final DateTime now = new DateTime(specs.getTimeMillis(), Astronomy.TIME_ZONE);
		millis = now.getMillis();
		// Shadow, ecliptic tilt and cloud time use this clock, moved ahead by lastUpdate treated
		// as minutes. The base map's day or month comes from the unshifted now.
		millis += specs.lastUpdate * 60L * 1000L;
		state.content = specs.buildFileName().append(".png");
		if (debugFlags.enabled) Log.d("GlobeGraphics", "draw, fileName = " + state.content);
		final int maxWidth = ClockHelper.getMaxEquirectWidth(specs.context);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		int orientation = 0;
		// Ecliptic tilt is 90 minus the sun's latitude plus a sine term of at most one degree. For
		// example, sun latitude 23.4 and equal longitudes give 66.6, truncated to 66. A south
		// orientation then adds 180.
		if (Math.abs(specs.orientation) > 1) {
			Location sun = Astronomy.getSubsolarPoint(millis);
			double orientationDeg = 90d -
					sun.getLatitude() +
					Math.sin(Math.toRadians(sun.getLongitude() - specs.init().getLongitude()));
			orientation = (int) orientationDeg;
		}
		if (specs.orientation < 0) {
			orientation += 180;
		}
		listener.setProgress(state);
		state.bitmap = Bitmap.createBitmap(specs.mapWidth, specs.mapHeight, specs.bitmapConfig);
		Canvas canvas = new Canvas(state.bitmap);
		if (orientation != 0) {
			// Rotation is applied before the translate, so it pivots on the bitmap centre and
			// every later layer is drawn rotated.
			canvas.rotate(orientation, specs.mapWidth / 2f, specs.mapHeight/2f);
		}
		canvas.translate((specs.mapWidth - specs.drawSize) / 2f, (specs.mapHeight - specs.drawSize) / 2f);
		int stepSize = 1;
		{
			listener.showProgress(R.string.loading_basemap, stepSize);
			// In overlay mode the source is the outline map, and a load failure leaves it null.
			// Otherwise a surface composite is rendered at maxWidth by maxWidth/2, reusing a
			// cached composite when one decodes. A null result makes loadSpherical throw, which
			// aborts draw().
			Bitmap mapBitmap = loadSpherical(specs, new BitmapSource() {
				@Override
				public Bitmap loadBitmap() {
					Bitmap temp = null;
					if (specs.isOverlayEnabled()) {
						String fileName = MapUtility.buildTileKey("outline", 'e', specs.drawSize*2, specs.drawSize) + ".png";
						try {
							temp = specs.fileOps.loadLayer(specs.context, fileName, new FileOperations.BitmapOptions(), listener);
						} catch (MapUtility.MapException e) {}
					} else {
						MapRenderer bareSpecs = new MapRenderer(specs.context, null,
								1, 8, maxWidth, maxWidth / 2,
								(specs.state & 1) | 4);
						if (specs.hasLayer(4)) {
							bareSpecs.layers |= 4;
						}
						DrawState sphericalState = new DrawState();
						// look for a cached surface composite
						String filename = bareSpecs.fileOps.findFile(bareSpecs.cacheFilter);
						if (decodeEnabled && !TextUtils.isEmpty(filename)) {
							loadFromCache(bareSpecs, sphericalState);
							if (sphericalState.success && debugFlags.enabled) {
								Log.v("GlobeGraphics", "Surface composit " + bareSpecs + " found in cache");
							}
						}
						if (!BitmapUtils.isUsable(sphericalState.bitmap)) {
							// This local listener hides the caller's, so progress from the nested
							// surface render is not reported to draw()'s listener.
							MapDrawingListener listener = new MapDrawingListener() {
								@Override public void onProgressUpdate() {}
								@Override public void onPendingNamesEmpty() {}
								@Override public void onDrawingComplete() {}
							};
							try {
								MapGraphics mapGraphics = new MapGraphics(bareSpecs);
								mapGraphics.draw(listener);
								System.gc();
								if (listener.getProgress().success && BitmapUtils.isUsable(listener.getProgress().bitmap)) {
									sphericalState = listener.getProgress();
								} else {
									throw new MapUtility.MapException("GlobeGraphics", "drawMap unable to load basemap");
								}
							} catch (MapUtility.MapException e) {
								return null;
							}
						}
						return sphericalState.bitmap;
					}
					return temp;
				}

				// The prefix names the spherical cache. For example, with layer 4 on and layer 2
				// off it is "surface_i_d", so each layer combination caches separately.
				@Override
				public String getSourcePrefix() {
					String sourcePrefix = "surface";
					if (specs.isOverlayEnabled()) {
						sourcePrefix += "_ol";
					} else {
						if (specs.hasLayer(4)) {
							sourcePrefix += "_i";
						}
						if (!specs.hasLayer(2)) {
							sourcePrefix += "_d";
						}
					}
					return sourcePrefix;
				}
			},
			(specs.hasLayer(4) && TerraFileOps.getCacheInstance().hasFeature(-5))?
					now.getDayOfYear():
					now.getMonthOfYear(), false);
			if (BitmapUtils.isUsable(mapBitmap)) {
				if (!specs.isOverlayEnabled()) {
			    // Only the surface map, not the outline overlay, is drawn through this colour
			    // filter. The filter is cleared after the draw so later layers are not tinted.
			    ColorMatrix cm = new ColorMatrix(new float[] {
			            1.5f, 0, 0, 0, 16,
			            0, 1.5f, 0, 0, 16,
			            0, 0, 1.5f, 0, 16,
			            0, 0, 0, 1, 0
			    });
			    cm.setSaturation(1.2f);
			    paint.setColorFilter(new ColorMatrixColorFilter(cm));}
				canvas.save();
				// The flattened disc can be smaller than drawSize after a reduced-size retry in
				// loadSpherical; e.g. 149 pixels wide with drawSize 298 is scaled by 2.
				if (specs.drawSize != mapBitmap.getWidth()) {
					float scale = (float) specs.drawSize / (float) mapBitmap.getWidth();
					canvas.scale(scale, scale, specs.yOffset, specs.yOffset);
				}
				canvas.drawBitmap(mapBitmap, specs.yOffset, specs.yOffset, paint);
				canvas.restore();
				paint.setColorFilter(null);
				// Gives the outline overlay a 1-pixel light grey rim at the disc edge.
				if (specs.isOverlayEnabled()) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setAntiAlias(true);
					paint.setStrokeWidth(1);
					paint.setColor(Color.LTGRAY);
					canvas.drawCircle(specs.drawSize / 2f, specs.drawSize / 2f, specs.drawSize / 2f, paint);
				}
				BitmapUtils.recycleBitmap(mapBitmap);
				mapBitmap = null;
				System.gc();
			} else {
				state.success = false;
				return;
			}
		}
		Bitmap shadow = null;
		// Without layer 64 the mask is the uniform ALL type. With layer 64 it is LIGHT_SIDE when
		// the day gradient is on and there is no overlay, and DARK_SIDE otherwise.
		if (specs.hasLayer(16)) {
			if (specs.hasLayer(64)) {
				if (specs.dayGradient && !specs.isOverlayEnabled()) {
					shadow = createShadow(millis, ShadowGraphics.ShadowGradientType.LIGHT_SIDE, listener);
				} else {
					shadow = createShadow(millis, ShadowGraphics.ShadowGradientType.DARK_SIDE, listener);
				}
			} else {
				shadow = createShadow(millis, ShadowGraphics.ShadowGradientType.ALL, listener);
			}
			if (shadow != null) {
				if ((specs.layers & 0x20) > 0) {
					stepSize = 1;
					listener.showProgress(R.string.loading_citylights, stepSize);
					// City lights are requested mutable because they are painted on in place
					// below.
					Bitmap citylights = loadSpherical(specs, new BitmapSource() {
						public Bitmap loadBitmap() {
							Bitmap temp;
							String fileName = MapUtility.buildTileKey("night", 'e', specs.drawSize*2, specs.drawSize) + "2.jpg";
							try {
								temp = specs.fileOps.loadLayer(specs.context, fileName, new FileOperations.BitmapOptions(), listener);
							} catch (MapUtility.MapException e) {
								return null;
							}
							return temp;
						}
						public String getSourcePrefix() {
							return "night";
						}
					}, 0, true);
					Canvas myCanvas = new Canvas(citylights);
					// Redraws the lights through whiteFilter in SRC mode, replacing each pixel
					// with its filtered value.
					MapUtility.TintedBitmap whiteBitmap = new MapUtility.TintedBitmap(citylights, whiteFilter);
					whiteBitmap.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			        myCanvas.drawBitmap(whiteBitmap.bitmap, 0, 0, whiteBitmap.paint);
					paint = new Paint(Paint.FILTER_BITMAP_FLAG);
					Bitmap darkShadow;
					// DST_IN multiplies the lights' alpha by the mask's alpha, so lights remain
					// only where the mask is opaque. On lower-quality devices the current shadow
					// is reused instead of a second DARK_SIDE mask.
					if (specs.hasLayer(64)) {
						if (isHighQualityDevice(specs.context)) {
							darkShadow = createShadow(millis, ShadowGraphics.ShadowGradientType.DARK_SIDE, listener);
						} else {
							darkShadow = shadow;
						}
						listener.showProgress(R.string.applying_shadow, 1);
						myCanvas.save();
						if (darkShadow.getWidth() != citylights.getWidth()) {
							float scale = (float)citylights.getWidth() / (float)darkShadow.getWidth();
							myCanvas.scale(scale, scale);
						}
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
						myCanvas.drawBitmap(darkShadow, 0, 0, paint);
						// The shared shadow must survive, because it is drawn again below and used
						// for the clouds.
						if (darkShadow != shadow) {
							darkShadow.recycle();
							darkShadow = null;
						}
						myCanvas.restore();
					}
					if (shadow.getWidth() != citylights.getWidth()) {
						float scale = (float)citylights.getWidth() / (float)shadow.getWidth();
						myCanvas.scale(scale, scale);
					}
					// DST_OVER puts the shadow behind the remaining lights, so this bitmap becomes
					// shadow plus lights.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
					myCanvas.drawBitmap(shadow, 0, 0, paint);
					canvas.save();
					if (specs.drawSize != citylights.getWidth()) {
						float scale = (float) specs.drawSize / (float) citylights.getWidth();
						canvas.scale(scale, scale, specs.yOffset, specs.yOffset);
					}
					// SRC_ATOP keeps the globe's own alpha, so the combined layer only lands where
					// the base map already has pixels.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
					canvas.drawBitmap(citylights, specs.yOffset, specs.yOffset, paint);
					canvas.restore();
					citylights.recycle();
					citylights = null;
				} else {
					paint = new Paint(Paint.FILTER_BITMAP_FLAG);
					// In overlay mode the shadow is drawn at 0xC0 alpha, so the outline still
					// shows through it.
					paint.setAlpha(specs.isOverlayEnabled()? 0xC0: 0xFF);
					canvas.save();
					if (specs.drawSize != shadow.getWidth()) {
						float scale = (float)specs.drawSize / (float)shadow.getWidth();
						canvas.scale(scale, scale, specs.yOffset, specs.yOffset);
					}
					listener.showProgress(R.string.applying_shadow, 2);
					canvas.drawBitmap(shadow, specs.yOffset, specs.yOffset, paint);
					canvas.restore();
				}
				System.gc();
			}
		} else {
			// A skipped layer still advances progress by two steps with 0 instead of a message,
			// keeping the step count the same for every combination.
			listener.showProgress(0, 2);
		}
		if ((specs.layers & 8) > 0) {
			stepSize = 1;
			listener.showProgress(R.string.loading_clouds, stepSize);
			final int cloudStep = 1;
			//- cache keys have millis rounded off to hours
			int hourMillis = (int) ((millis / (60 * 60 * 1000)) * 1);
			Bitmap cloudLayer = loadSpherical(specs, new BitmapSource() {
				@Override
				public Bitmap loadBitmap() {
					Bitmap temp = null;
					String fileName = MapUtility.buildTileKey("clouds", 'e', maxWidth, maxWidth / 2) + hourMillis + ".jpg";
					BitmapFactory.Options opts = new FileOperations.BitmapOptions();
					opts.inSampleSize = cloudStep;
					// Tries sample sizes 1, 2 and 4, doubling after each out-of-memory error. Each
					// decoded image is redrawn through dimFilter into an ARGB_4444 copy.
					while (opts.inSampleSize <= 4) {
						try {
							temp = specs.fileOps.loadLayer(specs.context, fileName, opts, listener);
							MapUtility.TintedBitmap dimClouds = new MapUtility.TintedBitmap(temp, dimFilter);
							dimClouds.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
							temp = Bitmap.createBitmap(dimClouds.bitmap.getWidth(), dimClouds.bitmap.getHeight(), Bitmap.Config.ARGB_4444);
							Canvas c = new Canvas(temp);
							c.drawBitmap(dimClouds.bitmap, 0, 0, dimClouds.paint);
							dimClouds.bitmap.recycle();
							break;
						} catch (OutOfMemoryError e) {
							opts.inSampleSize *= 2;
						} catch (MapUtility.MapException e) {
							return null;
						}
					}
					return temp;
				}

				@Override
				public String getSourcePrefix() {
					return "clouds";
				}
			}, hourMillis, true);
				// Shading the clouds needs both the mask and layer 0x10. SRC_ATOP darkens only
				// where cloud pixels exist and keeps their transparency.
				if (shadow != null && (specs.layers & 0x10) > 0) {
					listener.showProgress(R.string.applying_clouds, stepSize);
					Canvas myCanvas = new Canvas(cloudLayer);
					myCanvas.save();
					if (shadow.getWidth() != cloudLayer.getWidth()) {
						float scale = (float)cloudLayer.getWidth() / (float)shadow.getWidth();
						myCanvas.scale(scale, scale);
					}
					Paint p2 = new Paint();
					p2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
					myCanvas.drawBitmap(shadow, 0, 0, p2);
				}
				//layer onto canvas
				canvas.save();
				if (specs.drawSize != cloudLayer.getWidth()) {
					float scale = (float) specs.drawSize / (float) cloudLayer.getWidth();
					canvas.scale(scale, scale, specs.yOffset, specs.yOffset);
				}
				// A null paint means the clouds are drawn without bitmap filtering.
				canvas.drawBitmap(cloudLayer, specs.yOffset, specs.yOffset, null);
				canvas.restore();
				cloudLayer.recycle();
				cloudLayer = null;
				System.gc();
		} else {
			listener.showProgress(0, 2);
		}
		state.success = true;
		if (debugFlags.enabled) {
			Log.d("GlobeGraphics", "draw completed");
		}
	}
	
	/**
	 * Returns a square mask for the given gradient type, or null if drawing fails. Non-ALL masks
	 * are cached under a name with size, type, rounded centre and time bucket.
	 */
	private Bitmap createShadow(long millis, ShadowGraphics.ShadowGradientType shadowType, MapDrawingListener listener) throws MapUtility.MapException {
		//	Shadow source settings
		BitmapFactory.Options forCache = new FileOperations.BitmapOptions();
		// Large globes build the mask at half size, e.g. drawSize 598 gives maskSize 299; draw()
		// scales it back up.
		if (specs.drawSize > 480) {
			forCache.inSampleSize = 2;
		}
		int maskSize = specs.drawSize / forCache.inSampleSize;
		String name = null;
		double dayMapLat = 0;
		float dayMapLon = 0;
		//	kept across attempts: a bitmap from an attempt that ran out of memory is returned by the next one
		Bitmap shadow = null;
    	// The sun position is taken relative to the globe centre. The longitude is shifted by 180
    	// degrees before it is passed to drawShadow.
    	if (shadowType != ShadowGraphics.ShadowGradientType.ALL) {
    		OrbitalPosition sunPos = new SunPosition(millis, specs.init());
    		dayMapLat = sunPos.getLatitudeRadians();
    		dayMapLon = (float)Math.toDegrees(sunPos.getLongitudeRadians()) + 180f;
    		name = "shadow_s_" + maskSize + "_" + shadowType;
    	}
		// Retries after out-of-memory with double the decode sample size: up to four attempts
		// starting at 1, three starting at 2. maskSize is fixed before the loop.
		while (forCache.inSampleSize <= 8) {
			try {
				String shadowName = null;
				//leave shadow empty for All Night
        		if (shadowType != ShadowGraphics.ShadowGradientType.ALL) {
					shadowName = name + '_' + roundToFive(specs.init().getLatitude()) + '_' + roundToFive(specs.init().getLongitude()) + '_' + Utility.roundToInterval(millis, interval * 60) + ".png";
					String shadowFile = specs.fileOps.findFileNamed(shadowName);
					if (!TextUtils.isEmpty(shadowFile) && ShadowGraphics.cacheEnabled) {
						listener.showProgress(R.string.loading_shadow, 1);
						shadow =
								specs.fileOps.loadBitmap(shadowFile, false, forCache);
						if (shadow == null) Log.w("GlobeGraphics", "Unable to load shadow cache");
					} else listener.showProgress(R.string.creating_shadow, 1);
				}
				if (shadow == null) {
		        	shadow = Bitmap.createBitmap(maskSize, maskSize,
		        			Bitmap.Config.ARGB_8888);
        			if (shadowType != ShadowGraphics.ShadowGradientType.ALL) {
        				// The latitude argument maps -π/2..π/2 radians to 0..0.5; for example, the
        				// equator gives 0.25. The last argument is 224 for DARK_SIDE and 212
        				// otherwise.
        				shadow = ShadowGraphics.drawShadow(shadow, maskSize / 2f,
		        			shadowType, ShadowGraphics.ShadowBitmapStyle.TRANSPARENT,
		        			dayMapLon,
		        			(dayMapLat + Math.PI / 2) / (2 * Math.PI),
    	        			shadowType == ShadowGraphics.ShadowGradientType.DARK_SIDE ? 224 : 212);
        				if (shadow == null) {
        					return shadow;
        				}
	        			specs.fileOps.saveBitmap(shadowName, shadow);
						// Records the newest shadow file under the base name, separately for each
						// size and type.
						specs.storeValue(name, shadowName);
	    			} else {
	        			// The ALL type covers the whole disc with one uniform translucent black
	        			// fill and is never cached.
	        			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	        			p.setColor(Color.argb(0xD0, 0, 0, 0));
	        			p.setStyle(Paint.Style.FILL);
	        			Canvas c = new Canvas(shadow);
						c.drawCircle(maskSize / 2f, maskSize / 2f, maskSize / 2f, p);
	    			}
				}
				return shadow;
			} catch (OutOfMemoryError e) {
				forCache.inSampleSize *= 2;
			} 
		}
		return shadow;
	}
	
	/**
	 * Supplies an equirectangular image and the prefix that names its spherical cache.
	 */
	private interface BitmapSource {
		Bitmap loadBitmap();
		String getSourcePrefix();
	}
	/**
	 * Looks up a cached disc named from prefix, rounded centre and trueTime; e.g.
	 * "clouds_s_298_50_0_472222.png". It decodes that file at sample size 1, 2 or 4. If the decode
	 * yields nothing, it flattens the source at drawSize, then half, then a quarter after
	 * out-of-memory errors, and saves the result. Throws when neither route gives a bitmap.
	 */
	private Bitmap loadSpherical(GlobeSpecs specs, BitmapSource bmSource, int trueTime, boolean copyMutable) throws MapUtility.MapException {
		if (debugFlags.enabled) Log.d("GlobeGraphics", "loadSpherical, sourcePrefix = " + bmSource.getSourcePrefix());
		Bitmap bm = null;
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		String globeName =
			specs.getMapKey(bmSource.getSourcePrefix()) + 
			'_' + roundToFive(specs.init().getLatitude()) +
			'_' + roundToFive(specs.init().getLongitude()) +
			'_' + trueTime + ".png";
		if (debugFlags.enabled) Log.d("GlobeGraphics", "  --        sphericalName = " + globeName);
		BitmapFactory.Options forCache = new FileOperations.BitmapOptions();
		String globeFile = specs.fileOps.findFileNamed(globeName);
		if (useCache && !TextUtils.isEmpty(globeFile)) {
			forCache.inPreferredConfig = Bitmap.Config.ARGB_8888;
			forCache.inSampleSize = 1;
			while (forCache.inSampleSize <= 4) {
				try {
					bm = specs.fileOps.loadBitmap(globeFile, copyMutable, forCache);
					break;
				} catch (OutOfMemoryError e) {
					forCache.inSampleSize *= 2;
				}
			}
		}
		// A cached file that decodes to null falls through here and is rebuilt from the source.
		if (bm == null) {
			Bitmap equirect = bmSource.loadBitmap();
			if (equirect == null) {
				throw new MapUtility.MapException("GlobeGraphics", "getEquirectangular returned null for " + bmSource.getSourcePrefix());
			}
			for (int i = 1; i <= 4; i *= 2) {
				try {
					bm = MapUtility.flattenGlobe(equirect, specs.drawSize / i, specs.init());
				} catch (OutOfMemoryError e) {
					continue;
				}
				break;
			}
			specs.fileOps.saveBitmap(globeName, bm);
			specs.storeValue(bmSource.getSourcePrefix() + "_s", globeName);
		}
		if (bm == null) {
			throw new MapUtility.MapException("GlobeGraphics", "loadSpherical unable to find " + bmSource.getSourcePrefix());
		}
		// Callers that draw onto the result ask for a mutable bitmap; cached decodes may not be
		// mutable.
		if (copyMutable && !bm.isMutable()) {
			bm = specs.fileOps.makeMutable(bm, true);
		}
		return bm;
	}
}
