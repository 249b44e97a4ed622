/*
 * Holds the size, preferences, time range and location for drawing one clock or compass face, and
 * converts between times, dial angles and screen pixels. The constructors fix size, time, zone and
 * location, then loadSettings reads preferences under loadingLock and computeDayBounds sets
 * dayStart/dayEnd and the shown range rangeStart/rangeEnd. timeToAngle, angleToTime and the inner
 * FaceCoords all depend on that range. Sun and moon positions are computed lazily and cached until
 * the location changes or the bounds are recomputed. buildCacheKey and buildImageName turn the
 * settings into file names, which also define equality and the prefixes the static cleanup helpers
 * delete by.
 */
package com.garvatec.android.clock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garvatec.android.ChannelCache;
import com.garvatec.android.ClockHelper;
import com.garvatec.android.R;
import com.garvatec.android.poly.ClockEntry;
import com.garvatec.android.poly.LocalZone;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import name.raltelio.common.BaseApp;
import name.raltelio.common.FileOperations;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.Utility;
import name.raltelio.common.Whitespace;
import name.raltelio.common.astro.LocalContact;
import name.raltelio.common.astro.position.OrbitalPosition;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.position.SunTransit;
import name.raltelio.common.geo.LocationUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

/**
 * Cloneable through super.clone, which is a shallow copy, so a clone shares the same DateTime,
 * Bitmap and FaceCoords objects, and those FaceCoords stay bound to the original outer instance.
 */
public class ClockSpecs implements Cloneable {
	private static final BaseApp.LogState logFlags = BaseApp.logState;

	/**
	 * PI_HALF is passed as the end angle to the LocalContact searches, while QUARTER_PI and TWOPI
	 * split the square face into edges in the polar helpers.
	 */
	private static final double PI_HALF = Math.PI / 2;
	private static final double QUARTER_PI = Math.PI / 4;
	private static final double TWOPI = 2 * Math.PI;

	public final int width;
	public final int height;
	final float centerY;
	final float centerX;
	public boolean square;
	/**
	 * Set by loadSettings to height - width / 2 when the face is cut off by a short view, and to
	 * height / 2 otherwise.
	 */
	int offset;
	/**
	 * Visible arc in degrees when the view is shorter than wide; for example width 200 and height
	 * 150 give acos(50 / 100) = 60, so the arc runs from 120 to 240. A full face gets 360 and 0.
	 */
	double arcStart;
	double arcEnd;
	/**
	 * Kept in radians; loadSettings replaces it from a preference given in degrees, and
	 * buildCacheKey rounds it back to whole degrees.
	 */
	double dawnDuskAlt = -.209439510239319550326791704982d; // -12 degrees
	public boolean darkAmbient;
	public boolean enabled = true;
	public boolean showDate;
	public boolean showSunRiseSet;
	private Location lastLocation;
	/**
	 * Single permit held by loadSettings while fields change; timeToAngle only tries to take it,
	 * so it skips its correction instead of blocking during a reload.
	 */
	Semaphore loadingLock = new Semaphore(1);
	boolean biColor = false;
	public boolean showBackground;
	public Bitmap bitmap;
	public boolean lowPowerMode;
	public boolean lowPowerEight;
	boolean trueNorth = false;
	/**
	 * Built by initMoon with leader indexes 2 and 3 and null until its first run; setCompassMode
	 * rebuilds them once they exist.
	 */
	FaceCoords primaryCoords = null;
	FaceCoords secondaryCoords = null;
	/**
	 * dayStart and dayEnd are local midnights around time; rangeStart and rangeEnd are the span
	 * the dial covers, half a day on a 12-hour cycle and the whole day otherwise.
	 */
	long dayStart;
	long dayEnd;
	long rangeStart;
	long rangeEnd;
	/**
	 * Zone offset at dayStart minus zone offset at dayEnd, in milliseconds; it is nonzero only on
	 * a transition day.
	 */
	int dstShift = 0;
	private MoonPosition moonTransit = null;
	private SunTransit sunTransit = null;
	/**
	 * Forces the next initMoon to rebuild; markDirty sets it, and initMoon also leaves it set when
	 * there is no location.
	 */
	private boolean needsRefresh = true;
    boolean loaded = false;
	public DisplayMetrics displayMetrics;
	public boolean showMinuteHand;
	public boolean showRim;
	public boolean hybrid;
	public boolean noonOrientation;
	/**
	 * Stored as NaN when no location was given, which makes getLocation return null.
	 */
	private final double latitude;
	private String hoursSetting;
	private final double longitude;
	public DateTime time;
	int outerRadius;
	public int hourCycle = 12;
	private char locationDisplay;
	public char clockStyle;
	private Context appContext;
	/**
	 * Degrees from GeomagneticField, or zero for a true-north baseline or a missing location.
	 */
	private float declination;
	/**
	 * Compass mode can only be switched on when the constructor was given an Activity context.
	 */
	private final boolean isActivity;
	private boolean compassMode;
	/**
	 * Calculated as max(0.4, outerRadius / 108) and reduced by 0.6 on a 24-hour dial; for example
	 * outerRadius 54 gives 0.5, then 0.3.
	 */
	public float scale;

    /**
     * Square face at the current time and selected place; style and hours are left null, so both
     * come from preferences.
     */
    public ClockSpecs(Context context, int clockSize) {
        this(context, new Point(clockSize, clockSize), ClockHelper.getNowMillis(),
                ClockHelper.getSelectedPlace(context), null, null);
    }

	/**
	 * Runs first in the main constructor before any field is set, so an override must not depend
	 * on instance state.
	 */
	protected void initDependencies(Context context) {
		ChannelCache.getInstance( context);
	}

	/**
	 * A time of zero or less means now; the zone and location come from the entry, or the local
	 * zone and no location when it is null.
	 */
	public ClockSpecs(Context context, Point clockSize, long clockTime, ClockEntry clockEntry,
					  Character clockStyle, String hoursSetting) {
		this(context, clockSize,
				new DateTime(
						clockTime <= 0 ? System.currentTimeMillis() : clockTime,
						clockEntry != null ? clockEntry.getZone(
						) : LocalZone.Companion.getTimeZone(context)),
				clockEntry != null ? clockEntry.getLocation() : null, clockStyle, hoursSetting);
	}

	public ClockSpecs(Context context, Point clockSize, DateTime clockTime,
					  Location location, Character clockStyle, String hoursSetting) {
		if (logFlags.enabled) Log.d("ClockSpecs", "ClockSpecs() called with: " + "context = ["
				+ context + "], size = [" + clockSize + "], instant = [" + clockTime + "], " +
				"location = [" + location + "]");

        this.initDependencies(context);
		width = clockSize.x;
		height = clockSize.y;
		// Both center coordinates come from width; outerRadius truncates, so width 201 gives a
		// center of 100.5 and a radius of 100.
		centerY = width / 2.0f;
		centerX = centerY;
		outerRadius = (int) centerX;
		appContext = context.getApplicationContext();
		isActivity = (Activity.class.isAssignableFrom(context.getClass()));
	    displayMetrics = appContext.getResources().getDisplayMetrics();
		time = new DateTime(clockTime);
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		} else {
			latitude = longitude = Double.NaN;
		}

		// When an override is skipped, clockStyle stays 0 and hoursSetting stays null, and
		// loadSettings fills them from preferences.
		if (!Whitespace.isWhitespace(clockStyle)) {
			this.clockStyle = clockStyle;
		}
		if (!TextUtils.isEmpty(hoursSetting)) {
			this.hoursSetting = hoursSetting;
		}
		loadSettings(appContext);
	}

	/**
	 * Can be called again to pick up changed preferences; computeDayBounds runs after the lock is
	 * released and clears the cached sun and moon results.
	 */
	public void loadSettings(Context context) {
		if (logFlags.enabled) Log.d("ClockSpecs", "loadSettings");
		try {
			loadingLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// the finally below releases the lock, so it is taken even so
			loadingLock.acquireUninterruptibly();
		}
		try {
			ResourcePrefs prefs = new ResourcePrefs( context);
			Resources resources = context.getResources();
			// A clockStyle of 0 means unset, and the first character of the preference string
			// becomes the style.
			if (this.clockStyle == 0) {
				this.clockStyle = prefs.getStringOrResource("clock_style",
						R.string.pref_clock_style_default).charAt( 0);
			}
			// Square for non-round wear devices or for the 'w' style.
			square = (resources.getBoolean(R.bool.is_wear) && !resources.getBoolean(R.bool.is_round))
					|| clockStyle == 'w';
			if (isOffsetRequired( )) {
				offset = height - width / 2;
				double angle = Math.acos(( height - width / 2.0F) / ( width / 2.0F));
				angle = Math.toDegrees(angle);
				arcStart = 180 - angle;
				arcEnd = 180 + angle;
			} else {
				offset = height / 2;
				arcStart = 360.0;
				arcEnd = 0.0;
			}

			showMoonPath = prefs.getBooleanOrResource("moon_path", R.bool.pref_moon_path_default);
			showSunRiseSet = prefs.getBooleanOrResource("sun_rise_set", R.bool.pref_sun_rise_set_default);
            showSolarNoon = prefs.getBooleanOrResource("solar_noon", R.bool.pref_solar_noon_default);
            showMinuteHand = prefs.getBooleanOrResource("minute_hand", R.bool.pref_minute_hand_default);
            prefs.getBooleanOrResource("second_hand", R.bool.pref_second_hand_default);
            locationDisplay = prefs.getCharOrDefault("location_display", 'm');
	        showBackground = prefs.getBooleanOrResource("clock_background", R.bool.pref_clock_background_default);
			showRim = prefs.getBooleanOrResource("rim", R.bool.pref_rim_default);
	        showDate = prefs.getBooleanOrResource("clock_date", R.bool.pref_clock_date_default);
	        darkAmbient = prefs.getBooleanOrResource("dark_ambient", R.bool.pref_dark_ambient_default);
			// Must be read before the hours setting is applied, because applyHoursSetting clears
			// it unless hourCycle is 24.
			noonOrientation = "noon".equals(prefs.getStringOrResource("clock_orientation",
					R.string.pref_clock_orientation_default));
			// An explicit hours setting wins; if getClockType returns null, hourCycle keeps its
			// earlier value, 12 at first.
			if (hoursSetting != null) {
				applyHoursSetting();
			} else {
				setHoursSetting(ClockHelper.getClockType(prefs));
			}
			scale = Math.max(.4F, outerRadius / 108F);
			if (hourCycle == 24) {
				scale *= .6F;
			}
	        trueNorth = "t".equals(
					prefs.getStringOrResource("compass_baseline",
							R.string.pref_compass_baseline_default));
	        // trueNorth must already be read here because setCompassMode uses it, and compass mode
	        // then forces hourCycle to 24 after the hours setting.
	        setCompassMode(isActivity && prefs.getBoolean("compass_mode", false));
	        // Numbers default to on in compass mode or for any style other than 'o'.
	        showNumbers =  prefs.getBoolean("numbers", isCompassMode() ||
					(clockStyle != 'o'));
			// A value that is not a number throws NumberFormatException out of loadSettings; the
			// finally still releases the lock, but loaded stays false and computeDayBounds does
			// not run.
			dawnDuskAlt = Math.toRadians( Double.parseDouble( readDawnDuskAlt( prefs, resources)));
            loaded = true;
		} finally {
            loadingLock.release();
        }
		computeDayBounds();
	}

	private String buildHandsKey() {
		return "hands_" + clockStyle + "_" + width;
	}

	/**
	 * The prefixes "clock_" and "compass_" match cleanClockFiles. For a watch, height + 95 is
	 * added as an int before appending, so width 320 and height 290 give "clock_w_320385".
	 */
	private String buildBaseKey() {
		String baseKey = (compassMode ? "compass_" : "clock_") + clockStyle + "_" + width;
		if (isWatch()) {
			baseKey += height + 95;
		}
		return baseKey;
	}

	/**
	 * A null setting is ignored, leaving hourCycle and hybrid as they were.
	 */
	public void setHoursSetting(String hoursSetting) {
		if (hoursSetting != null) {
			this.hoursSetting = hoursSetting;
			applyHoursSetting();
		}
	}

	/**
	 * Examples: "hyb" gives a 24-hour hybrid dial, "12" gives 12, and text that is not a number
	 * gives 24. The 'o' and 'p' styles always get 12.
	 */
	private void applyHoursSetting() {
		if ((clockStyle == 'o') || (clockStyle == 'p')) { // Ouroboros or Popsicle
			hourCycle = 12;
			hybrid = false;
		} else if (hoursSetting.equals("hyb")) {
			hourCycle = 24;
			hybrid = true;
		} else {
			try {
				hourCycle = Integer.parseInt(hoursSetting);
			} catch (NumberFormatException e) {
				hourCycle = 24;
			}
			hybrid = false;
		}
		noonOrientation &= hourCycle == 24;
	}

	boolean isCompassMode() {
		return compassMode;
	}

	/**
	 * Declination is computed for the current wall time, not for the face's time; existing moon
	 * coordinates are rebuilt so their angles match the new mode.
	 */
	void setCompassMode(boolean compassMode) {
		this.compassMode = compassMode;
		if (compassMode) {
			hourCycle = 24;
			if (trueNorth) {
				declination = 0;
			} else {
				Location location = getLocation();
				if (location == null) {
					declination = 0;
				} else {
					declination = new GeomagneticField((float) location.getLatitude(),
							(float) location.getLongitude(), (float) location.getAltitude(),
							System.currentTimeMillis()).getDeclination();
				}
			}
		} else {
			applyHoursSetting();
		}
		if (primaryCoords != null) {
			markDirty();
			initMoon(primaryCoords.offset);
		}
	}

	@Override public Object clone() {
		ClockSpecs clockSpecs;
		try {
			clockSpecs = (ClockSpecs) super.clone( );
		} catch (CloneNotSupportedException e) {
			e.printStackTrace( );
			clockSpecs = new ClockSpecs(appContext, new Point(width, height), time, getLocation(),
					clockStyle, hoursSetting);
			clockSpecs.square = false;
		}
		return clockSpecs;
	}

	float getMagneticDeclination() {
		return declination;
	}

	/**
	 * Rebuilt from the stored coordinates on each call, and null when either coordinate is NaN.
	 */
	public Location getLocation() {
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			return null;
		} else {
			return LocationUtils.createLocation(latitude, longitude, null);
		}
	}

	/**
	 * Two specs are equal when their cache keys match, so any setting left out of buildCacheKey
	 * does not affect equality.
	 */
	@Override public boolean equals(Object obj) {
		return (this == obj) || (( obj instanceof ClockSpecs) && buildCacheKey( ).equals(
				( (ClockSpecs) obj).buildCacheKey( )));
	}

	/**
	 * Recomputed when nothing is cached, the cached time is 0, or the location differs from
	 * lastLocation, which getSunTransit also updates. The 'o' style searches from the day
	 * midpoint; other styles search from the middle of the shown range.
	 */
	MoonPosition getMoonTransit() {
		Location location = getLocation();
		if ((moonTransit == null) || (moonTransit.getTime() == 0)
				|| ( ! LocationUtils.isSamePosition(location, lastLocation))) {
			if (logFlags.enabled) Log.d("ClockSpecs", "Loading moonTransit");
			if (clockStyle == 'o') {
				moonTransit = (MoonPosition) new LocalContact(MoonPosition.class, PI_HALF,
						getMidpoint(), location, 0).getPosition();
			} else {
				moonTransit = (MoonPosition) new LocalContact(MoonPosition.class, PI_HALF,
                        rangeStart + (rangeEnd - rangeStart) / 2, location, 0).getPosition();
			}
			lastLocation = location;
			if (logFlags.enabled) Log.v("ClockSpecs", "moonTransit found at " +
					new Date(moonTransit.getTime( )));
		}
		return moonTransit;
	}

	/**
	 * Halfway between the local midnights; on an ordinary day of 86,400,000 ms this is noon.
	 */
	public long getMidpoint() {
		return dayStart + (dayEnd - dayStart) / 2;
	}

	/**
	 * Cached like getMoonTransit and always searched from the day midpoint.
	 */
	SunTransit getSunTransit() {
		Location location = getLocation();
		if ((sunTransit == null) || (sunTransit.getTime() == 0)
				|| ( ! LocationUtils.isSamePosition(location, lastLocation))) {
			if (logFlags.enabled) Log.d("ClockSpecs", "Loading sunTransit");
			sunTransit = (SunTransit) new LocalContact(SunTransit.class, PI_HALF, getMidpoint(),
					location, 0).getPosition();
			lastLocation = location;
		}
		return sunTransit;
	}

	public long getTimeMillis() {
		return time.getMillis();
	}

	public DateTimeZone getZone() {
		return time.getZone();
	}

	@SuppressLint("DefaultLocale")
	public String buildImageName() {
		StringBuilder result = new StringBuilder(String.format("%s_%02d%02d_%d", buildHandsKey( ),
				time.getHourOfDay( ), time.getMinuteOfHour( ), hourCycle));
		String extras = "";
		if ((clockStyle == 'o') || (clockStyle == 'p')) {
			extras += showNumbers ? "_n" : "";
		} else if (clockStyle == 'w') {
			extras += String.format("_%1.3f_%1.3f", latitude, longitude);
		} else {
			extras += noonOrientation ? "_i" : "";
		}
        if (showDate) {
            extras += "_d";
        } else if (!TextUtils.isEmpty(label)) {
            // A label's hash identifies the image only when the date is not shown.
            extras += '_' + String.valueOf(label.hashCode());
        }
		extras += '_' + Locale.getDefault( ).getLanguage();
		result.append(extras).append(".png");
		return result.toString( );
	}

	/** Key identifying a rendered clock face; also used for equality. */
	public String buildCacheKey() {
		Location location = getLocation();
		long now = time.getMillis();
		// Zone offset in milliseconds at this instant; it goes into the key in seconds.
		long zoneOffset = time.getZone().getOffset(now);
		long localMillis = now + zoneOffset;
		StringBuilder key = new StringBuilder(buildBaseKey());
		key.append('_');
		if (clockStyle != 'p') {
			if (location != null) {
				// Coordinates are rounded to whole degrees, so places about a degree apart can
				// share a key.
				key.append(Math.round(location.getLatitude()));
				key.append('_');
				key.append(Math.round(location.getLongitude()));
				key.append('_');
			}
			key.append(zoneOffset / 1000L);
			key.append('_');
			key.append(Utility.floorToInterval(localMillis, 7200L));
			key.append('_');
		}
		if (compassMode) {
			// Declination is written as whole degrees in the US locale so the key does not change
			// with the device language.
			key.append(String.format(Locale.US, "%2.0f\u00b0", declination));
		} else {
			key.append(hourCycle);
			if (hourCycle == 12) {
				// On a 12-hour dial, 'a' or 'p' separates the morning and afternoon faces.
				if (time.getHourOfDay() < 12) {
					key.append('a');
				} else {
					key.append('p');
				}
			} else if (hybrid) {
				key.append('h');
			}
			if (square) {
				key.append("_sq");
			}
			if (noonOrientation) {
				key.append("_i");
			}
			if (lowPowerMode) {
				key.append("_lpm");
				if (lowPowerEight) {
					key.append("8");
				}
				if (darkAmbient) {
					key.append("d");
				}
			}
			if (biColor) {
				key.append("_bi");
			}
		}
		key.append('_');
		if (showNumbers) {
			key.append('n');
		}
		if (showRim) {
			key.append('c');
		}
		if (showBackground) {
			key.append("bg");
		}
		// The 'p' style leaves out every location and astronomy part of the key, as it does above.
		if (clockStyle != 'p') {
			if (showMoonPath) {
				key.append('m');
			}
			if (showSunRiseSet) {
				key.append("rs");
			}
			if (showSolarNoon) {
				key.append('t');
			}
			key.append('_');
			key.append(Math.round(Math.toDegrees(dawnDuskAlt)));
		}
		return key.append('_').append(Locale.getDefault().getLanguage()).append(".png").toString();
	}

	/**
	 * True only for a round face in a view shorter than it is wide.
	 */
	boolean isOffsetRequired() {
		return ! square && (height < width);
	}

	public boolean hasLocation() {
		return getLocation( ) != null;
	}

	public boolean isWatch() {
		return clockStyle == 'w';
	}

	boolean isLowPowerEight() {
		return lowPowerMode && lowPowerEight;
	}

	public boolean isValidSize() {
		return (width > 0) && (height > 0);
	}

	@Override public String toString() {
		return buildCacheKey( );
	}

	/**
	 * Any style letter not listed falls through to MaterialFaceRenderer.
	 */
	public BaseClockGraphics createGraphics() {
		if (logFlags.enabled) Log.d("ClockSpecs", "makeGraphics, outerRadius = " + outerRadius);
		switch (clockStyle) {
			case 'c':
				return new ClassicGraphics(appContext, this);
			case 'w':
				return new WaveGraphics(appContext, this);
			case 'o':
				return new OuroborosGraphics(appContext, this);
			case 'p':
				return new DialLayer(appContext, this);
			default:
				return new MaterialFaceRenderer(appContext, this);
		}
	}

	void markDirty() {
		needsRefresh = true;
	}

	/**
	 * A point on the face tied to a time, with a cached angle and screen position where NaN means
	 * not yet computed. setTime, setOffset and setAngle clear the cache, and the inner class reads
	 * the outer range, center and compass flag.
	 */
	public class FaceCoords extends LocalContact {
		private float screenX = Float.NaN;
		private float screenY = Float.NaN;
		private float angle = Float.NaN;
		protected float offset = Float.NaN;

		/**
		 * A NaN angle maps to time 0 through angleToTime.
		 */
		FaceCoords(float angle) {
			super(ClockSpecs.this.angleToTime( angle));
			this.angle = angle;
		}

		FaceCoords(long epochMillis, float offset) {
			super(epochMillis);
			this.offset = offset;
		}

		/**
		 * The search uses the outer location; in compass mode the angle is fixed at the position's
		 * azimuth in degrees rather than derived from time.
		 */
		FaceCoords(Class<? extends OrbitalPosition> positionClass, double endAngle,
		 long time, float offset, int leaderIndex) {
			super(positionClass, endAngle, time, ClockSpecs.this.getLocation(), leaderIndex);
			this.offset = offset;
			if (compassMode) {
				this.angle = (float) Math.toDegrees(getPosition().getAzimuth());
			}
	    }

		/**
		 * Without a known angle or offset, the point is placed at the face center.
		 */
		private void computeScreenPoint() {
			if (Float.isNaN(getClockAngle()) || Float.isNaN(offset)) {
				screenX = centerX;
				screenY = centerY;
			} else {
				double phi = Math.toRadians(getClockAngle());
				screenX = getXFromPolar(phi, offset);
				screenY = getYFromPolar(phi, offset);
			}
		}

		public void setOffset(float offset) {
			screenX = screenY = Float.NaN;
			this.offset = offset;
		}

		/**
		 * Whole days beyond the range, truncated toward zero; any time inside the range or less
		 * than a day outside it gives 0, and 30 hours after rangeEnd gives 1.
		 */
		long getDaysOutside() {
			return Math.max(rangeStart - getTime( ), getTime( ) - rangeEnd) / DateUtils.DAY_IN_MILLIS;
		}

		/**
		 * Clock angle 0 is the top of the face; the dial angle starts 90 degrees earlier, so clock
		 * 90 is dial 0.
		 */
		float getDialAngle() {
			return getClockAngle( ) - 90;
		}

		/**
		 * Derived lazily from time. For the 'o' style, the angle is assigned before
		 * computeScreenPoint runs, so the nested getClockAngle call returns it instead of
		 * recursing.
		 */
		float getClockAngle() {
			if (Float.isNaN(angle)) {
				if (compassMode) {
					Log.e("ClockSpecs", "Attempting to re-derive clock angle for compass");
				} else if (getTime() > 0) {
					angle = timeToAngle(getTime());
					if ((clockStyle == 'o') && (Math.abs(Utility.normalizeDegrees(angle)) < 90)) {
						if (Float.isNaN(screenX)) {
							computeScreenPoint();
						}
						float clockRadius = .2F * outerRadius;
						// Ouroboros: shift the point sideways, then re-derive the angle from it
						double xShift = clockRadius * Math.cos(Math.toRadians(angle)) / 2;
						int hour = ClockSpecs.this.time.getHourOfDay( );
						if ((hour > 6) && (hour < 18)) {
							screenX -= xShift;
						} else {
							screenX += xShift;
						}
						// atan2(dx, -dy) measures clockwise from the top, matching timeToAngle.
						float newAngle = (float) Math.toDegrees(
								Math.atan2(screenX - centerX, centerY - screenY));
						// Keeps the new angle in the same revolution; for example angle 350 and a
						// result of -8 become 352.
						while (Math.round( newAngle / 360) != Math.round( angle / 360)) {
							newAngle += 360f * Math.signum( angle - newAngle);
						}
						angle = newAngle;
					}
				} else {
					Log.e("ClockSpecs", "Attempting to get angle for time == 0");
				}
			}
			return angle;
		}

		@Override
		public void setTime(long time) {
			super.setTime(time);
			angle = Float.NaN;
			screenX = screenY = Float.NaN;
		}

		public float getScreenX() {
			if (Float.isNaN(screenX)) {
				computeScreenPoint();
			}
			return screenX;
		}

		public float getScreenY() {
			if (Float.isNaN(screenY)) {
				computeScreenPoint();
			}
			return screenY;
		}

		/**
		 * In compass mode a point stays visible up to a day outside the range, and otherwise only
		 * within it.
		 */
		public boolean isVisible() {
			return compassMode ? getDaysOutside() == 0
					: (getTime() >= rangeStart) && (getTime() <= rangeEnd);
		}

		void setAngle(float angle) {
			this.angle = angle;
			// super.setTime is used because the overridden setTime would reset the angle just
			// stored.
			super.setTime(angleToTime(angle));
			screenX = screenY = Float.NaN;
		}

		void setAltitude(float altitude) {
			super.setAltitude(altitude);
		}

		/**
		 * Inverse of getDialAngle.
		 */
		void setDialAngle(float angle) {
			setAngle(angle + 90);
		}
	}

	/**
	 * A circle centered on the face point at distance offset, with radius |offset| and a bounding
	 * box for drawing.
	 */
	public class ArcCoords extends FaceCoords {
		float radius;
		RectF bounds;

		ArcCoords(float angle, float offset) {
			super(angle);
			this.offset = offset;
			updateRadius( offset);
		}

		/**
		 * Changing the radius here does not move the center, because the offset field is left
		 * unchanged.
		 */
		void updateRadius(float offset) {
			radius = Math.abs( offset);
			bounds = new RectF( getScreenX( ) - radius, getScreenY( ) - radius,
					getScreenX( ) + radius, getScreenY( ) + radius);
		}
	}

	/**
	 * theta is in radians, clockwise from the top. A round face uses the sine; a square face
	 * projects onto its edges. Example: 30 degrees with r 100 gives centerX + 57.7 on the top
	 * edge.
	 */
	float getXFromPolar(double theta, double r) {
		if (compassMode || ! square) {
			return (float) (centerX + r * Math.sin(theta));
		} else {
			double angle = theta % TWOPI;
			if (angle < 0) {
				angle += TWOPI;
			}
			if (angle < QUARTER_PI || angle > TWOPI - QUARTER_PI) {
				return (float) (centerX + r * Math.tan( angle));
			} else if (angle < 3 * QUARTER_PI) {
				return (float) (centerX + r);
			} else if (angle < 5 * QUARTER_PI) {
				return (float) (centerX - r * Math.tan( angle));
			} else {
				return (float) (centerX - r);
			}
		}
	}

	/**
	 * Companion of getXFromPolar; 60 degrees with r 100 on a square face gives centerY - 57.7 on
	 * the right edge.
	 */
	float getYFromPolar(double phi, double r) {
		if (compassMode || ! square) {
			return (float) (centerY - r * Math.cos(phi));
		} else {
			double angle = phi % TWOPI;
			if (angle < 0) {
				angle += TWOPI;
			}
			if (angle < QUARTER_PI || angle > TWOPI - QUARTER_PI) {
				return (float) (centerY - r);
			} else if (angle < 3 * QUARTER_PI) {
				return (float) (centerY - r / Math.tan( angle));
			} else if (angle < 5 * QUARTER_PI) {
				return (float) (centerY + r);
			} else {
				return (float) (centerY + r / Math.tan( angle));
			}
		}
	}

    /** Converts a time to its clock-face angle in degrees, corrected for a DST shift during
	 * the day.
	 */
	float timeToAngle( long time) {
		// For example, 3 hours after rangeStart on a 12-hour dial gives 90 degrees, and 6 hours on
		// a 24-hour dial also gives 90.
		float angle = 360 * ( time - rangeStart) / (hourCycle * (float) DateUtils.HOUR_IN_MILLIS); // degrees
		if (dstShift != 0) {
			// A draw made while loadSettings holds the lock simply skips the correction and logs a
			// warning.
			if (loadingLock.tryAcquire( )) {
				try {
					DateTimeZone zone = getZone( );
					// If the offset has grown by one hour since rangeStart, a 24-hour dial adds 15
					// degrees so the point stays under its wall-clock label.
					angle = angle + 360 * (zone.getOffset( time) - zone.getOffset( rangeStart)) / ( hourCycle *
                            (float) DateUtils.HOUR_IN_MILLIS);
				} finally {
					loadingLock.release();
				}
			} else {
				Log.w("ClockSpecs", "timeToAngle unable to acquire loadingSync");
			}
		}
		return angle;
	}

	/**
	 * Inverse of the polar helpers for a round face: a point straight above the center gives angle
	 * 0, and one to its right gives 90. The pixel position is stored as given, so it is not
	 * recomputed, and the center gives a NaN angle and time 0.
	 */
	FaceCoords pointToCoords(int x, int y) {
		FaceCoords result;
		if ((x == centerX) && (y == centerY)) {
			result = new FaceCoords(Float.NaN);
		} else {
			result = new FaceCoords(180 - (float)
					Math.toDegrees(Math.atan2(x - centerX, y - centerY)));
			result.offset = (float) Math.hypot( centerX - x, centerY - y);
		}
		result.screenX = x;
		result.screenY = y;
		return result;
	}

	/**
	 * Inverse of timeToAngle without the DST correction; 90 degrees on a 12-hour dial is
	 * rangeStart plus 3 hours.
	 */
	private long angleToTime(float angle) {
		return Float.isNaN(angle) ? 0 : rangeStart +
				(long) (hourCycle * DateUtils.HOUR_IN_MILLIS * angle / 360.0);
	}

	/**
	 * Intersects the line through points 1 and 2 with the line through points 3 and 4. A line
	 * counts as vertical when its x values round to the same pixel, and the result is truncated to
	 * whole pixels.
	 */
	FaceCoords lineIntersection(float x1, float y1, float x2, float y2, float x3,
	                                            float y3, float x4, float y4) {
		float intX, intY;
		if (Math.round(x1) == Math.round(x2)) { // just line 1 is vertical
			intX = x1;
			intY = (y3 + (y4 - y3) / (x4 - x3) * (x1 - x3));
		} else if (Math.round(x3) == Math.round(x4)) {
			intX = x3;
			intY = (y1 + (y2 - y1) / (x2 - x1) * (x3 - x1));
		} else { // neither line is vertical...
			float m1 = (y2 - y1) / (x2 - x1);
			float m2 = (y4 - y3) / (x4 - x3);
			float b1 = (y1 - (m1 * x1));
			float b2 = ((y3) - (m2 * x3));
			intX = (-(b1 - b2) / (m1 - m2));
			intY = (b1 + (m1 * intX));
		}
		return pointToCoords( (int) intX, (int) intY);
	}

	/**
	 * Circumcenter of three points, filling in any missing screen positions first. c1 and c2 are
	 * differences of squared distances from the origin, and mx, my solve the two
	 * perpendicular-bisector equations. Nearly collinear points, where |delta| is under 5 *
	 * outerRadius, return null.
	 */
	FaceCoords circleCenter(FaceCoords point1, FaceCoords point2, FaceCoords point3) {
		if (Float.isNaN(point1.screenX) || Float.isNaN(point1.screenY)) {
			point1.computeScreenPoint();
		}
		if (Float.isNaN(point2.screenX) || Float.isNaN(point2.screenY)) {
			point2.computeScreenPoint();
		}
		if (Float.isNaN(point3.screenX) || Float.isNaN(point3.screenY)) {
			point3.computeScreenPoint();
		}
		float a1 = (point2.screenX - point1.screenX);
		float b1 = (point2.screenY - point1.screenY);
		float a2 = (point3.screenX - point1.screenX);
		float b2 = (point3.screenY - point1.screenY);
		float c1 = (point1.screenX + point2.screenX) * a1 + (point1.screenY + point2.screenY) * b1;
		float c2 = (point1.screenX + point3.screenX) * a2 + (point1.screenY + point3.screenY) * b2;
		float delta = ((point3.screenY - point2.screenY) * a1 - (point3.screenX - point2.screenX) *
				b1) * 2;  // two times signed triangle area
		float mx = (b2 * c1 - b1 * c2) / delta;
		float my = (a1 * c2 - a2 * c1) / delta;
		return Math.abs(delta) < (outerRadius * 5) ? null : pointToCoords((int) mx, (int) my);
	}

	/**
	 * Uses the "hands_" prefix from buildHandsKey with a one-minute age, since hand images are
	 * keyed by hour and minute.
	 */
	public static void cleanHandFiles(FileOperations fileOperations) {
		fileOperations.clearOlderThan( "hands_", DateUtils.MINUTE_IN_MILLIS);
	}

	/**
	 * Uses both prefixes from buildBaseKey with a one-day age.
	 */
	public static void cleanClockFiles(FileOperations fileOperations) {
		fileOperations.clearOlderThan( "clock_", DateUtils.DAY_IN_MILLIS);
		fileOperations.clearOlderThan( "compass_", DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * Example: at 15:30 on a 12-hour dial the range is 12:00 to the next midnight, and at 09:00 it
	 * is midnight to 12:00. The finally clears the cached transits so the next getters use the new
	 * midpoint.
	 */
	private void computeDayBounds() {
		try {
			MutableDateTime mutableDateTime = new MutableDateTime(time).millisOfDay().set( 0);
			dayStart = mutableDateTime.getMillis();
			if ((hourCycle == 12) && (time.getHourOfDay() >= 12)) {
				mutableDateTime.hourOfDay().set( 12);
				rangeStart = mutableDateTime.getMillis();
			} else {
				rangeStart = dayStart;
			}

			// Hour 0 undoes the noon set above before moving to the next midnight.
			mutableDateTime
					.hourOfDay().set( 0).addDays( 1);
			dayEnd = mutableDateTime.getMillis();
			// Steps back to today's midnight so noon can be set on the same day.
			mutableDateTime.addDays( -1);
			if ((hourCycle == 12) && (time.getHourOfDay() < 12)) {
				mutableDateTime.hourOfDay().set( 12);
				rangeEnd = mutableDateTime.getMillis();
			} else {
				rangeEnd = dayEnd;
			}

			// On a day the clocks go forward, for example from +1 h to +2 h, this gives
			// -3,600,000.
			dstShift = time.getZone().getOffset(dayStart) - time.getZone().getOffset(dayEnd);
		} finally {
			sunTransit = null;
			moonTransit = null;
		}
	}

	/**
	 * Rebuilds when marked dirty, when either point is missing, or when a point has left the
	 * range; without a location nothing is built and the rebuild stays pending. Both searches
	 * start from the middle of the range.
	 */
	synchronized void initMoon( float offset) {
		if (needsRefresh || (primaryCoords == null) || (secondaryCoords == null)
				|| (primaryCoords.getTime() < rangeStart) || (secondaryCoords.getTime() > rangeEnd)) {
			if (getLocation() == null) {
				needsRefresh = true;
			} else {
				needsRefresh = false;
				long middleTime = ( rangeStart + rangeEnd) / 2;
				primaryCoords = new FaceCoords( MoonPosition.class, -0.0145444099, middleTime,
						offset, 2);
				secondaryCoords = new FaceCoords( MoonPosition.class, -0.0145444099, middleTime,
						offset, 3);
				// Set values; if 0 or max, or outside start or end time, reset to center time
				if ((hourCycle == 24) || (clockStyle == 'o')) { // start and end points same as center
					// A result outside the day is searched again a day toward middleTime: one
					// after dayEnd searches from a day earlier.
					if ((primaryCoords.getTime( ) < dayStart) || (primaryCoords.getTime( ) > dayEnd)) {
						primaryCoords = new FaceCoords( MoonPosition.class, -0.0145444099,
								middleTime + (int) Math.signum( middleTime - primaryCoords.getTime( ))
										* DateUtils.DAY_IN_MILLIS, offset, 2);
					}
					if ((secondaryCoords.getTime( ) < dayStart) || (secondaryCoords.getTime( ) > dayEnd)) {
						secondaryCoords = new FaceCoords( MoonPosition.class, -0.0145444099,
								middleTime + (int) Math.signum( middleTime - secondaryCoords.getTime( ))
										* DateUtils.DAY_IN_MILLIS, offset, 3);
					}
				} else if (secondaryCoords.getTime( ) < rangeStart) {
					if (logFlags.enabled) Log.v("ClockSpecs", "initMoon: Moving transit forward by a day");
					primaryCoords = new FaceCoords(MoonPosition.class, -0.0145444099, middleTime +
							DateUtils.DAY_IN_MILLIS, offset, 2);
					secondaryCoords = new FaceCoords(MoonPosition.class, -0.0145444099, middleTime +
							DateUtils.DAY_IN_MILLIS, offset, 3);
				} else if (primaryCoords.getTime( ) > rangeEnd) {
					if (logFlags.enabled) Log.v("ClockSpecs", "initMoon: Moving transit backward by a day");
					primaryCoords = new FaceCoords(MoonPosition.class, -0.0145444099, middleTime -
							DateUtils.DAY_IN_MILLIS, offset, 2);
					secondaryCoords = new FaceCoords(MoonPosition.class, -0.0145444099, middleTime -
							DateUtils.DAY_IN_MILLIS, offset, 3);
				}
				// In compass mode the angle is the moon's altitude in degrees, taken at the range
				// end when the time falls outside the range.
				if (isCompassMode()) {
					Location location = getLocation();
					MoonPosition moonPosition;
					if (primaryCoords.getTime() < rangeStart) {
						moonPosition = new MoonPosition(rangeStart, location);
						// setAngle also replaces the point's time with angleToTime of the
						// altitude.
						primaryCoords.setAngle( (float) Math.toDegrees(moonPosition.getAltitude()));
					} else if (primaryCoords.getTime() > rangeEnd) {
						moonPosition = new MoonPosition(rangeEnd, location);
						primaryCoords.setAngle((float) Math.toDegrees(moonPosition.getAltitude()));
					} else {
						moonPosition = new MoonPosition(primaryCoords.getTime(), location);
						primaryCoords.setAngle((float) Math.toDegrees(moonPosition.getAltitude()));
					}
					if (secondaryCoords.getTime() < rangeStart) {
						moonPosition = new MoonPosition(rangeStart, location);
						secondaryCoords.setAngle((float) Math.toDegrees(moonPosition.getAltitude()));
					} else if (secondaryCoords.getTime() > rangeEnd) {
						moonPosition = new MoonPosition(rangeEnd, location);
						secondaryCoords.setAngle((float) Math.toDegrees(moonPosition.getAltitude()));
					} else {
						moonPosition = new MoonPosition(secondaryCoords.getTime(), location);
						secondaryCoords.setAngle((float) Math.toDegrees(moonPosition.getAltitude()));
					}
				}
			}
		}
	}
	/**
	 * 'y' always shows the location, 'm' shows it only for entries that are not the current
	 * location, and any other value or a null entry shows nothing.
	 */
	public boolean showsLocationFor(ClockEntry entry) {
		return (entry != null) &&
				((locationDisplay == 'y') ||
				(( locationDisplay == 'm') && !entry.isCurrentLocation( )));
	}

    /**
     * Returns the preference text in degrees, with a resource default; loadSettings parses and
     * converts it.
     */
    private static String readDawnDuskAlt(SharedPreferences sp, Resources r) {
        return sp.getString("dawn_dusk_alt", r.getString(R.string.pref_dawn_dusk_alt_default));
    }

	/**
	 * Set by loadSettings; label is only used in buildImageName, where a shown date takes
	 * precedence.
	 */
	public boolean showNumbers;
	public boolean showMoonPath;
	public boolean showSolarNoon;
	public CharSequence label;
}
