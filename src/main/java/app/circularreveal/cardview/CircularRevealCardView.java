/*
 * A CardView that routes its reveal-widget calls (reveal info, overlay drawable, scrim color,
 * reveal start and end) to a CircularRevealHelper delegate. Once a delegate exists, drawing and
 * the opacity answer come from it; with no delegate they are CardView's own.
 */
package app.circularreveal.cardview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.cardview.widget.CardView;

import app.circularreveal.CircularRevealHelper;
import app.circularreveal.CircularRevealWidget;

/** A {@link CardView} that implements {@link CircularRevealWidget}. */
public class CircularRevealCardView extends CardView implements CircularRevealWidget {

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

  @Override
  public void draw(Canvas canvas) {
    // The delegate path replaces CardView's draw entirely; super.draw runs only when no delegate
    // is set.
    if (delegate != null) {
      delegate.draw(canvas);
    } else {
      super.draw(canvas);
    }
  }

  @Override
  public boolean isOpaque() {
    // Opacity is asked of the same delegate that draws, so both answers come from one source.
    return delegate != null ? delegate.isOpaque() : super.isOpaque();
  }

  protected CircularRevealCardView() {
    super(null);
  }
}
