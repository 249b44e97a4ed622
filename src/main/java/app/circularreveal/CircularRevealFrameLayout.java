/*
 * A FrameLayout that passes reveal info, overlay drawable, scrim color and reveal start and end
 * notices to a CircularRevealHelper delegate. Drawing and opacity go through the delegate when one
 * is present and fall back to FrameLayout otherwise.
 */
package app.circularreveal;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} extension class that implements {@link CircularRevealWidget}.
 */
public class CircularRevealFrameLayout extends FrameLayout implements CircularRevealWidget {

  private CircularRevealHelper delegate;

  @Override
  public void setRevealInfo(RevealInfo revealInfo) {
    delegate.setRevealInfo(revealInfo);
  }

  @Override
  public RevealInfo getRevealInfo() {
    return delegate.getRevealInfo();
  }

  @Override
  public void setCircularRevealOverlayDrawable(Drawable drawable) {
    delegate.setOverlayDrawable(drawable);
  }

  public Drawable getCircularRevealOverlayDrawable() {
    return delegate.getOverlayDrawable();
  }

  @Override
  public void setCircularRevealScrimColor(int color) {
    delegate.setScrimColor(color);
  }

  @Override
  public int getCircularRevealScrimColor() {
    return delegate.getScrimColor();
  }

  @Override
  public void onRevealStart() {
    delegate.onRevealStart();
  }

  @Override
  public void onRevealEnd() {
    delegate.onRevealEnd();
  }

  /**
   * When the delegate draws, super.draw is not called from here, so the lint check that requires
   * it is suppressed.
   */
  @SuppressLint("MissingSuperCall")
  @Override
  public void draw(Canvas canvas) {
    if (delegate != null) {
      delegate.draw(canvas);
    } else {
      super.draw(canvas);
    }
  }

  @Override
  public boolean isOpaque() {
    return delegate != null ? delegate.isOpaque() : super.isOpaque();
  }

  protected CircularRevealFrameLayout() {
    super(null);
  }
}
