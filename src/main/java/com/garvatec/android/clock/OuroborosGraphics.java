/*
 * Draws a clock face whose hour hand runs along an inner and an outer day/night ring, with two
 * side discs offset left and right of the centre, and in compass mode a single ring around a
 * compass rose. The constructor derives every radius from specs.outerRadius. createFaceBitmap
 * renders the static face into a bitmap: background, sky arcs drawn by the inner DaylightArc
 * class, ticks and compass centre. drawNumbers, drawRim, drawHand, drawHourHand and drawSecondHand
 * paint over that bitmap. loadHands builds the shared facePath and tickPath shapes only while they
 * are empty, and drawHourHand empties them at certain minutes so their lengths are recomputed.
 */
package com.garvatec.android.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.garvatec.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utility;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.astro.position.OrbitalPosition;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.position.SunPosition;

/**
 * Ouroboros clock face: hour and minute hands inside a looping pair of day/night rings.
 */
public class OuroborosGraphics extends ClockGraphics {
    /**
     * Shared logging switch; each Log.d and Log.v call in this class is guarded by
     * logConfig.enabled, while the Log.w warnings are not.
     */
    private static final BaseApp.LogState logConfig = BaseApp.LOG_STATE;

    /**
     * Half-width of the hour-hand shape, set by loadHands to 6% of faceRadius but never below 2
     * pixels.
     */
    private float handWidth;
    /**
     * Half-width of the minute-hand shape; it stays 0 until loadHands runs, and drawTicks uses
     * that 0 as its cue to call loadHands first, because the tick stroke is twice this width.
     */
    private float tailWidth = 0f;
    /**
     * Sun marker image, decoded on first use by drawSunBitmap and reused while
     * BitmapUtils.isUsable accepts it.
     */
    private Bitmap sunBitmap;
    /**
     * Rectangle where drawRim last drew specs.bitmap; it stays empty until a bitmap is drawn.
     */
    private RectF extraDataBounds = new RectF(0, 0, 0, 0);
    private float density;
    private float outerFaceRadius;
    private float margin;
    private float tickRadius;
    private float numeralRadius;
    private float minuteHandLength;
    private float ringWidth;
    private float ringGap;
    /** Radius of the outer ring */
    private float topRadius;
    /** Radius of the inner ring */
    private final float bottomRadius;
    /**
     * Stroke width of the solar-noon arc drawn by DaylightArc, set equal to margin.
     */
    private float arcStrokeWidth;
    /** In compass mode, whether the sun transits north of the current location */
    private final boolean southern;

    OuroborosGraphics(Context context, ClockSpecs specs) {
        super(context, specs);
        if (logConfig.enabled) Log.d("OuroborosGraphics", "ctor: " + specs.width + " x " + specs.height);

        density = specs.displayMetrics.density;
        // One density inside the face edge; drawOverlay's rim stroke is one density wide and
        // centred at outerRadius − density/2, so it covers exactly the band outside this radius.
        outerFaceRadius        = specs.outerRadius - density;
        margin             = specs.outerRadius * .02f;
        // Text size for numerals and labels: 12% of the outer radius, capped at 32
        // density-independent pixels.
        faceSize           = Math.min(specs.outerRadius * .12f, 32 * density);
        tickRadius         = outerFaceRadius - margin;
        numeralRadius      = tickRadius - faceSize * 0.8f;
        secondHandLength   = outerFaceRadius - margin * 2;
        minuteHandLength   = outerFaceRadius - margin * 4;
        // Compass mode draws one ring only, so it gets a wider ring, 30% instead of 20% of the
        // outer radius.
        ringWidth          = specs.outerRadius * (specs.isCompassMode() ? 0.3f : 0.2f);
        ringGap            = margin * 1.5f;
        // Example: outerRadius 200, density 2, round clock face with no numerals or date gives
        // margin 4, faceSize min(24, 64) = 24, ringWidth 40, ringGap 6, topRadius = 200 − (16 +
        // 12) − 12 = 160 and bottomRadius = 160 − 46 = 114.
        topRadius          = specs.outerRadius - (ringWidth * 0.4f + ringGap * 2) - faceSize * 0.5f;
        // On round faces the outer ring is moved inward by 1.1 faceSize to leave room for
        // numerals, or by 0.5 faceSize when only the date is shown; square faces keep the full
        // radius.
        if (! specs.square) {
            if (specs.showNumbers) {
                topRadius      -= faceSize * 1.1f;
            } else if (specs.showDate) {
                topRadius      -= faceSize * 0.5f;
            }
        }

        /*
        On wide faces, pull the ring in so that its top stays on screen.
         */
        if (specs.height < specs.width) {
            // Distance by which the lowest point of the outer ring's stroke, centreY + topRadius +
            // ringWidth/2, passes the bottom of the canvas; a positive value shrinks topRadius by
            // exactly that amount.
            float overFlow = specs.centerY + topRadius + ringWidth / 2f - specs.height;
            if (overFlow > 0) {
                topRadius = topRadius - overFlow;
            }
        }
        // Computed after any overflow shrink, so both rings move together and stay one ring width
        // plus one gap apart; their strokes are then separated by ringGap.
        bottomRadius       = topRadius - (ringWidth + ringGap);
        arcStrokeWidth     = margin;
        // moonSize also sizes the sun and horizon icons, which are scaled to 1.15 times this
        // radius.
        moonSize           = specs.outerRadius * 0.06f;

        handsOrder = 1;
        boolean square = specs.square;
        minuteHandColor = Color.WHITE;

        // Gives the base class's second-hand paint a soft half-transparent black shadow with a
        // one-density blur, offset one density downward.
        secondHandPaint.setShadowLayer(specs.displayMetrics.density, 0, specs.displayMetrics.density, 0x80000000);

        // The latitude is in degrees, while the sun transit's declination is in radians and is
        // converted before the comparison; outside compass mode, or without a location, this is
        // always false.
        southern = specs.isCompassMode()
                && specs.hasLocation()
                && specs.getLocation().getLatitude() < Math.toDegrees(specs.getSunTransit().declination);
    }

    /**
     * Builds a fresh paint for numerals, compass labels and the date: centred alignment makes the
     * x passed to drawText the middle of the text, and antialiasing is turned off when
     * isLowPowerEight.
     */
    private TextPaint createTextPaint() {
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(!specs.isLowPowerEight());
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(0);
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        textPaint.setSubpixelText(true);
        textPaint.setColor(0xfff5f5f5);
        textPaint.setTextAlign(Paint.Align.CENTER);
        return textPaint;
    }

    /**
     * Paint tick marks
     */
    private void drawTicks(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(!specs.isLowPowerEight());
        // In low power mode the minute dots are outlined rather than filled.
        paint.setStyle(specs.lowPowerMode ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
        paint.setColor(minuteHandColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // With a background, SRC_IN keeps tick pixels only where the face bitmap already holds
        // pixels, so ticks take the alpha of what lies beneath them.
        if (specs.showBackground) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        // The tick stroke width depends on tailWidth, which exists only after loadHands has run.
        if (tailWidth == 0)
            loadHands(secondHandLength);

        Paint tickPaint = new Paint(paint);
        // Low power mode uses a fixed 2-pixel stroke; otherwise line ticks are as wide as the
        // minute hand.
        tickPaint.setStrokeWidth(specs.lowPowerMode ? 2 : tailWidth * 2);
        tickPaint.setStyle(Paint.Style.STROKE);
        Path path = new Path();

        float max, step;

        // Compass mode walks 16 positions, 22.5° apart, and makes only the even ones line ticks;
        // clock mode makes 12 line ticks, 30° apart.
        if (specs.isCompassMode()) {
            max = 16;
            step = 2;
        } else {
            max = 12;
            step = 1;
        }

        for (int i = 0; i < max; i++) {
            // Skips the position where i/step equals 6 (i = 6 of 12 in clock mode, i = 12 of 16 in
            // compass mode), but only when numerals are shown and the face needs an offset.
            if (((float) i) / step == 6
                    && specs.showNumbers
                    && specs.isOffsetRequired()) {
                continue;
            }

            // Angle in radians: i twelfths of a full turn in clock mode, or i sixteenths in
            // compass mode.
            float a = i * 2 * (float) Math.PI / max;

            float tickAngleAdjusted = tickRadius;
            float tickYAdjusted = specs.getYFromPolar(a, tickAngleAdjusted);
            // A tick whose outer end would pass below centreY + offset is pulled inward so it ends
            // on that line; at a = π the cosine is 1, and the radius becomes offset − margin.
            if (tickYAdjusted + margin > specs.centerY + specs.offset) {
                tickAngleAdjusted = (float)((specs.offset - margin) / Math.cos((float) Math.PI - a));
                tickYAdjusted = specs.getYFromPolar(a, tickAngleAdjusted);
            }
            // Line ticks run outward from the adjusted radius by one margin; in compass mode the
            // odd positions fall to the dot branch.
            if (i % step == 0) {
                path.reset();
                path.moveTo(specs.getXFromPolar(a, tickAngleAdjusted), specs.getYFromPolar(a, tickAngleAdjusted));
                path.lineTo(specs.getXFromPolar(a, tickAngleAdjusted + margin), specs.getYFromPolar(a, tickAngleAdjusted + margin));
                canvas.drawPath(path, tickPaint);
            } else if (margin > 2.0f) {
                canvas.drawCircle(specs.getXFromPolar(a, tickAngleAdjusted), tickYAdjusted, margin / 2, paint);
            }
        }
    }

    /**
     * Draw the compass rose, choosing its center image by the side on which the sun transits.
     */
    private void drawCompassCenter(Canvas canvas) {
        // The rose image is decoded on every call; southern selects which of the two images is
        // used.
        Bitmap b = BitmapFactory.decodeResource(
                resources,
                southern ? R.drawable.compass_center_ouroboros_s : R.drawable.compass_center_ouroboros_n,
                new FileOperations.BitmapOptions());
        float radius = b.getWidth() / 2f;
        // The scale maps the image's half-width onto bottomRadius, so the rose fills the inner
        // ring. Positioning it at centre − radius before scaling about the centre keeps it
        // centred.
        float scale = bottomRadius / radius;
        canvas.save();
        canvas.scale(scale, scale, specs.centerX, specs.centerY);
        canvas.drawBitmap(b,
                specs.centerX - radius,
                specs.centerY - radius,
                new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }

    @Override
    protected Bitmap createFaceBitmap() {
        if (logConfig.enabled) Log.d("OuroborosGraphics", "drawFaceWithoutNumbers: " + specs.buildCacheKey());

        // Square bitmap whose side is the larger of width and height, so it holds both portrait
        // and landscape layouts.
        int cw = Math.max(specs.width, specs.height);
        Bitmap faceImage = Bitmap.createBitmap(cw, cw, Bitmap.Config.ARGB_8888);
        BitmapUtils.setBitmapDensity(faceImage, specs.displayMetrics.densityDpi);
        Canvas faceCanvas = new Canvas(faceImage);

        // Without a location no sun data exists, so the face gets only the compass rose in compass
        // mode and stays blank otherwise.
        if (specs.getLocation() == null) {
            if (specs.isCompassMode())
                drawCompassCenter(faceCanvas);
            return faceImage;
        }

        /*
        Draw background.
         */
        if (specs.showBackground && !specs.lowPowerMode) {
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            bgPaint.setColor(Color.DKGRAY);
            // The grey base marks the face area: the whole canvas on square faces, a disc of
            // outerRadius on round ones.
            if (specs.square) {
                faceCanvas.drawPaint(bgPaint);
            } else {
                faceCanvas.drawCircle(specs.centerX,
                        specs.centerY,
                        specs.outerRadius,
                        bgPaint);
            }
            // SRC_IN paints the background image only over the grey base, stretched to the full
            // canvas, and takes the base's alpha.
            bgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            Bitmap bgbm = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.loopy_background_2);
            faceCanvas.drawBitmap(bgbm,
                    new Rect(0, 0, bgbm.getWidth(), bgbm.getHeight()),
                    new Rect(0, 0, faceCanvas.getWidth(), faceCanvas.getHeight()),
                    bgPaint);
        }

        /*
        Draw the day/night arcs.
         */
        // Radius has to describe the center of the stroke, not the half the distance between centers of a line
        DaylightArc arc = new DaylightArc();
        // Compass mode draws one full ring on topRadius, covering dayStart to dayEnd.
        if (specs.isCompassMode()) {
            arc.drawArc(faceCanvas,
                    new RectF(specs.centerX - topRadius,
                            specs.centerY - topRadius,
                            specs.centerX + topRadius,
                            specs.centerY + topRadius),
                    specs.dayStart,
                    specs.dayEnd);
        } else {
            // The inner ring covers dayEnd − 21 h to dayEnd − 15 h and the outer ring dayEnd − 9 h
            // to dayEnd − 3 h. With dayEnd 24 h after a midnight dayStart, these are 03:00–09:00
            // and 15:00–21:00, the spans where timeRadius keeps the hour hand on bottomRadius and
            // topRadius.
            arc.drawArc(faceCanvas,
                    new RectF(specs.centerX - bottomRadius,
                            specs.centerY - bottomRadius,
                            specs.centerX + bottomRadius,
                            specs.centerY + bottomRadius),
                    specs.dayEnd - 21 * 60 * 60 * 1000L,
                    specs.dayEnd - 15 * 60 * 60 * 1000L);
            arc.drawArc(faceCanvas,
                    new RectF(specs.centerX - topRadius,
                            specs.centerY - topRadius,
                            specs.centerX + topRadius,
                            specs.centerY + topRadius),
                    specs.dayEnd - 9 * 60 * 60 * 1000L,
                    specs.dayEnd - 3 * 60 * 60 * 1000L);
            // The side discs use the mean of the two ring radii and are shifted horizontally by
            // half of ringWidth + ringGap, so each crosses both rings.
            float radius = (bottomRadius + topRadius) / 2;
            if (logConfig.enabled) Log.v("OuroborosGraphics", "disc topRadius = " + radius);
            float offset = (ringWidth + ringGap) / 2;

            // frontHalf picks which side disc is drawn last and so lies on top where the discs
            // overlap: the right, midday disc when true, and the left, midnight disc when false.
            int hour = specs.time.getHourOfDay();
            boolean frontHalf = false;
            // From 22:00 to 01:59 frontHalf stays false and from 10:00 to 13:59 it is true. In the
            // remaining hours the moon transit must fall between dayStart + 1.5 h and + 22.5 h,
            // and either lie between + 10.5 h and + 13.5 h or the hour must be 6 to 17. Example:
            // 07:00 with transit at dayStart + 5 h gives true.
            if (hour < 22 && hour >= 2) {
                if (hour >= 10 && hour < 14) {
                    frontHalf = true;
                } else {
                    long moonTime = arc.moonCoords.getTime();
                    // && binds tighter than ||, so midday is true either for a transit in the
                    // 10.5–13.5 h window or for an hour from 6 to 17.
                    boolean midday = moonTime > specs.dayStart + 10.5 * 60 * 60 * 1000
                            && moonTime < specs.dayStart + 13.5 * 60 * 60 * 1000
                            || hour >= 6 && hour < 18;
                    frontHalf = moonTime <= specs.dayStart + 22.5 * 60 * 60 * 1000
                            && moonTime >= specs.dayStart + 1.5 * 60 * 60 * 1000
                            && midday;
                }
            }
            if (frontHalf) {
                // day/night disc
                arc.drawArc(faceCanvas,
                        new RectF(specs.centerX - offset - radius,
                                specs.centerY - radius,
                                specs.centerX - offset + radius,
                                specs.centerY + radius),
                        specs.dayEnd - 3 * 60 * 60 * 1000L,
                        specs.dayEnd);
                arc.drawArc(faceCanvas,
                        new RectF(specs.centerX - offset - radius,
                                specs.centerY - radius,
                                specs.centerX - offset + radius,
                                specs.centerY + radius),
                        specs.dayStart,
                        specs.dayEnd - 21 * 60 * 60 * 1000L);
                arc.drawArc(faceCanvas,
                        new RectF(specs.centerX + offset - radius,
                                specs.centerY - radius,
                                specs.centerX + offset + radius,
                                specs.centerY + radius),
                        specs.dayEnd - 15 * 60 * 60 * 1000L,
                        specs.dayEnd - 9 * 60 * 60 * 1000L);
            } else {
                // night/day disc
                arc.drawArc(faceCanvas,
                        new RectF(specs.centerX + offset - radius,
                                specs.centerY - radius,
                                specs.centerX + offset + radius,
                                specs.centerY + radius),
                        specs.dayEnd - 15 * 60 * 60 * 1000L,
                        specs.dayEnd - 9 * 60 * 60 * 1000L);
                arc.drawArc(faceCanvas,
                        new RectF(specs.centerX - offset - radius,
                                specs.centerY - radius,
                                specs.centerX - offset + radius,
                                specs.centerY + radius),
                        specs.dayEnd - 3 * 60 * 60 * 1000L,
                        specs.dayEnd);
                arc.drawArc(faceCanvas,
                        new RectF(specs.centerX - offset - radius,
                                specs.centerY - radius,
                                specs.centerX - offset + radius,
                                specs.centerY + radius),
                        specs.dayStart,
                        specs.dayEnd - 21 * 60 * 60 * 1000L);
            }
        }
        // Ticks are drawn after the arcs so they sit above the rings, and the compass rose is
        // drawn last.
        drawTicks(faceCanvas);
        if (specs.isCompassMode())
            drawCompassCenter(faceCanvas);

        return faceImage;
    }

    @Override
    public void drawNumbers(Canvas gfx) {
        TextPaint textPaint = createTextPaint();
        textPaint.setTextSize(faceSize);
        // Each baseline is lowered by 0.35 faceSize below the polar point, so the glyphs sit
        // around that point instead of above it.
        float textTopAdjust = faceSize * 0.35f;

        if (specs.isCompassMode()) {
            for (int i = 0; i < 8; i++) {
                float a = i * 2 * (float) Math.PI / 8;
                float x = specs.getXFromPolar(a, numeralRadius);
                float y = specs.getYFromPolar(a, numeralRadius);
                gfx.save();
                // Odd compass labels sit on the diagonals and are turned about their own anchor:
                // indices 1 and 5 by +45°, 3 and 7 by −45°.
                if ((i % 2) == 1) {
                    gfx.rotate((i == 1 || i == 5) ? 45 : -45, x, y);
                }
                gfx.drawText(compassLabels[i], x, y + textTopAdjust, textPaint);
                gfx.restore();
            }
        } else {
            textPaint.setTextSize(faceSize);
            int dateLength = getDateText().length();

            for (int i = 1; i <= 12; i++) {
                // Numerals near the top give way to the date text along the upper arc: any date
                // hides 12, more than 10 characters also hide 11 and 1, and more than 26
                // characters also hide 10 and 2. Example: a 15-character date hides 12, 11 and 1.
                // The 6 is hidden when an offset is needed or in the afternoon.
                if ((dateLength > 26 && ((i == 10) || (i == 2)))
                        || (dateLength > 10 && ((i == 11) || (i == 1)))
                        || (dateLength > 0 && (i == 12))
                        || (i == 6 && (specs.isOffsetRequired() || specs.time.getHourOfDay() >= 12))) {
                    continue;
                }
                float a = i * 2 * (float) Math.PI / 12;
                float x = specs.getXFromPolar(a, numeralRadius);
                float y = specs.getYFromPolar(a, numeralRadius);
                gfx.drawText(String.valueOf(i), x, y + textTopAdjust, textPaint);
            }
            /*
            Draw AM or PM in the empty upper or lower section.
             */
            textPaint.setTextSize(faceSize * 0.9f);
            // Wide layouts use pure white for AM/PM; otherwise a light grey.
            boolean isWide = specs.height < specs.width;
            textPaint.setColor(isWide ? Color.WHITE : 0xffdddddd);
            if (specs.time.getHourOfDay() < 12) {
                String amString = resources.getString(R.string.am);
                // AM strings of up to three characters go straight across, just above the inner
                // edge of the inner ring's bottom.
                if (amString.length() <= 3) {
                    float y = specs.centerY + bottomRadius - ringWidth / 2f - faceSize * 0.2f;
                    gfx.drawText(amString, specs.centerX, y, textPaint);
                } else {
                    // Longer AM strings follow an arc one faceSize inside the inner ring. The arc
                    // starts at 180° and sweeps −180° through the bottom, so the text runs left to
                    // right along the lower half.
                    float r = bottomRadius - faceSize * 1;
                    RectF oval = new RectF(specs.centerX - r, specs.centerY - r, specs.centerX + r, specs.centerY + r);
                    Path path = new Path();
                    path.addArc(oval, 180, -180);
                    gfx.drawTextOnPath(amString, path, 0, 0, textPaint);
                }
            } else {
                String pmString = resources.getString(R.string.pm);
                if (pmString.length() <= 3) {
                    // Short PM strings go below the outer ring's stroke, with the baseline capped
                    // at the canvas height.
                    float top = Math.min(specs.height, specs.centerY + topRadius + ringWidth / 2f + faceSize * 0.8f);
                    gfx.drawText(pmString, specs.centerX, top, textPaint);
                } else {
                    // Longer PM strings follow a lower arc 1.6 faceSize outside the outer ring,
                    // with the radius capped at the canvas height.
                    float r = Math.min(specs.height, topRadius + faceSize * 1.6f);
                    RectF oval = new RectF(specs.centerX - r, specs.centerY - r, specs.centerX + r, specs.centerY + r);
                    Path path = new Path();
                    path.addArc(oval, 180, -180);
                    gfx.drawTextOnPath(pmString, path, 0, 0, textPaint);
                }
            }
        }
    }

    /**
     * Draw a thin white rim around the face.
     *
     * @param gfx    graphics context
     */
    @Override
    public void drawOverlay(Canvas gfx) {
        // The rim is centred half a density inside outerRadius, so its one-density stroke ends
        // exactly at the face edge.
        if (specs.showRim) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            gfx.drawCircle(specs.centerX, specs.centerY, specs.outerRadius - density / 2, paint);
        }
    }

    @Override
    protected Bitmap drawMoon(MoonPhase m, Paint paint) {
        // Forces a white tint on every moon drawn by this face, including those drawn inside
        // DaylightArc.
        paint.setColor(Color.WHITE);
        return super.drawMoon(m, paint);
    }

    public ClockGraphics.ExtraMetrics measureExtraText(CharSequence extraText) {
        ClockGraphics.ExtraMetrics size = new ClockGraphics.ExtraMetrics();
        // Date text is 1.4 faceSize on square faces and 1.3 faceSize on round ones. The icon is
        // 2.5 faceSize, shrinking to 2.0 when numerals or an offset take space.
        if (specs.square)
            size.textSize = faceSize * 1.4f;
        else
            size.textSize = faceSize * 1.3f;
        size.iconSize = faceSize * (specs.showNumbers || specs.isOffsetRequired() ? 2.0f : 2.5f);
        return size;
    }

    /**
     * Draw a sun icon at a given location.
     *
     * @param gfx canvas on which to draw
     * @param sunCoords Coordinates for drawing a sun icon
     */
    private void drawSunIcon(Canvas gfx, ClockSpecs.FaceCoords sunCoords) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // In compass mode the marker's own altitude decides the dimming; in clock mode the sun
        // transit's altitude does.
        float sunAngle = (float) (specs.isCompassMode() ? sunCoords.getAltitude() : specs.getSunTransit().getAltitude());
        // Uses the same altitude threshold as the sunrise and sunset coordinates in DaylightArc;
        // below it the icon is drawn at alpha 192.
        if (sunAngle < -0.0145444099)
            paint.setAlpha(192);    // Darken sun if below horizon
        drawSunBitmap(gfx, new PointF(sunCoords.getScreenX(), sunCoords.getScreenY()), paint);
    }

    private void drawSunBitmap(Canvas gfx, PointF sunCoords, Paint paint) {
        // The image is decoded once and decoded again only when BitmapUtils.isUsable rejects the
        // cached one.
        if (!BitmapUtils.isUsable(sunBitmap)) {
            sunBitmap = BitmapFactory.decodeResource(resources,
                    R.drawable.noon_sun_ouroboros,
                    new FileOperations.BitmapOptions());
        }
        float radius = sunBitmap.getWidth() / 2f;
        // The scale maps the image's half-width onto 1.15 moonSize. Drawing at the point minus
        // that half-width, with the scale centred on the point, keeps the icon centred there.
        float scale = moonSize * 1.15f / radius;
        gfx.save();
        gfx.scale(scale, scale, sunCoords.x, sunCoords.y);
        gfx.drawBitmap(sunBitmap,
                sunCoords.x - radius,
                sunCoords.y - radius,
                paint);
        gfx.restore();
    }

    /**
     * Draw the sun or moon marker at its current azimuth.
     *
     * @param gfx          canvas on which to draw
     * @param body         the body to be marked, 0 for sun, otherwise moon
     */
    @Override
    public void drawHand(Canvas gfx, int body) {
        // Needs both the time and a location to compute a position, so it logs a warning and draws
        // nothing when either is missing.
        if (specs.time == null) {
            Log.w("OuroborosGraphics", "drawMarker called with null specs.dateTime");
            return;
        }
        if (specs.getLocation() == null) {
            Log.w("OuroborosGraphics", "drawMarker called with null location (specs.here)");
            return;
        }
        if (logConfig.enabled) Log.d("OuroborosGraphics", "drawMarker " + (body == 0 ? "sun" : "moon"));
        // Acquiring and at once releasing loadingLock makes this call wait until the current
        // holder lets go; nothing runs while the lock is held. An interrupt restores the thread's
        // flag, and drawing continues.
        try {
            specs.loadingLock.acquire();
            specs.loadingLock.release();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();     // Set interrupted flag.
        }

        // Body 0 selects the sun; any other value selects the moon. Both positions are taken at
        // the clock's time and location.
        OrbitalPosition o = (body == 0) ?
                new SunPosition(specs.getTimeMillis(), specs.getLocation()) :
                new MoonPosition(specs.getTimeMillis(), specs.getLocation());
        float altitude = (float) o.getAltitude();
        // Compass mode subtracts getMagneticDeclination() from the azimuth.
        float azimuthDegrees = (float) Math.toDegrees(o.getAzimuth());
        if (specs.isCompassMode()) {
            azimuthDegrees -= specs.getMagneticDeclination();
        }

        if (body == 0) {
            // Both markers sit on the outer ring at the body's azimuth; the sun also carries its
            // altitude so drawSunIcon can dim it.
            ClockSpecs.FaceCoords sunCoords = specs.new ArcCoords(azimuthDegrees, topRadius);
            sunCoords.setAltitude(altitude);
            drawSunIcon(gfx, sunCoords);
        } else {
            // Compass mode shows the phase at the displayed moment; clock mode shows the phase at
            // the moon's transit.
            MoonPhase m = specs.isCompassMode() ?
                    new MoonPhase(o.getTimeMillis()) :
                    new MoonPhase(specs.getMoonTransit().getTimeMillis());
            ClockSpecs.ArcCoords coords = specs.new ArcCoords(azimuthDegrees, topRadius);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // SRC mode with alpha 200 replaces the pixels under the moon bitmap instead of
            // blending with them.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setAlpha(200);
            drawBitmapAtCoords(gfx, drawMoon(m, paint), coords, paint);
        }
    }

    @Override
    public void drawSecondHand(Canvas gfx, float seconds) {
        // Compass mode shows no minute hand.
        if (specs.isCompassMode())
            return;

        if (logConfig.enabled) Log.v("OuroborosGraphics", "drawMinuteHand: " + tickPath.isEmpty());
        // tickPath is emptied by drawHourHand when it must be rebuilt; loadHands rebuilds it here
        // before use.
        if (tickPath.isEmpty())
            loadHands(secondHandLength);

        float shadowWidth = specs.outerRadius / 30f;
        gfx.save();
        // The path is built around (0,0), so it turns about the canvas's current origin by the
        // given number of degrees.
        gfx.rotate(seconds);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // When isLowPowerEight, the hand is a plain fill in minuteHandColor, plus a black hairline
        // edge in low power mode (stroke width 0 draws a one-pixel hairline).
        if (specs.isLowPowerEight()) {
            paint.setColor(minuteHandColor);
            paint.setStyle(Paint.Style.FILL);
            gfx.drawPath(tickPath, paint);
            if (specs.lowPowerMode) {
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0);
                gfx.drawPath(tickPath, paint);
            }
        } else {
            // The shadow is omitted in low power mode.
            if (!specs.lowPowerMode)
                paint.setShadowLayer(shadowWidth, 0, 0, 0x80000000);
            // In bi-colour low power mode the hand is a dark fill outlined with a one-density
            // stroke in the hand colour.
            if (specs.biColor && specs.lowPowerMode) {
                paint.setColor(0xff222222);
                paint.setStyle(Paint.Style.FILL);
                gfx.drawPath(tickPath, paint);
                paint.setColor(minuteHandColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                gfx.drawPath(tickPath, paint);
            } else {
                paint.setColor(minuteHandColor);
                paint.setStyle(Paint.Style.FILL);
                gfx.drawPath(tickPath, paint);
                if (specs.lowPowerMode) {
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0);
                    gfx.drawPath(tickPath, paint);
                }
            }
        }
        gfx.restore();
    }

    @Override
    public void loadHands(float seconds) {
        if (logConfig.enabled) Log.d("OuroborosGraphics", "loadHands");

        // Example: topRadius 160, ringWidth 40, bottomRadius 114 at 06:00, where timeRadius
        // returns bottomRadius, gives faceRadius = min(140, 114 − 12) = 102 and handWidth =
        // max(6.12, 2) = 6.12.
        faceRadius = Math.min(topRadius  - ringWidth / 2, Math.max(bottomRadius, timeRadius()) - ringWidth * 0.3f);
        handWidth = Math.max(faceRadius * 0.06f, 2f);

        float markerWidth = handWidth;
        tailWidth = handWidth * 0.55f;
        // For example, with faceRadius 80 and handWidth 4.8, tailWidth is 2.64, and the minute
        // hand is min(130.56, outerFaceRadius − 4·margin).
        minuteHandLength = Math.min((faceRadius + markerWidth) * 1.5f - tailWidth , outerFaceRadius - margin * 4);

        if (specs.isOffsetRequired()) {
            // Minute-hand angle in degrees taken from the system clock: minute 25 gives 150.
            long m = System.currentTimeMillis() / 60000 % 60 * 6;
            if (m > specs.arcStart && m < specs.arcEnd) {
                // Inside the arcStart–arcEnd range the hand is cut so its tip stays 2 margins
                // above the offset line. Example: at 180° the cosine is 1, and the length is at
                // most offset − 2·margin.
                minuteHandLength = (float) Math.min(minuteHandLength, (specs.offset - margin * 2) / Math.cos(Math.toRadians(180 - m)));
            }
        }

        // The hour hand is a bar of half-width handWidth from the pivot to faceRadius, with a
        // round tip and a round cap at the pivot. It is rebuilt only after being emptied, so size
        // changes wait for the next reset.
        if (facePath.isEmpty()) {
            facePath.moveTo(handWidth, 0);
            facePath.lineTo(handWidth, faceRadius);
            facePath.arcTo(new RectF(-handWidth, faceRadius - handWidth, handWidth, faceRadius + handWidth), 0, 180);
            facePath.lineTo(-handWidth, 0);
            facePath.arcTo(new RectF(-handWidth, -handWidth, handWidth, handWidth), 180, 180);
            facePath.close();
        }

        // The minute-hand path starts implicitly at the origin and has the same shape with
        // tailWidth and minuteHandLength. It is built only when showMinuteHand is set.
        if (specs.showMinuteHand && tickPath.isEmpty()) {
            tickPath.lineTo(tailWidth, 0);
            tickPath.lineTo(tailWidth, minuteHandLength);
            tickPath.arcTo(new RectF(-tailWidth, minuteHandLength - tailWidth, tailWidth, minuteHandLength + tailWidth), 0, 180);
            tickPath.lineTo(-tailWidth, 0);
            tickPath.arcTo(new RectF(-tailWidth, -tailWidth, tailWidth, tailWidth), 180, 180);
            tickPath.close();
        }
    }

    /**
     * Find the hour hand radius at the current time; it moves between the inner and outer ring
     * during the hours between the fixed stretches.
     * @return the hour hand radius for the specs.time field
     */
    private float timeRadius() {
        // Without a time, the hand is placed midway between the rings.
        if (specs.time == null) {
            Log.w("OuroborosGraphics", "drawHands found null specs.dateTime");
            return  (bottomRadius + topRadius) / 2f;
        }

        int hour = specs.time.getHourOfDay();
        // Before 03:00 the radius moves from midway toward the inner ring. With a midnight
        // dayStart, r1 runs from 0.5 at 00:00 to 1 at 03:00, ending on bottomRadius.
        if (hour < 3) {
            float r1 = 0.5f + (float) (specs.time.getMillis() - specs.dayStart) / (6 * 60 * 60 * 1000);
            return topRadius - r1 * (topRadius - bottomRadius);
        } else if (hour < 9) {
            return bottomRadius;
        } else if (hour < 15) {
            // Between 09:00 and 15:00 the hand moves outward linearly; at 12:00, r1 = 0.5 places
            // it midway.
            float r1 = (specs.time.getMillis() - (specs.dayStart + 9 * 60 * 60 * 1000f)) / (6 * 60 * 60 * 1000f);
            return bottomRadius + r1 * (topRadius - bottomRadius);
        } else if (hour < 21) {
            return topRadius;
        } else {
            // From 21:00 it moves inward again; with dayEnd at the next midnight, r1 is 0 at 21:00
            // and 0.5 at 24:00, which meets the 00:00 value above.
            float r1 = (specs.time.getMillis() - (specs.dayEnd - 3 * 60 * 60 * 1000f)) / (6 * 60 * 60 * 1000f);
            return topRadius - r1 * (topRadius - bottomRadius);
        }
    }

    /**
     * Draw the hour hand.
     * @param gfx     graphics context
     * @param degrees the rotation angle, in degrees
     */
    @Override
    public void drawHourHand(Canvas gfx, float degrees) {
        // Compass mode shows no hour hand.
        if (specs.isCompassMode())
            return;

        if (logConfig.enabled)Log.v("OuroborosGraphics", "drawHourHand: " + facePath.isEmpty());
        // facePath is emptied below at rebuild minutes; loadHands rebuilds it here before use.
        if (facePath.isEmpty())
            loadHands(secondHandLength);

        // The hour-hand shadow is narrower than the minute hand's, at outerRadius / 40 instead of
        // / 30.
        float shadowWidth = specs.outerRadius / 40f;
        gfx.save();
        gfx.rotate(degrees);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (specs.isLowPowerEight()) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            gfx.drawPath(facePath, paint);
            if (specs.lowPowerMode) {
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0);
                gfx.drawPath(facePath, paint);
            }
        } else {
            if (!specs.lowPowerMode)
                paint.setShadowLayer(shadowWidth, 0, 0, 0x80000000);
            if (specs.biColor && specs.lowPowerMode) {
                paint.setColor(0xff222222);
                paint.setStyle(Paint.Style.FILL);
                gfx.drawPath(facePath, paint);
                paint.setColor(hourHandColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                gfx.drawPath(facePath, paint);
            } else {
                paint.setColor(hourHandColor);
                paint.setStyle(Paint.Style.FILL);
                gfx.drawPath(facePath, paint);
                if (specs.lowPowerMode) {
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0);
                    gfx.drawPath(facePath, paint);
                }
            }
        }
        gfx.restore();

        // Rebuild the hands at the top of the minute when their shapes may have changed
        long ms = System.currentTimeMillis();
        // The check runs only when a draw happens during second zero of a minute, judged by the
        // system clock. Emptied paths are rebuilt by loadHands on the next draw of each hand.
        if ((ms / 1000) % 60 == 0) {
            long minute = (ms / 60000) % 60;
            // Every tenth minute both paths are rebuilt, so faceRadius follows the hour hand's
            // current ring radius. At other minutes only the minute hand is rebuilt, when its
            // angle lies inside arcStart–arcEnd. Example: minute 25 is 150°.
            if (minute % 10 == 0) {
                facePath.reset();
                tickPath.reset();
            } else {
                double angle = minute * 6;
                if (angle > specs.arcStart && angle < specs.arcEnd) {
                    tickPath.reset();
                }
            }
        }
    }

    @Override
    public void drawRim(Canvas gfx) {
        // Without face content neither the date nor the extra bitmap is drawn.
        if (! hasFaceContent()) {
            return;
        }

        CharSequence extraText = getDateText();
        ClockGraphics.ExtraMetrics textSize = measureExtraText(extraText);

        if (!TextUtils.isEmpty(extraText)) {
            if (logConfig.enabled) Log.d("OuroborosGraphics", "drawExtraData: " + getDateText());
            TextPaint textPaint = createTextPaint();
            textPaint.setColor(0xffffa500);
            textPaint.setTextSize(textSize.textSize);
            // On square faces the date goes straight across near the top edge.
            if (specs.square) {
                gfx.drawText(extraText.toString(),
                        specs.centerX,
                        margin + faceSize * 1.3f,
                        textPaint);
            } else {
                // The date arc lies half a faceSize inside the numerals when they are shown;
                // otherwise it lies half a faceSize outside the outer ring.
                float r = specs.showNumbers ? numeralRadius - faceSize * .5f : topRadius + faceSize * 0.5f;
                RectF oval = new RectF(specs.centerX - r, specs.centerY - r, specs.centerX + r, specs.centerY + r);
                Path path = new Path();
                // The arc starts at 180° and sweeps +180° through the top, so the text reads left
                // to right across the upper half.
                path.addArc(oval, 180, 180);
                gfx.drawTextOnPath(extraText.toString(), path, 0, 0, textPaint);
            }
        }
        if (specs.bitmap != null) {
            Rect src = new Rect(0, 0, specs.bitmap.getWidth(), specs.bitmap.getHeight());
            // The icon is centred horizontally, with its top on the inner edge of the inner ring's
            // upper stroke. Its rectangle is kept in extraDataBounds.
            float top = specs.centerY - (bottomRadius - ringWidth / 2);
            extraDataBounds = new RectF(
                    specs.centerX - textSize.iconSize / 2, top,
                    specs.centerX + textSize.iconSize / 2, top + textSize.iconSize);
            gfx.drawBitmap(specs.bitmap, src, extraDataBounds, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }

    /**
     * Created once for each face render. It computes the sun and moon event coordinates once on
     * bottomRadius, then draws each requested arc as a star-textured ring tinted by a sweep
     * gradient of sky colour, followed by the noon arc and the markers.
     */
    private class DaylightArc {
        /**
         * Repeating star texture used as the base of every ring before the sky colour is laid on.
         */
        final BitmapShader starsShader;
        private final int skyColor;
        private final ClockSpecs.FaceCoords moonCoords;
        private final ClockSpecs.FaceCoords sunCoords;
        private final ClockSpecs specs;
        private final ClockSpecs.FaceCoords midnightCoords;
        private final ClockSpecs.FaceCoords sunriseCoords;
        private final ClockSpecs.FaceCoords dawnCoords;
        private final ClockSpecs.FaceCoords sunsetCoords;
        private final ClockSpecs.FaceCoords duskCoords;
        private Bitmap horizonIcon;

        private DaylightArc() {
            // The star image is decoded each time a DaylightArc is created.
            starsShader = new BitmapShader(
                    BitmapFactory.decodeResource(appContext.getResources(), R.drawable.stars),
                    Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
            // Works on a clone with square cleared, so the outer specs keep their own square
            // setting.
            this.specs = (ClockSpecs) OuroborosGraphics.this.specs.clone();
            specs.square = false;
            if (specs.isLowPowerEight())
                skyColor = resources.getColor(R.color.day_sky_lowbit);
            else
                skyColor = resources.getColor(R.color.day_sky_classic);

            specs.initMoon(bottomRadius);
            moonCoords = specs.new FaceCoords(specs.getMoonTransit().getTimeMillis(), bottomRadius);
            sunCoords = specs.new FaceCoords(specs.getSunTransit().getTimeMillis(), bottomRadius);
            // Point where the sun is searched at altitude −π/2 near the midpoint of dayStart and
            // dayEnd; drawArc uses its altitude to test whether the night sky stays lit.
            midnightCoords = specs.new FaceCoords(SunPosition.class,
                    -Math.PI / 2,
                    OuroborosGraphics.this.specs.dayStart
                            + (OuroborosGraphics.this.specs.dayEnd - OuroborosGraphics.this.specs.dayStart) / 2,
                    bottomRadius, 0);
            // Dawn, sunrise, sunset and dusk are all searched from the sun transit time; sunrise
            // and sunset use the same altitude threshold as colorForAngle's full-sky limit.
            long riseOrSetTime = sunCoords.getTime();
            sunriseCoords = specs.new FaceCoords(SunPosition.class,
                    -0.0145444099,
                    riseOrSetTime,
                    bottomRadius, 2);
            sunsetCoords = specs.new FaceCoords(SunPosition.class,
                    -0.0145444099,
                    riseOrSetTime,
                    bottomRadius, 3);
            dawnCoords = specs.new FaceCoords(SunPosition.class,
                    specs.dawnDuskAlt,
                    riseOrSetTime,
                    bottomRadius, 2);
            duskCoords = specs.new FaceCoords(SunPosition.class,
                    specs.dawnDuskAlt,
                    riseOrSetTime,
                    bottomRadius, 3);
        }

        /**
         * Turns a marker's angle into a 0–1 gradient position. Example: a dial angle of 270° gives
         * 0.75; when southern, 450° normalises to 90° and gives 0.25.
         */
        private float angleFraction(ClockSpecs.FaceCoords coords) {
            float angle = specs.isCompassMode() ? coords.getClockAngle() : coords.getDialAngle();
            if (southern)
                angle += 180;
            angle = (float) Utility.normalizeDegreesPositive(angle) / 360;
            return angle;
        }

        /**
         * Takes a sun altitude in radians and returns the sky colour for it.
         */
        private int colorForAngle(double angle) {
            // At or below dawnDuskAlt the sky is transparent, so only stars show.
            if (angle <= specs.dawnDuskAlt) {
                return Color.TRANSPARENT;
            }
            else if (angle >= -0.0145444099) {
                return skyColor;
            } else {
                // Between the two limits the alpha fraction runs linearly from 0 at dawnDuskAlt to
                // 1 at the sunrise threshold. Example: if dawnDuskAlt were −0.1, an altitude of
                // −0.057 gives about 0.5.
                return Utility.withAlpha(skyColor,
                        (specs.dawnDuskAlt - angle) / (specs.dawnDuskAlt - -0.0145444099));
            }
        }

        /**
         * Draw the sky arc between two times, shaded by the sun's altitude, with its markers.
         * @param gfx Graphics object
         * @param disc Bounding circle for drawing the arc
         * @param startMillis The start time in milliseconds
         * @param endMillis The end time in milliseconds
         */
        private void drawArc(Canvas gfx, RectF disc, long startMillis, long endMillis) {
            // Drawing goes to an offscreen layer unless the dark-ambient low-power branch keeps it
            // on gfx.
            Canvas layer = gfx;
            if (logConfig.enabled) Log.d("OuroborosGraphics", "arc.draw() called with: disc = [" + disc + "]");

            Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setStyle(Paint.Style.STROKE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

            float radius  = disc.width() / 2;
            // Clock arcs span the dial angles of the two times; compass mode always draws the full
            // circle from 0°.
            float start = specs.isCompassMode() ?
                    0 :
                    specs.new FaceCoords(startMillis, radius).getDialAngle();
            float sweep = specs.isCompassMode() ?
                    360 :
                    specs.new FaceCoords(endMillis, radius).getDialAngle() - start;

            Bitmap bitmap = null;
            // In dark-ambient low power mode the ring is a thin line straight on gfx, without
            // stars or a bitmap.
            if (OuroborosGraphics.this.specs.lowPowerMode && OuroborosGraphics.this.specs.darkAmbient) {
                arcPaint.setStrokeWidth(density * 1.5f);
            } else {
                // The offscreen layer matches the target canvas, and the star ring is drawn on it
                // first.
                bitmap = Bitmap.createBitmap(gfx.getWidth(), gfx.getHeight(), Bitmap.Config.ARGB_8888);
                layer = new Canvas(bitmap);
                arcPaint.setStrokeWidth(ringWidth);
                arcPaint.setShader(starsShader);
                layer.drawArc(disc, start, sweep, false, arcPaint);
            }

            List<Integer> colorList = new ArrayList<>();

            List<Float> positionList = new ArrayList<>();

            // The first gradient stop is the arc's start, coloured by the sun's altitude at
            // startMillis.
            OrbitalPosition startPos = new SunPosition(startMillis, specs.getLocation());
            float pos = specs.isCompassMode() ?
                    0 :
                    (float) Utility.normalizeDegreesPositive(start) / 360f;
            positionList.add(pos);
            colorList.add(colorForAngle(startPos.getAltitude()));

            // Only events strictly inside the arc's time range become gradient stops.
            List<ClockSpecs.FaceCoords> sortList = new ArrayList<>();
            if (dawnCoords.getTime() > startMillis && dawnCoords.getTime() < endMillis) {
                sortList.add(dawnCoords);
            }
            if (sunriseCoords.getTime() > startMillis && sunriseCoords.getTime() < endMillis) {
                sortList.add(sunriseCoords);
            }
            if (sunsetCoords.getTime() > startMillis && sunsetCoords.getTime() < endMillis) {
                sortList.add(sunsetCoords);
            }
            if (duskCoords.getTime() > startMillis && duskCoords.getTime() < endMillis) {
                sortList.add(duskCoords);
            }
            // A midnight stop is added only when the midnight sun is above dawnDuskAlt. Otherwise
            // a transit stop is added only when the sun at transit stays below the sunrise
            // threshold, so both kinds of sky are represented.
            if (midnightCoords.getAltitude() > specs.dawnDuskAlt
                    && midnightCoords.getTime() > startMillis
                    && midnightCoords.getTime() < endMillis) {
                sortList.add(midnightCoords);
            } else if (sunCoords.getAltitude() < -0.0145444099
                    && sunCoords.getTime() > startMillis
                    && sunCoords.getTime() < endMillis) {
                sortList.add(sunCoords);
            }

            // Stops must be in order for the gradient, so events are sorted in the natural order
            // of FaceCoords.
            Collections.sort(sortList);

            for (ClockSpecs.FaceCoords coords : sortList) {
                pos = southern ? 1f - angleFraction(coords) : angleFraction(coords);
                positionList.add(pos);
                colorList.add(colorForAngle(coords.getAltitude()));
            }
            OrbitalPosition endPos = new SunPosition(endMillis, specs.getLocation());
            pos = specs.isCompassMode() ?
                    1 :
                    (float) (Utility.normalizeDegreesPositive(start + sweep) / 360);
            // If the end position wraps past 0, 1 is added so positions keep increasing. Example:
            // start 300° gives 0.833, end 60° gives 0.167, which becomes 1.167.
            if (pos < positionList.get(0)) {
                pos += 1;
            }
            positionList.add(pos);
            colorList.add(colorForAngle(endPos.getAltitude()));

            int[] colors;
            // The gradient is skipped only when there are just the two end stops and the first is
            // transparent; then only the stars remain.
            boolean anyColor = colorList.size() > 2 || colorList.get(0) != Color.TRANSPARENT;
            if (! anyColor) {
                colors = null;
            } else {
                colors = new int[colorList.size()];
                for (int i = 0; i < colorList.size(); i++) {
                    colors[i] = colorList.get(i);
                }

                {
                    float[] positions = new float[positionList.size()];
                    for (int i = 0; i < positionList.size(); i++) {
                        positions[i] = positionList.get(i);
                    }

                    // The gradient is centred on this disc, not on the face, so the side discs
                    // colour correctly.
                    arcPaint.setShader(new SweepGradient(disc.centerX(), disc.centerY(), colors, positions));
                    layer.save();
                    // Compass mode turns the layer −90°, or +90° when southern, about the canvas
                    // centre before drawing the full ring.
                    if (specs.isCompassMode())
                        layer.rotate(southern ? 90 : -90, gfx.getWidth() / 2f, gfx.getHeight() / 2f);
                    layer.drawArc(disc, start, sweep, false, arcPaint);
                    layer.restore();
                }
            }

            // The low-power dark-ambient branch ends here, without end lines, icons, noon arc or
            // markers.
            if (OuroborosGraphics.this.specs.lowPowerMode && OuroborosGraphics.this.specs.darkAmbient) {
                return;
            }

            // The end lines are one-pixel radial strokes across the ring width, drawn only in a
            // fully opaque end colour.
            if (anyColor) {
                // Lines to smooth the ends of each arc, avoids long stairsteps on curve.
                arcPaint.setShader(null);
                arcPaint.setStrokeWidth(1f);
                // An arc whose start rounds to 0° begins at the right edge and ends at the left;
                // otherwise it begins at the left and ends at the right.
                if (Math.round(start % 360f) == 0) {
                    if (Color.alpha(colors[0]) == 255) {
                        arcPaint.setColor(colors[0]);
                        layer.drawLine(disc.right - ringWidth / 2, disc.centerY(), disc.right + ringWidth / 2, disc.centerY(), arcPaint);
                    }
                    if (Color.alpha(colors[colors.length - 1]) == 255) {
                        arcPaint.setColor(colors[colors.length - 1]);
                        layer.drawLine(disc.left - ringWidth / 2, disc.centerY(), disc.left + ringWidth / 2, disc.centerY(), arcPaint);
                    }
                } else {
                    if (Color.alpha(colors[0]) == 255) {
                        arcPaint.setColor(colors[0]);
                        layer.drawLine(disc.left - ringWidth / 2, disc.centerY(), disc.left + ringWidth / 2, disc.centerY(), arcPaint);
                    }
                    if (Color.alpha(colors[colors.length - 1]) == 255) {
                        arcPaint.setColor(colors[colors.length - 1]);
                        layer.drawLine(disc.right - ringWidth / 2, disc.centerY(), disc.right + ringWidth / 2, disc.centerY(), arcPaint);
                    }
                }
            }

            // Sunrise and sunset icons are shown unless low power mode is on; the image is decoded
            // once and reused while usable.
            if (specs.showSunRiseSet && ! specs.lowPowerMode) {
                if (!BitmapUtils.isUsable(horizonIcon)) {
                    horizonIcon = BitmapFactory.decodeResource(resources,
                            R.drawable.sun_rise_set_ouroboros,
                            new FileOperations.BitmapOptions());
                }
                float radius2 = horizonIcon.getWidth() / 2f;
                float scale = moonSize * 1.15f / radius2;

                // Sunset sits on the ring's outer edge. Sunrise sits on the inner edge in clock
                // mode and on the outer edge in compass mode.
                if (specs.isCompassMode())
                    sunriseCoords.setOffset(radius + ringWidth / 2);
                else
                    sunriseCoords.setOffset(radius - ringWidth / 2);
                sunsetCoords.setOffset(radius + ringWidth / 2);
                for (ClockSpecs.FaceCoords coords : new ClockSpecs.FaceCoords[]{sunriseCoords, sunsetCoords}) {
                    // Events up to 450000 ms, that is 7.5 minutes, outside the range still get an
                    // icon, so icons at an arc's end are not lost.
                    if (coords.getTime() > startMillis - 450000 && coords.getTime() < endMillis + 450000) {
                        // Shifts the face-centred coordinates horizontally by the disc's offset
                        // from the face centre, so icons on side discs land on that disc.
                        PointF location = new PointF(
                                coords.getScreenX() - (specs.centerX - disc.centerX()),
                                coords.getScreenY());
                        layer.save();
                        layer.scale(scale, scale, location.x, location.y);
                        // Each icon is turned by minus its dial angle. The paint's SRC_ATOP mode
                        // shows the icon only over pixels the ring already painted.
                        layer.rotate(-coords.getDialAngle(), location.x, location.y);
                        layer.drawBitmap(horizonIcon,
                                location.x - radius2,
                                location.y - radius2,
                                paint);
                        layer.restore();
                    }
                }
            }

            // First composite: the ring, gradient and icons go onto gfx, and the layer is then
            // cleared for the noon arc and markers.
            gfx.drawBitmap(bitmap, 0, 0, null);
            layer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

            // Noon-arc limits from the primary and secondary coordinates, in clock mode moved into
            // this arc's time range.
            long s = specs.primaryCoords.getTime(),
                    e = specs.secondaryCoords.getTime();
            float startAngle, endAngle;
            if (specs.isCompassMode()) {
                startAngle = specs.primaryCoords.getDialAngle();
                endAngle = specs.secondaryCoords.getDialAngle();
            } else {
                // When the span crosses midnight (s after e), e is moved a day later if it falls
                // before startMillis; otherwise s is moved a day earlier. Example: s 23:00 and e
                // 01:00 with startMillis 21:00 move e to 01:00 the next day.
                if (s > e) {
                    if (e < startMillis) {
                        e += (long) 24 * 60 * 60 * 1000;
                    } else {
                        s -= (long) 24 * 60 * 60 * 1000;
                    }
                }
                // Clamped so the noon arc never leaves this ring's stretch.
                s = Math.max(s, startMillis);
                e = Math.min(e, endMillis);
                startAngle = specs.new FaceCoords(s, radius).getDialAngle();
                endAngle = specs.new FaceCoords(e, radius).getDialAngle();
            }

            arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setColor(0xd0d0d0d0);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(arcStrokeWidth);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            // SRC mode replaces layer pixels, so the translucent grey arc is not blended with
            // anything drawn earlier.
            arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            if (specs.showSolarNoon && s <= endMillis && e >= startMillis) {
                float arcSweep = endAngle - startAngle;
                // In compass mode, when the latitude is below the moon transit's declination in
                // degrees, the arc is drawn from endAngle with the complementary sweep 360 −
                // arcSweep.
                if (specs.isCompassMode() && specs.getLocation().getLatitude() < Math.toDegrees(specs.getMoonTransit().declination)) {
                    layer.drawArc(disc, endAngle, 360 - arcSweep, false, arcPaint);
                } else {
                    layer.drawArc(disc, startAngle, arcSweep, false, arcPaint);
                }
            }
            // Like the icons, the moon gets a 7.5-minute margin on each side of the range, and it
            // is skipped in low power mode.
            if (! specs.lowPowerMode && moonCoords.getTime() > startMillis - 450000 && moonCoords.getTime() < endMillis + 450000) {
                moonCoords.setOffset(radius);

                PointF moonLocation = new PointF(
                        moonCoords.getScreenX() - (specs.centerX - disc.centerX()),
                        moonCoords.getScreenY());
                // A transparent disc drawn in SRC mode clears the noon arc under the moon plus one
                // stroke width around it.
                arcPaint.setColor(Color.TRANSPARENT);
                arcPaint.setStyle(Paint.Style.FILL);
                layer.drawCircle(moonLocation.x,
                        moonLocation.y,
                        moonSize + arcStrokeWidth,
                        arcPaint);

                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                Bitmap moonBitmap = drawMoon(new MoonPhase(moonCoords.getTime()), paint);
                // Alpha is set after drawMoon because drawMoon sets the paint's colour to white,
                // which would reset its alpha to opaque.
                paint.setAlpha(200);
                drawBitmapAtPoint(layer, moonBitmap, moonLocation, paint);
            }
            // The sun-transit marker depends on showMoonPath, and it is placed the same way as the
            // moon.
            if (!specs.lowPowerMode && specs.showMoonPath && sunCoords.getTime() > startMillis - 450000 && sunCoords.getTime() < endMillis + 450000) {
                sunCoords.setOffset(radius);
                PointF sunLocation = new PointF(
                        sunCoords.getScreenX() - (specs.centerX - disc.centerX()),
                        sunCoords.getScreenY());
                drawSunBitmap(layer, sunLocation, new Paint(Paint.FILTER_BITMAP_FLAG));
            }

            // Second composite: the noon arc and markers go over what the first composite left on
            // gfx.
            gfx.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
