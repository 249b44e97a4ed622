/*
 * Builds the RemoteViews items for a clock app widget's collection: each item layers a hands image
 * over a clock face image and may add a location label. onDataSetChanged reloads the widget specs
 * from the database, renders a plain face bitmap and refreshes the shared zone cache in
 * ClockAdapterService, which getViewAtIndex then reads by index. Face images come from files found
 * by cache key. When the file is missing, a unique WorkManager job for ClockImageryWorker is
 * queued and no face image is set on that item. Hands are rendered on demand and saved to files,
 * and images reach the widget as URIs, with an inline bitmap used when building a URI throws
 * FileNotFoundException.
 */
package com.garvatec.android.widget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.TerraFileOps
import com.garvatec.android.clock.ClockSpecs
import com.garvatec.android.poly.ClockEntry
import com.garvatec.android.poly.LocalZone
import name.raltelio.common.BaseApp
import name.raltelio.common.BitmapUtils
import java.io.FileNotFoundException

/**
 * Holds the widget id, its specs and a cached plain face, and builds each item through
 * getViewAtIndex.
 */
abstract class ClockViewsFactory internal constructor(context: Context, extras: Bundle?) :
  RemoteViewsService.RemoteViewsFactory {
  protected val appContext: Context

  protected val appWidgetId: Int
  private var widgetSpecs: ClockWidgetSpecs
  /**
   * Face drawn without a zone; only the null-index placeholder item uses it.
   */
  private var faceBitmap: Bitmap? = null
  private var dbIndex: Int? = null
  override fun onCreate() {}
  /**
   * Refreshes the specs, then the placeholder face, then the zone cache; loadZones gets no
   * selected id, so its returned position is ignored.
   */
  override fun onDataSetChanged() {
    if (debugOptions.enabled) Log.d(
      "ClockViewsFactory",
      "onDataSetChanged, appWidgetId = $appWidgetId"
    )
    widgetSpecs = ClockWidgetSpecs.loadFromDb(appContext, appWidgetId)
    faceBitmap = widgetSpecs.buildClockSpecs(null).createGraphics().drawFace(false, true)
    ClockAdapterService.Companion.loadZones(appContext)
  }

  override fun onDestroy() {}

  protected fun getViewAtIndex(index: Int?): RemoteViews {
    val remoteViews: RemoteViews
    // A null index yields a placeholder that shows the cached face, hides the loading view and
    // reserves room for a label.
    if (index == null) {
      remoteViews = RemoteViews(appContext.packageName, R.layout.widget_clock_item)
      remoteViews.setViewVisibility(R.id.loading, View.INVISIBLE)
      remoteViews.setViewPadding(
        R.id.clock_face,
        0,
        0,
        0,
        getLabelPadding(appContext, widgetSpecs)
      )
      remoteViews.setImageViewBitmap(R.id.clock_face, faceBitmap)
      return remoteViews
    }
    // Falls back in order: the cached zone at index, the selected place, the local zone, then the
    // first cached zone; e.g. index 5 with 3 cached zones shows the selected place if one exists.
    var geoZone = ClockAdapterService.Companion.zones[index]
    if (geoZone == null) geoZone = ClockHelper.getSelectedPlace(appContext)
    if (geoZone == null) geoZone = LocalZone.load(appContext)
    if (geoZone == null) geoZone = ClockAdapterService.Companion.zones[0]
    if (debugOptions.enabled) {
      Log.v(
        "ClockViewsFactory",
        "getViewAtIndex, appWidgetId = $appWidgetId, dbIndex = $dbIndex, clock = $geoZone"
      )
    }
    if (geoZone != null) {
      remoteViews = buildViews(appContext, widgetSpecs, geoZone)
      // Tapping the hands merges this clock id into the widget's click template intent.
      remoteViews.setOnClickFillInIntent(
        R.id.clock_hands,
        Intent().putExtra("clock_luid", geoZone.clockId)
      )
    } else {
      // With no zone at all, a generic 12-hour face with background and rim is drawn directly as a
      // bitmap, and the click fill-in carries no clock id.
      remoteViews = RemoteViews(appContext.packageName, R.layout.widget_clock_item)
      remoteViews.setViewVisibility(R.id.loading, View.GONE)
      val clockSpecs = widgetSpecs.buildClockSpecs(null)
      clockSpecs.setHoursSetting("12")
      clockSpecs.showBackground = true
      clockSpecs.showRim = true
      val clockGraphics = clockSpecs.createGraphics()
      remoteViews.setImageViewBitmap(R.id.clock_face, clockGraphics.drawFace(false, true))
      drawHands(appContext, clockSpecs, remoteViews)
      remoteViews.setOnClickFillInIntent(R.id.clock_hands, Intent())
    }
    return remoteViews
  }

  override fun getViewTypeCount(): Int {
    return 1
  }

  companion object {
    private val debugOptions = BaseApp.logState

    /**
     * Builds one item: the face as a file URI (or nothing while rendering is queued), the hands
     * via drawHands, and a location label with matching bottom padding when one is shown.
     */
    fun buildViews(
        appContext: Context,
        widgetSpec: ClockWidgetSpecs,
        geoZone: ClockEntry
    ): RemoteViews {
      val itemLayout = RemoteViews(appContext.packageName, R.layout.widget_clock_item)
      itemLayout.setViewVisibility(R.id.loading, View.INVISIBLE)
      val clockSpec = widgetSpec.buildClockSpecs(geoZone)
      val graphics = clockSpec.createGraphics()
      // A zero-size spec gets a static background drawable; setting hourCycle to 12 affects the
      // hands drawn later from the same spec.
      if (!clockSpec.isValidSize) {
        if (debugOptions.enabled) Log.i("ClockViewsFactory", "clockSpacs has 0 size")
        if (ClockAdapterService.Companion.zones.size <= 1) clockSpec.hourCycle = 12
        itemLayout.setImageViewResource(
          R.id.clock_face,
          if (clockSpec.square) R.drawable.widget_background_square else R.drawable.widget_background_round
        )
      } else {
        // Face files are looked up by a key derived from the spec, and a miss queues rendering
        // instead of drawing here.
        val cacheKey = clockSpec.buildCacheKey()
        val fileOps = TerraFileOps(appContext)
        var faceUri = fileOps.findFileNamed(cacheKey)
        if (TextUtils.isEmpty(faceUri)) {
          val data = Data.Builder()
            .put("appWidgetId", widgetSpec.appWidgetId)
            .put("clock_luid", geoZone.clockId)
            .build()
          val workRequest =
            OneTimeWorkRequest.Builder(ClockImageryWorker::class.java).setInputData(data).build()
          // The unique name widgetId_clockId with KEEP stops repeated misses from enqueueing
          // duplicates while a job is pending; e.g. widget 7 and clock 3 use "7_3".
          WorkManager.getInstance(appContext)
            .enqueueUniqueWork(
              widgetSpec.appWidgetId.toString() + "_" + geoZone.clockId,
              ExistingWorkPolicy.KEEP,
              workRequest
            )
          if (debugOptions.enabled) Log.d(
            "ClockViewsFactory",
            "queueing ClockImageryWorker for appWidgetId " + widgetSpec.appWidgetId
              .toString() + ", faceName " + cacheKey
          )
        } else {
          // create carpet
          val center: Point = graphics.getCenter()
          // When the center x is zero, the tile step is skipped and the face file is used as
          // found.
          if (center.x != 0) {
            // Integer division by 600000 buckets the adjusted time, so adjusted times 1,200,000
            // and 1,799,999 both give bucket 2 and reuse one tile.
            val tileName =
              "widgetface_" + widgetSpec.appWidgetId + "_" + geoZone.clockId + "_" + ClockWidgetProvider.getAdjustedTime() / 600000L + ".png"
            val someTile = graphics.fileOps.findFileNamed(tileName)
            if (!TextUtils.isEmpty(someTile)) faceUri = someTile.toString() else {
              val carpetTile = Bitmap.createBitmap(
                clockSpec.width,
                clockSpec.height,
                Bitmap.Config.ARGB_8888
              )
              if (carpetTile == null) faceUri = null else {
                val carpetCanvas = Canvas(carpetTile)
                @SuppressLint("DrawAllocation") val paint: Paint = Paint()
                // For a square face with a positive offset and a background, a rounded rectangle
                // is painted first, and SRC_ATOP then draws the face only over it.
                if (clockSpec.square) {
                  if (graphics.offset > 0 && clockSpec.showBackground) {
                    paint.setColor(-15720397)
                    val tileBounds = RectF(
                      0f, 0f, carpetTile.width.toFloat(),
                      carpetTile.height.toFloat()
                    )
                    carpetCanvas.drawRoundRect(
                      tileBounds, graphics.offset + graphics.rotation,
                      graphics.offset + graphics.rotation, paint
                    )
                    paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP))
                  }
                }
                // Translating by the negated center puts the face's center point at the tile's
                // top-left corner, so the tile holds the region from the center onward.
                carpetCanvas.translate(
                  -center.x.toFloat(),
                  -center.y.toFloat()
                )
                var clockBitmap =
                  graphics.fileOps.loadBitmap(faceUri, false, null)
                if (clockBitmap != null) carpetCanvas.drawBitmap(clockBitmap, 0f, 0f, paint)
                // Old widgetface_ files are pruned before the new tile is saved, and faceUri then
                // points at the tile.
                graphics.fileOps.clearOlderThan("widgetface_", 600000L)
                faceUri = graphics.fileOps.saveBitmap(tileName, carpetTile).toString()
              }
            }
          }
          // When building the absolute URI throws FileNotFoundException, the face bitmap is loaded
          // and sent inline instead.
          try {
            val faceAbsUri: Uri = BaseWidgetProvider.Companion.buildImageUri(appContext, faceUri)
            itemLayout.setUri(R.id.clock_face, "setImageURI", faceAbsUri)
            if (debugOptions.enabled) Log.v("ClockViewsFactory", "face URI = $faceAbsUri")
          } catch (ex: FileNotFoundException) {
            Log.w("ClockViewsFactory", "drawFace returned invalid filename")
            itemLayout.setImageViewBitmap(
              R.id.clock_face,
              graphics.fileOps.loadBitmap(faceUri, false, null)
            )
          }
        }
      }
      var locationLabel: String? = null
      // No label in stack format; otherwise a label appears when several zones are cached or when
      // the spec shows a location for the first cached zone.
      if (widgetSpec.format != "stack" && (ClockAdapterService.Companion.zones.size > 1 || clockSpec.showsLocationFor(
          ClockAdapterService.Companion.zones[0]
        ))
      ) {
        // Widgets wider than 150 get the full description and narrower ones the short name, both
        // at the adjusted time.
        locationLabel = if (widgetSpec.widgetSize.x > 150) geoZone.getDescription(
          appContext, ClockWidgetProvider.getAdjustedTime()
        ) else geoZone.getShortName(appContext, ClockWidgetProvider.getAdjustedTime())
      }
      var hidden = View.INVISIBLE
      var paddingBottom = 0
      // Face and hands get the same bottom padding, so both images stay aligned above the label.
      if (!TextUtils.isEmpty(locationLabel)) {
        paddingBottom = getLabelPadding(appContext, widgetSpec)
        itemLayout.setTextViewText(R.id.location, locationLabel)
        hidden = View.VISIBLE
      }
      itemLayout.setViewVisibility(R.id.location, hidden)
      itemLayout.setViewPadding(R.id.clock_face, 0, 0, 0, paddingBottom)
      itemLayout.setViewPadding(R.id.clock_hands, 0, 0, 0, paddingBottom)
      drawHands(appContext, clockSpec, itemLayout)
      return itemLayout
    }

    /**
     * Reserves 1.2 times the large widget font below the clock unless the widget's height exceeds
     * its width by more than that; e.g. a 20 px font gives 24, so 100x140 gets 0 and 100x110 gets
     * 24.
     */
    private fun getLabelPadding(context: Context, widgetSpecs: ClockWidgetSpecs): Int {
      val label =
        context.resources.getDimensionPixelSize(R.dimen.widget_font_large) * 1.2
      val padding = label.toInt()
      return if (widgetSpecs.widgetSize.y - widgetSpecs.widgetSize.x
          > padding
      ) 0 else padding
    }

    /**
     * Hands files are cached under a name built from the spec and rendered only when absent;
     * locking fileOps keeps cleanup, lookup and save from interleaving among callers that share
     * it.
     */
    private fun drawHands(context: Context, clockSpecs: ClockSpecs, itemLayout: RemoteViews) {
      val handsName = clockSpecs.buildImageName()
      var handsBitmap: Bitmap? = null
      val graphics = clockSpecs.createGraphics()
      var handsUri: CharSequence?
      synchronized(graphics.fileOps) {
        // Cleanup runs before the lookup, so a file saved in this pass is not removed in the same
        // pass.
        ClockSpecs.cleanHandFiles(graphics.fileOps)
        handsUri = graphics.fileOps.findFileNamed(handsName)
        if (handsUri == null) {
          if (debugOptions.enabled) Log.v(
            "ClockViewsFactory",
            "Creating handsBitmap at " + clockSpecs.width + "x" + clockSpecs.height
          )
          // Draws onto a new 16-bit bitmap at medium density: the rim, then the hands, then the
          // overlay only when the rim is shown.
          handsBitmap = Bitmap.createBitmap(
            clockSpecs.width,
            clockSpecs.height,
            Bitmap.Config.ARGB_4444
          )
          if (handsBitmap != null) {
            BitmapUtils.setBitmapDensity(handsBitmap, DisplayMetrics.DENSITY_MEDIUM)
            val handsCanvas = Canvas(handsBitmap)
            graphics.drawRim(handsCanvas)
            graphics.drawHands(handsCanvas, null)
            if (clockSpecs.showRim) graphics.drawOverlay(
              handsCanvas
            )
            handsUri = graphics.fileOps.saveBitmap(handsName, handsBitmap)
          }
        }
      }
      try {
        val handsAbsUri: Uri = BaseWidgetProvider.Companion.buildImageUri(context, handsUri)
        itemLayout.setUri(R.id.clock_hands, "setImageURI", handsAbsUri)
        if (debugOptions.enabled) Log.v("ClockViewsFactory", "hands URI = $handsAbsUri")
      } catch (ex: FileNotFoundException) {
        Log.w("ClockViewsFactory", "drawHands returned invalid filename")
        // The inline fallback is possible only when the hands were rendered in this call; a cached
        // file whose URI fails leaves the hands unset.
        if (handsBitmap != null) itemLayout.setImageViewBitmap(R.id.clock_hands, handsBitmap)
      }
    }
  }

  init {
    appContext = context.applicationContext
    // A null extras gives INVALID_APPWIDGET_ID, while a bundle without the key yields getInt's
    // default of 0.
    appWidgetId = extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
    // Specs load here so that widgetSpecs is set before onDataSetChanged or getViewAtIndex runs.
    widgetSpecs = ClockWidgetSpecs.Companion.loadFromDb(appContext, appWidgetId)
  }
}
