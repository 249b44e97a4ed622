package name.raltelio.common.astro;

import android.graphics.PointF;

/**
 * A point that also keeps its distance from the origin, so that it can be
 * scaled to a new length while keeping its direction.
 */
public final class EclipseCoords extends PointF {
    private float length;

    public EclipseCoords (float x, float y) {
        super(x, y);
        length = (float)Math.hypot(x, y);
    }

    public float getLength()
    {
        return length;
    }

    /**
     * Scales x and y by value/length, keeping direction; from a zero length the coordinates become
     * NaN.
     */
    public void setLength(final float value) {
        x *= (value/length);
        y *= (value/length);
        length = value;
    }
}
