/*
 * Draws a round or square clock face with a sky ring that shows dawn, daylight and the moon's path
 * over the displayed time range, and adds numerals, rim text, hands and live sun and moon markers.
 * The constructor shrinks specs.outerRadius to leave room for a shadow, then derives the ring
 * radii from it and from specs.offset. buildPaths fills facePath and tickPath with hand outlines,
 * which drawHourHand and drawSecondHand rotate and fill. createFaceBitmap renders the background
 * and the sky ring into a new bitmap, while drawNumbers, drawRim and drawHand paint straight onto
 * the caller's canvas. All inputs come from the shared specs object, whose loadingLock gates the
 * astronomy reads and whose moon path coordinates this code can overwrite.
 */
package com.garvatec.android.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.garvatec.android.resources.BooleanIds;
import com.garvatec.android.resources.ColorIds;
import com.garvatec.android.resources.DrawableIds;
import com.garvatec.android.resources.StringIds;

import java.util.Objects;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.FileOperations;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.position.OrbitalPosition;
import name.raltelio.common.astro.position.SunPosition;

/**
 * Draws the clock face, hands and labels in the material style.
 */
public class MaterialFaceRenderer extends BaseClockGraphics {
	/**
	 * Shared switch that gates the debug and verbose log calls in this class.
	 */
	private static final BaseApp.LogState logState = BaseApp.logState;
	/**
	 * Hand sizes are computed in buildPaths, not in the constructor, so they stay zero until
	 * buildPaths runs.
	 */
	private float minuteHandWidth;
	private float minuteHandLength;
	private float hourHandWidth;
	private float hourHandLength;

	// relative to clock canvas
	private float innerRimRadius;
	/**
	 * Inner edge of the sky ring: sunrise and dawn coordinates sit on it, and by default the
	 * central cutout has this radius.
	 */
	private float innerRadius;
	/**
	 * Outer edge of the day and dawn sectors (dawnRect); in low-power dark ambient mode it is
	 * pulled in to sit just outside sunRadius.
	 */
	private float outerRadius;
	/**
	 * Track of the sun icon, halfway between innerRadius and outerRadius.
	 */
	private float sunRadius;
	/**
	 * Track of the moon and the centre line of the moon path stroke, halfway between
	 * innerRimRadius and scale.
	 */
	private float moonRadius;
	/**
	 * Set on each drawRim call, because the rim text sits at a different depth depending on
	 * orientation.
	 */
	private float extraDataRadius;
	/**
	 * Computed from the unshrunk radius as outerRadius/120; for example, 240 gives 2 px. It is
	 * used for text and disc shadows, and twice over for the margin cut from specs.outerRadius.
	 */
	private float shadowSize;
	/**
	 * Copied from the display metrics in buildPaths; until then it is zero.
	 */
	private float density;
	/**
	 * Set only for a large face; otherwise it keeps its zero default, so numeral and mark
	 * placement rely on isLargeFace.
	 */
	private float numeralRadius;
	private float innerNumeralRadius;
	/**
	 * The inner and outer radii sit faceSize/3 either side of numeralRadius; upper labels run
	 * along the inner circle and lower labels along the outer one.
	 */
	private float outerNumeralRadius;
	private final int textColor;
	private final String noonLabel;
	private final String midnightLabel;

	/**
	 * Worked example with density 2 and outerRadius 240: shadowSize is 2, specs.outerRadius
	 * becomes 236, faceSize is min(40, 23.6) = 23.6 and numeralOffset is -9.83. That gives
	 * innerRadius 104.2 and outerRadius min(specs.offset*0.92, 205.7).
	 */
	MaterialFaceRenderer(Context context, ClockSpecs specs) {
		super(context, specs);
		if (logState.enabled) Log.d("MaterialGraphics", "ctor: " + specs.width + " x " + specs.height);
		minuteHandColor = Color.WHITE;
		textColor = Color.WHITE;
		handsOrder = 0;
		boolean noonOrientation=specs.noonOrientation;
		secondHandPaint.setShadowLayer(specs.displayMetrics.density,0,specs.displayMetrics.density,0x80000000);
		shadowSize = specs.outerRadius/120f;
		// The shrink is written into specs itself, so every later reader of specs.outerRadius,
		// including the bitmap sizing in createFaceBitmap, sees the reduced value.
		specs.outerRadius = (int) (specs.outerRadius - shadowSize*2);
		// Text size is capped at 20 dp or a tenth of the radius, whichever is smaller.
		faceSize = Math.min(specs.displayMetrics.density*20,specs.outerRadius*.1f);
		// Small non-hybrid faces get 1.4 times larger text. This is the only way faceSize can
		// exceed a tenth of the radius, which the label choice below relies on.
		if(!specs.hybrid && faceSize<8*specs.displayMetrics.density) {
			faceSize *= 1.4f;
		}
		// A negative offset is subtracted in the radius formulas below, so the rings move outward.
		// When a large face shows numbers the sign flips and the rings move inward, leaving room
		// for the numerals.
		float numeralOffset = faceSize /-2.4f;
		if(isLargeFace()) {
			numeralRadius = specs.outerRadius*.92f;
			innerNumeralRadius = numeralRadius-faceSize/3;
			outerNumeralRadius = numeralRadius+faceSize/3;
			if (specs.showNumbers) numeralOffset *= -1;
		}
		// Abbreviated noon and midnight labels are used only when the 1.4 enlargement pushed the
		// text past a tenth of the radius. Example: density 1 and radius 60 give faceSize 6, which
		// is enlarged to 8.4, and 8.4 > 6.
		if (faceSize > specs.outerRadius*.1f) {
			noonLabel = resources.getString(StringIds.noon_abbrev);
			midnightLabel = resources.getString(StringIds.midnight_abbrev);
		} else {
			noonLabel = resources.getString(StringIds.noon);
			midnightLabel = resources.getString(StringIds.midnight);
		}
		innerRadius = specs.outerRadius*.4f-numeralOffset;
		outerRadius = Math.min(specs.offset * 0.92f,specs.outerRadius * 0.83f - numeralOffset);
		// Midpoint of the ring; with the example radii, (104.2 + 205.7) / 2 ≈ 155.
		sunRadius = (innerRadius+outerRadius) / 2;
		if(specs.lowPowerMode&&specs.darkAmbient) {
			outerRadius = sunRadius + density;
		}
		// scale bounds the moon ring. moonSize is at most 12 dp or 6.4% of scale, and the moon
		// band is 2.5 moonSize wide, running from innerRimRadius out to scale.
		scale = Math.min(specs.offset,specs.outerRadius*0.9f-numeralOffset);
		moonSize = Math.min(specs.displayMetrics.density*12,scale*.064f);
		innerRimRadius = scale-moonSize*2.5f;
		moonRadius = (scale+innerRimRadius) / 2;
	}

	/**
	 * Decodes the centre-cap drawable on every call. Scaling about the face centre maps half the
	 * bitmap width to 2 moonSize, so the cap is drawn 4 moonSize across, centred on the face.
	 */
	private void drawCenterCap(Canvas canvas) {
		final Bitmap cursor = BitmapFactory.decodeResource(resources, DrawableIds.compass_center_material, new FileOperations.BitmapOptions());
		final float cursorCenterDistance = cursor.getWidth() / 2f;
		final float cursorScale = (moonSize*2) / cursorCenterDistance;
		final Paint cursorPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		canvas.save();
		canvas.scale(cursorScale, cursorScale, specs.centerX, specs.centerY);
		canvas.drawBitmap(cursor,
				specs.centerX - cursorCenterDistance,
				specs.centerY - cursorCenterDistance,
				cursorPaint);
		canvas.restore();
	}

	/**
	 * Builds a fresh paint on each call, so callers can change its size or alignment freely. The
	 * black shadow is offset down and right by shadowSize, and anti-aliasing is off in low-power
	 * 8-bit rendering.
	 */
	private TextPaint createTextPaint() {
		TextPaint paint = new TextPaint();
		paint.setShadowLayer(shadowSize,shadowSize,shadowSize, Color.BLACK);
		paint.setAntiAlias(!specs.isLowPowerEight());
		paint.setSubpixelText(!specs.isLowPowerEight());
		paint.setFilterBitmap(false);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(0);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		paint.setColor(textColor);
		paint.setTextSize(faceSize);
		paint.setTextAlign(Paint.Align.CENTER);
		return paint;
	}

	/**
	 * Forces white and drops the shadow before the base class draws the phase. This changes the
	 * caller's paint, so callers reset colour and shadow afterwards.
	 */
	@Override protected Bitmap drawMoon(MoonPhase moonPhase, Paint paint) {
		paint.setColor(Color.WHITE);
		paint.clearShadowLayer();
		return super.drawMoon(moonPhase, paint);
	}

	@Override
	public void buildPaths(float outerRadius) {
		if (logState.enabled) Log.d("MaterialGraphics","loadHands");
		density = specs.displayMetrics.density;
		// Example with radius 236: minute width max(2, 5.9) = 5.9. With the minute hand shown, the
		// hour hand is max(2.5, 8.26) wide and 11/16 of the minute length; for a length of 190
		// that is 130.6.
		minuteHandWidth = Math.max(2f,specs.outerRadius*.025f);
		minuteHandLength = Math.min(outerRadius, scale*.9f);
		if(specs.showMinuteHand) {
			hourHandWidth = Math.max(2.5f,specs.outerRadius*.035f);
			hourHandLength = minuteHandLength*11/16;
		} else {
			hourHandWidth = Math.max(2f,specs.outerRadius*.03f);
			hourHandLength = minuteHandLength*3/4;
		}
		// facePath holds the hour hand. Its outline runs along +y from the origin with a tail of
		// 15% behind the centre and a triangular tip 2 widths long. The caller's canvas origin
		// must therefore be the dial centre.
		if(facePath.isEmpty()) {
			facePath.moveTo(-hourHandWidth,-hourHandLength*0.15f);
			facePath.lineTo(-hourHandWidth,hourHandLength);
			facePath.lineTo(0,hourHandLength+hourHandWidth*2);
			facePath.lineTo(hourHandWidth,hourHandLength);
			facePath.lineTo(hourHandWidth,-hourHandLength*0.15f);
			facePath.close();
		}
		// tickPath holds the minute hand and stays empty when showMinuteHand is false.
		if(specs.showMinuteHand && tickPath.isEmpty()) {
			tickPath.moveTo(-minuteHandWidth,-minuteHandLength*0.15f);
			tickPath.lineTo(-minuteHandWidth,minuteHandLength);
			tickPath.lineTo(0,minuteHandLength+minuteHandWidth*2);
			tickPath.lineTo(minuteHandWidth,minuteHandLength);
			tickPath.lineTo(minuteHandWidth,-minuteHandLength*0.15f);
			tickPath.close();
		}
	}


	/**
	 * Fills the minute outline held in tickPath, rotated about the canvas origin by dialValue
	 * degrees. Nothing is drawn in compass mode.
	 */
	@Override public void drawSecondHand(Canvas canvas, float dialValue) {
		if(specs.isCompassMode()) return;
		if (logState.enabled) Log.v("MaterialGraphics","drawMinuteHand: "+tickPath.isEmpty());
		// Builds the outlines lazily on the first draw. If showMinuteHand is false, tickPath stays
		// empty and nothing visible is drawn.
		if (tickPath.isEmpty())
			buildPaths(secondHandLength);
		// Shadow blur scales with the face; a radius of 236 gives about 2.95 px.
		float c1 = specs.outerRadius/80f;
		canvas.save();
		canvas.rotate(dialValue);
		float rad = (float) Math.toRadians(dialValue+0f);
		Paint paint = new Paint();

		// Draw the hand with a shadow or an outline
		if(specs.isLowPowerEight()) {
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(tickPath,paint);
			if(specs.lowPowerMode) {
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(0);
				canvas.drawPath(tickPath,paint);
			}
		} else {
			if(!specs.lowPowerMode) {
				paint.setAntiAlias(true);
				// The sin/cos offsets cancel the canvas rotation: rotating (k·sinθ, k·cosθ) by θ
				// gives (0, k). The shadow therefore always falls straight down on screen by k =
				// 1.412·c1, about 4.2 px for a radius of 236.
				paint.setShadowLayer(c1, (float) Math.sin(rad) * c1 * 1.412f, (float) Math.cos(rad) * c1 * 1.412f, 0x80000000);
			}
			// In bi-colour low-power mode the hand becomes a dark fill with a density-wide outline
			// in the hand colour.
			if(specs.biColor && specs.lowPowerMode) {
				paint.setColor(0xFF222222);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(tickPath,paint);
				paint.setColor(minuteHandColor);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(density);
				canvas.drawPath(tickPath,paint);
			} else {
				paint.setColor(minuteHandColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(tickPath,paint);
				if(specs.lowPowerMode) {
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(0);
					canvas.drawPath(tickPath,paint);
				}
			}
		}
		canvas.restore();
	}


	/**
	 * Places label i at dialValue. On round faces the text follows an arc whose midpoint lands at
	 * 1.5·dialValue + 30 degrees, before drawNumbers' -120 turn.
	 */
	private void drawNumeral(Canvas canvas, int i, float dialValue, RectF bounds, Paint paint) {
		String numeral;
		if(specs.isCompassMode()) {
			numeral = compassLabels[i];
		} else {
			// With a 12-hour cycle, 0 shows as "12". In 24-hour mode each slot spans two hours:
			// i=7 gives "14", or 14%12 = "2" on hybrid faces, where slots 0, 3, 6 and 9 carry the
			// midnight, AM, noon and PM words.
			if(specs.hourCycle== 12)
				numeral = i==0 ? "12" : String.valueOf(i);
			else if(specs.hybrid)
				switch(i) {
					case 0: numeral = midnightLabel; break;
					case 3: numeral = resources.getString(StringIds.am_abbrev); break;
					case 6: numeral = noonLabel; break;
					case 9: numeral = resources.getString(StringIds.pm_abbrev); break;
					default:
						numeral = String.valueOf(i*2%12); break;
				}
			else
				numeral = String.valueOf(i*2);
		}

		// Square faces place each label at a point rather than along an arc, with x taken from
		// getYFromPolar and y from getXFromPolar. Labels that land exactly on the left or right
		// edge are turned 90 degrees, and the baseline drops 0.4 of the text size to centre the
		// glyphs.
		if(specs.square) {
			double angle = Math.toRadians(dialValue*1.5);
			float x = specs.getYFromPolar(angle,numeralRadius);
			float y = specs.getXFromPolar(angle,numeralRadius);
			canvas.save();
			if(x==specs.centerX-numeralRadius)
				canvas.rotate(-90,x,y);
			else if(x==specs.centerX+numeralRadius)
				canvas.rotate(90,x,y);
			canvas.drawText(numeral, x, y + paint.getTextSize() * .4f, paint);
			canvas.restore();
		} else {
			// For lower-half labels on a landscape face, (dialValue+120)·1.5 is the angle from
			// straight down; i=6 gives dialValue -120, which is 0. If specs.offset is under 1.1
			// times the outer label's vertical reach, the label is pinned to the bottom edge
			// instead.
			if(dialValue < 0 && specs.height<specs.width &&
					specs.offset < Math.cos(Math.toRadians(dialValue + 120) * 1.5) * 1.1 * outerNumeralRadius) {
				float x = specs.centerX - (float) specs.offset * (float) Math.tan(Math.toRadians(dialValue + 120) * 1.5);
				canvas.save();
				// Undoes the -120 turn applied in drawNumbers, so the pinned label is drawn
				// upright along the bottom edge.
				canvas.rotate(120, specs.centerX, specs.centerY);
				canvas.drawText(numeral, x, specs.height, paint);
				canvas.restore();
			} else {
				// The sweep is dialValue+60, so it grows with the angle. Negative values sweep
				// counter-clockwise, which keeps text on the lower half readable. Example: i=4 at
				// -160 sweeps -100, midpoint -210 ≡ 150, and after the -120 turn that is 30
				// degrees.
				Path path = new Path();
				path.addArc(bounds, dialValue, dialValue+60);
				canvas.drawTextOnPath(numeral, path, 0, 0, paint);
			}
		}
	}


	/**
	 * Same shading rules as drawSecondHand, applied to the hour outline in facePath with
	 * hourHandColor.
	 */
	@Override public void drawHourHand(Canvas canvas, float dialValue) {
		if (specs.isCompassMode()) return;

		if (logState.enabled) Log.v("MaterialGraphics","drawHourHand: "+facePath.isEmpty());
		if (facePath.isEmpty())
				buildPaths(secondHandLength);
		float c1 = specs.outerRadius/80f;
		canvas.save();
		canvas.rotate(dialValue);
		float rad = (float) Math.toRadians(dialValue+0f);
		Paint paint = new Paint();

		if(specs.isLowPowerEight()) {
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(facePath,paint);
			if(specs.lowPowerMode) {
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(0);
				canvas.drawPath(facePath,paint);
			}
		} else {
			if(!specs.lowPowerMode) {
				paint.setAntiAlias(true);
				paint.setShadowLayer(c1, (float) Math.sin(rad) * c1 * 1.412f, (float) Math.cos(rad) * c1 * 1.412f, 0x80000000);
			}
			if(specs.biColor && specs.lowPowerMode) {
				paint.setColor(0xFF222222);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(facePath,paint);
				paint.setColor(hourHandColor);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(density);
				canvas.drawPath(facePath,paint);
			} else {
				paint.setColor(hourHandColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(facePath,paint);
				if(specs.lowPowerMode) {
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(0);
					canvas.drawPath(facePath,paint);
				}
			}
		}
		canvas.restore();
	}

	/**
	 * Derives rim text metrics from the text length: offsetY is the bitmap height and spacing, and
	 * offsetX is the text size. extraData must be non-null because length() is called on it.
	 * Example: a square face, 20 characters and faceSize 20 give offsetY 50 and offsetX 22.
	 */
	public FloatPair computeTextSizes(CharSequence extraData) {
		FloatPair floatPair = new FloatPair();
		if(TextUtils.isEmpty(extraData))
			floatPair.offsetY = faceSize * 4;
		else
			floatPair.offsetY = faceSize * 2.5f;

		if (specs.square) {
			if (extraData.length() < 16) {
				floatPair.offsetX = faceSize * 1.2f;
			} else if(extraData.length() < 32) {
				floatPair.offsetX = faceSize * 1.1f;
			} else {
				floatPair.offsetX = faceSize;
			}
		} else {
			if (extraData.length() < 25) {
				floatPair.offsetX = faceSize * 1.2f;
			} else {
				floatPair.offsetX = faceSize;
			}
		}

		return floatPair;
	}

	/**
	 * Turning the canvas -120 degrees about the centre puts slot 0 at the top: its arc midpoint at
	 * 30 degrees lands at -90. Each later slot then moves 30 degrees clockwise.
	 */
	@Override public void drawNumbers(Canvas canvas) {
		// Draw 12 hour or 0-23 numerals by rotating the entire canvas
		TextPaint paint = createTextPaint();
		canvas.save();
		if(!specs.square) canvas.rotate(-120, specs.centerX, specs.centerY);
		final RectF innerRect = new RectF(specs.centerX - innerNumeralRadius, specs.centerY - innerNumeralRadius, specs.centerX + innerNumeralRadius, specs.centerY + innerNumeralRadius);
		// The 8 compass labels use dialValue i·30, so their midpoints fall 45 degrees apart.
		if(specs.isCompassMode()) {
			for(int i=0; i<8; i++) {
				drawNumeral(canvas, i, i*30, innerRect, paint);
			}
		} else {
			final RectF outerRect = new RectF(specs.centerX - outerNumeralRadius, specs.centerY - outerNumeralRadius, specs.centerX + outerNumeralRadius, specs.centerY + outerNumeralRadius);
			// Noon orientation shifts the label index by 6, so slot 6 is drawn at the top. Slots
			// 0-3 and 9-11 use the inner arc with positive angles, and slots 4-8 use the outer arc
			// with negative angles, matching the reversed sweeps in drawNumeral.
			if(specs.noonOrientation) {
				for (int i = 0; i <= 3; i++)
					drawNumeral(canvas, 6 + i, i * 20, innerRect, paint);
				for (int i = 4; i <= 8; i++)
					drawNumeral(canvas, (6 + i) % 12, (-12 + i) * 20, outerRect, paint);
				for (int i = 9; i < 12; i++)
					drawNumeral(canvas, (i + 6) % 12, i * 20, innerRect, paint);
			} else {
				for (int i = 0; i <= 3; i++)
					drawNumeral(canvas, i, i * 20, innerRect, paint);
				for (int i = 4; i <= 8; i++)
					drawNumeral(canvas, i, (-12 + i) * 20, outerRect, paint);
				for (int i = 9; i < 12; i++)
					drawNumeral(canvas, i, i * 20, innerRect, paint);
			}
		}
		canvas.restore();
		// Marks and the AM/PM text get a half-transparent black shadow falling straight down.
		paint.setShadowLayer(shadowSize,0,shadowSize,0x80000000);
		//Marks for lesser hours
		float markRadius = specs.outerRadius *.015f;
		// Marks appear only between labels: 16 in compass mode, 24 in 24-hour mode and none in
		// 12-hour mode.
		final float sides = specs.isCompassMode() ? 16 : (specs.hourCycle==24 ? 24 : 0);
		// Even positions hold labels. On hybrid faces the marks at 1 and 11, or 13 and 23, are
		// also dropped when the noon or midnight word is longer than 8 characters, leaving room
		// for it.
		for(int i = 0; i < sides; i++) {
			//Skip on hours and hybrid labels
			if(i%2==0 || specs.hybrid &&
					((i==1||i==11) && noonLabel.length()>8 ||
					(i==13||i==23) && midnightLabel.length()>8))
				continue;
			float rad = 2 * i * (float) Math.PI / sides;
			float y = specs.getXFromPolar(rad, numeralRadius), x;
			// On a landscape face, a mark that would cross the bottom edge is raised to faceSize/3
			// above it and slid along its ray using tan(rad).
			if(specs.height<specs.width && y+markRadius>specs.height) {
				y = specs.height - faceSize/3;
				x = specs.centerX-(y-specs.centerY)*(float)Math.tan(rad);
			} else {
				x = specs.getYFromPolar(rad, numeralRadius);
			}
			canvas.drawCircle(x, y, markRadius, paint);
		}

		paint.setShadowLayer(shadowSize,0,shadowSize,0x80000000);
		// Shows AM or PM for the current hour at innerRadius − faceSize above the centre. This
		// happens only in 12-hour mode and only when the is_wear resource is false.
		if(specs.hourCycle==12 && !resources.getBoolean(BooleanIds.is_wear)) {
			CharSequence ampm = specs.time.getHourOfDay()<12 ? resources.getString(StringIds.am_abbrev) : resources.getString(StringIds.pm_abbrev);
			float offset = innerRadius-faceSize;
			canvas.drawText(ampm.toString(),
					specs.centerX, specs.centerY-offset,paint);
		}
	}

	/**
	 * Scales the sun drawable to 4 moonSize across about its own centre. The sun is dimmed to
	 * alpha 160 when the altitude is below the same threshold used for the sunrise coordinates in
	 * createFaceBitmap: the marker's own altitude in compass mode, otherwise the transit altitude.
	 */
	private void drawSunIcon(Canvas canvas, ClockSpecs.FaceCoords sunCoords) {
			final Bitmap sunBitmap = BitmapFactory.decodeResource(resources, specs.lowPowerMode?DrawableIds.noon_sun_material_ambient:DrawableIds.noon_sun_material, new FileOperations.BitmapOptions());
			float sunCenterDistance = sunBitmap.getWidth() / 2f;
			float sunScale = (moonSize * 2) / sunCenterDistance;
			final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			if((specs.isCompassMode() ? sunCoords.getAltitude() : specs.getSunTransit().getAltitude())<-0.0145444099)
				paint.setAlpha(160);
			canvas.save();
			canvas.scale(sunScale, sunScale, sunCoords.getScreenX(), sunCoords.getScreenY());
			// Counters the 180-degree turn createFaceBitmap gives the face in noon orientation.
			if(specs.noonOrientation)
				canvas.rotate(180,sunCoords.getScreenX(),sunCoords.getScreenY());
			canvas.drawBitmap(sunBitmap,
					sunCoords.getScreenX() - sunCenterDistance,
					sunCoords.getScreenY() - sunCenterDistance,
					paint);
			canvas.restore();
	}

	/**
	 * Index 0 draws the sun marker and any other index draws the moon, both placed from their
	 * current azimuth. Without a time or a location it logs and draws nothing.
	 */
	@Override public void drawHand(Canvas canvas, int i) {
		if(specs.time==null) {
			Log.w("MaterialGraphics","drawMarker called with null specs.dateTime");
			return;
		}
		if(specs.getLocation()==null) {
			Log.w("MaterialGraphics","drawMarker called with null location (specs.here)");
			return;
		}
		if (logState.enabled) Log.d("MaterialGraphics","drawMarker "+(i==0?"sun":"moon"));

		// Acquiring and at once releasing waits for any loading that holds the lock to finish,
		// without keeping the lock during drawing. If interrupted, the flag is restored and
		// drawing goes on.
		try {
			specs.loadingLock.acquire();
			specs.loadingLock.release();
		} catch(InterruptedException ie) {
			Thread.currentThread().interrupt();
		}

		final OrbitalPosition object;
		if(i==0)
			object = new SunPosition(specs.getTimeMillis(),specs.getLocation());
		else
			object = new MoonPosition(specs.getTimeMillis(),specs.getLocation());
		final float altitude = (float)object.getAltitude();

		// Azimuth in degrees is the marker's angle on the dial.
		float rotation = (float)Math.toDegrees(object.getAzimuth());
		// In compass mode the azimuth is shifted by the same getMagneticDeclination() the face is rotated
		// by.
		if(specs.isCompassMode())
			rotation -= specs.getMagneticDeclination();

		ClockSpecs.FaceCoords coords;
		if(i==0) {
			coords = specs.new ArcCoords(rotation,sunRadius);
			coords.setAltitude(altitude);
			drawSunIcon(canvas, coords);
		} else {
			// In compass mode the phase comes from the current position's time; otherwise it comes
			// from the moon transit time, matching the moon drawn on the face bitmap.
			final MoonPhase moonPhase = specs.isCompassMode() ? new MoonPhase(object.getTimeMillis()) : new MoonPhase(specs.getMoonTransit().getTimeMillis());
			coords = specs.new ArcCoords(rotation,moonRadius);

			// A near-opaque white disc with a drop shadow is drawn under the moon bitmap. drawMoon
			// then clears the shadow itself.
			final Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			paint.setColor(Color.WHITE);
			paint.setAlpha(224);
			final float moonShadowWidth = specs.outerRadius/120f;
			paint.setShadowLayer(moonShadowWidth,0,moonShadowWidth, 0x80000000);
			canvas.drawCircle(coords.getScreenX(),coords.getScreenY(),moonSize,paint);
			paint.clearShadowLayer();
			Bitmap moonBitmap = drawMoon(moonPhase,paint);
			drawBitmapAtCoords(canvas,moonBitmap,coords,paint);
		}
	}

	/**
	 * Locks on this renderer while building. Example size: radius 236 with shadow 2 gives
	 * ceil(240)·2 = 480 px square.
	 */
	@Override protected Bitmap createFaceBitmap() {
		// Draws the background, daylight arcs, moon path and moon into a new bitmap
		synchronized (MaterialFaceRenderer.this) {
			if (logState.enabled) Log.d("MaterialGraphics", "drawFaceWithoutNumbers: " + specs.buildCacheKey());
			int diameter = (int) Math.ceil(specs.outerRadius + shadowSize*2) * 2;
			Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
			BitmapUtils.setBitmapDensity(bitmap, specs.displayMetrics.densityDpi);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			// The face may be turned 180 degrees below, so the shadow offset is flipped to keep it
			// falling downward on screen.
			float shadowY = specs.noonOrientation ? shadowSize*-1 : shadowSize;
			final RectF outerRect = new RectF(specs.centerX - specs.outerRadius, specs.centerY - specs.outerRadius, specs.centerX + specs.outerRadius, specs.centerY + specs.outerRadius);
			paint.setColor(Color.BLACK);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			paint.setShadowLayer(shadowSize,0,shadowY, 0x80000000);

			// Each sector colour is set on the shared paint right before its draw, so the order of
			// steps decides the colours.
			final int daySky = specs.isLowPowerEight() ? resources.getColor(ColorIds.day_sky_lowbit) : resources.getColor(ColorIds.day_sky_material);
			canvas.save();

			if (specs.isCompassMode()) {
				canvas.rotate(-specs.getMagneticDeclination(), specs.centerX, specs.centerY);
			} else if (specs.noonOrientation) {
				canvas.rotate(180,specs.centerX,specs.centerY);
			}

			//Simple night background
			if(specs.showBackground) {
				// In low-power mode the background keeps the black set above.
				if(!specs.lowPowerMode)
					paint.setColor(0xFF202020);
				if(specs.square) {
					canvas.drawRect(outerRect, paint);
				} else {
					canvas.drawArc(outerRect,0, 360, true, paint);
				}
			}
			// Without a location only the background, plus the cap in compass mode, is drawn. The
			// restore comes first so the cap is not turned by the declination.
			if(specs.getLocation() == null) {
				if(specs.isCompassMode()) {
					canvas.restore();
					drawCenterCap(canvas);
				}
				return bitmap;
			}

			// Runs before the moon transit and the moon path coordinates are read below.
			specs.initMoon(scale);
			// Objects for coordinates for moon and sun times
			final OrbitalPosition moonTransitPos = specs.getMoonTransit();
			final ClockSpecs.FaceCoords moon = specs.new FaceCoords(moonTransitPos.getTimeMillis(), moonRadius);
			final ClockSpecs.FaceCoords sun = specs.new FaceCoords(specs.getSunTransit().getTimeMillis(), sunRadius);

			final long noon = sun.getTime();
			// Objects for coordinates for sunrise and sunset times
			ClockSpecs.FaceCoords sunrise0 = Objects.requireNonNull(specs).new FaceCoords(SunPosition.class, -0.0145444099, noon, innerRadius, 2);
			final ClockSpecs.FaceCoords sunrise1 = specs.new FaceCoords(SunPosition.class, -0.0145444099, noon, innerRadius, 3);

			// Dawn and dusk
			final ClockSpecs.FaceCoords dawn0 = specs.new FaceCoords(SunPosition.class, specs.dawnDuskAlt, noon, innerRadius, 2);
			final ClockSpecs.FaceCoords dawn1 = specs.new FaceCoords(SunPosition.class, specs.dawnDuskAlt, noon, innerRadius, 3);

			final RectF dawnRect;
			float nightRadius;

			//Night background is inscribed in outer circle
			if(specs.square) {
				// On a square face the sky bitmap is 2·outerRadius wide, and dawnRect is √2 times
				// larger about its centre, so pie sectors reach the bitmap's corners.
				float edge = outerRadius*1.4142f;
				dawnRect = new RectF(outerRadius-edge, outerRadius-edge, outerRadius+edge, outerRadius+edge);
				nightRadius = (float)(edge/1.4142d);
			} else {
				nightRadius = specs.centerX;
				dawnRect = new RectF(specs.centerX - outerRadius, specs.centerY - outerRadius, specs.centerX + outerRadius, specs.centerY + outerRadius);
			}

			// When the whole dawn-to-dusk span lies outside the displayed range, no sky sectors
			// and no sunrise icons are drawn.
			boolean fullLight = dawn0.getTime() > specs.rangeEnd || dawn1.getTime() < specs.rangeStart;
			// Sky is drawn on a separate bitmap and then copied onto the face
			int skySize = (int) (nightRadius * 2);
			Bitmap skyBitmap = Bitmap.createBitmap(skySize, skySize, Bitmap.Config.ARGB_8888);
			Canvas skyCanvas = new Canvas(skyBitmap);
			// Pass counter for the two-pass sunrise and sunset icon loop below.
			int count = 0;

			// In compass mode, arcs are reversed when the latitude is below the sun's declination
			final boolean down = specs.isCompassMode() && specs.getLocation().getLatitude()<Math.toDegrees(specs.getSunTransit().declination);
			// Draw sunrise/dusk overlays on outer "ring", if within range displayed
			if (!fullLight) {
				//Dawn/dusk
				if (!specs.lowPowerMode||!specs.darkAmbient) {
					// The twilight sector is skipped in low-power dark ambient mode. If neither
					// dawn point is visible, or in low-bit mode, the whole disc is filled only
					// when twilight covers the entire range.
					paint.setColor(resources.getColor(ColorIds.dawn_dusk_material));
					if (!dawn0.isVisible() && !dawn1.isVisible() || specs.isLowPowerEight()) {
						if (dawn0.getTime() < specs.rangeStart && dawn1.getTime() > specs.rangeEnd) {
							skyCanvas.drawArc(dawnRect, 0, 360, true, paint);
						}
					} else {
						ClockSpecs.FaceCoords firstDawnDusk, lastDawnDusk;
						// Ends of twilight that fall outside the displayed range are clamped to
						// the range start or end.
						if (!dawn0.isVisible()) {
							firstDawnDusk = specs.new FaceCoords(specs.rangeStart, innerRadius);
							lastDawnDusk = dawn1;
						} else if (!dawn1.isVisible()) {
							firstDawnDusk = dawn0;
							lastDawnDusk = specs.new FaceCoords(specs.rangeEnd, innerRadius);
						} else {
							firstDawnDusk = dawn0;
							lastDawnDusk = dawn1;
						}
						// The sweep wraps, so first 300 and last 60 give 120. When down is set
						// (compass mode with latitude below the sun's declination), the complement
						// is drawn instead, starting from the last angle.
						float sweepAngle = lastDawnDusk.getDialAngle() - firstDawnDusk.getDialAngle();
						//showing only a part of a day might wrap around the dial
						if (sweepAngle < 0) sweepAngle += 360;
						if (down)
							skyCanvas.drawArc(dawnRect, lastDawnDusk.getDialAngle(), (360 - sweepAngle), true, paint);
						else
							skyCanvas.drawArc(dawnRect, firstDawnDusk.getDialAngle(), sweepAngle, true, paint);
					}
				}
				//Full day (overwrites dawn/dusk)
				if(specs.isLowPowerEight()) {
					// Daylight is drawn after twilight and covers it; it is white in low-bit mode.
					paint.setColor(Color.WHITE);
				} else {
					paint.setColor(daySky);
				}
				// The same clamping and wrap rules apply as for twilight.
				if (sunrise0.isVisible() || sunrise1.isVisible()) { // There is daylight
					final ClockSpecs.FaceCoords firstSunriseSunset, lastSunriseSunset;
					if(sunrise0.isVisible()) {
						firstSunriseSunset = sunrise0;
					} else {
						firstSunriseSunset = specs.new FaceCoords(specs.rangeStart, innerRadius);
					}
					if (sunrise1.isVisible()) {
						lastSunriseSunset = sunrise1;
					} else {
						lastSunriseSunset = specs.new FaceCoords(specs.rangeEnd, innerRadius);
					}
					float sweepAngle = lastSunriseSunset.getDialAngle() - firstSunriseSunset.getDialAngle();
					if (sweepAngle < 0) sweepAngle += 360;
					//showing only a part of a day might wrap around the dial
					if (down)
						skyCanvas.drawArc(dawnRect, lastSunriseSunset.getDialAngle(), (360 - sweepAngle), true, paint);
					else
						skyCanvas.drawArc(dawnRect, firstSunriseSunset.getDialAngle(), sweepAngle, true, paint);
				}	else if(sunrise0.getTime() < specs.rangeStart && sunrise1.getTime() > specs.rangeEnd) {
					// Fully lit and no sunrise/set this period
					skyCanvas.drawArc(dawnRect, 0, 360, true, paint);
					// Daylight over the whole range has no sunrise or sunset to mark, so the icon
					// pass is suppressed.
					fullLight = true;
				}
			}

			// Icons are drawn in face coordinates, so the translate moves the face centre onto the
			// sky bitmap's centre at (nightRadius, nightRadius).
			if(!specs.darkAmbient||!specs.lowPowerMode) {
				skyCanvas.save();
				skyCanvas.translate(nightRadius - specs.centerX, nightRadius - specs.centerY);

				//Draw celestial body markers
				if(!specs.isCompassMode() && specs.showSolarNoon && sun.isVisible() &&	(!specs.biColor||!specs.lowPowerMode)) {
					// In compass mode, or on bi-colour low-power faces, the noon sun icon is left
					// out.
					drawSunIcon(skyCanvas, sun);
				}
				//Draw sunrise/set icons
				if (!fullLight && specs.showSunRiseSet && !specs.isLowPowerEight() && !specs.isCompassMode()) {
					final Bitmap sunriseSunsetBitmap = BitmapFactory.decodeResource(resources, DrawableIds.sun_rise_set_material, new FileOperations.BitmapOptions());
					float sunriseCenterDistance = sunriseSunsetBitmap.getWidth() / 2f;
					float sunriseScale = (moonSize * 2) / sunriseCenterDistance;
					paint.setFilterBitmap(true);
					paint.clearShadowLayer();
					// Draws the sunrise icon, then reassigns sunrise0 to sunrise1 so the same
					// block draws the sunset icon on the second pass. This is why sunrise0 is not
					// final.
					do {
						if (sunrise0.isVisible()) {
							skyCanvas.save();
							skyCanvas.scale(sunriseScale, sunriseScale, sunrise0.getScreenX(), sunrise0.getScreenY());
							if(specs.noonOrientation)
								skyCanvas.rotate(180,sunrise0.getScreenX(),sunrise0.getScreenY());
							skyCanvas.drawBitmap(sunriseSunsetBitmap,
									sunrise0.getScreenX() - sunriseCenterDistance,
									sunrise0.getScreenY() - sunriseCenterDistance,
									paint);
							skyCanvas.restore();
						}
						sunrise0 = sunrise1;
					} while (++count < 2);
				}

				skyCanvas.restore();
			}

			// SRC mode replaces pixels rather than blending them. The centre of the sky bitmap
			// becomes either the background grey or fully transparent, so only a ring of sky
			// remains.
			if (!specs.lowPowerMode&&specs.showBackground)
				paint.setColor(0xFF202020);
			else
				paint.setColor(Color.TRANSPARENT);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			paint.clearShadowLayer();
			float centerRadius;
			// In low-power dark ambient mode the hole reaches almost to outerRadius, leaving a
			// band about one density wide.
			if(specs.lowPowerMode&&specs.darkAmbient)
				centerRadius = outerRadius-density;
			else
				centerRadius = innerRadius;
			if (specs.square) {
				final float corner0 = nightRadius-centerRadius;
				final float corner1 = nightRadius+centerRadius;
				skyCanvas.drawRect(corner0, corner0, corner1, corner1, paint);
			} else {
				skyCanvas.drawCircle(specs.centerX, specs.centerY, centerRadius, paint);
			}
			// The sky bitmap is composited over the background at its offset; the black colour
			// does not tint a bitmap draw.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			paint.setColor(Color.BLACK);

			//Draw face image to clock
			canvas.drawBitmap(skyBitmap,specs.centerX-nightRadius,specs.centerY-nightRadius,paint);

			specs.initMoon(scale);

			// Outside compass mode, a moon that is not visible has its angle clamped to 0–360.
			if(!specs.isCompassMode() && !moon.isVisible()) {
				moon.setAngle(Math.max(0,Math.min(360,moon.getClockAngle())));
			}

			//** Lines for moonrise/moonset/moon transit
			if(specs.showMoonPath
					&& (specs.secondaryCoords.getTime() > specs.rangeStart || specs.primaryCoords.getTime() < specs.rangeEnd)
					&& (specs.primaryCoords.getTime() >= specs.secondaryCoords.getTime()
						|| specs.primaryCoords.getTime() <= specs.rangeEnd && specs.secondaryCoords.getTime() >= specs.rangeStart)
					&& specs.loadingLock.tryAcquire()) {
				// The path is drawn only when the rise/set span overlaps the range and the lock is
				// free right now. If the lock is busy, this bitmap has no moon path.
				try {
					// In 12-hour mode the endpoints are replaced in specs with coordinates clamped
					// to the range, at radius scale, so the change persists for later readers.
					if (specs.hourCycle == 12) {
						// Clamp moonrise/moonset to the visible range
						if (specs.primaryCoords.getTime() <= specs.rangeStart)
							specs.primaryCoords = specs.new FaceCoords(specs.rangeStart, scale);
						if (specs.secondaryCoords.getTime() >= specs.rangeEnd)
							specs.secondaryCoords = specs.new FaceCoords(specs.rangeEnd, scale);
					}
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeCap(Paint.Cap.BUTT);
					paint.setColor(0xFF707070);
					paint.setShadowLayer(shadowSize, 0, shadowY, 0x80000000);
					float arcWidth, arcRadius;
					if (specs.lowPowerMode && specs.darkAmbient) {
						arcWidth = density;
						arcRadius = moonRadius;
						if(specs.isLowPowerEight()) paint.setColor(Color.LTGRAY);
					} else {
						// The stroke is centred on moonRadius = scale − 1.25·moonSize and is
						// 2.5·moonSize wide, so it fills exactly the band from innerRimRadius to
						// scale.
						arcWidth = scale - innerRimRadius;
						arcRadius = moonRadius;
					}
					paint.setStrokeWidth(arcWidth);
					float start, end;
					start = specs.primaryCoords.getDialAngle();
					while (start < 0) start += 360;
					// End is pushed past start so the sweep is positive: start 350 and end 20 give
					// end 380 and a sweep of 30.
					end = specs.secondaryCoords.getDialAngle();
					while (end < 0 || end <= start) end += 360;
					// On square faces the arc becomes a polyline through 45-degree corner
					// directions on the moon track. Example: start 100 and end 200 route through
					// the 135 point only, since 225 is past the end.
					if (specs.square) {
						//Round to closest 90 degree increment and add a segment
						final int segmentWidth = 90;
						ClockSpecs.FaceCoords segment = specs.new FaceCoords(Float.NaN);
						// All three coordinate objects are moved onto arcRadius so every vertex
						// lies on the moon track.
						specs.primaryCoords.offset = specs.secondaryCoords.offset = segment.offset = arcRadius;
						segment.setDialAngle(Math.round(start / segmentWidth) * segmentWidth + segmentWidth / 2);
						Path pathToMoon = new Path();
						pathToMoon.moveTo(specs.primaryCoords.getScreenX(), specs.primaryCoords.getScreenY());
						while (segment.getDialAngle() < end) {
							pathToMoon.lineTo(segment.getScreenX(), segment.getScreenY());
							segment.setDialAngle(segment.getDialAngle()+segmentWidth);
						}
						pathToMoon.lineTo(specs.secondaryCoords.getScreenX(),specs.secondaryCoords.getScreenY());
						canvas.drawPath(pathToMoon,paint);
					} else {
						float anglePath = end - start;
						RectF moonPath = new RectF(specs.centerX-arcRadius, specs.centerY-arcRadius, specs.centerX+arcRadius, specs.centerY+arcRadius);
						// Compass mode uses the same reversal rule as the sky sectors, comparing
						// latitude with the moon's declination.
						if(specs.isCompassMode()&&specs.getLocation().getLatitude()<Math.toDegrees(specs.getMoonTransit().declination)) {
							canvas.drawArc(moonPath, end, 360f-anglePath, false, paint);
						} else {
							canvas.drawArc(moonPath, start, anglePath, false, paint);
						}

					}
				} finally {
					specs.loadingLock.release();
				}
			}

			// In compass mode the declination turn is undone before the cap is drawn. On other
			// faces the moon disc and bitmap are added before the final restore.
			if(specs.isCompassMode()) {
				canvas.restore();
				drawCenterCap(canvas);
			} else {
				// The lock is held only while the phase is computed; the bitmap is drawn after
				// release.
				if (specs.showMoonPath && specs.loadingLock.tryAcquire()) {
					final MoonPhase moonPhase;
					try {
						moonPhase = new MoonPhase(moonTransitPos.getTimeMillis());
					} finally {
						specs.loadingLock.release();
					}
					Bitmap moonBitmap = drawMoon(moonPhase, paint);

					paint.setColor(Color.BLACK);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
					// Shadow behind the moon
					paint.setShadowLayer(shadowSize,0,shadowY, 0x80000000);
					canvas.drawCircle(moon.getScreenX(),moon.getScreenY(),moonBitmap.getWidth()/2f,paint);
					paint.clearShadowLayer();
					// Below the horizon, the moon bitmap is drawn at alpha 160.
					if (moonTransitPos.getAltitude() < 0) {
						paint.setAlpha(160);
					}
					drawBitmapAtCoords(canvas, moonBitmap, moon, paint);
				} else {
					Log.w("MaterialGraphics","drawFace unable to acquire loadingSync");
				}

				canvas.restore();
			}
			return bitmap;
		}
	}

	@Override public void drawRim(Canvas canvas) {
		// Only large faces have rim text. The source is the formatted date, else the label, else
		// empty text when only a bitmap is set; with none of these nothing is drawn.
		if(!isLargeFace()) return;

		final TextPaint textPaint = createTextPaint();

		CharSequence extraData = null;
		if(specs.showDate)
			extraData = formatTime(appContext, specs.time);
		else if(!TextUtils.isEmpty(specs.label))
			extraData = specs.label;
		else if(specs.bitmap!=null)
			extraData = "";
		else
			return;

		if (logState.enabled) Log.d("MaterialGraphics","drawExtraData: "+extraData);
		FloatPair offsets = computeTextSizes(extraData);

		boolean overhang;
		float rotation;
		// Noon orientation or 12-hour mode puts the text at the bottom: an arc from 180 degrees
		// swept -180 through 90. Otherwise it goes at the top, swept +180 through 270 and pulled
		// in by faceSize, so both read left to right.
		if(specs.noonOrientation || specs.hourCycle==12) {
			extraDataRadius = innerRimRadius*0.95f;
			rotation = -180;
			overhang = true;
		} else {
			extraDataRadius = innerRimRadius*0.95f-faceSize;
			rotation = 180;
			overhang = false;
		}

		final RectF outerRect = new RectF(specs.centerX - extraDataRadius, specs.centerY - extraDataRadius, specs.centerX + extraDataRadius, specs.centerY + extraDataRadius);
		float margin;
		if (specs.square) {
			textPaint.setTextSize(offsets.offsetX);
			textPaint.setTextAlign(Paint.Align.CENTER);
			final CharSequence rectangleData = extraData;
			final int lines;
			// The square layout wraps at 60% of the width. Empty text counts as 0 lines, so no
			// space is reserved for it.
			double limit = 0.6*specs.width;
			StaticLayout staticLayout = new StaticLayout(rectangleData, textPaint, (int) limit, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
			if(!TextUtils.isEmpty(rectangleData)) {
				lines = staticLayout.getLineCount();
			} else {
				lines = 0;
			}
			// Bottom text sits offsetX above the rim, moved up another 1.2·offsetX for two lines;
			// top text sits offsetX above the inner rim edge.
			if(overhang) {
				margin = specs.centerY + extraDataRadius - offsets.offsetX;
				if(lines==2)
					margin = (float) ((double)margin - offsets.offsetX*1.2);
			} else {
				margin = specs.centerY - extraDataRadius - offsets.offsetX;
			}
			canvas.save();
			canvas.translate(specs.width / 2f, margin);
			staticLayout.draw(canvas);
			canvas.restore();
			// margin now marks where the bitmap goes: offsetY above bottom text, or 1.3 line
			// heights per line below top text.
			if(overhang) {
				margin = margin - offsets.offsetY;
			} else {
				margin += offsets.offsetX*lines*1.3f;
			}
		} else if(TextUtils.isEmpty(extraData)) {
			// With no text, the bitmap is centred near the rim on the chosen side.
			if(overhang)
				margin = specs.centerY + extraDataRadius - offsets.offsetY;
			else
				margin = specs.centerY - extraDataRadius - offsets.offsetY / 2;
		} else {
			if(overhang)
				margin = specs.centerY + extraDataRadius - offsets.offsetY*1.5f;
			else
				margin = specs.centerY - extraDataRadius + offsets.offsetY/3f;
			// Write the extra data
			textPaint.setTextSize(offsets.offsetX);
			Path ex = new Path();
			ex.addArc(outerRect,rotation,rotation);
			canvas.drawTextOnPath(extraData.toString(), ex, 0, 0, textPaint);
		}
		// The bitmap is scaled into an offsetY-sized square, centred horizontally, with its top at
		// margin; faceSize 20 with empty text gives 80 px.
		if(!specs.showDate && specs.bitmap!=null) {
			int iw = specs.bitmap.getWidth();
			int ih = specs.bitmap.getHeight();
			Rect src = new Rect(0, 0, iw, ih);
			RectF dst = new RectF(specs.centerX - offsets.offsetY / 2, margin, specs.centerX + offsets.offsetY / 2, margin+offsets.offsetY);
			canvas.drawBitmap(specs.bitmap, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
	}
}
