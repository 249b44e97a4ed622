/*
 * Computes the padding a shadowed rounded rectangle needs. The vertical inset is the shadow size
 * and the horizontal inset is 1.5 times it; each is optionally widened by the part of the corner
 * radius that lies beyond the 45-degree point.
 */
package app.circularreveal.shadow;

import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawableWrapperCompat;

public class RoundRectDrawableWithShadow extends DrawableWrapperCompat {

  /**
   * Roughly 0.7071, so the corner term adds about 0.2929 of the corner radius.
   */
  static final double COS_45 = Math.cos(Math.toRadians(45.0));

  public final void setCornerRadius(float radius) {
    throw new NullPointerException();
  }

  @Override
  public boolean getPadding(Rect padding) {
    throw new NullPointerException();
  }

  public void setShadowSize(float shadowSize, float maxShadowSize) {
    throw new NullPointerException();
  }

  public float getCornerRadius(){
    throw new NullPointerException();
  }

  public void setMaxShadowSize(float maxShadowSize) {
    throw new NullPointerException();
  }

  // Corners add the part of the radius that lies outside the inscribed 45-degree point
  public static float getVerticalInset(float shadowSize, float cornerRadius, boolean addPaddingForCorners) {
    if (addPaddingForCorners) {
      // With shadow 4 and radius 10 this gives 4 + (1 - 0.7071) * 10, about 6.93.
      return (float) (shadowSize + (1 - COS_45) * cornerRadius);
    }
    return shadowSize;
  }

  public static float getHorizontalInset(float shadowSize, float cornerRadius, boolean addPaddingForCorners) {
    if (addPaddingForCorners) {
      // The same inputs give 4 * 1.5 + 2.93, about 8.93, or just 6 without corner padding.
      return (float) (shadowSize * 1.5f + (1 - COS_45) * cornerRadius);
    }
    return shadowSize * 1.5f;
  }

  protected RoundRectDrawableWithShadow() {
    super(null);
  }
}
