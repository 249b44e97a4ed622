package com.garvatec.android.clock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;

import com.garvatec.android.resources.ColorIds;
import com.garvatec.android.resources.DimenIds;
import com.garvatec.android.resources.StringIds;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.FileOperations;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.graphics.ShadowGraphics;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;

/**
 * This abstract base class builds a clock face and calculates the angle to its hour and second hands. Extensions
 * build their own faces from Paths and draw their hands. This class handles the Bitmap-based clock face, which is
 * cached in a file. Resources and color values are cached for efficiency. Paths are built lazily.
 */
public abstract class BaseClockGraphics
{
  private static final BaseApp.LogState debugFlags = BaseApp.logState;
  /**
   * When false, drawFace never loads a cached face. It returns null on the UI thread and renders a
   * new face on any other thread.
   */
  public static final boolean useFileCache = true;

  //  Cached values:
  protected int hourHandColor;
  public float offset = 0;
  public Path facePath = new Path(), tickPath = new Path();
  public final FileOperations fileOps;
  public CharSequence faceFileName;
  protected ClockSpecs specs;
  public float rotation = 0;
  public float scale;
  public int faceColor, handsOrder;

  /**
   * Only the application context is kept, and the strings, colors and second-hand paint are read
   * from its resources once, here.
   */
  BaseClockGraphics(Context context, ClockSpecs clockSpecs)
  {
    appContext = context.getApplicationContext();
    resources = appContext.getResources();
    fileOps = new FileOperations(appContext, null);
    specs = clockSpecs;
    // These are eight abbreviations in clockwise order from north, one per 45 degrees, so index 2
    // is east and index 4 is south.
    compassLabels = new String[] { resources.getString(StringIds.north_abbrev),
                                   resources.getString(StringIds.northeast_abbrev),
                                   resources.getString(StringIds.east_abbrev),
                                   resources.getString(StringIds.southeast_abbrev),
                                   resources.getString(StringIds.south_abbrev),
                                   resources.getString(StringIds.southwest_abbrev),
                                   resources.getString(StringIds.west_abbrev),
                                   resources.getString(StringIds.northwest_abbrev), };
    hourHandColor = resources.getColor(ColorIds.hour_hand);
    minuteHandColor = resources.getColor(ColorIds.minute_hand);
    // This takes the smaller of 7/8 of the outer radius and height minus centerY. For example,
    // outerRadius 100, height 300 and centerY 150 give min(87.5, 150) = 87.5.
    secondHandLength = Math.min(specs.outerRadius * 0.875f, specs.height - specs.centerY);
    secondHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    secondHandPaint.setColor(resources.getColor(ColorIds.second_hand));
    secondHandPaint.setStrokeWidth(resources.getDimension(DimenIds.second_hand_stroke));
    secondHandPaint.setStrokeCap(Paint.Cap.ROUND);
    secondHandPaint.setFilterBitmap(true);
    faceColor = specs.width;
  }

  protected String formatTime(Context context, DateTime dateTime)
  {
    return DateUtils.formatDateTime(context, dateTime, 524314);
  }

  protected String getDateText()
  {
    // This never returns null. showDate takes precedence over the label, and a missing label
    // yields an empty string.
    return specs.showDate ? formatTime(appContext, specs.time) : (specs.label == null ? "" : specs.label.toString());
  }

  /**
   * Get the center point for this clock. Extensions may choose to override this.
   *
   * @return The center point of this clock
   */
  public Point getCenter()
  {
    // The default is the origin (0, 0). Subclasses that place the clock elsewhere must override
    // this.
    return new Point();
  }

  public int getBackgroundColor()
  {
    return Color.BLACK;
  }

  /**
   * Determine whether the face has anything to draw
   *
   * @return Whether there is anything to draw on the face
   */
  public boolean hasFaceContent()
  {
    // && binds tighter than ||, so a usable bitmap alone is enough. Without one, the face must be
    // large and show a date or a non-empty label.
    return BitmapUtils.isUsable(specs.bitmap) || isLargeFace() && (specs.showDate || !TextUtils.isEmpty(specs.label));
  }

  /**
   * Determine whether the clock is large
   *
   * @return Whether the clock is large
   */
  public boolean isLargeFace()
  {
    // faceSize defaults to 0, so a face counts as small until a subclass assigns it.
    return faceSize >= 8;
  }

  public float getSecondHandAngle(DateTime dateTime)
  {
    return toHandAngle(dateTime.getMinuteOfHour());
  }

  public float getHourHandAngle(DateTime dateTime, int hourCycle)
  {
    return computeHourHandAngle(dateTime.getHourOfDay(), dateTime.getMinuteOfHour(), hourCycle);
  }

  /**
   * Spreads 360 degrees over hourCycle hours, then shifts by -180 unless noonOrientation is set on
   * a 24-hour cycle. 6:30 on a 12-hour cycle gives 6.5 * 30 - 180 = 15. With noonOrientation on a
   * 24-hour cycle it gives 6.5 * 15 = 97.5. The result is not wrapped into 0..360.
   */
  public float computeHourHandAngle(int hour, float minute, int hourCycle)
  {
    float angle = (hour + minute / 60) / (hourCycle / 360f) + (specs.noonOrientation && hourCycle == 24 ? 0 : -180);
    if(debugFlags.enabled) {
      Log.v("BaseClockGraphics", "getHourHandAngle: " + angle + " from " + hour);
    }
    return angle;
  }

  /**
   * Draw the hands - not the face - on the clock
   *
   * @param canvas The clock canvas
   * @param scale  The hour cycle to use, or null for the one in the specs
   */
  public void drawHands(Canvas canvas, Integer scale)
  {
    DateTime dateTime = specs.time;
    // A missing time is logged, and both hands are skipped.
    if(dateTime == null) {
      Log.w("BaseClockGraphics", "drawHands called with null specs.dateTime");
      return;
    }
    else if(debugFlags.enabled) {
      Log.d("BaseClockGraphics", "drawHands: " + dateTime);
    }

    // The Integer named scale is an hour cycle here. Null falls back to specs.hourCycle.
    float hourAngle = getHourHandAngle(dateTime, scale != null ? scale : specs.hourCycle);
    float secondAngle = getSecondHandAngle(dateTime);

    // Paths are built lazily. An empty facePath triggers buildPaths before the first hands are
    // drawn.
    if(facePath.isEmpty()) {
      buildPaths(specs.outerRadius);
    }
    // Hands are drawn relative to the clock center. save/restore keeps the translation from
    // affecting later drawing on the same canvas.
    canvas.save();
    canvas.translate(specs.centerX, specs.centerY);
    // The order decides which hand ends up on top. With handsOrder 0 the hour hand is drawn last
    // and covers the second hand. showMinuteHand gates the second hand in both branches.
    if(handsOrder == 0) {
      if(specs.showMinuteHand) {
        drawSecondHand(canvas, secondAngle);
      }
      drawHourHand(canvas, hourAngle);
    }
    else {
      drawHourHand(canvas, hourAngle);
      if(specs.showMinuteHand) {
        drawSecondHand(canvas, secondAngle);
      }
    }
    canvas.restore();
  }

  /**
   * Create a bitmap of the moon phase.
   *
   * @param moonPhase  The moonPhase
   * @param paint      The paint
   */
  protected Bitmap drawMoon(MoonPhase moonPhase, Paint paint)
  {
    if(debugFlags.enabled) {
      Log.d("BaseClockGraphics", "drawMoon, fraction = " + moonPhase.phaseFraction);
    }
    MoonPosition position = new MoonPosition(moonPhase.timeMillis, specs.getLocation());
    float angle = moonPhase.getRotationAngle(appContext, position);
    // A translucent paint switches to a shadow-only disc, and the paint is not used on that path.
    if(paint.getAlpha() < 255) {
      return ShadowGraphics.createShadowBitmap(null, moonSize, ShadowGraphics.ShadowGradientType.NONE,
                               ShadowGraphics.ShadowBitmapStyle.DISC, angle, moonPhase.phaseFraction, 35);
    }
    return moonPhase.createMoonBitmap(moonSize, paint, angle);
  }

  /**
   * Draw a bitmap centered at the specified coordinates
   *
   * @param canvas   canvas
   * @param bitmap   The bitmap to draw
   * @param location The coordinates of the drawn bitmap
   * @param paint    The paint
   */
  protected void drawBitmapAtCoords(Canvas canvas, Bitmap bitmap, ClockSpecs.FaceCoords location, Paint paint)
  {
    drawBitmapAtPoint(canvas, bitmap, new PointF(location.getScreenX(), location.getScreenY()), paint);
  }

  /**
   * Draw a bitmap centered at the specified coordinates
   *
   * @param canvas     canvas
   * @param bitmap     The bitmap to draw
   * @param screenLoc The coordinates of the drawn bitmap
   * @param paint      The paint
   */
  protected void drawBitmapAtPoint(Canvas canvas, Bitmap bitmap, PointF screenLoc, Paint paint)
  {
    // Filtering stays enabled on the caller's paint after this call returns.
    paint.setFilterBitmap(true);
    canvas.save();
    // The rotation is applied about the target point before translating, so the bitmap turns 180
    // degrees about its own center and stays on screenLoc.
    if(specs.noonOrientation && !specs.isCompassMode()) {
      canvas.rotate(-180, screenLoc.x, screenLoc.y);
    }
    canvas.translate(screenLoc.x, screenLoc.y);
    canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
    canvas.restore();
  }

  @SuppressLint("WrongThread")
  public Bitmap getFaceBitmap()
  {
    // A thread named "main" counts as the UI thread. There, drawFace returns only a cached face or
    // null.
    return drawFace("main".equals(Thread.currentThread().getName()), true);
  }
  /**
   * Draw the clock face to a Bitmap, or load it from the file cache.
   *
   * @return the clock face drawn on a Bitmap, or null if called on the UI thread and not cached
   */
  public Bitmap drawFace(boolean calledOnUIThread, boolean allowRecursion)
  {
    try {
      // A null time is accepted only in compass mode. rangeStart must exceed one day in
      // milliseconds (24 * 3600 * 1000 = 86,400,000).
      if(specs.time == null && !specs.isCompassMode()) {
        throw new IllegalStateException("drawFace called with null time (specs.dateTime)");
      }
      else if(specs.rangeStart <= 24 * 3600 * 1000) {
        throw new IllegalStateException("drawFace called with time == 0");
      }
    }
    catch(IllegalStateException e) {
      // Debuggable builds rethrow. Other builds log and return a blank transparent bitmap of the
      // clock size, which is not cached.
      if(BaseApp.debuggable) {
        throw e;
      }
      Log.e("BaseClockGraphics", "drawFace crashed during validation", e);
      return Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_8888);
    }

    if(debugFlags.enabled) {
      if(specs.getLocation() != null) {
        Log.v("BaseClockGraphics",
               "drawFace Here: " + specs.getLocation().getLatitude() + ", " + specs.getLocation().getLongitude());
      }
      Log.v("BaseClockGraphics", "drawFace Now: " + specs.time);
    }

    String fileName = specs.buildCacheKey();
    faceFileName = fileOps.findFileNamed(fileName);
    Bitmap faceBitmap = (useFileCache && !TextUtils.isEmpty(faceFileName)) ? fileOps.loadBitmap(faceFileName, false, null) : null;
    if(faceBitmap != null) {
      return faceBitmap;
    }

    // On the UI thread a cache miss returns null instead of rendering, so callers must ask again
    // off that thread.
    if(calledOnUIThread) {
      return null;
    }

    if(debugFlags.enabled) {
      Log.d("BaseClockGraphics", "drawFace: " + fileName);
    }
    specs.markDirty();
    faceBitmap = createFaceBitmap();
    if(BitmapUtils.isUsable(faceBitmap)) {
      // Numbers are painted into the bitmap before it is saved, so the cached file contains them.
      if(allowRecursion && specs.showNumbers && isLargeFace()) {
        Canvas bitmapCanvas = new Canvas(faceBitmap);
        drawNumbers(bitmapCanvas);
      }
      ClockSpecs.cleanClockFiles(fileOps);
      faceFileName = fileOps.saveBitmap(fileName, faceBitmap);
    }
    else {
      // An empty name records that this render produced no face file.
      faceFileName = "";
    }
    return faceBitmap;
  }

  public float toHandAngle(float minutes)
  {
    // This is six degrees per minute, shifted by -180. 0 gives -180, 15 gives -90 and 30 gives 0.
    float result = minutes / (60 / 360f) - 180;
    return result;
  }
  ///////////////////////////////////////////////
  //  Abstract methods implemented by extensions
  ///////////////////////////////////////////////

  /**
   * drawRim() and drawHand() are implemented in extensions of this class.
   */
  public abstract void drawRim(Canvas canvas);

  /**
   * Draw over the hands. Does nothing by default.
   *
   * @param canvas The canvas
   */
  @SuppressWarnings({"UnusedParameters", "EmptyMethod"})
  public void drawOverlay(Canvas canvas)
  {
  }

  /**
   * Draw over the hands. Does nothing by default.
   *
   * @param canvas The canvas
   * @param rotate The rotation
   */
  @SuppressWarnings({"UnusedParameters", "EmptyMethod"})
  public void drawOverlayAt(Canvas canvas, @SuppressWarnings("SameParameterValue")
  float rotate)
  {
  }

  /**
   * Build the face and tick paths
   *
   * @param radius The radius of the clock
   */
  public abstract void buildPaths(float radius);

  /**
   * drawFace calls this on the face bitmap only for large faces with showNumbers set and
   * allowRecursion true.
   */
  public abstract void drawNumbers(Canvas canvas);

  //////////////////////////////////////////////////////////////
  //  Instance Fields
  //////////////////////////////////////////////////////////////
  protected final Context appContext;
  //  Cached resources and values:
  protected Resources resources;
  protected String[] compassLabels;
  protected int minuteHandColor;
  public float secondHandLength;
  protected Paint secondHandPaint;
  protected float faceRadius;
  protected float textSize;
  protected float markerSize;
  protected float strokeWidth;
  protected float moonSize;
  protected float faceSize;
  protected float handBase, handTop, faceLeft;

  /**
   * Draw the given hand.
   *
   * @param canvas    The clock face canvas
   * @param hand  The hand to draw
   */
  public abstract void drawHand(Canvas canvas, int hand);
  /**
   * Draw the hour hand
   *
   * @param canvas The clock face canvas
   */
  public abstract void drawHourHand(Canvas canvas, float hourHandAngle);

  /**
   * Draw the second hand
   *
   * @param angle The second hand angle
   */
  public abstract void drawSecondHand(Canvas canvas, float angle);

  /**
   * If the result is unusable, drawFace skips numbers and saving and sets faceFileName to empty.
   */
  protected abstract Bitmap createFaceBitmap();
  public static class FloatPair {
    float offsetX;
    public float offsetY;
  }
}
