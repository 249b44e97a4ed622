/*
 * Draws a sideways wave clock face: a cached face bitmap plots the sun's altitude, and optionally
 * the moon's, against time (or against compass bearing in compass mode) over a filled daytime
 * area, a horizon line and tick marks. Each frame then adds the sun and moon markers, a vertical
 * cursor, digital time or bearing text, a bevelled rim and the date or icon at the bottom.
 * getCelestialPosition turns an orbital position into face coordinates for both the face bitmap
 * and the markers, so both use the same scale. The sun and moon marker bitmaps are loaded lazily
 * into fields and reused across frames.
 */
package com.garvatec.android.clock;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.garvatec.android.R;

import java.util.Locale;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.FeatureCheck;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utility;
import name.raltelio.common.astro.position.OrbitalPosition;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.position.SunPosition;
import name.raltelio.common.astro.MoonPhase;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/** Horizontal sine-wave sun path plotting */
public class WaveGraphics extends BaseClockGraphics {
	private static final BaseApp.LogState DEBUG = BaseApp.logState;
	private final Typeface typeface;
	/**
	 * The leading space in the 12-hour pattern is part of the drawn text, so it also pads the time
	 * away from the am/pm marker on its left.
	 */
	private static final DateTimeFormatter hourMinuteFormat = DateTimeFormat.forPattern(" h:mm");
	private static final DateTimeFormatter time24Format = DateTimeFormat.forPattern("HH:mm");
	private static final DateTimeFormatter amPmFormat = DateTimeFormat.forPattern("a");
	private static final String TAG = "WaveGraphics";

	/**
	 * Holds a label shown beside the compass degrees; it is empty when the device reports no
	 * compass sensor, which selects the measured-width layout in drawSecondHand.
	 */
	private String bearingText;
	/**
	 * Both bitmaps are created on first use and then kept; moonBitmap is rebuilt by
	 * updateMoonBitmap once it is over an hour stale.
	 */
	private Bitmap sunBitmap, moonBitmap;


	/**
	 * Derives every size from the face radius and display density so the face scales with the
	 * screen. As an example, for outerRadius 60 at density 2, faceSize is min(40, 6) = 6, which is
	 * under 16 and becomes 8.4.
	 */
	WaveGraphics(Context context, ClockSpecs specs) {
		super(context, specs);
		if (DEBUG.enabled) Log.d(TAG, "ctor: "+specs.width+" x "+specs.height);
		String fontName = "Roboto-Light.ttf";
		if (specs.lowPowerMode)
			fontName = "Roboto-Thin.ttf";
		typeface = Typeface.createFromAsset(context.getAssets(), fontName);
		if (FeatureCheck.hasFeature(context, PackageManager.FEATURE_SENSOR_COMPASS))
			bearingText = context.getResources().getString(R.string.bearing);
		else
			bearingText = "";
		// In compass mode the face bitmap is four half-widths (two full turns); otherwise it is
		// six half-widths, which is three days of time.
		tickScale = (specs.isCompassMode()? 4:6);
		// faceColor holds the face bitmap width in pixels, not a colour: for width 400 it is 1200
		// in time mode and 800 in compass mode.
		faceColor = tickScale * specs.width/2;
		faceSize = Math.min(specs.displayMetrics.density * 20,
				specs.outerRadius * 0.10f);
		if (faceSize < specs.displayMetrics.density * 8)
			faceSize *= 1.4f;
		// Corner radius for the rim and the vertical inset of the background; it is zero on watch
		// builds.
		offset =  (resources.getBoolean(R.bool.is_wear)? 0 : specs.outerRadius/11f);
		// Used by getCenter; on a face whose width equals twice outerRadius this is zero.
		timeOffset = specs.width/2f - specs.outerRadius;
		density = specs.displayMetrics.density;
		// Horizontal pixels per hour in time mode, and the base spacing of ticks.
		faceLeft = specs.outerRadius / 12f;
		minuteStrokeWidth = specs.outerRadius / 14f;
		moonSize = Math.max(density*4,
				specs.outerRadius * 0.06f);
		// rotation is the rim stroke width, capped at 4dp or one eightieth of the width.
		rotation = Math.min(specs.displayMetrics.density * 4f, specs.width / 80f);
		textSize = specs.outerRadius / 3f;
		if (specs.square) {
			textBaseline = textSize * 1.2f;
		} else {
			textBaseline = textSize * 1.3f;
		}
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(specs.displayMetrics.density, specs.displayMetrics.density/2,
				specs.displayMetrics.density/2, Color.BLACK);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		// handBase is half the width of a current HH:MM string in the big text size, so time text
		// can sit roughly centred on x = 0.
		handBase = textPaint.measureText(String.format("%tR", System.currentTimeMillis()))/2f;
		digitWidth = textPaint.measureText("0");
		if (DEBUG.enabled) Log.d(TAG, "initDimensions @ "+handBase);
		secondHandPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		secondHandPaint.setTypeface(typeface);
		secondHandPaint.setStyle(Paint.Style.FILL);
		secondHandPaint.setColor(Color.WHITE);
		secondHandPaint
				.setShadowLayer(specs.displayMetrics.density, specs.displayMetrics.density / 2,
						specs.displayMetrics.density / 2, Color.BLACK);
		secondHandPaint.setTextSize(textSize / 2f);
		secondHandPaint.setTextAlign(Paint.Align.LEFT);

	}

	/**
	 * Set in the constructor from the mode: it scales both the bitmap width and the number of
	 * ticks and plot samples.
	 */
	private int tickScale;
	private final static char degree = '\u00b0';

	@Override
	protected Bitmap createFaceBitmap() {
		// Serialises face builds on this object so two threads cannot draw the shared paint fields
		// into separate bitmaps at the same time.
		synchronized (this) {
			if (DEBUG.enabled) Log.d(TAG, "drawFaceWithoutNumbers: " + specs.buildCacheKey());
			int dayColor = specs.isLowPowerEight() ? resources
					.getColor(R.color.day_sky_lowbit) : resources.getColor(R.color.day_sky_material);

			Bitmap b = Bitmap.createBitmap(faceColor, specs.height, Bitmap.Config.ARGB_8888);
			BitmapUtils.setBitmapDensity(b, specs.displayMetrics.densityDpi);

			Canvas cf = new Canvas(b);
			if (specs.hasLocation()) {
				Path path = new Path();
				Path moonPath = new Path();
				Path fillPath = new Path();
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setStyle(Paint.Style.STROKE);
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

				// Sampling starts at midnight of the current day in specs.time's zone.
				long time = specs.time.withTimeAtStartOfDay().getMillis();

				final long MINUTE = 60000L;
				// Steps are ten minutes, or two minutes when a DST shift is set in time mode, so
				// the break around the offset change is narrower.
				long timeResolution = specs.isCompassMode()? 10*MINUTE : (specs.dstShift == 0? 10*MINUTE : 2*MINUTE);
				// Time mode takes 3 × 144 = 432 ten-minute steps, which is three days; compass
				// mode takes 2 × 144 = 288, halved to 144, which is one day, enough for the sun to
				// sweep every bearing once.
				int plots = tickScale / 2 * (int) (DateUtils.DAY_IN_MILLIS / timeResolution);
				if (specs.isCompassMode()) {
					plots = plots / 2;
				} else {
					// Time mode starts a day early so the three plotted days are yesterday, today
					// and tomorrow.
					time = time - DateUtils.DAY_IN_MILLIS;
				}
				PointF point = new PointF(), moon = new PointF();
				// Starting a full bitmap width to the left makes the first point look like a wrap,
				// as long as its x is right of -faceColor/2, so the fill starts with a move rather
				// than a line.
				PointF lastPoint = new PointF(-faceColor, 0), lastMoon = new PointF(-faceColor, 0);
				boolean newSegment = specs.isCompassMode();
				DateTimeZone zone = specs.getZone();
				boolean dstBoundary = false;
				// Runs plots + 1 times so the last sample closes the final interval.
				for (int i = 0; i < plots + 1; i++) {
					if (!dstBoundary) {
						if (specs.showMoonPath) {
							moon = getCelestialPosition(new MoonPosition(time, specs.getLocation()),
									specs.getZone());
							// An x jump of more than half the bitmap means the position wrapped
							// round: the old segment runs to the nearest bitmap edge and the new
							// one restarts at the opposite edge.
							if (newSegment || Math.abs(lastMoon.x - moon.x) > faceColor / 2f)
								if (newSegment) {
									moonPath.moveTo(moon.x, moon.y);
								} else {
									// Rounding x / faceColor snaps to edge 0 or faceColor: with
									// faceColor 800, a last x of 790 snaps to 800 and a new x of 5
									// snaps to 0.
									moonPath.lineTo(faceColor * Math.round(lastMoon.x / faceColor), lastMoon.y);
									moonPath.moveTo(faceColor * Math.round(moon.x / faceColor), moon.y);
								}
							moonPath.lineTo(moon.x, moon.y);
						}
						point = getCelestialPosition(
								new SunPosition(time, specs.getLocation()), specs.getZone());
						float correctedX = faceColor * Math.round(point.x / faceColor);
						float lastCorrectedX = faceColor * Math
								.round(lastPoint.x / faceColor);
						// On a wrap the fill drops to the horizon at the old edge and climbs back
						// at the new edge, so the filled shape stays closed against centerY.
						if (Math.abs(lastPoint.x - point.x) > faceColor / 2f) {
							if (path.isEmpty()) {
								fillPath.moveTo(correctedX, point.y);
							} else {
								fillPath.lineTo(lastCorrectedX, point.y);
								fillPath.lineTo(lastCorrectedX, specs.centerY);
								fillPath.lineTo(correctedX, specs.centerY);
								fillPath.lineTo(correctedX, point.y);
							}
						}
						if (newSegment) {
							path.moveTo(point.x, point.y);
						} else if (Math.abs(lastPoint.x - point.x) > faceColor / 2f) {
							path.lineTo(lastCorrectedX, point.y);
							path.moveTo(correctedX, point.y);
						}
						path.lineTo(point.x, point.y);
						fillPath.lineTo(point.x, point.y);
						if (i < plots) {
							lastPoint = point;
							lastMoon = moon;
						}
					}
					// Time mode flags a boundary when the zone offset changes across the step; the
					// sample after it is then skipped.
					boolean nextBoundary;
					if (specs.isCompassMode()) {
						time += timeResolution;
						nextBoundary = dstBoundary;
						dstBoundary = false;
					} else {
						int lastDst = zone.getOffset(time);
						time += timeResolution;
						nextBoundary = lastDst != zone.getOffset(time);
					}
					// the point plotted after a skipped DST step starts a new segment
					newSegment = dstBoundary;
					dstBoundary = nextBoundary;
				}

				// Converts the offset difference between rangeStart and now into pixels: a
				// one-hour difference on a 400-pixel face is 3,600,000 / 216,000 ≈ 16.7 px.
				float dstOffsetX = specs.isCompassMode() ? 0 :
						(float) (zone.getOffset(specs.rangeStart)
								- zone.getOffset(specs.getTimeMillis())) /
								((DateUtils.DAY_IN_MILLIS) / specs.width);

				cf.save();
				cf.translate(dstOffsetX, 0);
				Paint fillPaint = new Paint();
				fillPaint.setStyle(Paint.Style.FILL);
				// The daytime fill is skipped only when the face is both low power and dark
				// ambient.
				if (!specs.lowPowerMode || !specs.darkAmbient) {
					if (!specs.isCompassMode()) {
						// Drops from the last sun point to the horizon and back to x = 0, so the
						// fill is bounded by the curve above and centerY below.
						fillPath.lineTo(point.x, specs.centerY);
						fillPath.lineTo(0, specs.centerY);
					}
					fillPath.close();
					fillPaint.setColor(dayColor);
					cf.drawPath(fillPath, fillPaint);
					fillPaint = new Paint();
					fillPaint.setStyle(Paint.Style.FILL);
					// SRC_IN with a default (opaque black) paint recolours only the filled pixels
					// below the horizon, so the day colour remains only where the sun is up.
					fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					cf.drawRect(0, specs.centerY,
							cf.getWidth(),
							cf.getHeight(), fillPaint);
				}
				// Changing to SRC_OVER lets the translucent strokes below build on each other
				// instead of replacing pixels.
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				if (specs.showMoonPath && !moonPath.isEmpty()) {
					if (specs.lowPowerMode || !specs.enabled) {
						p.setColor(0x66FFFFFF);
					} else {
						p.setColor(0xAAFFFFFF);
					}
					p.setStrokeWidth(density * 1.5f);
					cf.drawPath(moonPath, p);
				}
				if (!path.isEmpty()) {
					p.setColor(hourHandColor);
					if (!specs.lowPowerMode) {
						// The glow depends on dawnDuskAlt, in radians (π/15 is 12°, π/30 is 6°).
						// Below −12° the path gets 3×, 2× and 1× strokes at alpha 32. Between −12°
						// and −6° it gets 2× and 1× at alpha 48. At −6° or above it gets one 1×
						// stroke at alpha 96.
						if (specs.dawnDuskAlt < -Math.PI / 15f) {
							p.setAlpha(32);
							p.setStrokeWidth(minuteStrokeWidth * 3f);
							cf.drawPath(path, p);
						} else {
							p.setAlpha(48);
						}
						if (specs.dawnDuskAlt < -Math.PI / 30f) {
							p.setStrokeWidth(minuteStrokeWidth * 2f);
							cf.drawPath(path, p);
						} else {
							p.setAlpha(96);
						}
						p.setStrokeWidth(minuteStrokeWidth);
						cf.drawPath(path, p);
					}
					// An opaque line one density unit wide is always drawn last, over any glow.
					p.setAlpha(255);
					p.setStrokeWidth(density);
					cf.drawPath(path, p);
				}
				if (specs.showBackground && !specs.lowPowerMode) {
					fillPaint.setColor(0xFF102033);
					// DST_OVER paints the night colour only behind what is already drawn, inset by
					// offset at the top and bottom.
					fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
					cf.drawRect(0, offset, cf.getWidth(), cf.getHeight()-offset, fillPaint);
				}
			}
			cf.save();
			// Tick marks and labels below are drawn relative to the horizon line at y = 0.
			cf.translate(0, specs.centerY);
			TextPaint dataString = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			float faceSize = this.faceSize;
			dataString.setStrokeWidth(specs.displayMetrics.density);
			dataString.setColor(specs.lowPowerMode?Color.LTGRAY:Color.WHITE);
			cf.drawLine(0, 0, cf.getWidth(), 0, dataString);

			if (!specs.lowPowerMode) {
				dataString.setStrokeWidth(1);
				dataString.setTextSize(faceSize);
				dataString.setTextAlign(Paint.Align.CENTER);
				dataString.setTypeface(typeface);

				if (specs.isCompassMode()) {
					// Compass ticks: 64 ticks spaced 1.5 faceLeft apart, with a label on every
					// fourth, so the eight labels repeat twice; labelled ticks are twice as tall,
					// and even unlabelled ones 1.5×.
					for (int i = 0; i < tickScale * 16; i++) {
						float msx = i * faceLeft * 1.5f;
						float ticks = faceSize / 2f;
						if (specs.showNumbers && i % 4 == 0) {
							String letter = compassLabels[(i / 4) % 8];
							ticks *= 2f;
							dataString.setShadowLayer(specs.displayMetrics.density, specs.displayMetrics.density/2,
									specs.displayMetrics.density/2, Color.BLACK);
							cf.drawText(letter, msx, faceSize + ticks, dataString);
							dataString.clearShadowLayer();
						} else if (specs.showNumbers) {
							ticks *= (i % 2 == 0) ? 1.5f : 1.0f;
						}
						cf.drawLine(msx, -ticks, msx, ticks, dataString);
					}
				} else if (specs.hasLocation()){
					float ticks = faceSize / 2.5f;
					// Time ticks: 144 ticks, one per hour over three days, with labels every three
					// hours. On a 12-hour cycle i = 15 gives "3" and i = 24 gives "12"; otherwise
					// i = 39 gives "15".
					for (int i = 0; i < tickScale * 24; i++) {
						float msx = i * faceLeft;
						cf.drawLine(msx, -ticks, msx, ticks, dataString);
						if (specs.showNumbers && i % 3 == 0) {
							String letter = specs.hourCycle == 12?
									i % 12 == 0 ? "12" : String.valueOf(i % 12) : String.valueOf(i % 24);
							dataString.setShadowLayer(specs.displayMetrics.density, specs.displayMetrics.density / 2,
									specs.displayMetrics.density / 2, Color.BLACK);
							cf.drawText(letter, msx, faceSize + ticks, dataString);
							dataString.clearShadowLayer();
						}
					}
				}
			}
			// Restores to the first save level, undoing both the DST translate and the horizon
			// translate in one call.
			cf.restoreToCount(1);
			return b;
		}
	}
	/**
	 * Maps altitude in radians to a y above or below centerY. Compass mode is linear (the zenith
	 * gives 0.8 of the usable height) and time mode uses a sine (the zenith gives 0.7). The usable
	 * height is outerRadius minus two faceSize.
	 */
	private float getAltitudeY (double altitude) {
		double percentAltitude;
		if (specs.isCompassMode()) {
			percentAltitude = altitude*1.6/(float)Math.PI;
		} else {
			percentAltitude = 0.7*Math.sin(altitude);
		}
		return specs.centerY-(specs.outerRadius-faceSize*2)*(float)percentAltitude;
	}

	/**
	 * Compass mode turns the azimuth, corrected by magnetic declination, into a fraction of a turn
	 * across two face widths: due east with no declination gives 0.25, so x is width / 2. Time
	 * mode scales time since rangeStart so one day is one face width, shifted one day right and
	 * adjusted by the zone offset change; six hours after rangeStart on a 400-pixel face gives x =
	 * 500.
	 */
	private PointF getCelestialPosition(OrbitalPosition bodyPosition, DateTimeZone zone) {
		double altitude = bodyPosition.getAltitude();
		float positionX;
		if (specs.isCompassMode()) {
			double lhaRadians = Math.toRadians(-specs.getMagneticDeclination());
			double percentNorth =
					Utility.normalizeRadiansPositive(bodyPosition.getAzimuth() + lhaRadians) / (Math.PI*2);
			positionX = 2f*specs.width*(float)percentNorth;
		} else {
			long dayOffset = DateUtils.DAY_IN_MILLIS + bodyPosition.getTime() - specs.rangeStart;
			long dstOffset = zone.getOffset(bodyPosition.getTime()) - zone.getOffset(specs.rangeStart);
			positionX = (specs.width * (dayOffset+ dstOffset))/(float)DateUtils.DAY_IN_MILLIS;
		}
		return new PointF(positionX, getAltitudeY(altitude));
	}

	private long moonBitmapTime;
	private void updateMoonBitmap() {
		// Uses an absolute difference, so jumping backward in time by over an hour also rebuilds
		// the phase image.
		if (moonBitmap == null || Math.abs(moonBitmapTime - specs.getTimeMillis()) > DateUtils.HOUR_IN_MILLIS) {
			MoonPhase moonPhase = new MoonPhase(specs.time.getMillis());
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			moonBitmap = drawMoon(moonPhase, paint);
			moonBitmapTime = specs.getTimeMillis();
		}
	}

	private float textBaseline;
	private float density;
	private float extraTextY;
	private float textSize;
	private float timeOffset;
	private Paint textPaint;
	private float digitWidth;
	@Override
	public void drawSecondHand(Canvas cf, float secondAngle) {
		if (specs.isCompassMode()) {
			// The bearing is normalised to 0–360 and truncated to a whole number before
			// formatting.
			String degreesFormat = String.format(Locale.US, "%d",
					(int) Utility.normalizeDegreesPositive(secondAngle));
			// With a bearing label, the number is placed using a single digit width instead of its
			// measured width, so the label beside it does not shift as the digit count changes.
			float degreesWidth = digitWidth;
			if (!TextUtils.isEmpty(bearingText)) {
				textPaint.setTextSize(textSize/3);
				textPaint.setTextAlign(Paint.Align.LEFT);
				cf.drawText(bearingText,
						specs.centerX + degreesWidth / 2 + density * 2,
						textBaseline,
						textPaint);
				textPaint.setTextSize(textSize);
			} else {
				textPaint.setTextSize(textSize);
				degreesWidth = textPaint.measureText(degreesFormat);
			}
			degreesWidth = degreesWidth / 2;
			textPaint.setTextAlign(Paint.Align.RIGHT);
			// The number is right-aligned and the degree sign left-aligned at the same x, so the
			// sign always touches the last digit.
			cf.drawText(degreesFormat, specs.centerX + degreesWidth, textBaseline, textPaint);
			textPaint.setTextAlign(Paint.Align.LEFT);
			cf.drawText(String.valueOf(degree), specs.centerX + degreesWidth, textBaseline, textPaint);
		} else if (specs.hourCycle == 12 || ( specs.hybrid && !DateFormat.is24HourFormat(appContext))) {
			String text1 = hourMinuteFormat.print(specs.time);
			textPaint.setTextSize(textSize);
			cf.drawText(text1, handBase, textBaseline - specs.outerRadius, textPaint);
			if (DEBUG.enabled) Log.d(TAG, "drawMinuteHand: "+text1+" @ "+handBase);
			float width = handBase;
			if (!specs.lowPowerMode) {
				String xm = amPmFormat.print(specs.time);
				textPaint.setTextSize(textSize / 2f);
				// Half-size am/pm text is placed at x = -(handBase + 3 density units), to the left
				// of the time text.
				cf.drawText(xm, -(width + density * 3), textBaseline - specs.outerRadius, textPaint);
			}
		} else {
			String text = time24Format.print(specs.time);
			cf.drawText(text, handBase, textBaseline - specs.outerRadius, textPaint);
			if (DEBUG.enabled) Log.d(TAG, "drawMinuteHand: "+text+" @ "+handBase);
		}
	}

	@Override
	public int getBackgroundColor() {
		return 0xFF102033;
	}
	private float minuteStrokeWidth;

	@Override
	public Point getCenter() {
		// In time mode the centre moves right by outerRadius plus the hours since rangeStart times
		// faceLeft, minus timeOffset. For outerRadius 200, width 400 and six hours, that is 200 +
		// 6 × 16.7 = 300 px.
		Point center = super.getCenter();
		if (!specs.isCompassMode()) {
			center.x = (int) (center.x +
					(specs.outerRadius +
							(specs.getTimeMillis() - specs.rangeStart) / (float) DateUtils.HOUR_IN_MILLIS
									* faceLeft - timeOffset));
		}
		return center;
	}
	@Override
	public void drawNumbers(Canvas cf) {
	}

	@Override
	public void drawHand(Canvas cf, int which) {
		if (specs.time == null) {
			Log.w(TAG, "drawMarker called with null specs.dateTime");
			return;
		}
		if (specs.getLocation() == null) {
			Log.w(TAG, "drawMarker called with null location (specs.here)");
			return;
		}
		if (DEBUG.enabled) Log.d(TAG, "drawMarker "+(which==0?"sun":"moon"));
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		PointF point;
		switch (which) {
			case 0:	// sun
				point = getCelestialPosition(
						new SunPosition(specs.getTimeMillis(), specs.getLocation()), specs.getZone());
				// Adds centerX and wraps by the canvas width, so positions past the right edge
				// come back in from the left.
				point.x = (point.x+specs.centerX)%cf.getWidth();
				if (sunBitmap == null) {
					sunBitmap = BitmapFactory.decodeResource(resources, R.drawable.noon_sun_material, new FileOperations.BitmapOptions());
					sunBitmap.setDensity(cf.getDensity());
				}
				float sunOffset = sunBitmap.getWidth()/2f;
				// The scale makes the drawn sun 4 × moonSize wide whatever the drawable's pixel
				// size. Scaling about the point keeps the sun centred on it.
				float sunScale = moonSize*2/sunOffset;
				cf.save();
				cf.scale(sunScale, sunScale, point.x, point.y);
				cf.drawBitmap(sunBitmap, point.x-sunOffset, point.y-sunOffset, p);
				cf.restore();
				break;
			case 1:	// moon
				point = getCelestialPosition(
						new MoonPosition(specs.getTimeMillis(), specs.getLocation()), specs.getZone());
				point.x = (point.x+specs.centerX)%cf.getWidth();
				updateMoonBitmap();
				moonBitmap.setDensity(cf.getDensity());
				// The moon bitmap is not scaled, so it is centred by subtracting half its own size
				// before any further wrapping.
				point.x -= moonBitmap.getWidth()/2f;
				point.y -= moonBitmap.getHeight()/2f;
				while (point.x > cf.getWidth()) {
					point.x -= cf.getWidth();
				}
				cf.drawBitmap(moonBitmap, point.x, point.y, p);
				break;
		}
	}
	@Override
	public void drawOverlayAt(Canvas cf, float specsTimeAngle) {
		if (specs.isCompassMode()) {
			drawHourHand(cf, specsTimeAngle);
			drawSecondHand(cf, specsTimeAngle);
		}
	}

	@Override
	public void drawOverlay(Canvas cf) {
		if (specs.showRim) {
			// Rim strokes sit three quarters of a stroke width inside the edges so the offset
			// copies stay on the canvas.
			float strokeWidth = rotation/2 + rotation/4;
			float effectiveWidth = (specs.width-strokeWidth);
			float effectiveHeight = (specs.height-strokeWidth);
			RectF outlineRect = new RectF(strokeWidth, strokeWidth, effectiveWidth, effectiveHeight);
			Paint pg = new Paint(Paint.ANTI_ALIAS_FLAG);
			pg.setStyle(Paint.Style.STROKE);
			pg.setStrokeWidth(rotation);
			pg.setStrokeCap(Paint.Cap.ROUND);
			cf.save();
			// Each translate is relative, so the net offsets are (r/4, −r/4) dark, (−r/4, r/4)
			// dark, (−r/4, −r/4) light, (r/4, r/4) dark, then (0, 0) mid grey on top, giving a
			// bevel lit from the upper left.
			cf.translate(rotation/4, -rotation/4);
			pg.setColor(0xff404040);
			cf.drawRoundRect(outlineRect, offset, offset, pg);
			cf.translate(-rotation/2, rotation/2);
			pg.setColor(0xff404040);
			cf.drawRoundRect(outlineRect, offset, offset, pg);
			cf.translate(rotation/4, -rotation/4);
			cf.translate(-rotation/4, -rotation/4);
			pg.setColor(0xffc0c0c0);
			cf.drawRoundRect(outlineRect, offset, offset, pg);
			cf.translate(rotation/2, rotation/2);
			pg.setColor(0xff404040);
			cf.drawRoundRect(outlineRect, offset, offset, pg);
			cf.translate(-rotation/4, -rotation/4);
			pg.setColor(0xff808080);
			cf.drawRoundRect(outlineRect, offset, offset, pg);
			cf.restore();
		}
	}
	private void configureTextPaint(TextPaint textPaint) {
		textPaint.setAntiAlias(!specs.isLowPowerEight());
		textPaint.setSubpixelText(!specs.isLowPowerEight());
		textPaint.setFilterBitmap(false);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(specs.displayMetrics.density, specs.displayMetrics.density / 2,
				specs.displayMetrics.density / 2, Color.BLACK);
		textPaint.setTextSize(faceSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}
	/**
	 * Picks a smaller text size for longer strings and shrinks it by 10% on round faces. offsetY
	 * is the icon size: three times the text size when there is no text, twice otherwise. For 20
	 * characters, faceSize 20 on a round face gives 19.8 and 39.6.
	 */
	public FloatPair computeTextSizes(CharSequence extraDataString) {
		FloatPair result = new FloatPair();
		if (extraDataString.length() < 16) {
			result.offsetX = faceSize * 1.2f;
		} else if (extraDataString.length() < 32) {
			result.offsetX = faceSize * 1.1f;
		} else {
			result.offsetX = faceSize;
		}
		if (!specs.square) {
			result.offsetX *= 0.9f;
		}
		if (TextUtils.isEmpty(extraDataString)) {
			result.offsetY = result.offsetX * 3f;
		} else {
			result.offsetY = result.offsetX * 2f;
		}
		return result;
	}
	@Override
	public void drawRim(Canvas cf) {
		if (!hasFaceContent()) {
			return;
		}
		String extraData = getDateText();
		FloatPair sizes = computeTextSizes(extraData);
		float padding = sizes.offsetY * 0.1f;
		// The icon is shown only when the date is hidden and the bitmap is usable.
		boolean showIcon = !specs.showDate && BitmapUtils.isUsable(specs.bitmap);
		float centerX = specs.width / 2f;
		float bottom = specs.height;
		float iconLeft;
		if (TextUtils.isEmpty(extraData)) {
			iconLeft = centerX - sizes.offsetY / 2f;
		} else {
			TextPaint paint = new TextPaint();
			configureTextPaint(paint);
			if (DEBUG.enabled) Log.d(TAG, "drawExtraData: " + extraData);
			paint.setTextSize(sizes.offsetX);
			paint.setTextAlign(showIcon ? Paint.Align.LEFT : Paint.Align.CENTER);
			float textWidth;
			if (specs.square) {
				textWidth = specs.width - (sizes.offsetY + padding * 2f);
			} else {
				textWidth = specs.width * 0.7f - sizes.offsetY;
			}
			StaticLayout layout = new StaticLayout(extraData, paint, (int) textWidth,
					Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true);
			int lineCount = layout.getLineCount();
			// A single line is re-measured to its real width, so the round-face clamp and the icon
			// centring use the text's width rather than the layout width.
			if (lineCount <= 1) {
				textWidth = paint.measureText(extraData);
			}
			if (!specs.square) {
				// keep the text inside the round face
				float radius = specs.centerY;
				// Limits the bottom to where a chord of the text's width meets the circle: radius
				// 200 and width 240 give 200 + √(40000 − 14400) = 360.
				bottom = Math.min(bottom,
						radius + (float) Math.sqrt(Math.pow(radius, 2) - Math.pow(textWidth / 2f, 2)));
			}
			if (showIcon) {
				extraTextY = bottom - sizes.offsetX * (lineCount * 0.7f + 1.2f);
			} else {
				extraTextY = bottom - sizes.offsetX * (lineCount + 0.6f);
			}
			// Shifting the text right by half the icon-plus-padding width, with the icon to its
			// left, centres the text and icon together on centerX.
			float textX = showIcon ? centerX - (textWidth / 2f - (sizes.offsetY + padding) / 2f) : centerX;
			cf.save();
			cf.translate(textX, extraTextY);
			layout.draw(cf);
			cf.restore();
			iconLeft = textX - (sizes.offsetY + padding);
		}
		if (showIcon) {
			float iconBottom = bottom - padding;
			// For the icon, extraTextY is overwritten with the icon's top edge.
			extraTextY = iconBottom - sizes.offsetY;
			cf.drawBitmap(specs.bitmap, new Rect(0, 0, specs.bitmap.getWidth(), specs.bitmap.getHeight()),
					new RectF(iconLeft, extraTextY, sizes.offsetY + iconLeft, iconBottom),
					new Paint(Paint.FILTER_BITMAP_FLAG));
		}
	}
	@Override
	public void buildPaths(float handLength) {
		if (DEBUG.enabled) Log.d(TAG, "loadHands() called with: maxHandLength = [" + handLength + "]");
	}
	@Override
	public float toHandAngle(float specsTimeAngle) {
		return 0;
	}
	@Override
	public float computeHourHandAngle(int hours, float timeZoneOffset, int numHours) {
		return 0;
	}
	@Override
	public void drawHourHand(Canvas cf, float specsTimeAngle) {
		float longEdge;
		PointF sunPoint, moonPoint;
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStrokeWidth(specs.displayMetrics.density);
		if (specs.isCompassMode()) {
			// The compass cursor starts just below the bearing text and ends just above the
			// bottom, inset further by the rim width when the rim is drawn.
			float top = textBaseline + density;
			float bottom = specs.height - density;
			if (specs.showRim) {
				top += rotation;
				bottom -= rotation;
			}
			p.setColor(0x80FFFFFF);
			cf.drawLine(specs.centerX, top, specs.centerX, bottom, p);
		} else if (specs.getLocation() != null) {
			float startY = 0;
			if (specs.showMinuteHand)
				startY = textBaseline+density-specs.outerRadius;
			sunPoint = getCelestialPosition(
					new SunPosition(specs.getTimeMillis(), specs.getLocation()), specs.getZone());
			// Sun and moon y are made relative to centerY, so positive values are below the
			// horizon.
			sunPoint.y -= specs.centerY;
			// longEdge becomes the lowest of the horizon, the sun and the moon, so the cursor line
			// reaches whichever is below.
			longEdge = Math.max(0, sunPoint.y);
			if (!specs.lowPowerMode) {
				if (sunBitmap == null) {
					sunBitmap = BitmapFactory.decodeResource(resources, R.drawable.noon_sun_material,
							new FileOperations.BitmapOptions());
					sunBitmap.setDensity(cf.getDensity());
				}
				float width = sunBitmap.getWidth() / 2f;
				float sunScale = moonSize * 2 / width;
				p.setFilterBitmap(true);
				cf.save();
				// Scaling about (0, sunPoint.y) keeps the sun centred on the cursor at x = 0 while
				// it is drawn 4 × moonSize wide.
				cf.scale(sunScale, sunScale, 0, sunPoint.y);
				cf.drawBitmap(sunBitmap, -width, sunPoint.y - width, p);
				cf.restore();
			}
			if (specs.enabled) {
				moonPoint = getCelestialPosition(
						new MoonPosition(specs.getTimeMillis(), specs.getLocation()), specs.getZone());
				moonPoint.y -= specs.centerY;
				longEdge = Math.max(longEdge, moonPoint.y);
				if (DEBUG.enabled) Log.v(TAG, "moon y = " + moonPoint.y);
			} else {
				moonPoint = null;
			}
			if (specs.showMinuteHand) {
				p.setColor(0x80FFFFFF);
				cf.drawLine(0, startY, 0, longEdge, p);
				p.setColor(Color.WHITE);
			}
			if (specs.enabled && !specs.lowPowerMode) {
				updateMoonBitmap();
				moonBitmap.setDensity(cf.getDensity());
				float moonOffset = moonBitmap.getWidth() / 2f;
				cf.drawBitmap(moonBitmap, -moonOffset, moonPoint.y - moonOffset, p);
			}
		}
	}
}
