/*
 * Float helpers for reveal geometry: linear interpolation, point distance, and the farthest
 * rectangle corner from a center, which is the radius that covers the whole rectangle.
 */
package app.circularreveal.geometry;

/**
 * Generic math functions related to circular reveals.
 */
public final class CircularGeometry {

  public static float lerp(float startValue, float endValue, float amount) {
    // An amount of 0 returns the start and 1 returns the end; for example lerp(10, 20, 0.25) is
    // 0.75*10 + 0.25*20 = 12.5.
    return (1.0f - amount) * startValue + amount * endValue;
  }

  public static float distance(float startX, float startY, float endX, float endY) {
    float x = endX - startX;
    float y = endY - startY;
    return (float) Math.hypot(x, y);
  }

  public static float maxCornerDistance(float centerX,
                                        float centerY,
                                        float minX,
                                        float minY,
                                        float maxX,
                                        float maxY) {
    // For center (0, 0) and a rectangle spanning 0..30 by 0..40, the corner distances are 0, 30,
    // 50 and 40, so 50 is returned.
    return maxOf(distance(centerX, centerY, minX, minY),
      distance(centerX, centerY, maxX, minY),
      distance(centerX, centerY, maxX, maxY),
      distance(centerX, centerY, minX, maxY));
  }

  private static float maxOf(float n0, float n1, float n2, float n3) {
    float max = n0;
    if (!(n0 > n1 && n0 > n2 && n0 > n3)) {
      if (n1 > n2 && n1 > n3) {
        max = n1;
      } else if (n2 > n3) {
        max = n2;
      } else {
        max = n3;
      }
    }
    return max;
  }

}
