package name.raltelio.common.ui

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton

/**
 * A button that, after a long press, repeatedly fires its click
 * handler until it is released. Used by [ZoomControl].
 *
 * @constructor creates a ZoomButton with a given [context]
 * Optionally, [attrs] defines attributes and
 * optionally, [defStyleAttr] modifies the style theme.
 */
class ZoomButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatButton(
    if (defStyleAttr == 0) ContextThemeWrapper(context, R.style.GrayTextFAB) else context,
    attrs,
    defStyleAttr
), View.OnLongClickListener {
    /**
     * The click listener to fire every [zoomSpeed]
     * while this button is pressed.
     */
    private var clickListener: OnClickListener? = null

    /** The handler used to fire the repeating clicks.  */
    private val handler = Handler()

    /** Indicates that repeating clicks should fire.  */
    private var repeating = false

    /** The number of milliseconds to wait between repeats.  */
    internal var zoomSpeed: Long = 250

    /**
     * Initializes an instance of [ZoomButton],
     * with the indicated rendering [context].
     * Optionally, [attrs] defines attributes,
     * and optionally, [defStyleAttr] modifies the style theme.
     */
    init {
        // Long press is the only way repeating starts; an ordinary tap fires the click listener
        // once.
        setOnLongClickListener(this)
        gravity = Gravity.CENTER
    }

    /**
     * Clears focus from this view before handling an unhandled move.
     * @param focused The [View] that has focus.
     * @param direction The direction of focus change.
     */
    override fun dispatchUnhandledMove(focused: View, direction: Int): Boolean {
        // Focus is dropped before the move is passed on, so this button does not stay focused when
        // focus moves elsewhere.
        clearFocus()
        return super.dispatchUnhandledMove(focused, direction)
    }

    /**
     * Handles [keyCode] up events by halting further repeats.
     * @param event The [KeyEvent] to handle.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Releasing a key ends a repeat started by a key long press, just as a touch release does
        // below.
        repeating = false // Stop any running repeater.
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Handles a long click by starting the automatic repeats.
     * @param v The [View] that was clicked.
     */
    override fun onLongClick(v: View): Boolean {
        // post the runnable to trigger repeating zoom clicks.
        repeating = true
        // The first repeat click runs on the next pass of the handler's looper, then every
        // zoomSpeed ms. At 250 ms, holding for one second fires about five clicks.
        handler.post(repeater)
        // Returning true marks the long press as handled.
        return true
    }

    /**
     * Resets the width to match the height when the height changes.
     * @param w the new width of the view.
     * @param h the new height of the view.
     * @param oldw the old width of the view
     * @param oldh the old height of the view.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Only a height change resizes the button. Setting width to h keeps it square: a height of
        // 96 px gives a width of 96 px.
        if (h != oldh) {
            width = h
        }
    }

    /**
     * Handles changes in touch events by stopping any repeating clicks.
     * @param event The motion event to handle.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
            // Clearing the flag is enough. The already posted repeater runs once more, sees false
            // and does not reschedule.
            repeating = false // Stop any running repeater.
        }
        return super.onTouchEvent(event)
    }

    /**
     * Sets the enabled state of this control.
     * @param enabled True if the control should be enabled; else false.
     */
    override fun setEnabled(enabled: Boolean) {
        // A disabled button also stops repeating, because the repeater checks isEnabled on every
        // tick.
        if (!enabled) {
            isPressed = false
        }
        super.setEnabled(enabled)
    }

    /**
     * Assigns a user-defined click handler.
     * @param handler The handler to use when this control is clicked.
     */
    override fun setOnClickListener(handler: OnClickListener?) {
        super.setOnClickListener(handler)
        // The listener is kept so the repeater can call it directly; the superclass call keeps
        // single taps working.
        clickListener = handler
    }
    /**
     * Defines an internal runnable implementation to handle
     * the repetitious firing of click events.
     */
    private val repeater = object : Runnable {
        /**
         * Fires the click event for the repeater if the clicked state is satisfied.
         */
        override fun run() {
            // The repeater reschedules itself only while both conditions hold, so at most one
            // chain of repeats is ever pending.
            if (repeating && isEnabled) {
                // Call the click handler and schedule another repeat.
                clickListener?.onClick(this@ZoomButton)
                handler.postDelayed(this, zoomSpeed)
            }
        }
    }
}
