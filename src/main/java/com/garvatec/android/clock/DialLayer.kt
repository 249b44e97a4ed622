/*
 * Draws a classic analogue dial for the clock or compass: a background and perimeter dots baked
 * into a face bitmap, numerals or compass labels, an optional rim, text or a bitmap below the
 * centre, an AM/PM marker and kite-shaped hands. Every size is derived once in init as a fraction
 * of specs.outerRadius, and the radii nest from the outside in: rim stroke, dot ring, then numeral
 * ring. The drawing methods share createTextPaint, minuteHandColor and the same shadow settings.
 */
package com.garvatec.android.clock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils

import androidx.core.content.res.ResourcesCompat

import com.garvatec.android.resources.ColorIds
import com.garvatec.android.resources.StringIds

import name.raltelio.common.BitmapUtils

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * All the traditional clock face graphics
 */
class DialLayer(context: Context, specs: ClockSpecs) : BaseClockGraphics(context, specs) {
    /**
     * This is the floor for the numeral size, 8dp in pixels; a faceSize equal to it makes
     * drawNumbers and drawRim skip their text.
     */
    private val minTextSize: Float = specs.displayMetrics.density * 8
    private val shadowAlpha: Int
    private val dotRadius: Float
    private val ringStrokeWidth: Float
    private val shadowRadius: Float
    private val innerRadius: Float
    private val dotRingRadius: Double
    private val numeralRadius: Double
    private val shadowColor: Int

    init {
        handsOrder = 1

        // Scale face parameters to fraction of outer radius
        val outerRadius = specs.outerRadius
        faceLeft = 0.06f * outerRadius
        handBase = 0.04f * outerRadius
        faceRadius = 0.45f * outerRadius
        handTop = 0.75f * outerRadius
        // numeral size between the minimum text size and 32dp
        faceSize = min(max(0.16f * outerRadius, minTextSize), specs.displayMetrics.density * 32)
        // On a small dial, e.g. outerRadius 50 at density 2, 0.16 × 50 = 8 is raised to the 16px
        // floor, so no numerals or rim text are drawn.
        shadowRadius = 0.01f * outerRadius
        dotRadius = 0.02f * outerRadius
        // The rim is at least 1px wide; without a rim the stroke is 0 and innerRadius equals
        // outerRadius.
        ringStrokeWidth = if (specs.showRim)
            max(dotRadius * 0.6f, 1f)
        else
            0f
        // Reserve decoration space
        innerRadius = outerRadius - ringStrokeWidth
        // With outerRadius 200, density 2 and the rim shown: faceSize 32, dotRadius 4,
        // ringStrokeWidth 2.4, innerRadius 197.6, dotRingRadius 197.6 − 12 = 185.6, numeralRadius
        // 185.6 − 25.6 = 160.
        dotRingRadius = innerRadius.toDouble() - dotRadius.toDouble() * 3
        numeralRadius = dotRingRadius - 0.8 * faceSize
        shadowAlpha = 32

        // The marker, text, rim and hand paints all use this half-transparent black for their
        // shadow layers.
        shadowColor = 0x7f000000
    }

    /**
     * Draw markers around the dial perimeter
     */
    private fun drawDots(canvas: Canvas) {
        val radius = dotRadius
        val markerPaint = Paint().apply {
            isAntiAlias = !specs.isLowPowerEight
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 0f
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            color = minuteHandColor
            setShadowLayer(shadowRadius, shadowRadius, shadowRadius, shadowColor)
        }
        // Use 16 "hours" for compass cardinal directions (N=0, E=4, etc.)
        val markerCount = if (specs.isCompassMode) 16f else specs.hourCycle.toFloat()
        // Skip any markers at bottom of round view
        var i = 0f
        while ((i < markerCount)) {
            // The markers are evenly spaced, 30 degrees apart for 12 markers and 22.5 degrees for
            // 16.
            val angle = (i * 2f * PI.toFloat() / markerCount).toDouble()
            val cx = specs.getXFromPolar(angle, dotRingRadius).toFloat()
            val cy = specs.getYFromPolar(angle, dotRingRadius).toFloat()
            // Every dot is drawn on a portrait or square view; on a view wider than tall, a dot
            // whose lower edge would fall below specs.height is skipped.
            if (specs.height >= specs.width || cy + radius <= specs.height) {
                canvas.drawCircle(cx, cy, radius, markerPaint)
            }
            i++
        }
    }

    private fun createTextPaint(): TextPaint {
        return TextPaint().apply {
            isAntiAlias = !specs.isLowPowerEight
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 0f
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            isFilterBitmap = false
            isSubpixelText = true
            setShadowLayer(shadowRadius, shadowRadius, shadowRadius, shadowColor)
            color = minuteHandColor
            textAlign = Paint.Align.CENTER
            textSize = faceSize
        }
    }

    /**
     * Draw a circle around the dial perimeter
     */
    override fun drawOverlay(canvas: Canvas) {
        if (specs.showRim) {
            // The radius is reduced by half the stroke so that the stroke's outer edge lies on
            // outerRadius, inside the space reserved in init.
            canvas.drawCircle(
                specs.centerX, specs.centerY,
                specs.outerRadius - ringStrokeWidth / 2,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = minuteHandColor
                    style = Paint.Style.STROKE
                    strokeWidth = ringStrokeWidth
                    setShadowLayer(shadowRadius, shadowRadius, shadowRadius, shadowColor)
                })
        }
    }

    override fun createFaceBitmap(): Bitmap {
        val maxDimension = max(specs.width, specs.height)
        val face = Bitmap.createBitmap(maxDimension, maxDimension, Bitmap.Config.ARGB_8888)
        BitmapUtils.setBitmapDensity(face, specs.displayMetrics.densityDpi)
        val canvas = Canvas(face)

        val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        if (specs.showBackground && !specs.lowPowerMode) {
            // Fill in the background
            markerPaint.color = ResourcesCompat.getColor(resources, ColorIds.theme_primary_dark, null)
            if (specs.square) {
                canvas.drawRect(Rect(0, 0, maxDimension, maxDimension), markerPaint)
            } else {
                canvas.drawCircle(specs.centerX, specs.centerY, specs.outerRadius.toFloat(), markerPaint)
            }
        }

        // Dots are baked into the face bitmap, whereas numbers, rim text and hands draw on the
        // canvas passed to their own methods.
        drawDots(canvas)

        return face
    }

    /**
     * Draw numerals or compass labels around the dial
     */
    override fun drawNumbers(canvas: Canvas) {
        val textPaint = createTextPaint()
        // Moving the baseline down by 0.35 of the text size roughly centres the glyphs vertically
        // on the polar point.
        val fontAscent = 0.35f * faceSize

        if (specs.isCompassMode) {
            // Rotate the labels at the 45-degree offsets
            for (i in 0..7) {
                val angle = (i * 2f * PI.toFloat() / 8f).toDouble()
                val cx = specs.getXFromPolar(angle, numeralRadius).toFloat()
                val cy = specs.getYFromPolar(angle, numeralRadius).toFloat()
                canvas.save()
                // Odd indices are the diagonal labels: 1 and 5 turn 45 degrees clockwise, 3 and 7
                // turn 45 degrees counter-clockwise, each about its own centre. save/restore stops
                // the rotation from carrying over to the next label.
                if (i % 2 == 1) {
                    val rotate = when (i) {
                        1, 5 -> 45.0f
                        else -> -45.0f
                    }
                    canvas.rotate(rotate, cx, cy)
                }
                canvas.drawText(compassLabels[i], cx, cy + fontAscent, textPaint)
                canvas.restore()
            }
        } else if (faceSize > minTextSize) {
            // Only 3, 9 and 12 are drawn here; the 6 is left to drawRim, which shares the space
            // below the centre with the date, label or bitmap.
            val hours = intArrayOf(3, 9, 12)
            for (hour in hours) {
                val angle = (hour * 2f * PI.toFloat() / 12f).toDouble()
                val cx = specs.getXFromPolar(angle, numeralRadius).toFloat()
                val cy = specs.getYFromPolar(angle, numeralRadius).toFloat()
                canvas.drawText(hour.toString(), cx, cy + fontAscent, textPaint)
            }
        }
    }

    /**
     * The hand is drawn after rotating about the canvas origin, so it lands on the dial centre
     * only when the canvas origin has already been moved there.
     */
    private fun drawHand(canvas: Canvas, angle: Float, length: Float, width: Float) {
        val path = Path()
        // The outline is a hexagon: widest (±length) at y = 0, narrowed to ±0.6 × length at y =
        // width, with tips at −length and width + length.
        val inset = length * 0.4f
        val handPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = minuteHandColor
            style = Paint.Style.FILL
        }
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 0.5f
            color = 0xff000000.toInt()
        }

        // The 135-degree shift decides which half is darker. At angle 45, radians is −π/2 and sin
        // is −1, so the right half gets alpha 64 and the left half 0; at 225 the two swap.
        val radians = Math.toRadians(angle.toDouble() - 135)

        handPaint.setShadowLayer(shadowRadius,
                -sin(radians).toFloat() * shadowRadius,
                -cos(radians).toFloat() * shadowRadius,
                shadowColor)

        canvas.run {
            save()
            rotate(angle)

            drawPath(path.apply {
                // Draw the hand
                reset()
                moveTo(0f, -length)
                lineTo(length, 0f)
                lineTo(length - inset, width)
                lineTo(0f, width + length)
                lineTo(-length + inset, width)
                lineTo(-length, 0f)
                close()
            }, handPaint)
            // Draw the highlight
            val highlightSize = (shadowAlpha * (1 + sin(radians + PI)))
            shadowPaint.alpha = highlightSize.toInt()
            drawPath(path.apply {
                reset()
                moveTo(0f, -length)
                lineTo(length, 0f)
                lineTo(length - inset, width)
                lineTo(0f, width + length)
                close()
            }, shadowPaint)
            // Draw the shadow
            val shadowSize = (shadowAlpha * (1 + sin(radians)))
            shadowPaint.alpha = shadowSize.toInt()
            drawPath(path.apply {
                reset()
                moveTo(0f, -length)
                lineTo(-length, 0f)
                lineTo(-length + inset, width)
                lineTo(0f, width + length)
                close()
            }, shadowPaint)

            restore()
        }
    }

    /**
     * With outerRadius 200, length 12 and width 90 give a hand 24px across whose tips are 12px and
     * 102px from the origin.
     */
    override fun drawHourHand(canvas: Canvas, angle: Float) {
        drawHand(canvas, angle, faceLeft, faceRadius)
    }

    /**
     * Draw the text or bitmap below the center, and the AM/PM marker above it.
     */
    override fun drawRim(canvas: Canvas) {
        val bitmap = specs.bitmap
        // Text below the center: the date, the label, or the numeral 6
        // Don't show any text when in numerals-unreadable dial mode
        val text: CharSequence? = if (faceSize == minTextSize) {
            null
        } else if (specs.showDate) {
            formatTime(appContext, specs.time)
        } else {
            when {
                TextUtils.isEmpty(specs.label) -> when {
                    specs.showNumbers -> "6" // 6 always sits at the bottom
                    else -> null
                }
                else -> specs.label
            }
        }

        // Null or one-character text such as "6" puts the bitmap 0.5 × innerRadius below the
        // centre; longer text moves it to 0.6 × innerRadius.
        val bitmapYOffset = when {
            text?.length ?: 0 < 2 -> innerRadius * 0.5f
            else -> innerRadius * 0.6f
        }
        // Draw the bitmap unless the date is shown as text
        if (text.isNullOrEmpty() || !specs.showDate) {
            bitmap?.let {
                val src = Rect(0, 0, it.width, it.height)
                // The bitmap is scaled into a square of side 3 × faceSize (96px for faceSize 32),
                // centred bitmapYOffset below the dial centre.
                val marginLeft = faceSize * 1.5f
                val dest = RectF(specs.centerX - marginLeft,
                        specs.centerY + bitmapYOffset - marginLeft,
                        specs.centerX + marginLeft,
                        specs.centerY + bitmapYOffset + marginLeft)
                canvas.drawBitmap(it, src, dest, Paint(Paint.FILTER_BITMAP_FLAG))
            }
        }

        if (!text.isNullOrEmpty()) {
            val textPaint = createTextPaint()
            if (specs.square) {
                canvas.drawText(text.toString(), specs.centerX, specs.centerY + numeralRadius.toFloat(), textPaint)
            } else {
                // On a round dial, text of five or more characters runs along an arc 0.3 ×
                // faceSize outside numeralRadius. Starting at −180 and sweeping −180 goes from the
                // left point through the bottom to the right, so the text reads left to right and
                // upright.
                if (text.length >= 5) {
                    // Long text follows an arc below the center
                    val r = numeralRadius.toFloat() + faceSize * 0.3f
                    val rect = RectF(specs.centerX - r, specs.centerY - r, specs.centerX + r, specs.centerY + r)
                    val textPath = Path()
                    textPath.addArc(rect, -180f, -180f)
                    canvas.drawTextOnPath(text.toString(), textPath, 0f, 0f, textPaint)
                } else {
                    canvas.drawText(text.toString(), specs.centerX, specs.centerY + numeralRadius.toFloat(), textPaint)
                }
            }
        }

        // AM/PM is drawn only on a 12-hour cycle, half innerRadius above the centre, and hours 0
        // to 11 count as AM.
        if (specs.hourCycle == 12) {
            val textPaint = createTextPaint()
            val d = specs.time
            val marker = if (d.hourOfDay < 12) resources.getString(StringIds.am) else resources.getString(StringIds.pm)
            canvas.drawText(marker, specs.centerX, specs.centerY - innerRadius * 0.5f, textPaint)
        }
    }

    /**
     * With outerRadius 200, length 8 and width 150 give a hand 16px across whose tips are 8px and
     * 158px from the origin.
     */
    override fun drawSecondHand(canvas: Canvas, angle: Float) {
        drawHand(canvas, angle, handBase, handTop)
    }

    override fun drawHand(canvas: Canvas, value: Int) {
        // Nothing to draw on this layer
    }

    /**
     * drawHand builds its Path on every call, so there is nothing to prepare here and progress is
     * ignored.
     */
    override fun buildPaths(progress: Float) {
    }
}
