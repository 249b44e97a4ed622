package name.raltelio.common.ui

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AlphaAnimation
import android.widget.RelativeLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.raltelio.common.dialog.Display

/**
 * A compound view consisting of two repeating [ZoomButton]s,
 * zoom in and zoom out. By default the control hides itself
 * after the system's zoom-controls timeout
 * ([ViewConfiguration.getZoomControlsTimeout]).
 */
class ZoomControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * The listener that is told of each zoom click:
     * true for zoom in, false for zoom out.
     */
    var zoomListener: BooleanListener? = null

    /** Flag that indicates whether the control should auto-dismiss.  */
    var autoDismiss = true
        set(availability) {
            // Turning auto-dismiss back on does not schedule a hide; the next click or show does.
            field = availability
            if (!availability) {
                dismissJob?.cancel()
            }
        }

    /**
     * The zoom-in and zoom-out buttons.
     */
    private val zoomInButton: ZoomButton
    private val zoomOutButton: ZoomButton

    /**
     * The number of milliseconds between zoom clicks that will be
     * fired while the +/- buttons are pressed.
     * Defaults to 250.
     */
    @Suppress("unused")
    fun getZoomSpeed(): Long = zoomInButton.zoomSpeed

    /**
     * @param speed The number of milliseconds between fired clicks.
     */
    fun setZoomSpeed(speed: Long) {
        // The getter reads only the zoom-in button, so both buttons must always be given the same
        // speed.
        zoomInButton.zoomSpeed = speed
        zoomOutButton.zoomSpeed = speed
    }

    /**
     * The job to auto-hide the view when it hasn't been used, or null
     */
    private var dismissJob: Job? = null

    /**
     * Initializes an instance of [ZoomControl],
     * with the indicated rendering [context].
     * Optionally, [attrs] defines attributes,
     * and optionally, [defStyleAttr] modifies the style theme.
     */
    init {
        // Load the user interface for this control.
        LayoutInflater.from(context).inflate(R.layout.zoom_control, this, true)

        // Locate the zoom- and zoom+ buttons.
        zoomOutButton = findViewById(R.id.zoom_out)
        zoomOutButton.text = "\u2013" // (the "en dash")
        zoomOutButton.setOnClickListener(object :
            OnClickListener {
            override fun onClick(vw: View?) {
                // Every click, including each repeat while a button is held, restarts the dismiss
                // timer. This keeps the control visible during a long press.
                scheduleDismiss()
                zoomListener?.onToggled(false)
            }
        })
        zoomInButton = findViewById(R.id.zoom_in)
        zoomInButton.text = "+"
        zoomInButton.setOnClickListener(object :
            OnClickListener {
            override fun onClick(vw: View?) {
                scheduleDismiss()
                zoomListener?.onToggled(true)
            }
        })

        // Align the buttons with the user's Display orientation.
        val dsp = Display.from(context)
        val layout: LayoutParams
        // Wider than tall: zoom-in is stacked above zoom-out along the start edge. Otherwise both
        // sit along the bottom, with zoom-in after zoom-out. The cast requires the inflated
        // buttons to carry RelativeLayout params.
        if (dsp.width > dsp.height) {
            layout = zoomInButton.layoutParams as LayoutParams
            // Start and end rules follow right-to-left layouts; API 16 and below only have the
            // fixed left and right rules.
            if (Build.VERSION.SDK_INT >= 17) {
                layout.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                @Suppress("DEPRECATION")
                layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            layout.addRule(RelativeLayout.ABOVE, R.id.zoom_out)
        } else {
            layout = zoomInButton.layoutParams as LayoutParams
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            if (Build.VERSION.SDK_INT >= 17) {
                layout.addRule(RelativeLayout.END_OF, R.id.zoom_out)
            } else {
                @Suppress("DEPRECATION")
                layout.addRule(RelativeLayout.RIGHT_OF, R.id.zoom_out)
            }
        }
    }

    /**
     * Hides this view with a fade-out animation.
     */
    fun hide() {
        // The check avoids replaying the fade on a control that is already hidden.
        if (visibility == VISIBLE) {
            animateVisibility(GONE, 1f, 0f)
        }
    }

    /**
     * Configures the two zoom buttons to use a specific color.
     * @param color The color to apply to the text of the two zoom buttons.
     */
    fun setForegroundColor(color: Int) {
        zoomInButton.setTextColor(color)
        zoomOutButton.setTextColor(color)
    }

    /**
     * Shows this view with a fade-in animation, which also queues a dismissal timer.
     */
    fun show() {
        if (visibility != VISIBLE) {
            animateVisibility(VISIBLE, 0f, 1f)
        }
    }

    /**
     * Shows or hides the ZoomControl.
     * @param vis one of [VISIBLE], [GONE], or [INVISIBLE].
     */
    override fun setVisibility(vis: Int) {
        super.setVisibility(vis)
        // Any path that makes the control visible starts the dismiss timer, including show()
        // through animateVisibility.
        if (vis == VISIBLE) {
            scheduleDismiss()
        }
    }

    /** Enables or disables the zoom+ graphical control.  */
    fun setZoomInEnabled(enabled: Boolean) {
        zoomInButton.isEnabled = enabled
    }

    /** Enables or disables the zoom- graphical button.  */
    fun setZoomOutEnabled(enabled: Boolean) {
        zoomOutButton.isEnabled = enabled
    }

    /**
     * Handles the removal of this ZoomControl from the window
     * by canceling the auto-dismiss job.
     */
    override fun onDetachedFromWindow() {
        // Without this, a pending job could still call hide() on a detached view.
        dismissJob?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Sets a new job to auto-dismiss the control after the given timeout.
     * If the control was previously resting on its timeout, that job
     * is canceled, which means subsequent clicks or gestures will cause
     * the timeout to start over.
     */
    private fun scheduleDismiss() {
        if (autoDismiss) {
            // Cancelling first means only the latest timer can hide the control, so the timeout
            // restarts on each use.
            dismissJob?.cancel()

            // The job is reachable only through dismissJob, so the cancels in this class are the
            // only things that stop it.
            dismissJob = CoroutineScope(Dispatchers.Default).launch {
                delay(zoomControlsTimeout)
                // hide() changes view state, so it must run on the main thread rather than the
                // Default dispatcher.
                withContext(Dispatchers.Main) {
                    hide()
                }
            }
        }
    }

    private fun animateVisibility(visibilityValue: Int, start: Float, end: Float) {
        if (visibility != visibilityValue) {
            // This calls the overridden setVisibility, so a fade-in also schedules a dismissal.
            setVisibility(visibilityValue)
            requestLayout()
            val animation = AlphaAnimation(start, end)
            animation.duration = 500
            startAnimation(animation)
        }
    }

    companion object {
        /**
         * Defines the zoom controls' timeout, after which they hide themselves.
         */
        private val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
    }
}
