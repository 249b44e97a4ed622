package name.raltelio.common.ui

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * A [RelativeLayout] with an [IntQuadListener] callback.
 *
 * Created with a given context. Optionally, attrs defines attributes,
 * defStyleAttr modifies the style theme and defStyleRes supplies
 * a default style resource.
 */
class SizedRelativeLayout : RelativeLayout {

    /**
     * JvmOverloads generates the one-, two- and three-argument constructors, so the layout can be
     * inflated from XML with or without attrs.
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    /**
     * The four-argument superclass constructor only exists from API 21; callers on older devices
     * must use the overloads above.
     */
    @TargetApi(21)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * An [IntQuadListener] that receives the new and previous width
     * and height whenever this view's size changes.
     */
    var sizeChangeListener: IntQuadListener? = null

    /**
     * Handles a change in this control's size.
     * @param w The width (x) value after the change in size.
     * @param h The height (y) value after the change in size.
     * @param oldw The width before the change.
     * @param oldh The height before the change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The superclass handles the resize first, then the listener is told. A null listener is
        // simply skipped.
        super.onSizeChanged(w, h, oldw, oldh)
        sizeChangeListener?.onIntsChanged(w, h, oldw, oldh)
    }
}
