/*
 * Draws a classic-style astronomical clock face onto Android canvases: a face bitmap with night
 * sky, the daylit region bounded by sunrise, sunset and twilight points, the moon's path and phase
 * image, and tick marks, plus hands, numerals, a rim and a date block. The constructor derives
 * every size from specs.outerRadius and density, and buildPaths lazily fills the hand outlines
 * reused by drawHourHand and drawSecondHand. createFaceBitmap merges offscreen masks with
 * Porter-Duff modes and only tries specs.loadingLock, while drawHand waits on it. layoutText fills
 * the shared textBlock that drawRim reads.
 */
package com.garvatec.android.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.garvatec.android.resources.ColorIds;
import com.garvatec.android.resources.DrawableIds;
import com.garvatec.android.resources.StringIds;

import java.util.Date;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utility;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.astro.position.OrbitalPosition;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.position.SunPosition;

/**
 * ClockGraphics implementation for classic Daylight Clock style.
 */
public class ClassicGraphics extends BaseClockGraphics {
    private static String logTag = "ClassicGraphics";
    /**
     * Debug and verbose logging below is gated on this shared flag; the warnings for star-loading
     * OOM and for null time or location are logged regardless.
     */
    private static final BaseApp.LogState debugFlags = BaseApp.logState;

	/**
	 * Outer stop of the radial day-sky gradient in createFaceBitmap; SUN_YELLOW below fills the
	 * core of each sunrise and sunset marker.
	 */
	final static int SKY_BLUE = Color.rgb(159, 210, 225);
    final static int SUN_YELLOW = Color.rgb(252, 218, 111);
    /**
     * ORANGE and ORANGE_CLEAR share the same RGB, so the radial glow around the sunrise and sunset
     * markers fades only in alpha, not in hue.
     */
    private final static int ORANGE = Color.rgb(237, 94, 39);
    private final static int ORANGE_CLEAR = Color.argb(0, 237, 94, 39);
    private final static int GRAY = Color.rgb(172, 172, 172);
    /**
     * Translucent black used for the shadow layers of ticks, numerals and both hands.
     */
    private final static int SHADOW_COLOR = Color.argb(72, 0, 0, 0);
    /**
     * Outlines the hand paths and fills the disc drawn behind the hub.
     */
    private final static int DARK_COLOR = Color.rgb(20, 20, 20);

    /**
     * Set up in the constructor with alpha 1 and SRC mode, so any shape drawn with it replaces the
     * destination with an almost fully transparent pixel; the mask and overlay code uses it to
     * clear dots and circles rather than to paint them.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Single instance rewritten by every layoutText call and returned from it, so callers holding
     * the result see it change on the next call; drawRim reads it right after layout.
     */
    private TextLine textBlock = new TextLine();
    /**
     * These three are only assigned in buildPaths, so they read as zero until buildPaths has run
     * at least once.
     */
    private float hubRadius, outlineWidth, dotStrokeWidth;
    /**
     * orbitRadius places the sunrise and sunset coordinates; faceRadius2 places the twilight
     * coordinates and is the base for shadow, outline and fade widths.
     */
    private float orbitRadius, faceRadius2;
    private float tickRadius, marginWidth;
    private float evenTextSize, oddTextSize, amPmTextSize, smallTextSize;
    private float tickWidth, shadowRadius;
    private float textOffset, thinStrokeWidth;
    /**
     * Top-left corner of the face's bounding square; only set when no rim is shown, so they stay 0
     * with a rim.
     */
    private int offsetX, offsetY;
    /**
     * Reused for every moon bitmap; its colour and alpha are set just before each draw in
     * createFaceBitmap and drawHand.
     */
    private Paint moonPaint;

    ClassicGraphics(Context context, ClockSpecs clockSpecs) {
        super(context, clockSpecs);
        if (debugFlags.enabled)
            Log.d(logTag, "ctor: " + clockSpecs.width + " x " + clockSpecs.height);
        // With a rim the face shrinks to 0.96 of the outer radius and scale follows it, while the
        // sunrise/sunset orbit sits just outside at 0.97; outerRadius 200 gives faceRadius2 192
        // and orbitRadius 194.
        if (specs.showRim) {
            faceRadius2 = specs.outerRadius * 0.96f;
            scale = faceRadius2;
            orbitRadius = specs.outerRadius * 0.97f;
            // Faces narrower than 100 dp pull the orbit in by half a dp: at density 2 a 180 px
            // face is below 200 px, so orbitRadius drops by 1 px.
            if (specs.width < 100*specs.displayMetrics.density)
                orbitRadius -= specs.displayMetrics.density / 2;
        }
        else {
            // Without a rim all three radii equal the outer radius, and the offsets centre the
            // face square: centerX 240 and outerRadius 200 give offsetX 40.
            orbitRadius = scale = faceRadius2 = specs.outerRadius;
            offsetX = Math.round(specs.centerX - specs.outerRadius);
            offsetY = Math.round(specs.centerY - specs.outerRadius);
        }
        // Shadow blur and offset for ticks and text are 1% of the face radius, e.g. 1.92 px for
        // faceRadius2 192.
        shadowRadius = faceRadius2 / 100f;
        marginWidth = specs.outerRadius * 0.06f;
        // At least 20 dp, otherwise 0.4 of the radius: outerRadius 200 at density 2 gives max(40,
        // 80) = 80. It is the moon-path radius on the face and also spaces the date text from the
        // centre.
        textOffset = Math.max(20 * specs.displayMetrics.density, specs.outerRadius * 0.4f);
        // The moon is never smaller than 4 dp; moonSize also sets the dot size in drawDot and the
        // corner rounding of the square night-shade outline.
        moonSize = Math.max(4 * specs.displayMetrics.density, marginWidth);
        thinStrokeWidth = 1 + specs.outerRadius / 40.0f;
        tickWidth = Math.max(specs.displayMetrics.density, specs.outerRadius * 0.02f);
        tickRadius = specs.outerRadius * 0.93f;
        // Text sizes follow the radius only up to 160 dp and then stay fixed: density 2 and
        // outerRadius 400 give topText 320, so evenTextSize is 64 and oddTextSize 44.8.
        float topText = Math.min(specs.outerRadius, 160 * specs.displayMetrics.density);
        evenTextSize = topText * 0.2f;
        oddTextSize = topText * 0.14f;
        smallTextSize = topText * 0.13f;
        // Numerals are slightly larger on square faces; very small non-hybrid numerals below 8 dp
        // are enlarged by 1.4, e.g. topText 40 at density 1 gives 6.4, which becomes 8.96.
        faceSize = topText * (specs.square ? 0.18f : 0.16f);
        if (!specs.hybrid && faceSize < specs.displayMetrics.density * 8)
            faceSize *= 1.4f;
        // A 24-hour dial reuses the small label size for the am/pm abbreviations; 12-hour dials
        // use 0.12 of topText for the centred AM/PM word.
        if (specs.hourCycle == 24)
            amPmTextSize = smallTextSize;
        else
            amPmTextSize = topText * 0.12f;
        handsOrder = 0;
        boolean noonOrientation = specs.noonOrientation;
        // Alpha 1 plus SRC is what lets fillPaint clear pixels in masks (see the field comment).
        fillPaint.setAlpha(1);
        fillPaint.setStrokeWidth(0);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        fillPaint.setStyle(Paint.Style.FILL);
        moonPaint = new Paint();
        moonPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        moonPaint.setColor(Color.WHITE);
        // Gives the second-hand paint a shadow offset half a dp right and down with a one-dp blur.
        secondHandPaint.setShadowLayer(specs.displayMetrics.density, specs.displayMetrics.density/2, specs.displayMetrics.density/2, SHADOW_COLOR);
    }

    /**
     * Draws one shadowed dot per hour at tickRadius, or 16 dots in compass mode, in the
     * minute-hand colour.
     */
    private void drawTicks(Canvas c) {
        Paint p = new Paint();
        p.setAntiAlias(!specs.isLowPowerEight());
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeWidth(0);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        p.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, SHADOW_COLOR);
        p.setColor(minuteHandColor);
        // numMajorTicks is float so the angle division below stays in floating point.
        float numMajorTicks = specs.isCompassMode() ? 8*2 : specs.hourCycle;
        for (int i = 0; i < numMajorTicks; ++i) {
            float size = tickWidth;
            // Only a 24-hour dial has more than 16 ticks, so only it alternates sizes: tickWidth 4
            // gives 4.8 for even hours and about 3.33 for odd ones; 12-hour and compass dials keep
            // one size.
            if (numMajorTicks > 8*2) {
                // for clocks, even-numbered hours get larger ticks
                if (i % 2 == 0)
                    size *= 1.2f;
                else
                    size /= 1.2f;
            }
            // Angle in radians; tick 6 of 24 is at pi/2. getXFromPolar/getYFromPolar map it and
            // the radius to screen coordinates.
            float angle = (i * 2 * (float)Math.PI / numMajorTicks);
            float y = specs.getYFromPolar(angle, tickRadius);
            // On a face wider than tall, ticks whose circle would extend past the bottom edge are
            // skipped.
            if (specs.height >= specs.width || !(y+size > specs.height))
                c.drawCircle(specs.getXFromPolar(angle, tickRadius), y, size, p);
        }
    }

    /**
     * Shared text style for numerals and the date block: shadowed, subpixel text in the
     * minute-hand colour, with anti-aliasing off in low-power-eight mode.
     */
    private TextPaint createTextPaint() {
        TextPaint result = new TextPaint();
        result.setAntiAlias(!specs.isLowPowerEight());
        result.setStyle(Paint.Style.FILL_AND_STROKE);
        result.setStrokeWidth(0);
        result.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        result.setFilterBitmap(false);
        result.setSubpixelText(true);
        result.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, SHADOW_COLOR);
        result.setColor(minuteHandColor);
        return result;
    }

    @Override
    protected Bitmap drawMoon(MoonPhase moonPhase, Paint fillPaint) {
        if (debugFlags.enabled)
            Log.d(logTag, "getMoon, adjusted radius = " + moonSize / specs.displayMetrics.density);
        // Small moons (under 10 dp radius) and low-power-eight ambient mode use the superclass
        // image; otherwise the drawable is rescaled here and then shaded for the phase.
        if (moonSize / specs.displayMetrics.density < 10 || specs.lowPowerMode && specs.lowPowerEight)
            return super.drawMoon(moonPhase, fillPaint);
        Bitmap moon = BitmapFactory.decodeResource(resources, DrawableIds.moon_s_112);
        // Target side is the moon diameter rounded up: moonSize 12.5 gives 25 px, so a 100 px
        // drawable would be drawn at scale 0.25.
        int desiredSize = (int)Math.ceil(moonSize * 2);
        float scale = desiredSize / (float)moon.getWidth();
        Bitmap scaledMoon = Bitmap.createBitmap(desiredSize, desiredSize, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(scaledMoon);
        // Scaling is wrapped in save/restore so the bitmap is drawn at scale while the canvas
        // state is left clean.
        c.save();
        c.scale(scale, scale);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        c.drawBitmap(moon, 0, 0, p);
        c.restore();
        // shadeBitmap receives the rotation derived from the moon transit, so the lit side is
        // oriented to match the moon's position on this face.
        return moonPhase.shadeBitmap(scaledMoon, false, moonPhase.getRotationAngle(null, specs.getMoonTransit()), moonSize);
    }

    @Override
    public void buildPaths(float minuteHandLength) {
        if (debugFlags.enabled) Log.d(logTag, "loadHands");
        handBase = Math.max(1.8f, specs.outerRadius * 0.04f);
        // handTop never exceeds 0.75 of the radius; with outerRadius 200 and minuteHandLength 180
        // it is 150.
        handTop = Math.min(minuteHandLength, specs.outerRadius * 0.75f);
        // When a minute hand is shown the facePath outline is shorter and wider: handTop 150 gives
        // faceRadius 93.75 and faceLeft 10, versus 112.5 and 8 without it.
        if (specs.showMinuteHand) {
            faceLeft = Math.max(2.5f, specs.outerRadius * 0.05f);
            faceRadius = handTop * 0.625f;
        } else {
            faceLeft = Math.max(2f, specs.outerRadius * 0.04f);
            faceRadius = handTop * 0.75f;
        }
        // Square faces lengthen both outlines by 10%.
        if (specs.square) {
            handTop *= 1.1;
            faceRadius *= 1.1;
        }
        // The hub is a third larger than the facePath half-width: faceLeft 10 gives hubRadius
        // 13.33.
        hubRadius = faceLeft / 0.75f;
        outlineWidth = faceRadius2 / 200f;
        dotStrokeWidth = outlineWidth * 3;
        // facePath is built only while empty, so later calls with other sizes keep the first
        // shape. hubRadius is shrunk temporarily (x0.88 for bi-colour, x0.5 otherwise) so the
        // outline starts inside the hub, then restored by the matching division: 13.33 becomes
        // 6.67 for the path and 13.33 again afterwards.
        if (facePath.isEmpty()) {
            if (specs.biColor)
                hubRadius *= 0.88;
            else
                hubRadius *= 0.5;
            // Traces the outer edge up to a tip at faceLeft*2 + faceRadius, back down the other
            // side, then a half-width slot up to 0.6 of the length and back, giving a hollow arrow
            // open at the hub end.
            facePath.moveTo(faceLeft, hubRadius);
            facePath.lineTo(faceLeft, faceRadius);
            facePath.lineTo(0, faceLeft*2 + faceRadius);
            facePath.lineTo(-faceLeft, faceRadius);
            facePath.lineTo(-faceLeft, hubRadius);
            facePath.lineTo(-faceLeft*0.5f, hubRadius);
            facePath.lineTo(-faceLeft*0.5f, faceRadius*0.6f);
            facePath.lineTo(0, (faceLeft+faceRadius)*0.6f);
            facePath.lineTo(faceLeft*0.5f, faceRadius*0.6f);
            facePath.lineTo(faceLeft*0.5f, hubRadius);
            facePath.close();
            if (specs.biColor)
                hubRadius /= 0.88;
            else
                hubRadius /= 0.5;
        }

        // tickPath follows the same shape but starts at the pivot instead of the hub and its inner
        // slot is 0.4 of the half-width.
        if (specs.showMinuteHand && tickPath.isEmpty()) {
            tickPath.moveTo(handBase, 0f);
            tickPath.lineTo(handBase, handTop);
            tickPath.lineTo(0, handBase*2 + handTop);
            tickPath.lineTo(-handBase, handTop);
            tickPath.lineTo(-handBase, 0f);
            tickPath.lineTo(-handBase*0.4f, 0f);
            tickPath.lineTo(-handBase*0.4f, handTop*0.6f);
            tickPath.lineTo(0, (handBase+handTop)*0.6f);
            tickPath.lineTo(handBase*0.4f, handTop*0.6f);
            tickPath.lineTo(handBase*0.4f, 0f);
            tickPath.close();
        }
    }

    @Override
    public synchronized void drawSecondHand(Canvas c, float angle) {
        if (specs.isCompassMode())
            return;
        if (debugFlags.enabled) Log.v(logTag,"drawMinuteHand: " + tickPath.isEmpty());
        // Paths are built on demand, so the first draw also sizes them from secondHandLength.
        if (tickPath.isEmpty())
            buildPaths(secondHandLength);
        // Local shadow is 1.25% of the face radius, a little deeper than the field used for ticks
        // and text.
        float shadowRadius = faceRadius2 / 80f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(outlineWidth);
        Path shading = new Path();
        Paint shade = null;
        c.save();
        c.rotate(angle);
        if (specs.isLowPowerEight())
            p.setColor(Color.WHITE);
        else {
            // The offset vector uses angle+45 in the rotated frame; rotating it back by angle
            // leaves (sin 45, cos 45) times the radius on screen, so the shadow stays down and to
            // the right whatever the hand angle.
            float angleRads = (float) Math.toRadians(45+angle);
            p.setColor(minuteHandColor);
            if (!specs.lowPowerMode)
                p.setShadowLayer(shadowRadius, shadowRadius*(float)Math.sin(angleRads), shadowRadius*(float)Math.cos(angleRads), SHADOW_COLOR);
            shade = new Paint(Paint.ANTI_ALIAS_FLAG);
            shade.setStyle(Paint.Style.FILL);
            shade.setColor(Color.BLACK);
        }
        p.setStyle(Paint.Style.FILL);
        // Fill and then outline the same path; the shadow is cleared before the outline so only
        // the body casts it.
        c.drawPath(tickPath, p);
        p.setColor(DARK_COLOR);
        p.setStyle(Paint.Style.STROKE);
        p.clearShadowLayer();
        c.drawPath(tickPath, p);
        // Shading only on faces over 50 px outside low-power-eight mode, which is also the only
        // case where shade was created above.
        if (!specs.isLowPowerEight() && specs.outerRadius > 50) {
            int maxAlpha = 32;
            // 32*(cos(angle)+1) ranges 0 to 64: at angle 0 the right half gets 64 and the left
            // half 32; at angle 90 the right gets 32 and the left 0.
            int alpha = (int)(maxAlpha * (Math.sin(Math.toRadians(90f+angle)) + 1));
            shade.setAlpha(alpha);
            shading.moveTo(0f, (handBase + handTop) * 0.6f);
            shading.lineTo(handBase * 0.4f, handTop * 0.6f);
            shading.lineTo(handBase * 0.4f, 0f);
            shading.lineTo(handBase, 0f);
            shading.lineTo(handBase, handTop);
            shading.lineTo(0, handBase * 2 + handTop);
            shading.close();
            c.drawPath(shading, shade);
            alpha = (int)(maxAlpha * (Math.sin(Math.toRadians(angle+180f)) + 1));
            shade.setAlpha(alpha);
            shading.reset();
            shading.moveTo(0, handBase * 2 + handTop);
            shading.lineTo(-handBase, handTop);
            shading.lineTo(-handBase, 0f);
            shading.lineTo(-handBase * 0.4f, 0f);
            shading.lineTo(-handBase * 0.4f, handTop * 0.6f);
            shading.lineTo(0, (handBase + handTop) * 0.6f);
            shading.close();
            c.drawPath(shading, shade);
        }
        c.restore();
    }

    /**
     * Strokes the span from primaryCoords to secondaryCoords through the point passed as sun into
     * an offscreen overlay, then merges it onto c with the given mode. It returns false without
     * drawing when the feature is off or the span misses the range, and true once something was
     * merged, which the round-face caller uses to decide whether to composite its mask.
     */
    private synchronized boolean drawNightShade(Canvas c, ClockSpecs.FaceCoords sun, float radius, PorterDuff.Mode mode, boolean showSolarNoon) {
        if (!specs.showMoonPath)
            return false;
        // Nothing to draw when the secondary time is at or before the range start while the
        // primary is at or after the range end.
        if (specs.secondaryCoords.getTime() <= specs.rangeStart && specs.primaryCoords.getTime() >= specs.rangeEnd)
            return false;
        // Both times must be later than one day after the epoch, so zero or near-zero times skip
        // drawing.
        if (!(specs.secondaryCoords.getTime() > DateUtils.DAY_IN_MILLIS && specs.primaryCoords.getTime() > DateUtils.DAY_IN_MILLIS))
            return false;
        // When primary precedes secondary, a span that starts after the range end or ends before
        // the range start lies wholly off the dial.
        if (specs.primaryCoords.getTime() < specs.secondaryCoords.getTime()
                && (specs.primaryCoords.getTime() > specs.rangeEnd || specs.secondaryCoords.getTime() < specs.rangeStart))
            return false;

        Paint darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        darkPaint.setStyle(Paint.Style.STROKE);
        darkPaint.setARGB(96, 221, 221, 221);
        // Dim light-grey line normally; ambient low-power drawing uses the thicker dot width, and
        // low-power-eight mode makes it fully opaque.
        if (specs.lowPowerMode && specs.darkAmbient) {
            darkPaint.setStrokeWidth(dotStrokeWidth);
            if (specs.lowPowerEight)
                darkPaint.setAlpha(255);
        } else
            darkPaint.setStrokeWidth(thinStrokeWidth);
        Paint cutout = new Paint(Paint.ANTI_ALIAS_FLAG);
        cutout.setXfermode(new PorterDuffXfermode(mode));

        // Overlay is width by width, the same square as the face bitmaps.
        Bitmap overlay = Bitmap.createBitmap(specs.width, specs.width, Bitmap.Config.ARGB_8888);
        Canvas nightshade = new Canvas(overlay);
        // Compass faces turn the overlay by the negative declination so it lines up with the
        // rotated face.
        if (specs.isCompassMode())
            nightshade.rotate(-specs.getMagneticDeclination(), specs.centerX, specs.centerY);

        if (specs.square) {
            // Trace an outline between the two points that turns at the corners of the square face.
            ClockSpecs.FaceCoords rectAngle = specs.new FaceCoords(45);
            rectAngle.offset = radius * 0.95f;
            // Endpoints off the dial are pinned to the range-start or range-end angle on the same
            // inner square.
            if (!specs.primaryCoords.isVisible()) {
                specs.primaryCoords.offset = rectAngle.offset;
                specs.primaryCoords.setAngle(specs.timeToAngle(specs.rangeStart));
            }
            if (!specs.secondaryCoords.isVisible()) {
                specs.secondaryCoords.offset = rectAngle.offset;
                specs.secondaryCoords.setAngle(specs.timeToAngle(specs.rangeEnd));
            }
            // Unwrapping the secondary angle by 360 keeps angles increasing from primary to
            // secondary, so the corner walk can compare them directly.
            if (specs.secondaryCoords.getTime() < specs.primaryCoords.getTime())
                specs.secondaryCoords.setAngle(specs.secondaryCoords.getClockAngle()+360);

            Path path = new Path();
            path.moveTo(specs.primaryCoords.getScreenX(), specs.primaryCoords.getScreenY());

            // The flag means the path has started turning corners; before that each side only
            // checks whether the primary point lies behind the next corner.
            boolean seenSecond = specs.secondaryCoords.getClockAngle() < rectAngle.getClockAngle();
            // Each pass visits four sides, stepping the corner 90 degrees per side and comparing
            // the end point's x or y with the corner's to decide whether the span ends on that
            // side. The flag is forced true at the end of a pass, so the second pass always
            // finishes at the secondary point.
            while (true) {
                // Once past the second point, finish there
                if (seenSecond && rectAngle.getClockAngle() > specs.secondaryCoords.getClockAngle()) {
                    path.lineTo(specs.secondaryCoords.getScreenX(), specs.secondaryCoords.getScreenY());
                    break;
                }

                if (seenSecond) {
                    if (specs.secondaryCoords.getScreenY() < rectAngle.getScreenY()) {
                        path.lineTo(specs.secondaryCoords.getScreenX(), specs.secondaryCoords.getScreenY());
                        break;
                    }
                    // Second point not reached yet, turn at corner
                    path.lineTo(rectAngle.getScreenX(), rectAngle.getScreenY());
                }
                else if (rectAngle.getClockAngle() > specs.primaryCoords.getClockAngle()) {
                    if (specs.primaryCoords.getScreenX() < rectAngle.getScreenX()) {
                        seenSecond = true;
                        path.lineTo(rectAngle.getScreenX(), rectAngle.getScreenY());
                    }
                }
                rectAngle.setAngle(rectAngle.getClockAngle() + 90);

                if (seenSecond) {
                    if (specs.secondaryCoords.getScreenX() > rectAngle.getScreenX()) {
                        path.lineTo(specs.secondaryCoords.getScreenX(), specs.secondaryCoords.getScreenY());
                        break;
                    }
                    path.lineTo(rectAngle.getScreenX(), rectAngle.getScreenY());
                }
                else if (rectAngle.getClockAngle() > specs.primaryCoords.getClockAngle()) {
                    if (specs.primaryCoords.getScreenY() < rectAngle.getScreenY()) {
                        seenSecond = true;
                        path.lineTo(rectAngle.getScreenX(), rectAngle.getScreenY());
                    }
                }
                rectAngle.setAngle(rectAngle.getClockAngle() + 90);

                if (seenSecond) {
                    if (specs.secondaryCoords.getScreenY() > rectAngle.getScreenY()) {
                        path.lineTo(specs.secondaryCoords.getScreenX(), specs.secondaryCoords.getScreenY());
                        break;
                    }
                    path.lineTo(rectAngle.getScreenX(), rectAngle.getScreenY());
                }
                else if (rectAngle.getClockAngle() > specs.primaryCoords.getClockAngle()) {
                    if (specs.primaryCoords.getScreenX() > rectAngle.getScreenX()) {
                        seenSecond = true;
                        path.lineTo(rectAngle.getScreenX(), rectAngle.getScreenY());
                    }
                }
                rectAngle.setAngle(rectAngle.getClockAngle() + 90);

                if (seenSecond) {
                    if (specs.secondaryCoords.getScreenX() < rectAngle.getScreenX()) {
                        path.lineTo(specs.secondaryCoords.getScreenX(), specs.secondaryCoords.getScreenY());
                        break;
                    }
                    path.lineTo(rectAngle.getScreenX(), rectAngle.getScreenY());
                }
                else if  (specs.primaryCoords.getScreenY() > rectAngle.getScreenY()) {
                    path.lineTo(rectAngle.getScreenX(), rectAngle.getScreenY());
                }
                rectAngle.setAngle(rectAngle.getClockAngle() + 90);
                seenSecond = true;
            }
            // Round the corners of the path
            darkPaint.setPathEffect(new CornerPathEffect(moonSize));
            nightshade.drawPath(path, darkPaint);
            // Clearing a dot with fillPaint at the transit point leaves a gap in the line where
            // the marker sits.
            if (showSolarNoon)
                drawDot(nightshade, sun, fillPaint);
            // The overlay is merged with the caller's transfer mode, e.g. SRC_ATOP so the line
            // only lands on already-painted face pixels.
            c.drawBitmap(overlay, 0, 0, cutout);
        }
        // If transit range exceeds 24H, just draw a circle.
        else if (specs.secondaryCoords.getTime() - specs.primaryCoords.getTime() > DateUtils.DAY_IN_MILLIS)
            nightshade.drawCircle(specs.centerX, specs.centerY, radius, darkPaint);
        else if (sun.isVisible() && specs.primaryCoords.isVisible() && specs.secondaryCoords.isVisible()) {
            // If all points are on screen, connect them along a circle
            ClockSpecs.FaceCoords center = specs.circleCenter(specs.primaryCoords, specs.secondaryCoords, sun);
            // circleCenter returns null when no circle is found, and a straight line is drawn
            // between the endpoints instead; otherwise the circle radius is measured from its
            // centre to the transit point.
            if (center == null)
                nightshade.drawLine(specs.primaryCoords.getScreenX(), specs.primaryCoords.getScreenY(), specs.secondaryCoords.getScreenX(), specs.secondaryCoords.getScreenY(), darkPaint);
            else {
                float centerRadius = (float) Math.hypot(center.getScreenX() - sun.getScreenX(), center.getScreenY() - sun.getScreenY());
                nightshade.drawCircle(center.getScreenX(), center.getScreenY(), centerRadius, darkPaint);
            }
            if (showSolarNoon)
                drawDot(nightshade, sun, fillPaint);
            c.drawBitmap(overlay, 0, 0, cutout);
        }
        // Otherwise draw arcs from the given point toward each end of the range
        else {
            // Arc on the primary side, drawn only when the moon transit falls after the range
            // start.
            if (specs.getMoonTransit().getTimeMillis() > specs.rangeStart) {
                float cx, cy, arcRadius, startAngle, endAngle;
                // With the primary endpoint off the dial, the arc runs around the face centre from
                // the transit's angle less 90 to -90, the top of the dial in drawArc degrees.
                if (!specs.primaryCoords.isVisible()) {
                    cx = specs.centerX;
                    cy = specs.centerY;
                    startAngle = sun.getClockAngle() - 90;
                    endAngle = -90;
                    arcRadius = radius;
                } else {
                    arcRadius = (float) Math.hypot(sun.getScreenY() - specs.primaryCoords.getScreenY(), sun.getScreenX() - specs.primaryCoords.getScreenX());
                    float slope = (float) Math.atan2(sun.getScreenY() - specs.primaryCoords.getScreenY(), sun.getScreenX() - specs.primaryCoords.getScreenX());
                    // Centre placed arcRadius from the primary point at 60 degrees to the chord,
                    // which makes an equilateral triangle, so the circle of that radius passes
                    // through both the primary point and the transit point; the arc sweeps 180
                    // degrees from the transit.
                    if (sun.getClockAngle() - specs.primaryCoords.getClockAngle() < 30) {
                        double chordAngle = Math.PI / 3 - slope;
                        cx = (float) Math.cos(chordAngle) * arcRadius + specs.primaryCoords.getScreenX();
                        cy = specs.primaryCoords.getScreenY() - (float) Math.sin(chordAngle) * arcRadius;
                        startAngle = (float) Math.toDegrees(Math.atan2(cy - sun.getScreenY(), cx - sun.getScreenX())) + 180;
                        endAngle = startAngle + 180;
                    } else if (sun.getClockAngle() - specs.primaryCoords.getClockAngle() < 120) {
                        double chordAngle = Math.PI / 3 - slope;
                        cx = sun.getScreenX() - (float) Math.cos(chordAngle) * arcRadius;
                        cy = sun.getScreenY() + arcRadius * (float) Math.sin(chordAngle);
                        endAngle = (float) Math.toDegrees(Math.atan2(cy - sun.getScreenY(), cx - sun.getScreenX())) + 180;
                        startAngle = endAngle - 180;
                    } else {
                        // For wide separations, x,y is the equilateral apex; the line through it
                        // and the chord midpoint is the chord's perpendicular bisector, and its
                        // intersection with the line from the face centre through thirdPoint is a
                        // centre equidistant from both endpoints.
                        float x, y;
                        if (sun.getScreenX() < specs.primaryCoords.getScreenX()) {
                            float reversed = (float) (slope + Math.PI);
                            double chordAngle = Math.PI / 3 - reversed;
                            x = sun.getScreenX() + (float) Math.cos(chordAngle) * arcRadius;
                            y = sun.getScreenY() - arcRadius * (float) Math.sin(chordAngle);
                        } else {
                            double chordAngle = Math.PI / 3 - slope;
                            x = sun.getScreenX() - (float) Math.cos(chordAngle) * arcRadius;
                            y = sun.getScreenY() + arcRadius * (float) Math.sin(chordAngle);
                        }
                        ClockSpecs.FaceCoords thirdPoint;
                        if (sun.getClockAngle() - specs.primaryCoords.getClockAngle() > 180)
                            thirdPoint = specs.primaryCoords;
                        else
                            thirdPoint = sun;
                        ClockSpecs.FaceCoords center = specs.lineIntersection(specs.centerX, specs.centerY, thirdPoint.getScreenX(), thirdPoint.getScreenY(), x, y, (sun.getScreenX()+specs.primaryCoords.getScreenX())/2, (sun.getScreenY()+specs.primaryCoords.getScreenY())/2);
                        cx = center.getScreenX();
                        cy = center.getScreenY();
                        arcRadius = (float) Math.hypot(sun.getScreenY() - cy, sun.getScreenX() - cx);
                        startAngle = (float) Math.toDegrees(Math.atan2(cy - sun.getScreenY(), cx - sun.getScreenX())) + 180;
                        endAngle = (float) Math.toDegrees(Math.atan2(cy - specs.primaryCoords.getScreenY(), cx - specs.primaryCoords.getScreenX())) + 180;
                        // End angle is pulled below the start so the sweep is negative and runs
                        // from the transit back to the primary point.
                        if (endAngle > startAngle)
                            endAngle -= 360;
                    }
                }
                nightshade.drawArc(new RectF(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius), startAngle, endAngle - startAngle, false, darkPaint);
            }

            // Mirror of the block above for the secondary point, drawn only when the transit is
            // before the range end; the radius parameter is reused as the arc radius.
            if (specs.getMoonTransit().getTimeMillis() < specs.rangeEnd) {
                // Now, do the same for the secondary point
                float cx, cy, startAngle, endAngle;
                if (!specs.secondaryCoords.isVisible()) {
                    cx = specs.centerX;
                    cy = specs.centerY;
                    startAngle = sun.getClockAngle() - 90;
                    // 270 is the same top point as -90, written so the sweep from the transit is
                    // positive.
                    endAngle = 270;
                } else {
                    radius = (float) Math.hypot(sun.getScreenY() - specs.secondaryCoords.getScreenY(), sun.getScreenX() - specs.secondaryCoords.getScreenX());
                    double slope = (float) Math.atan2(sun.getScreenY() - specs.secondaryCoords.getScreenY(), sun.getScreenX() - specs.secondaryCoords.getScreenX());
                    if (specs.secondaryCoords.getClockAngle() - sun.getClockAngle() < 30) {
                        double chordAngle = slope + Math.PI / 3;
                        cx = specs.secondaryCoords.getScreenX() + (float) Math.cos(chordAngle) * radius;
                        cy = specs.secondaryCoords.getScreenY() + (float) Math.sin(chordAngle) * radius;
                        endAngle = (float) Math.toDegrees(Math.atan2(cy - sun.getScreenY(), cx - sun.getScreenX())) + 180;
                        startAngle = endAngle - 180;
                    } else if (specs.secondaryCoords.getClockAngle() - sun.getClockAngle() < 120) {
                        double chordAngle = slope + Math.PI / 3;
                        cx = sun.getScreenX() - (float) Math.cos(chordAngle) * radius;
                        cy = sun.getScreenY() - (float) Math.sin(chordAngle) * radius;
                        startAngle = (float) Math.toDegrees(Math.atan2(cy - sun.getScreenY(), cx - sun.getScreenX())) + 180;
                        endAngle = startAngle + 180;
                    } else {
                        float x, y;
                        if (sun.getScreenX() > specs.secondaryCoords.getScreenX()) {
                            double chordAngle = (slope - Math.PI) + Math.PI / 3;
                            x = sun.getScreenX() + (float) Math.cos(chordAngle) * radius;
                            y = sun.getScreenY() + radius * (float) Math.sin(chordAngle);
                        } else {
                            double chordAngle = slope + Math.PI / 3;
                            x = specs.secondaryCoords.getScreenX() + (float) Math.cos(chordAngle) * radius;
                            y = specs.secondaryCoords.getScreenY() + radius * (float) Math.sin(chordAngle);
                        }
                        ClockSpecs.FaceCoords thirdPoint;
                        if (specs.secondaryCoords.getClockAngle() - sun.getClockAngle() > 180)
                            thirdPoint = specs.secondaryCoords;
                        else
                            thirdPoint = sun;
                        ClockSpecs.FaceCoords center = specs.lineIntersection(specs.centerX, specs.centerY, thirdPoint.getScreenX(), thirdPoint.getScreenY(), x, y, (sun.getScreenX()+specs.secondaryCoords.getScreenX())/2, (sun.getScreenY()+specs.secondaryCoords.getScreenY())/2);
                        cx = center.getScreenX();
                        cy = center.getScreenY();
                        radius = (float) Math.hypot(sun.getScreenY() - cy, sun.getScreenX() - cx);
                        startAngle = (float) Math.toDegrees(Math.atan2(cy - sun.getScreenY(), cx - sun.getScreenX())) + 180;
                        endAngle = (float) Math.toDegrees(Math.atan2(cy - specs.secondaryCoords.getScreenY(), cx - specs.secondaryCoords.getScreenX())) + 180;
                        // End angle is pushed above the start so the sweep is positive from the
                        // transit to the secondary point.
                        if (endAngle < startAngle)
                            endAngle += 360;
                    }
                }
                nightshade.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), startAngle, endAngle - startAngle, false, darkPaint);
            }
            if (showSolarNoon)
                drawDot(nightshade, sun, fillPaint);
            c.drawBitmap(overlay, 0, 0, cutout);
        }
        return true;
    }

    @Override
    public synchronized void drawHourHand(Canvas c, float angle) {
        if (specs.isCompassMode())
            return;
        if (debugFlags.enabled)
            Log.v(logTag, "drawHourHand: " + facePath.isEmpty());
        if (facePath.isEmpty())
            buildPaths(secondHandLength);
        float shadowRadius = faceRadius2 / 80f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(outlineWidth);
        Path shading = new Path();
        Paint shade = null;
        c.save();
        // The hand pivots around the canvas origin, so the canvas must already be translated to
        // the dial centre.
        c.rotate(angle);
        float angleRads = (float)Math.toRadians(angle+45);
        p.setColor(DARK_COLOR);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        if (!specs.lowPowerMode)
            p.setShadowLayer(shadowRadius, shadowRadius*(float)Math.sin(angleRads), shadowRadius*(float)Math.cos(angleRads), SHADOW_COLOR);
        // Dark backing disc one outline width larger than the hub, drawn before the body so its
        // edge shows around it.
        c.drawCircle(0f, 0f, hubRadius + outlineWidth, p);
        if (specs.isLowPowerEight())
            p.setColor(Color.WHITE);
        else {
            p.setColor(hourHandColor);
            if (!specs.lowPowerMode)
                p.setShadowLayer(shadowRadius, (float)Math.sin(angleRads)*shadowRadius*1.412f, (float)Math.cos(angleRads)*shadowRadius*1.412f, SHADOW_COLOR);
            shade = new Paint(Paint.ANTI_ALIAS_FLAG);
            shade.setStyle(Paint.Style.FILL);
            shade.setColor(Color.BLACK);
        }
        p.setStyle(Paint.Style.FILL);
        c.drawPath(facePath, p);
        p.setColor(DARK_COLOR);
        p.setStyle(Paint.Style.STROKE);
        p.clearShadowLayer();
        c.drawPath(facePath, p);
        if (!specs.isLowPowerEight() && specs.outerRadius > 50) {
            int maxAlpha = 32;
            // Shading strength follows the angle as in drawSecondHand, ranging 0 to 64 per half.
            int alpha = (int)(maxAlpha * (Math.sin(Math.toRadians(angle+90)) + 1));
            shade.setAlpha(alpha);
            shading.reset();
            shading.moveTo(0f, (faceLeft+faceRadius)*0.6f);
            shading.lineTo(faceLeft*0.4f, faceRadius*0.6f);
            shading.lineTo(faceLeft*0.4f, 0);
            shading.lineTo(faceLeft, 0);
            shading.lineTo(faceLeft, faceRadius);
            shading.lineTo(0, faceLeft * 2 + faceRadius);
            shading.close();
            c.drawPath(shading, shade);
            alpha = (int)(maxAlpha * (Math.sin(Math.toRadians(angle+180)) + 1));
            shade.setAlpha(alpha);
            shading.reset();
            shading.moveTo(0, faceLeft * 2 + faceRadius);
            shading.lineTo(-faceLeft, faceRadius);
            shading.lineTo(-faceLeft, 0);
            shading.lineTo(-faceLeft*0.4f, 0);
            shading.lineTo(-faceLeft*0.4f, faceRadius*0.6f);
            shading.lineTo(0, (faceLeft+faceRadius)*0.6f);
            shading.close();
            c.drawPath(shading, shade);
        }
        c.restore();

        // After restore the hub is drawn unrotated; bi-colour faces get a stroked ring 0.3 of the
        // half-width thick, others a filled disc.
        if (specs.isLowPowerEight())
            p.setColor(Color.WHITE);
        else
            p.setColor(hourHandColor);
        if (specs.biColor) {
            p.setStrokeWidth(faceLeft * 0.3f);
            p.setStyle(Paint.Style.STROKE);
        }
        else
            p.setStyle(Paint.Style.FILL);
        p.clearShadowLayer();
        c.drawCircle(0f, 0f, hubRadius, p);
        // Stroke width is reset because the bi-colour ring changed it, before the gradient overlay
        // reuses the paint.
        p.setStrokeWidth(outlineWidth);
        if (!specs.isLowPowerEight() && specs.outerRadius > 50) {
            // Transparent at 0 and 1, darkest at the halfway stop; rotating 225 degrees moves that
            // darkest point from 180 to 45 degrees, down and to the right, matching the hand
            // shadows.
            int[] pfmColors = new int[]{Color.TRANSPARENT, Color.argb(64, 0, 0, 0), Color.TRANSPARENT};
            float[] pfmSteps = new float[]{0.00f, 0.50f, 1.00f};
            c.save();
            c.rotate(225f, 0, 0);
            SweepGradient pfm = new SweepGradient(0, 0, pfmColors, pfmSteps);
            p.setShader(pfm);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            c.drawCircle(0f, 0f, hubRadius, p);
            c.restore();
        }
    }

    @Override
    public void drawNumbers(Canvas c) {
        TextPaint p = createTextPaint();

        // When numerals exceed 10% of the radius, the abbreviated noon and midnight strings are
        // used.
        boolean dropSuperScripts = faceSize > specs.outerRadius * 0.1f;

        if (specs.isCompassMode()) {
            for (int i = 0; i < 8; ++i) {
                int numAngles = 8;
                float radius = specs.outerRadius * 0.79f;
                float angle = (i * 2 * (float)Math.PI / numAngles);
                float anchorX = specs.getXFromPolar(angle, radius);
                float x;
                String text = compassLabels[i];
                // Even compass positions use the larger size and are centred; odd ones are smaller
                // and shifted left by only a third of their width.
                if (i % 2 == 0) {
                    p.setTextSize(evenTextSize);
                    x = (float) (anchorX - (p.measureText(text) / 2.0));
                }
                else {
                    p.setTextSize(oddTextSize);
                    x = (float) (anchorX - (p.measureText(text) / 3.0));
                }
                // Adding textSize/2.6 to the baseline roughly centres the glyphs vertically on the
                // anchor point.
                float y = specs.getYFromPolar(angle, radius) + (p.getTextSize() / 2.6f);
                c.drawText(text, x, y, p);
            }
        }
        else {
            p.setTextSize(faceSize);
            int offset = 0;
            for (int i = 0; i < 12; ++i) {
                // Alignment is reset every pass because the am/pm label below switches it to
                // RIGHT.
                p.setTextAlign(Paint.Align.LEFT);
                int numAngles = 12;
                float radius = specs.outerRadius * 0.79f;
                float angle = (i * 2 * (float)Math.PI / numAngles);
                float anchorX = specs.getXFromPolar(angle, radius);
                float x;
                float y = 0f;   // 0 means not yet computed
                String text;
                if (specs.hourCycle == 12) {
                    // Twelve-hour dial: "12" at position 0 then 1 to 11; positions 10 and 11 shift
                    // left by only 0.3 of their width.
                    text = (i == 0)? "12" : String.valueOf(i);
                    x = (float)(i < 10 ? anchorX - (p.measureText(text) * 0.5): anchorX - (p.measureText(text) * 0.3));
                }
                else if (specs.hybrid) {
                    if (i % 6 == 0) {
                        p.setTextScaleX(0.9f);
                        // Position 0 is midnight unless noon orientation is set, and position 6
                        // the reverse; midnight also moves in to 95% of the radius.
                        if (Utility.exclusiveOr(specs.noonOrientation, i == 0)) {
                            radius *= 0.95;
                            if (dropSuperScripts)
                                text = resources.getString(StringIds.midnight_abbrev);
                            else
                                text = resources.getString(StringIds.midnight);
                        } else if (dropSuperScripts)
                            text = resources.getString(StringIds.noon_abbrev);
                        else {
                            text = resources.getString(StringIds.noon);
                        }
                        // A noon or midnight string that is just "12" keeps the numeral size;
                        // words use the smaller label size.
                        if (text.equals("12"))
                            p.setTextSize(faceSize);
                        else
                            p.setTextSize(smallTextSize);
                    } else {
                        p.setTextScaleX(1f);
                        // Other hybrid positions show twelve-hour numbers: i = 7 gives 14 % 12 =
                        // 2.
                        text = String.valueOf(i*2 % 12);
                        p.setTextSize(faceSize);
                    }
                    // On square faces, positions not at a quarter move out to the tick radius,
                    // even ones vertically only, odd ones horizontally only.
                    if (specs.square && i % 3 != 0) {
                        if (i % 2 == 0)
                            y = specs.getYFromPolar(angle, tickRadius) + (p.getTextSize() / 2.6f);
                        else
                            anchorX = specs.getXFromPolar(angle, tickRadius);
                    }
                    switch (i) {
                        case 5:
                            x = (float)(anchorX - (p.measureText(text) * 0.75));
                            break;
                        case 11:
                            x = (float)(anchorX - (p.measureText(text) * 0.4));
                            break;
                        default:
                            x = (float)(anchorX - (p.measureText(text) * 0.5));
                    }
                    // Records the position so the am/pm pass below knows where it is.
                    offset = i;
                }
                else {
                    // Noon orientation shifts labels half a turn: position 0 shows offset 6, label
                    // 12, at the top.
                    if (specs.noonOrientation)
                        offset = (i + 6) % 12;
                    else
                        offset = i;

                    text = String.valueOf(offset*2);
                    if (specs.square && offset % 3 != 0) {
                        if (offset % 2 == 0)
                            y = specs.getYFromPolar(angle, tickRadius) + (p.getTextSize() / 2.6f);
                        else
                            anchorX = specs.getXFromPolar(angle, tickRadius);
                    }

                    if (specs.noonOrientation)
                        switch (offset) {
                            case 7:
                            case 11:
                                x = (float)(anchorX - (p.measureText(text) * 0.8));
                                break;
                            case 5:
                                x = (float)(anchorX - (p.measureText(text) * 0.3));
                                break;
                            case 8:
                            case 9:
                            case 10:
                                x = (float)(anchorX - (p.measureText(text) * 0.7));
                                break;
                            default:
                                x = (float)(anchorX - (p.measureText(text) * 0.5));
                        }
                    else
                        switch (offset) {
                            case 5:
                                x = (float)(anchorX - (p.measureText(text) * 0.75));
                                break;
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                                x = (float)(anchorX - (p.measureText(text) * 0.5));
                                break;
                            default:
                                x = (float)(anchorX - (p.measureText(text) * 0.3333333));
                        }
                }
                // The zero sentinel means no square-face adjustment set y, so the default radius
                // applies.
                if (y == 0f) // fall back to the default radius
                    y = specs.getYFromPolar(angle, radius) + (p.getTextSize() / 2.6f);
                // On a face wider than tall, a label that would drop below the bottom edge is
                // pinned to the edge and slid along it using the tangent of its angle.
                if (specs.height < specs.width && y + shadowRadius > specs.height) {
                    y = specs.height - shadowRadius;
                    double angleRadians = angle + Math.PI;
                    x = specs.centerX - (float)specs.offset * (float)Math.tan(angleRadians) - p.measureText(text) * 0.5f;
                }
                c.drawText(text, x, y, p);
                // Hybrid dials put am/pm abbreviations beside positions 3 and 9 on the same
                // baseline at 85% of the radius, swapped under noon orientation; the one at 3 is
                // right-aligned.
                if (specs.hybrid && (offset == 3 || offset == 9)) {
                    if (offset == 3) {
                        if (specs.noonOrientation)
                            text = resources.getString(StringIds.pm_abbrev);
                        else
                            text = resources.getString(StringIds.am_abbrev);
                        p.setTextAlign(Paint.Align.RIGHT);
                    } else {
                        if (specs.noonOrientation)
                            text = resources.getString(StringIds.am_abbrev);
                        else
                            text = resources.getString(StringIds.pm_abbrev);
                    }
                    p.setTextSize(amPmTextSize);
                    c.drawText(text, specs.getXFromPolar(angle, radius*0.85), y, p);
                }
            }
            // A twelve-hour dial also shows a full AM or PM word centred horizontally, chosen from
            // the current hour.
            if (specs.hourCycle == 12) {
                final String amPm;
                if (specs.time.getHourOfDay() < 12)
                    amPm = resources.getString(StringIds.am);
                else
                    amPm = resources.getString(StringIds.pm);
                p.setTextSize(amPmTextSize);
                c.drawText(amPm, specs.centerX - p.measureText(amPm)/2, specs.outerRadius/2f, p);
            }
        }
    }

    /**
     * Return a bitmap of the face, indicating sunlight, moonlight, and night.
     *
     * @return the bitmap
     */
    @Override
    protected Bitmap createFaceBitmap() {
        // Locks the same monitor as the synchronized hand and night-shade methods, so a face build
        // and those draws never overlap.
        synchronized (this) {
            if (debugFlags.enabled)
                Log.d(logTag, "drawFaceWithoutNumbers: " + specs.buildCacheKey());
            Bitmap bitmap = Bitmap.createBitmap(specs.width, specs.width, Bitmap.Config.ARGB_8888);
            BitmapUtils.setBitmapDensity(bitmap, specs.displayMetrics.densityDpi);
            Canvas c = new Canvas(bitmap);

            final TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);

            // Without a location only the ticks are drawn; this return happens before save, so no
            // restore is needed.
            if (specs.getLocation() == null) {
                // We're not ready to draw the shading, so just draw the tick marks
                drawTicks(c);
                return bitmap;
            }

            c.save();
            // Compass faces turn by the negative declination and noon-oriented faces by 180
            // degrees; ticks are drawn after restore, so they are never turned.
            if (specs.isCompassMode())
                c.rotate(-specs.getMagneticDeclination(), specs.centerX, specs.centerY);
            else if (specs.noonOrientation)
                c.rotate(180f, specs.centerX, specs.centerY);
            p.setColor(Color.BLACK);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            final RectF faceRect = new RectF(offsetX, offsetY, offsetX + specs.outerRadius * 2, offsetY + specs.outerRadius * 2);

            final int dayColor;
            if (specs.isLowPowerEight())
                dayColor = resources.getColor(ColorIds.day_sky_lowbit);
            else
                dayColor = resources.getColor(ColorIds.day_sky_classic);

            // The face is first filled black as night, then the star map is drawn with SRC_ATOP so
            // it only lands on those black pixels.
            if (specs.showBackground) {
                // fill the face black as a night background
                if (specs.square)
                    c.drawPaint(p);
                else
                    c.drawArc(faceRect, 0, 360f, true, p);
                // draw the star field
                if (!specs.lowPowerMode) {
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    BitmapFactory.Options options = new FileOperations.BitmapOptions();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // A bounds-only decode measures the star map so the sample size can be the
                    // integer ratio of its width to the face diameter, e.g. 2048 / 600 = 3.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(resources, DrawableIds.stars_north, options);
                    options.inSampleSize = options.outWidth / (specs.outerRadius * 2);
                    options.inJustDecodeBounds = false;
                    Bitmap stars = null;
                    // Each out-of-memory failure doubles the sample size; once it reaches 16 the
                    // loop gives up with stars null and no star field is drawn. A start of 16 or
                    // more skips decoding entirely.
                    while (options.inSampleSize < 16) {
                        try {
                            // Southern latitudes use the southern star map.
                            if (specs.getLocation().getLatitude() < 0)
                                stars = BitmapFactory.decodeResource(resources, DrawableIds.stars_south, options);
                            else
                                stars = BitmapFactory.decodeResource(resources, DrawableIds.stars_north, options);
                            break;
                        } catch (OutOfMemoryError e) {
                            Log.w(logTag, "OOM in ClassicGraphics loading stars; degrading image to compensate.");
                            stars = null;
                            options.inSampleSize *= 2;
                        }
                    }
                    if (stars != null) {
                        // draw stars (sized for current screen aspect)
                        float scaleFactor = specs.outerRadius * 2f / stars.getWidth();
                        if (specs.square)
                            scaleFactor *= 1.4142f;
                        float rotationAngle;
                        // The star map turns with longitude plus a day-of-year term, with the sign
                        // flipped for the southern map; rotation is about the face centre, then
                        // the scale applies.
                        if (specs.getLocation().getLatitude() >= 0)
                            rotationAngle = (float)(specs.getLocation().getLongitude() + (specs.time.getDayOfYear() * 0.9856f));
                        else
                            rotationAngle = (float)(-(specs.getLocation().getLongitude() + (specs.time.getDayOfYear() * 0.9856f)));
                        c.save();
                        c.translate(specs.centerX, specs.centerY);
                        c.rotate(rotationAngle);
                        c.translate(-specs.centerX, -specs.centerY);
                        c.scale(scaleFactor, scaleFactor);
                        c.drawBitmap(stars, offsetX, offsetY, p);
                        c.restore();
                    }
                }
            }

            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            // Copy of the face paint that only tints existing pixels, with a radial gradient that
            // holds the day colour to 75% of the radius and blends to sky blue at the rim.
            Paint shadePaint = new Paint();
            shadePaint.set(p);
            shadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            // day sky fades to blue toward the rim
            final int[] skyGradientColors = new int[]{dayColor, dayColor, SKY_BLUE};
            final float[] skyGradientSteps = new float[]{0.0f, 0.75f, 1.0f};
            shadePaint.setShader(new RadialGradient(specs.centerX, specs.centerY, specs.outerRadius, skyGradientColors, skyGradientSteps, Shader.TileMode.CLAMP));
            specs.initMoon(scale);

            OrbitalPosition moon = specs.getMoonTransit();
            // Compass faces place the moon by its altitude; clock faces use the fixed textOffset
            // radius.
            float moonRadius = specs.isCompassMode()? altitudeToRadius(moon.getAltitude()) : textOffset;
            ClockSpecs.FaceCoords moonPosition = specs.new FaceCoords(moon.getTimeMillis(), moonRadius);
            // An off-dial moon is clamped to clock angle 0 or 360, i.e. the nearest end of the
            // dial.
            if (!moonPosition.isVisible())
                moonPosition.setAngle(Math.max(0, Math.min(360, moonPosition.getClockAngle())));

            // A black dot under the moon position on clock faces with a background.
            if (specs.showBackground && !specs.isCompassMode()) {
                p.setColor(Color.BLACK);
                drawDot(c, moonPosition, p);
            }

            OrbitalPosition sunCoords = specs.getSunTransit();
            float sunAltitude = (float)sunCoords.getAltitude();
            // The transit point's radius comes from altitude through altitudeToRadius, so higher
            // suns sit closer to the centre.
            ClockSpecs.FaceCoords sun = specs.new FaceCoords(specs.getSunTransit().getTimeMillis(), altitudeToRadius(sunAltitude));
            // In compass mode the sun is fixed at 0 when latitude is below the sun's declination,
            // otherwise at 180.
            if (specs.isCompassMode()) {
                if (specs.getLocation().getLatitude() < Math.toDegrees(specs.getSunTransit().declination))
                    sun.setAngle(0);
                else
                    sun.setAngle(180);
            }
            // The second sun position, 43200000 ms after transit, supplies midnightAltitude below.
            Date midnight = new Date(sun.getTime() + 43200000L);
            OrbitalPosition midnightSun = new SunPosition(midnight.getTime(), specs.getLocation());
            long transitTime = sun.getTime();
            // Sunrise and sunset coordinates on the orbit use the fixed altitude -0.0145444099;
            // the twilight pair uses specs.dawnDuskAlt on the face radius.
            ClockSpecs.FaceCoords sunriseStart = specs.new FaceCoords(SunPosition.class, -0.0145444099, transitTime, orbitRadius, 2);
            ClockSpecs.FaceCoords sunriseEnd = specs.new FaceCoords(SunPosition.class, -0.0145444099, transitTime, orbitRadius, 3);
            ClockSpecs.FaceCoords dawnStart = specs.new FaceCoords(SunPosition.class, specs.dawnDuskAlt, transitTime, faceRadius2, 2);
            ClockSpecs.FaceCoords dawnEnd = specs.new FaceCoords(SunPosition.class, specs.dawnDuskAlt, transitTime, faceRadius2, 3);

            // On square faces arcs are drawn on a larger circle so pie slices reach the corners.
            RectF squareRect = faceRect;
            if (specs.square) {
                float squareRadius = specs.outerRadius * 1.415f;
                squareRect = new RectF(specs.centerX - squareRadius, specs.centerY - squareRadius, specs.centerX + squareRadius, specs.centerY + squareRadius);
            }
            // draw day background on top of stars
            p.setColor(dayColor);
            boolean skipShading;
            double dayLimit;
            // Three cases: a visible sunrise or sunset bounds the day; a transit altitude below
            // the sunrise altitude means the sun never rises, so the transit altitude is the
            // limit; otherwise the sun is up across the range and the whole face is filled with
            // day and no shading is computed.
            if (sunriseStart.isVisible() || sunriseEnd.isVisible()) {
                dayLimit = sunriseStart.getAltitude();
                skipShading = false;
            } else if (sunAltitude < sunriseStart.getAltitude()) {
                dayLimit = sunAltitude;
                skipShading = false;
            } else {
                // the sun stays up across the whole range: fill the face with day
                p.setShader(null);
                p.setAlpha(255);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                c.drawArc(squareRect, 0, 360f, true, p);
                if (!specs.square && !specs.isLowPowerEight())
                    c.drawArc(squareRect, 0, 360f, true, shadePaint);
                skipShading = true;
                dayLimit = 0;
            }
            double midnightAltitude;
            // If both twilight times are zero the twilight altitude is used as midnight altitude;
            // if the twilight window overlaps the range, the midnight sun's altitude is used and
            // both twilight times are moved 1 ms outside the range; otherwise no shading is drawn.
            if (dawnStart.getTime() == 0 && dawnEnd.getTime() == 0)
                midnightAltitude = dawnStart.getAltitude();
            else if (dawnStart.getTime() <= specs.rangeEnd && dawnEnd.getTime() >= specs.rangeStart) {
                midnightAltitude = midnightSun.getAltitude();
                dawnStart.setTime(specs.rangeStart - 1);
                dawnEnd.setTime(specs.rangeEnd + 1);
            }
            else {
                skipShading = true;
                midnightAltitude = 0;
            }

            // Mask bitmap on which the daylit region and its fade are drawn before being merged
            // onto the face.
            Bitmap cutout = Bitmap.createBitmap(specs.width, specs.width, Bitmap.Config.ARGB_8888);
            BitmapUtils.setBitmapDensity(cutout, specs.displayMetrics.densityDpi);
            Canvas cMask = new Canvas(cutout);
            if (!skipShading) {
                // Unless both sunrise and sunset, or both twilight points, are visible, only one
                // edge of the day is drawn, pivoting on a corner point.
                if (!(sunriseStart.isVisible() && sunriseEnd.isVisible()) && !(dawnStart.isVisible() && dawnEnd.isVisible())) {
                    // Only one side of the day is on screen
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    ClockSpecs.FaceCoords corner;
                    ClockSpecs.FaceCoords twilight;
                    boolean morning;
                    if (sunriseStart.isVisible()) {
                        // Twilight further from sunrise than half the range is pulled in to half
                        // the range (range 1000, twilight 700 before sunrise, moved to 500
                        // before); otherwise its angle is unwrapped by 360 until it is no later
                        // than sunrise.
                        if ((sunriseStart.getTime() - dawnStart.getTime()) > (specs.rangeEnd - specs.rangeStart) / 2)
                            dawnStart.setTime(sunriseStart.getTime() - (specs.rangeEnd - specs.rangeStart) / 2);
                        else
                            while (dawnStart.getClockAngle() > sunriseStart.getClockAngle())
                                dawnStart.setAngle(dawnStart.getClockAngle() - 360);
                        twilight = dawnStart;
                        corner = sunriseStart;
                        morning = true;
                    } else if (sunriseEnd.isVisible()) {
                        if ((dawnEnd.getTime() - sunriseEnd.getTime()) > (specs.rangeEnd - specs.rangeStart) / 2)
                            dawnEnd.setTime(sunriseEnd.getTime() + (specs.rangeEnd - specs.rangeStart) / 2);
                        else
                            while (dawnEnd.getClockAngle() < sunriseEnd.getClockAngle())
                                dawnEnd.setAngle(dawnEnd.getClockAngle() + 360);
                        twilight = dawnEnd;
                        corner = sunriseEnd;
                        morning = false;
                    } else if (dawnStart.isVisible()) {
                        // With only the twilight point visible, the corner is the range end (or
                        // start) at the face radius.
                        corner = specs.new FaceCoords(specs.rangeEnd, faceRadius2);
                        twilight = dawnStart;
                        morning = true;
                    } else if (dawnEnd.isVisible()) {
                        corner = specs.new FaceCoords(specs.rangeStart, faceRadius2);
                        twilight = dawnEnd;
                        morning = false;
                    } else {
                        corner = null;
                        twilight = null;
                        morning = false;
                    }

                    if (corner != null) {
                        // Half-circle arcs are drawn around a point 48.19 degrees from the corner
                        // at three quarters of the face radius; arcOffset 90 or 270 picks which
                        // half of each circle is used.
                        float markerRadius = faceRadius2 * 3 / 4;
                        final ClockSpecs.ArcCoords position;
                        final int arcOffset;
                        if (morning) {
                            position = specs.new ArcCoords(corner.getClockAngle() - 48.19f, markerRadius);
                            arcOffset = 90;
                        } else {
                            position = specs.new ArcCoords(corner.getClockAngle() + 48.19f, markerRadius);
                            arcOffset = 270;
                        }
                        // Ambient low-power faces only outline the edge: a line from centre to
                        // corner on square faces, a half-circle arc on round ones.
                        if (specs.lowPowerMode && specs.darkAmbient) {
                            p.setStyle(Paint.Style.STROKE);
                            p.setStrokeWidth(dotStrokeWidth);
                            if (specs.lowPowerEight)
                                p.setColor(Color.LTGRAY);
                            if (specs.square)
                                cMask.drawLine(specs.centerX, specs.centerY, corner.getScreenX(), corner.getScreenY(), p);
                            else {
                                ClockSpecs.ArcCoords anglePoint = specs.new ArcCoords(position.getClockAngle(), position.offset);
                                anglePoint.updateRadius(position.radius);
                                cMask.drawArc(anglePoint.bounds, anglePoint.getClockAngle() - arcOffset, 180, false, p);
                            }
                        } else {
                            // Fill the daylit part of the face
                            p.setStyle(Paint.Style.FILL);
                            p.setStrokeWidth(1);
                            float topAngle = 0;
                            // Morning on a round face with the corner before 180: only half of the
                            // remaining sweep is filled now, e.g. corner at 100 gives 130 degrees,
                            // and the rest is filled from the top after the fade; other cases fill
                            // the whole sector up to the top.
                            if (morning) {
                                if (!specs.square && corner.getClockAngle() < 180) {
                                    topAngle = (360f - corner.getClockAngle()) / 2;
                                    cMask.drawArc(squareRect, corner.getDialAngle(), topAngle, true, p);
                                } else
                                    cMask.drawArc(squareRect, corner.getDialAngle(), 360f - corner.getClockAngle(), true, p);
                            } else if (!specs.square && corner.getClockAngle() > 180) {
                                topAngle = corner.getClockAngle() / 2;
                                cMask.drawArc(squareRect, corner.getDialAngle(), -topAngle, true, p);
                            } else
                                cMask.drawArc(squareRect, -90, corner.getClockAngle(), true, p);
                            if (!specs.isLowPowerEight()) {
                                // Square faces fade with a sweep gradient on the face itself, 1.8
                                // times the corner-to-twilight angle wide, rotated so it ends 1
                                // degree past the corner in the morning or starts 1 degree before
                                // it in the evening.
                                if (specs.square) {
                                    float squareAddition = specs.outerRadius * 1.412f;
                                    RectF pfmRect = new RectF(specs.centerX - squareAddition, specs.centerY - squareAddition, specs.centerX + squareAddition, specs.centerY + squareAddition);
                                    c.save();
                                    float sweepAngle;
                                    int[] pfmColors;
                                    if (morning) {
                                        // Dial angles 10 for the corner and -20 for twilight give
                                        // a 54 degree sweep, rotated to -43.
                                        sweepAngle = (corner.getDialAngle() - twilight.getDialAngle()) * 1.8f;
                                        pfmColors = new int[]{Color.TRANSPARENT, dayColor};
                                        c.rotate(corner.getDialAngle() - sweepAngle + 1, specs.centerX, specs.centerY);
                                    } else {
                                        sweepAngle = (twilight.getDialAngle() - corner.getDialAngle()) * 1.8f;
                                        pfmColors = new int[]{dayColor, Color.TRANSPARENT};
                                        c.rotate(corner.getDialAngle() - 1, specs.centerX, specs.centerY);
                                    }
                                    float[] pfmSteps = new float[]{0.00f, sweepAngle / 360f};
                                    SweepGradient pfm = new SweepGradient(specs.centerX, specs.centerY, pfmColors, pfmSteps);
                                    p.setShader(pfm);
                                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                                    c.drawArc(pfmRect, 0, sweepAngle, true, p);
                                    c.restore();
                                } else {
                                    // Round faces fade with one-degree steps of half-circle
                                    // stroked arcs moving from just beside the marker toward
                                    // twilight.
                                    p.setStrokeWidth(faceRadius2 / 50);
                                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                                    p.setStyle(Paint.Style.STROKE);
                                    p.setAntiAlias(!specs.isLowPowerEight());
                                    final float TRANSIT_FADE_RANGE = 35f;
                                    // Fade from the corner toward the twilight point with a series of arcs
                                    float twilightAngle = twilight.getClockAngle() - corner.getClockAngle();
                                    // fadeEnd is where alpha reaches zero; stopAngle caps the walk
                                    // at the twilight angle or 35 degrees, but never past the top
                                    // of the dial.
                                    float fadeEnd = position.getDialAngle() + twilightAngle;
                                    float stepAngle = Math.signum(twilightAngle);
                                    float dawnAngle;
                                    if (morning)
                                        dawnAngle = Math.min(twilightAngle, Math.max(-TRANSIT_FADE_RANGE, -corner.getClockAngle()));
                                    else
                                        dawnAngle = Math.max(twilightAngle, Math.min(TRANSIT_FADE_RANGE, 360f - corner.getClockAngle()));
                                    float stopAngle = position.getDialAngle() + dawnAngle;
                                    ClockSpecs.ArcCoords anglePoint = specs.new ArcCoords(position.getClockAngle() - stepAngle, position.offset);
                                    anglePoint.updateRadius(position.radius);
                                    do {
                                        // Alpha is the remaining fraction toward fadeEnd raised to
                                        // 0.6: halfway gives 0.5^0.6, about 0.66, or 168; from
                                        // fadeEnd on the value is 0, and the SRC arcs leave
                                        // transparency there.
                                        double alpha = (fadeEnd - anglePoint.getDialAngle()) / twilightAngle;
                                        p.setAlpha((int) Math.max(0, Math.min(255, 255 * Math.pow(alpha, 0.60f))));
                                        if (debugFlags.enabled)
                                            Log.v(logTag, "angle = " + anglePoint.getDialAngle() + ", bounds = " + anglePoint.bounds.toString());
                                        cMask.drawArc(anglePoint.bounds, anglePoint.getClockAngle() - arcOffset, 180, false, p);
                                        boolean done;
                                        if (stepAngle > 0)
                                            done = anglePoint.getDialAngle() > stopAngle;
                                        else
                                            done = anglePoint.getDialAngle() < stopAngle;
                                        if (done)
                                            break;
                                        anglePoint = specs.new ArcCoords(anglePoint.getClockAngle() + stepAngle, position.offset);
                                        anglePoint.updateRadius(position.radius);
                                    } while (true);
                                    p.setStyle(Paint.Style.FILL);
                                    p.setAlpha(255);
                                    // Fills the gap left at the top with a 1 degree overlap.
                                    if (topAngle > 0) {
                                        if (morning)
                                            cMask.drawArc(squareRect, 270, -topAngle - 1, true, p);
                                        else
                                            cMask.drawArc(squareRect, -90, topAngle + 1, true, p);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Both ends of the day are on screen: shade with a circle through them
                    ClockSpecs.FaceCoords thirdPoint;
                    ClockSpecs.FaceCoords center;
                    // When the sun never rises the circle is centred at the sun's angle on the
                    // rim; otherwise the circle passes through sunrise, sunset and a third point,
                    // either opposite the sun when the midnight sun is above twilight, or halfway
                    // between the sun and the face centre.
                    if (dayLimit < sunriseStart.getAltitude()) {
                        thirdPoint = specs.new ArcCoords(sun.getClockAngle(), specs.outerRadius);
                        center = thirdPoint;
                    } else {
                        if (midnightAltitude > dawnStart.getAltitude()) {
                            thirdPoint = specs.new FaceCoords(sun.getTime(), sun.offset);
                            thirdPoint.setAngle(sun.getClockAngle() + 180);
                        } else
                            thirdPoint = specs.pointToCoords((int)(sun.getScreenX()+specs.centerX)/2, (int)(sun.getScreenY()+specs.centerY)/2);
                        center = specs.circleCenter(sunriseStart, sunriseEnd, thirdPoint);
                    }

                    p.setStyle(Paint.Style.FILL);
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    // With no circle found the twilight band is faded along the rim with arcs that
                    // shrink by 2 degrees per step from both ends; the range is widened to at
                    // least 6 degrees.
                    if (center == null) {
                        // No circle fits, so fade the twilight band along the rim instead
                        float startGradient = dawnStart.getDialAngle();
                        float endGradient = dawnEnd.getDialAngle();
                        float gradientRange = sunriseStart.getDialAngle() - startGradient;
                        int increment = (int)Math.signum(gradientRange);
                        float diff = Math.abs(gradientRange);
                        if (diff < 6) {
                            gradientRange = increment * 6;
                            startGradient = sunriseStart.getDialAngle() - gradientRange;
                            endGradient = sunriseEnd.getDialAngle() + gradientRange;
                        }
                        for (int i = 0; true; i += increment) {
                            float step = i;
                            // Alpha is the step fraction raised to 0.7: step 5 of 10 gives about
                            // 0.616, or 157; the loop ends after the step passes the range.
                            p.setAlpha((int)Math.max(0, Math.min(255, 255 * Math.pow((step / gradientRange), 0.7f))));
                            boolean done;
                            if (increment > 0) {
                                cMask.drawArc(squareRect, startGradient + step, endGradient - startGradient - (i * 2), false, p);
                                done = step > gradientRange;
                            } else {
                                cMask.drawArc(squareRect, startGradient + step, endGradient - startGradient - (i * 2) - 360, false, p);
                                done = step < gradientRange;
                            }
                            if (done)
                                break;
                        }
                    }
                    else {
                        float circleRadius;
                        float fadeRadius;
                        // When the midnight sun is above twilight and a sunrise or sunset is
                        // visible, the circle passes through sunrise with no fade band.
                        if (midnightAltitude > dawnStart.getAltitude() && (sunriseStart.isVisible() || sunriseEnd.isVisible())) {
                            circleRadius = (float) Math.hypot(center.getScreenX() - sunriseStart.getScreenX(), center.getScreenY() - sunriseStart.getScreenY());
                            fadeRadius = 0;
                        }
                        else {
                            circleRadius = (float) Math.hypot(center.getScreenX() - thirdPoint.getScreenX(), center.getScreenY() - thirdPoint.getScreenY());
                            boolean mirror;
                            if (dawnStart.isVisible()) {
                                fadeRadius = (float)Math.hypot(center.getScreenX()-dawnStart.getScreenX(), center.getScreenY()-dawnStart.getScreenY());
                                mirror = Math.abs(sun.getClockAngle() - dawnStart.getClockAngle()) < Math.abs(sun.getClockAngle() - sunriseStart.getClockAngle());
                            } else if (dawnEnd.isVisible()) {
                                fadeRadius = (float)Math.hypot(center.getScreenX()-dawnEnd.getScreenX(), center.getScreenY()-dawnEnd.getScreenY());
                                mirror = Math.abs(sun.getClockAngle() - dawnEnd.getClockAngle()) < Math.abs(sun.getClockAngle() - sunriseEnd.getClockAngle());
                            } else {
                                mirror = false;
                                fadeRadius = 0;
                            }
                            // If the twilight point is closer in angle to the sun than sunrise,
                            // the fade radius is mirrored across the circle edge: circle 100 and
                            // fade 80 become fade 120.
                            if (mirror)
                                fadeRadius += (circleRadius - fadeRadius) * 2;
                        }
                        if (specs.lowPowerMode && specs.darkAmbient) {
                            p.setStyle(Paint.Style.STROKE);
                            p.setStrokeWidth(dotStrokeWidth);
                            if (specs.lowPowerEight)
                                p.setColor(Color.LTGRAY);
                            cMask.drawCircle(center.getScreenX(), center.getScreenY(), circleRadius, p);
                        } else {
                            boolean invert;
                            // A fade inside the circle means day lies outside it: fill the mask,
                            // clear the circle with fillPaint, and swap radii so the rings grow
                            // outward; circle 100 with fade 0 rings from 0 to 100 against 101.
                            if (fadeRadius < circleRadius) {
                                cMask.drawRect(0, 0, specs.width, specs.width, p);
                                cMask.drawCircle(center.getScreenX(), center.getScreenY(), circleRadius, fillPaint);
                                invert = true;
                                float swap = fadeRadius;
                                fadeRadius = circleRadius + 1;
                                circleRadius = swap;
                            } else {
                                cMask.drawCircle(center.getScreenX(), center.getScreenY(), circleRadius, p);
                                invert = false;
                            }
                            if (!specs.isLowPowerEight()) {
                                // fade the edge of the circle with concentric rings
                                p.setStyle(Paint.Style.STROKE);
                                p.setStrokeWidth(2);
                                float range = Math.abs(fadeRadius - circleRadius);
                                // Two-pixel rings step outward by 1 px; with circle 100 and fade
                                // 120, the ring at 110 has fraction 0.5 and alpha 0.5^0.8 times
                                // 255, about 146. Inverted, alpha rises toward the old circle edge
                                // instead.
                                while (circleRadius < fadeRadius) {
                                    float fraction = (fadeRadius - circleRadius) / range;
                                    if (invert)
                                        fraction = 1 - fraction;
                                    p.setAlpha((int) Math.max(0, Math.min(255, 255 * Math.pow(fraction, 0.80f))));
                                    cMask.drawCircle(center.getScreenX(), center.getScreenY(), circleRadius, p);
                                    circleRadius += 1;
                                }
                                p.setAlpha(255);
                            }
                        }
                    }
                }

                // Outside ambient low power, round faces tint the mask with the sky gradient and
                // the noon sun icon is added when shown, visible and above the sunrise altitude.
                if (!(specs.darkAmbient && specs.lowPowerMode)) {
                    if (!specs.square && !specs.isLowPowerEight())
                        cMask.drawArc(faceRect, 0, 360f, true, shadePaint);
                    if (!specs.isCompassMode() && specs.showSolarNoon && sun.isVisible() && sunAltitude > -0.0145444099)
                        drawSun(cMask, sun);
                }

                // With a background the mask only lands on the painted face; a round face without
                // one is painted black, its disc erased with DST_OUT, and the mask drawn with
                // SRC_OUT so it shows only inside the disc.
                if (specs.showBackground)
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                else if (!specs.square) {
                    p.setColor(Color.BLACK);
                    p.setStyle(Paint.Style.FILL);
                    c.drawPaint(p);
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    c.drawArc(faceRect, 0, 360f, true, p);
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                }
                // setFlags replaces all flags, leaving bitmap filtering as the only one.
                p.setFlags(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(cutout, 0, 0, p);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

                // tryAcquire never blocks: if the lock is held the night shade is skipped for this
                // build.
                if (!specs.isCompassMode() && specs.loadingLock.tryAcquire()) {
                    try {
                        if (specs.showBackground)
                            drawNightShade(c, moonPosition, moonRadius, PorterDuff.Mode.SRC_ATOP, true);
                        else if (specs.square)
                            drawNightShade(c, moonPosition, moonRadius, PorterDuff.Mode.SRC_OVER, true);
                        else {
                            // Round faces without background reuse the mask: black everywhere, the
                            // disc cleared, the shade drawn into the disc with SRC_OUT, then the
                            // whole mask laid over the face only when something was drawn.
                            p.setColor(Color.BLACK);
                            p.setStyle(Paint.Style.FILL);
                            cMask.drawPaint(p);
                            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                            cMask.drawArc(faceRect, 0, 360f, true, p);
                            if (drawNightShade(cMask, moonPosition, moonRadius, PorterDuff.Mode.SRC_OUT, true)) {
                                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                                c.drawBitmap(cutout, 0, 0, p);
                            }
                        }
                    } finally {
                        specs.loadingLock.release();
                    }
                }

                // Mark sunrise and sunset on the rim
                if (!(specs.darkAmbient && specs.lowPowerMode) && specs.showSunRiseSet && !specs.isLowPowerEight()) {
                    // Each visible sunrise or sunset gets an orange glow 8 times the marker radius
                    // around a yellow core; on faces cut at the bottom the marker slides to the
                    // edge.
                    float radius = specs.scale * 5;
                    p.setStyle(Paint.Style.FILL);
                    p.setAntiAlias(true);
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    ClockSpecs.FaceCoords[] solarCoordsArray = new ClockSpecs.FaceCoords[]{sunriseStart, sunriseEnd};
                    for (ClockSpecs.FaceCoords coords : solarCoordsArray) {
                        if (coords.isVisible()) {
                            float sunX = coords.getScreenX();
                            float sunY = coords.getScreenY();
                            if (specs.height < specs.width && sunY > specs.height) {
                                sunX = specs.centerX - (float) specs.offset * (float) Math.tan(Math.toRadians(coords.getClockAngle()));
                                sunY = specs.height;
                            }
                            p.setShader(new RadialGradient(sunX, sunY, 8*radius, ORANGE, ORANGE_CLEAR, Shader.TileMode.CLAMP));
                            c.drawCircle(sunX, sunY, 8*radius, p);
                            p.setShader(null);
                            p.setColor(SUN_YELLOW);
                            c.drawCircle(sunX, sunY, radius, p);
                        }
                    }
                }
            }
            // The moon image also needs the lock and is skipped when it is busy; a moon clamped to
            // 0 or 360 is drawn opaque grey, otherwise white at alpha 224.
            if (!specs.isCompassMode() && specs.loadingLock.tryAcquire()) {
                try {
                    MoonPhase phase = new MoonPhase(moon.getTimeMillis());
                    if (moonPosition.getClockAngle() % 360 == 0)
                        moonPaint.setColor(Color.rgb(207, 207, 207));
                    else {
                        moonPaint.setColor(Color.WHITE);
                        moonPaint.setAlpha(224);
                    }
                    Bitmap moonImage = drawMoon(phase, moonPaint);
                    drawBitmapAtCoords(c, moonImage, moonPosition, moonPaint);
                } finally {
                    specs.loadingLock.release();
                }
            }
            // Restoring before drawTicks keeps the ticks out of the compass or noon rotation.
            c.restore();
            drawTicks(c);
            return bitmap;
        }
    }

    @Override
    public void drawHand(Canvas c, int body) {
        if (specs.time == null) {
            Log.w(logTag, "drawMarker called with null specs.dateTime");
            return;
        }
        if (specs.getLocation() == null) {
            Log.w(logTag, "drawMarker called with null location (specs.here)");
            return;
        }
        if (debugFlags.enabled)
            Log.d(logTag, "drawMarker " + (body == 0 ? "sun" : "moon"));

        OrbitalPosition position;
        boolean showIcon = true;
        try {
            // Acquiring and immediately releasing waits for any face build holding the lock
            // without holding it during drawing; an interrupt restores the interrupt flag and
            // continues.
            specs.loadingLock.acquire();
            specs.loadingLock.release();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (body == 0)
            position = new SunPosition(specs.getTimeMillis(), specs.getLocation());
        else
            position = new MoonPosition(specs.getTimeMillis(), specs.getLocation());
        float altitude = (float)position.getAltitude();
        float azimuth = (float)Math.toDegrees(position.getAzimuth());
        if (specs.isCompassMode())
            azimuth -= specs.getMagneticDeclination();

        int moonAlpha = 224;
        // Written as a negation so a NaN altitude also counts as below the threshold.
        if (!(altitude > -0.0145444099)) {
            // Below the horizon: draw a pointer at the rim instead
            showIcon = false;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStrokeWidth(specs.outerRadius * 0.005f);
            Path path = new Path();
            final float length = specs.outerRadius * 0.85f;
            final float width = specs.outerRadius * 0.1f;
            final float triangleWidth = width * 1.2f;
            if (path.isEmpty()) {
                path.moveTo(0f, length);
                path.lineTo(triangleWidth, length - width / 2);
                path.lineTo(0f, length + width);
                path.lineTo(-triangleWidth, length - width / 2);
                path.close();
            }
            c.save();
            c.translate(specs.centerX, specs.centerY);
            // The pointer triangle sits at 85% of the radius and turns by 180 plus azimuth around
            // the face centre; the sun's uses the hour-hand colour, the moon's grey.
            c.rotate(180 + azimuth);
            if (body == 0)
                p.setColor(hourHandColor);
            else
                p.setColor(GRAY);
            p.setAlpha(224);
            p.setStyle(Paint.Style.FILL);
            c.drawPath(path, p);
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.STROKE);
            c.drawPath(path, p);
            c.restore();
            // The icon is then placed at altitude 0.35: with outerRadius 200 and margin 12 that is
            // (1 - 0.35 / 1.5708) * 188, about 146 px from the centre.
            altitude = 0.35f;
        }
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        if (body == 0) {
            drawSun(c, specs.new ArcCoords(azimuth, altitudeToRadius(altitude)));
        } else {
            // Draw moon with night shading
            specs.initMoon(scale);
            MoonPhase phase;
            // Compass faces show the phase at the current time; clock faces use the transit time
            // to match the face bitmap.
            if (specs.isCompassMode())
                phase = new MoonPhase(position.getTimeMillis());
            else
                phase = new MoonPhase(specs.getMoonTransit().getTimeMillis());
            float radius = altitudeToRadius(altitude);
            ClockSpecs.ArcCoords rect = specs.new ArcCoords(azimuth, radius);
            float transitAltitude = (float) specs.getMoonTransit().getAltitude();
            float transitAzimuth = (float) Math.toDegrees(specs.getMoonTransit().getAzimuth());
            float transitRadius = altitudeToRadius(transitAltitude);
            // The shade path is drawn through the transit point without the noon dot, then a
            // cleared dot marks the moon when it is above the horizon.
            drawNightShade(c, specs.new ArcCoords(transitAzimuth, transitRadius), transitRadius, PorterDuff.Mode.SRC_OVER, false);
            if (showIcon)
                drawDot(c, rect, fillPaint);
            else
                moonAlpha = 255;
            moonPaint.setAlpha(moonAlpha);
            drawBitmapAtCoords(c, drawMoon(phase, moonPaint), rect, moonPaint);
        }

        // On round faces a black mask with the disc cleared is drawn with DST_OUT, erasing
        // everything on the canvas outside the face.
        if (!specs.square) {
            Bitmap cutout = Bitmap.createBitmap(specs.width, specs.width, Bitmap.Config.ARGB_8888);
            BitmapUtils.setBitmapDensity(cutout, specs.displayMetrics.densityDpi);
            Canvas cMask = new Canvas(cutout);
            cMask.drawColor(Color.BLACK);
            cMask.drawCircle(specs.centerX, specs.centerY, specs.outerRadius, fillPaint);

            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            c.drawBitmap(cutout, 0, 0, p);
        }
    }

    /**
     * Draws a circle of moonSize+1 at the coordinates; it changes the passed paint's stroke width
     * and anti-aliasing.
     */
    private void drawDot(Canvas c, ClockSpecs.FaceCoords coords, Paint p) {
        p.setStrokeWidth(0);
        p.setAntiAlias(!specs.isLowPowerEight());
        c.save();
        c.translate(coords.getScreenX(), coords.getScreenY());
        c.drawCircle(0,0,moonSize + 1, p);
        c.restore();
    }

    /**
     * Linear map from altitude to radius: 0 gives the full radius less the margin, pi/2 the
     * centre; outerRadius 200, margin 12 and altitude pi/4 give 94.
     */
    private float altitudeToRadius(double altitude) {
        return (float) (1 - altitude / (Math.PI / 2)) * (specs.outerRadius - marginWidth);
    }

    /**
     * Decodes the noon sun icon on every call and draws it centred on the coordinates, scaled by
     * specs.scale over density.
     */
    private void drawSun(Canvas c, ClockSpecs.FaceCoords coords) {
        // Draw icon at specified coordinates
        if (debugFlags.enabled) Log.d(logTag, "drawSun " + coords.getScreenX() + ", " + coords.getScreenY());

        BitmapFactory.Options dim = new FileOperations.BitmapOptions();
        Bitmap noonIcon = BitmapFactory.decodeResource(resources, DrawableIds.noon_sun_classic, dim);
        float offset = noonIcon.getWidth()/2f;
        float sunScale = specs.scale / specs.displayMetrics.density;

        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        c.save();
        c.translate(coords.getScreenX(),coords.getScreenY());
        c.scale(sunScale, sunScale);
        c.drawBitmap(noonIcon, -offset, -offset, p);
        c.restore();
    }

    /**
     * Positions the date block and sizes its text: below centre for noon orientation or a 12-hour
     * dial, above centre otherwise. Empty text leaves layout and lineCount as the last non-empty
     * call set them (lineCount starts at 0).
     */
    public FloatPair layoutText(CharSequence text) {
        if (specs.noonOrientation || specs.hourCycle == 12) {
            textBlock.top = specs.centerY + textOffset + moonSize + amPmTextSize*0.9f;
            textBlock.bottomAligned = true;
        }
        else {
            textBlock.top = specs.centerY - textOffset - moonSize*1.5f;
            textBlock.bottomAligned = false;
        }

        if (TextUtils.isEmpty(text)) {
            textBlock.offsetX = smallTextSize * 1.1f;
            textBlock.top -= textBlock.offsetX*0.6;
        }
        else {
            // Longer text gets smaller type: under 16 characters the small size, under 32 90% of
            // it, otherwise 80%.
            if (text.length() < 16)
                textBlock.offsetX = smallTextSize;
            else if (text.length() < 32)
                textBlock.offsetX = smallTextSize * 0.9f;
            else
                textBlock.offsetX = smallTextSize * 0.8f;

            TextPaint textPaint = createTextPaint();
            textPaint.setTextSize(textBlock.offsetX);
            // Wrapped and centred within 60% of the face width; the top then moves up by 1.2 lines
            // per line when bottom-aligned, 0.6 otherwise.
            textBlock.layout = new StaticLayout(text, textPaint, (int) (specs.width * 0.6), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
            textBlock.lineCount = textBlock.layout.getLineCount();
            if (textBlock.bottomAligned)
                textBlock.top -= 1.2*(textBlock.offsetX * textBlock.lineCount);
            else
                textBlock.top -= 0.6*(textBlock.offsetX * textBlock.lineCount);
        }
        textBlock.offsetY = textBlock.offsetX;
        switch (textBlock.lineCount) {
            case 0:
                textBlock.offsetY *= 2.5;
                break;
            case 1:
                textBlock.offsetY *= 1.8;
                break;
            default:
                textBlock.offsetY *= 1.5;
                break;
        }
        return textBlock;
    }

    @Override
    public void drawOverlay(Canvas c) {
        if (specs.isCompassMode()) {
            Bitmap centerIcon = BitmapFactory.decodeResource(resources, DrawableIds.compass_center_classic, new FileOperations.BitmapOptions());
            float centerOffset = centerIcon.getWidth()/2f;
            c.drawBitmap(centerIcon, specs.centerX-centerOffset, specs.centerY-centerOffset, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        if (specs.showRim) {
            Bitmap bitmap = Bitmap.createBitmap(specs.width, specs.width, Bitmap.Config.ARGB_8888);
            BitmapUtils.setBitmapDensity(bitmap, c.getDensity());
            Canvas rimMask = new Canvas(bitmap);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            float size = specs.outerRadius * 2 - 0.5f;
            // Outer rim disc with a white-to-grey diagonal gradient and a thin dark outline, inset
            // half a pixel.
            RectF squareRect = new RectF(0.5f, 0.5f, size, size);
            p.setStyle(Paint.Style.FILL);
            Shader rimGradient = new LinearGradient(0.5f, 0.5f, size, size, Color.WHITE, Color.rgb(125, 125, 125), Shader.TileMode.CLAMP);
            p.setShader(rimGradient);
            rimMask.drawOval(squareRect, p);
            p.setStyle(Paint.Style.STROKE);
            p.setShader(null);
            p.setColor(Color.rgb(45, 45, 45));
            p.setStrokeWidth(0.5f);
            rimMask.drawOval(squareRect, p);

            // Inner bezel disc, graded from grey to the minute-hand colour; offsetX/offsetY are 0
            // when a rim is shown, so it starts at the bitmap corner.
            float squareOffset = 0f;
            float squareSize = specs.outerRadius + squareOffset;
            float squareLeft = offsetX - squareOffset;
            float squareTop = offsetY - squareOffset;
            size = squareSize * 2;
            squareRect = new RectF(squareLeft, squareTop, squareLeft + size, squareTop + size);
            p.setStyle(Paint.Style.FILL);
            Shader pfm = new LinearGradient(squareLeft, squareTop, squareLeft + size, squareTop + size, Color.rgb(120, 120, 120), minuteHandColor, Shader.TileMode.CLAMP);
            p.setShader(pfm);
            rimMask.drawOval(squareRect, p);
            if (specs.outerRadius > 100) {
                p.setStyle(Paint.Style.STROKE);
                p.setShader(null);
                p.setColor(Color.rgb(176, 176, 176));
                p.setStrokeWidth(specs.outerRadius * 0.005f);
                rimMask.drawOval(squareRect, p);
            }
            // Colour 0 under SRC clears the central oval of radius faceRadius2*1.01 so the face
            // shows through: outerRadius 200 and faceRadius2 192 give radius 193.92 at inset 6.08.
            squareOffset = faceRadius2 * 1.01f;
            squareSize = specs.outerRadius - squareOffset;
            squareLeft = offsetX + squareSize;
            squareTop = offsetY + squareSize;
            size = squareOffset * 2;
            squareRect = new RectF(squareLeft, squareTop, squareLeft + size, size + squareTop);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0);
            rimMask.drawOval(squareRect, p);
            c.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public void drawRim(Canvas c) {
        if (!isLargeFace())
            return;
        String extraData = super.getDateText();
        layoutText(extraData);
        if (debugFlags.enabled)
            Log.d(logTag, "drawExtraData at " + textBlock.top + ": " + extraData);
        if (!TextUtils.isEmpty(extraData)) {
            c.save();
            // The StaticLayout is centred horizontally by its own width; the isEmpty check keeps
            // this from reading layout when no text was laid out.
            c.translate((specs.width - textBlock.layout.getWidth()) / 2.0f, textBlock.top);
            textBlock.layout.draw(c);
            c.restore();
        }
        if (!specs.showDate && specs.bitmap!= null) {
            Rect src = new Rect(0, 0, specs.bitmap.getWidth(), specs.bitmap.getHeight());
            float top;
            // The bitmap sits one icon height above bottom-aligned text, otherwise 1.3 lines per
            // text line below its top.
            if (textBlock.bottomAligned)
                top = textBlock.top - textBlock.offsetY;
            else
                top = textBlock.top + textBlock.offsetX * textBlock.lineCount * 1.3f;
            RectF dest = new RectF(specs.centerX - textBlock.offsetY / 2, top, specs.centerX + textBlock.offsetY / 2, textBlock.offsetY + top);
            c.drawBitmap(specs.bitmap, src, dest, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }

    /**
     * Layout result of layoutText, adding the block top, the StaticLayout, its alignment and line
     * count to the text size and icon size held in offsetX and offsetY.
     */
    private static class TextLine extends FloatPair
    {
        private float top;
        private StaticLayout layout;
        private boolean bottomAligned;
        private int lineCount = 0;
    }
}
