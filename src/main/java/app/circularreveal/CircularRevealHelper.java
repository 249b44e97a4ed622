/*
 * Wraps a view's own drawing for a circular reveal. While a reveal runs and the circle does not
 * yet cover the whole view, the drawing is clipped to the circle. The scrim colour is painted over
 * it, and the overlay drawable is centred on the circle's centre. The setters store state and
 * invalidate the view; onRevealStart and onRevealEnd mark when clipping may apply. The reveal info
 * is copied both when it is stored and when it is returned, so a caller that later changes its
 * RevealInfo does not move the circle.
 */
package app.circularreveal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.circularreveal.CircularRevealWidget.RevealInfo;
import app.circularreveal.geometry.CircularGeometry;

/**
 * Draws a {@link CircularRevealWidget}: while a reveal runs, the view's own drawing is clipped to
 * the reveal circle, with the scrim colour over it and the overlay drawable at the circle's
 * center.
 */
public class CircularRevealHelper {

  /** The widget's own drawing, which the helper wraps. */
  public interface Delegate {
    void actualDraw(Canvas canvas);

    boolean actualIsOpaque();
  }

  private final View view;
  private final Delegate delegate;
  private final Path revealPath = new Path();
  private RevealInfo revealInfo;
  private Drawable overlayDrawable;
  private int scrimColor = Color.TRANSPARENT;
  private boolean revealing;

  /**
   * The view must implement Delegate itself, since the same object serves as both the drawn view
   * and the delegate.
   */
  public <T extends View & Delegate> CircularRevealHelper(T view) {
    this.view = view;
    this.delegate = view;
  }

  public void onRevealStart() {
    revealing = true;
  }

  public void onRevealEnd() {
    revealing = false;
    // Redraws so the view appears unclipped, because isClipped is false once revealing is cleared.
    view.invalidate();
  }

  public RevealInfo getRevealInfo() {
    return revealInfo == null ? null
      : new RevealInfo(revealInfo.centerX, revealInfo.centerY, revealInfo.radius);
  }

  public void setRevealInfo(RevealInfo revealInfo) {
    this.revealInfo = revealInfo == null ? null
      : new RevealInfo(revealInfo.centerX, revealInfo.centerY, revealInfo.radius);
    view.invalidate();
  }

  public Drawable getOverlayDrawable() {
    return overlayDrawable;
  }

  public void setOverlayDrawable(Drawable drawable) {
    overlayDrawable = drawable;
    view.invalidate();
  }

  public int getScrimColor() {
    return scrimColor;
  }

  public void setScrimColor(int color) {
    scrimColor = color;
    view.invalidate();
  }

  /** True while the reveal circle leaves part of the view uncovered. */
  private boolean isClipped() {
    if (!revealing || revealInfo == null)
      return false;
    // No clip is needed once the radius reaches the distance that maxCornerDistance gives for the
    // view's corners from the centre.
    return revealInfo.radius < CircularGeometry.maxCornerDistance(revealInfo.centerX,
      revealInfo.centerY, 0, 0, view.getWidth(), view.getHeight());
  }

  public void draw(Canvas canvas) {
    boolean clipped = isClipped();
    // The saved state is restored at the end, which undoes both the clip and the overlay's
    // translate.
    int saveCount = canvas.save();
    if (clipped) {
      revealPath.rewind();
      revealPath.addCircle(revealInfo.centerX, revealInfo.centerY, revealInfo.radius, Path.Direction.CW);
      canvas.clipPath(revealPath);
    }
    delegate.actualDraw(canvas);
    // A scrim with zero alpha is skipped; any other scrim is painted inside the clip.
    if (Color.alpha(scrimColor) != 0)
      canvas.drawColor(scrimColor);
    if (overlayDrawable != null && revealInfo != null) {
      Rect bounds = overlayDrawable.getBounds();
      // With bounds at (0,0), a centre of (100,80) and a 40x20 drawable, the canvas moves by
      // (80,70), which puts the drawable's middle on the centre.
      float dx = revealInfo.centerX - bounds.width() / 2f;
      float dy = revealInfo.centerY - bounds.height() / 2f;
      canvas.translate(dx, dy);
      overlayDrawable.draw(canvas);
    }
    canvas.restoreToCount(saveCount);
  }

  public boolean isOpaque() {
    // A clipped view leaves pixels outside the circle undrawn, so it reports itself as not opaque
    // even when the delegate is.
    return delegate.actualIsOpaque() && !isClipped();
  }
}
