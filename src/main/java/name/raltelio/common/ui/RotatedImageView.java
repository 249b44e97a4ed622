/*
 * An ImageView that draws its content rotated by angle degrees around (pivotX, pivotY), where a
 * NaN pivot means the view's centre; for example, a 200×100 view rotates around (100, 50). The
 * fields have no setters, so callers must invalidate() after changing them. Images are scaled with
 * CENTER_INSIDE.
 */
package name.raltelio.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotatedImageView extends ImageView {
    public float angle = 0;
    public float pivotX = Float.NaN;
    public float pivotY = Float.NaN;

    public RotatedImageView(Context context) {
        super(context);
        configure(context);
    }

    public RotatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }

    public RotatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure(context);
    }

    private void configure(Context context) {
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre is computed on every draw, so NaN pivots follow the current view size.
        float px = Float.isNaN(pivotX) ? getWidth() / 2.0f : pivotX;
        float py = Float.isNaN(pivotY) ? getHeight() / 2.0f : pivotY;
        // Saving and restoring the canvas keeps the rotation from carrying over to anything drawn
        // after the image.
        canvas.save();
        canvas.rotate(angle, px, py);
        super.onDraw(canvas);
        canvas.restore();
    }
}
