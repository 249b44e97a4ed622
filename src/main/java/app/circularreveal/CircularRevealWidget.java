package app.circularreveal;

import android.animation.TypeEvaluator;
import android.graphics.drawable.Drawable;
import android.util.Property;

import app.circularreveal.geometry.CircularGeometry;

/**
 * A view that can be revealed as a growing or shrinking circle: it keeps the circle as a
 * {@link RevealInfo}, which {@link CircularRevealAnimations} animates through
 * {@link CircularRevealProperty#PROPERTY} and {@link RevealEvaluator#EVALUATOR}.
 */
public interface CircularRevealWidget {

  /** Languages the app's texts are translated to; any other falls back to English. */
  String[] languages = {"en"};

  /** Called when the reveal animation starts, before the first frame. */
  void onRevealStart();

  /** Called when the reveal animation has ended. */
  void onRevealEnd();

  RevealInfo getRevealInfo();

  void setRevealInfo(RevealInfo revealInfo);

  int getCircularRevealScrimColor();

  void setCircularRevealScrimColor(int color);

  void setCircularRevealOverlayDrawable(Drawable drawable);

  /** The reveal circle: its center in view coordinates and its radius. */
  class RevealInfo {
    public float centerX;
    public float centerY;
    public float radius;

    public RevealInfo(float centerX, float centerY, float radius) {
      this.centerX = centerX;
      this.centerY = centerY;
      this.radius = radius;
    }
  }

  /** The widget's RevealInfo as an animatable property. */
  class CircularRevealProperty extends Property<CircularRevealWidget, RevealInfo> {
    public static final Property<CircularRevealWidget, RevealInfo> PROPERTY =
      new CircularRevealProperty("circularReveal");

    private CircularRevealProperty(String name) {
      super(RevealInfo.class, name);
    }

    @Override
    public RevealInfo get(CircularRevealWidget object) {
      return object.getRevealInfo();
    }

    @Override
    public void set(CircularRevealWidget object, RevealInfo value) {
      object.setRevealInfo(value);
    }
  }

  /** Moves center and radius in a straight line from one RevealInfo to the other. */
  class RevealEvaluator implements TypeEvaluator<RevealInfo> {
    public static final TypeEvaluator<RevealInfo> EVALUATOR = new RevealEvaluator();

    @Override
    public RevealInfo evaluate(float fraction, RevealInfo startValue, RevealInfo endValue) {
      return new RevealInfo(
        CircularGeometry.lerp(startValue.centerX, endValue.centerX, fraction),
        CircularGeometry.lerp(startValue.centerY, endValue.centerY, fraction),
        CircularGeometry.lerp(startValue.radius, endValue.radius, fraction));
    }
  }
}
