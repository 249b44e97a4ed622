/*
 * Converts between geographic coordinates, flat-map pixels and tile numbers, and renders a globe
 * disk from a flat source image. The flat-map helpers share one layout: a PointF holds the map
 * size, x grows east from -180 at 0, y is measured from the vertical middle at width/360 pixels
 * per degree, and projection 'm' adds a Mercator step. The globe helpers use sin/cos rotations
 * about a reference location. No state is kept besides the shared logging flag.
 */
package name.raltelio.common.spacetime;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.util.Log;

import java.util.Locale;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapUtils;
import name.raltelio.common.Utility;
import name.raltelio.common.geo.LocationUtils;

public class MapUtility {

   /**
    * Keeps the passed Bitmap object itself, not a copy, and calls setHasAlpha(true) on it, so the
    * caller's bitmap changes too. A null image leaves bitmap null, but paint is still built.
    */
   public static class TintedBitmap {
      public Bitmap bitmap;
      public Paint paint;

      public TintedBitmap(Bitmap image, ColorFilter cc) {
         paint = new Paint(Paint.FILTER_BITMAP_FLAG);
         paint.setColorFilter(cc);
         if (image != null) {
            bitmap = image;
            bitmap.setHasAlpha(true);
         }
      }
   }

   public static class MapException extends Exception {

      /**
       * Logs the warning as soon as the exception is built, whether or not it is thrown, and does
       * not check logState.
       */
      public MapException(String tag, String msg) {
         super(msg);
         Log.w(tag, msg);
      }
   }

   private static final BaseApp.LogState logState = BaseApp.logState;

   //region mercator (flat Earth map)

   public static Bitmap flattenGlobe(Bitmap image, int xy, Location center) {

      // Project an equirectangular map Bitmap onto a circular globe Bitmap.
      //

      if (logState.enabled) {
         Log.d("MapUtility", "flattenGlobe");
      }
      // The output uses ARGB_8888 only when the source already uses it, otherwise ARGB_4444. It is
      // created before the source is checked, so an unusable source yields a blank xy by xy
      // bitmap, and that source is not recycled.
      Bitmap.Config cfg = image != null && image.getConfig() == Bitmap.Config.ARGB_8888 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
      Bitmap flat = Bitmap.createBitmap(xy, xy, cfg);

      final String tag = "MapUtility";
      if (!BitmapUtils.isUsable(image)) {
         String err = "flattenGlobe: invalid source image";
         if (logState.enabled) {
            Log.w(tag, err);
         }
         return flat;
      }

      Paint paint = new Paint();
      paint.setFlags(Paint.FILTER_BITMAP_FLAG);
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

      // Scale factors: source circumference to flat radius.
      //

      float radius = xy / 2f - 1;
      float center_longitude = (float) Math.toRadians(center.getLongitude());
      float center_latitude = -(float) Math.toRadians(center.getLatitude());
      float sin_lat = (float) Math.sin(center_latitude);
      float cos_lat = (float) Math.cos(center_latitude);
      int src_xy = image.getWidth() / 2;
      int src_half_y = image.getHeight() / 2;
      // radius is xy/2 - 1, which is 99 for xy = 200. A latitude of ±pi/2 spans height/xy * radius
      // rows on each side of src_half_y. For a 512-row source with xy = 200, the scale is 161.35
      // and the rows run 256 ± 253.4.
      float src_scalefactor = image.getHeight() / (float) xy * radius * (float) (2 / Math.PI);

      // Reused for every row. Its first and last entries are never written and stay 0, and the
      // loop skips rows 0 and xy - 1, so the one-pixel border is left as created.
      int[] px = new int[xy];

      for (int flat_y = 1; flat_y < xy - 1; flat_y++) {

         // Vector in globe coordinates (relative to flat center).
         //

         float dy = (flat_y - radius) / radius;
         // dy runs from about -1 at the top to +1 at the bottom. Its tilted parts, ey and ez, are
         // computed once per row.
         float ey = dy * sin_lat;
         float ez = dy * cos_lat;
         float d2 = dy * dy;

         int src_y;

         for (int flat_x = 1; flat_x < xy - 1; flat_x++) {
            float dx = (flat_x - radius) / radius;
            if ((float) Math.sqrt(dx * dx + d2) <= 1) {

               // Pixel in range -- project it to globe.
               //

               float gx = dx;
               float gz = (float) Math.sqrt(1 - (dx * dx + d2));
               float gy = gz * sin_lat + ez;
               float gx2 = gx;
               float gz2 = gz * cos_lat - ey;

               // Spherical coordinates of globe pixel.
               //

               float theta = (float) Math.asin(gy);
               float phi = (float) Math.atan2(gx2, gz2);

               // Convert to source pixel coordinates.
               //

               int src_x = Math.round(src_xy + Utility.normalizeRadians(phi + center_longitude) * src_scalefactor);
               src_y = (int) Math.floor(src_half_y + theta * src_scalefactor);

               px[flat_x] = image.getPixel(src_x, src_y);
            } else {
               px[flat_x] = 0;
            }
         }

         //
         // Write horizontal strip to flat Bitmap.
         //

         flat.setPixels(px, 0, xy, 0, flat_y, xy, 1);
      }

      // Recycles the caller's source, which must not be used after this returns.
      image.recycle();
      System.gc();

      if (logState.enabled) {
         Log.d(tag, "flattenGlobe completed");
      }
      return flat;
   }

   /**
    * Inverse of latitudeToMercator in degrees, computed as atan(sinh(m)). m = 180 gives about
    * 85.05, the latitude of tile row 0.
    */
   public static double mercatorToLatitude(double m) {

      m = Math.toRadians(m);

      m = Math.atan(Math.sinh(m));

      m = Math.toDegrees(m);
      return m;
   }

   //endregion

   //region generic projections

   public static Location globePixelToLocation(int sx, int sy, float rotation, float globe_xy, Location reference_point) {
      // Both fields stay NaN when the pixel lies outside the disk, so callers must test for NaN.
      Location loc = new Location("computed");
      loc.setLatitude(Double.NaN);
      loc.setLongitude(Double.NaN);

      float theta = (float) Math.toRadians(rotation);
      sx -= globe_xy;
      sy -= globe_xy;

      // Apply globe rotation.
      //

      float xx = sx * (float) Math.cos(theta) - sy * (float) Math.sin(theta) + globe_xy;
      float yy = sx * (float) Math.sin(theta) + sy * (float) Math.cos(theta) + globe_xy;
      float zoom_xy = globe_xy;
      float flat_y = (yy - globe_xy) / zoom_xy;

      // Compute unit vector in globe space.
      //

      float vx = (xx - globe_xy) / zoom_xy;
      float vz = (float) Math.sqrt(1 - (vx * vx + flat_y * flat_y));
      if ((float) Math.sqrt(vx * vx + flat_y * flat_y) <= 1) {

         // Rotate pixel relative to globe center.
         //

         float req = (float) Math.toRadians(reference_point.getLatitude());
         // Longitude is atan2 plus the reference longitude and is not wrapped to -180..180. The
         // center pixel (sx = sy = globe_xy) gives vx = 0 and vz = 1, and maps back to
         // reference_point.
         float qeq = (float) Math.toRadians(reference_point.getLongitude());
         float x = (float) Math.cos(-req) * vz - (float) Math.sin(-req) * flat_y;
         float y = vz * (float) Math.sin(-req) + flat_y * (float) Math.cos(-req);
         float z = vx;

         loc.setLatitude(Math.toDegrees(-Math.asin(y)));
         loc.setLongitude(Math.toDegrees(Math.atan2(z, x) + qeq));
      }

      return loc;
   }

   /**
    * Returns the offset of loc from the disk center, in globe_radius units. When loc equals ctr,
    * qeq0 is 0, x1 is 0 and the two terms of y1 cancel, giving the origin.
    */
   public static PointF locationToGlobePoint(Location ctr, float globe_radius, Location loc, Float project_factor, int sign) {

      double req = Math.toRadians(ctr.getLatitude());
      double peq = Math.toRadians(loc.getLatitude());

      // Start with an unrotated flat disk with a true E-W axis.
      //

      double r = Math.cos(peq) * globe_radius;
      double x1;
      double y1 = Math.sin(peq) * r;

      // Get the angle to the new pole.
      //

      double peq0 = Math.sin(req) * globe_radius;
      double qeq0 = Math.toRadians(loc.getLongitude() - ctr.getLongitude());
      x1 = r * Math.cos(qeq0 - Math.PI / 2);
      y1 = peq0 * Math.cos(peq) * Math.cos(qeq0) - Math.sin(peq) * Math.cos(req) * globe_radius;

      // Arbitrarily, positive is east and north.
      //

      if (project_factor != null) {
         // Chase the cursor back to the surface of the sphere.
         //

         r = Math.hypot(x1, y1);
         // Skipped at the center, where r is 0 and the scale would divide by zero. Otherwise the
         // distance is rescaled for an eye placed project_factor radii away.
         if (r > 0) {
            double vertical_angle = Math.asin(r / globe_radius);
            double p = Math.cos(vertical_angle) * globe_radius;
            double eye = project_factor * globe_radius;
            double angle_deg = Math.atan(r / (eye - p));
            double scale = angle_deg / Math.asin(globe_radius / eye) * globe_radius / r;
            x1 *= scale;
            y1 *= scale;
         }
      }

      // Flip sign to match location change.
      //

      float sx = (float) (x1 * -Math.signum((float) sign));
      // Both coordinates are multiplied by -signum(sign). A positive sign negates them, a negative
      // sign keeps them, and 0 yields a zero point.
      float sy = (float) (y1 * -Math.signum((float) sign));

      return new PointF(sx, sy);
   }

   public static double latitudeToMercator(double p) {

      p = Math.toRadians(p);

      p = Math.log(Math.tan(p) + (1 / Math.cos(p)));

      p = Math.toDegrees(p);
      return p;
   }

   public static float longitudeToX(PointF xy, double longitude) {
      return xy.x * ((float) longitude + 180) / 360;
   }

   public static float latitudeToY(PointF xy, double latitude, char projection) {
      if (projection == 'm')
         latitude = MapUtility.latitudeToMercator(latitude);
      return xy.y / 2 - (float) latitude * (xy.x / 360);
   }

   public static double xToLongitude(PointF xy, float x) {
      if (xy.x <= 0) return Double.NaN;
      // Wraps only once. Width 360 with x = 540 gives 360, then 0, but x = 1000 gives 820, then
      // 460.
      double q = (x * 360) / (double) xy.x - 180;
      if (Math.abs(q) > 180)
         q += -Math.signum(q) * 360;
      return q;
   }

   public static double yToLatitude(PointF xy, float y, char projection) {
      if (xy.x <= 0) return Double.NaN;
      double q = ((xy.y / 2 - y) * 360) / (double) xy.x;
      if (projection == 'm')
         q = MapUtility.mercatorToLatitude(q);
      return q;
   }

   //endregion

   //region util

   public static Location tileToLocation(int z, int x, int y) {
      // Returns the north-west corner of the tile. With n = 2^z, row y is Mercator 180 - y*360/n.
      // At z = 1, tile (0,0) gives about 85.05, -180, and tile (1,1) gives 0, 0.
      int tilesAtThisZoom = (int) Math.pow(2.0, z);
      Location loc = LocationUtils.createLocation(mercatorToLatitude(180 - (y * 360) / (double) tilesAtThisZoom),
              (x * 360) / (double) tilesAtThisZoom - 180, "");
      return loc;
   }

   /**
    * Rotates the columns in place with wrap-around, so setPixels needs a mutable bitmap. dx is
    * taken modulo the width and keeps its sign. For width 10, dx = 13 becomes 3, which moves
    * columns 7-9 to 0-2 and columns 0-6 to 3-9. dx = -3 moves columns 0-2 to the right end.
    */
   public static void shiftImage(Bitmap image, int dx) {

      final String tag = "MapUtility";
      if (!BitmapUtils.isUsable(image)) {
         Log.w(tag, "shiftImage called with null/recycled bitmap");
         return;
      }
      int y_dim = image.getHeight();
      int x_dim = image.getWidth();
      dx = dx % x_dim;

      int[] px_left;
      int[] px_right;
      if (dx > 0) {
         px_left = new int[(x_dim - dx) * y_dim];
         px_right = new int[dx * y_dim];
         image.getPixels(px_left, 0, x_dim - dx, 0, 0, x_dim - dx, y_dim);
         image.getPixels(px_right, 0, dx, x_dim - dx, 0, dx, y_dim);
         image.setPixels(px_right, 0, dx, 0, 0, dx, y_dim);
         image.setPixels(px_left, 0, x_dim - dx, dx, 0, x_dim - dx, y_dim);
      } else {
         dx = -dx;
         px_left = new int[dx * y_dim];
         px_right = new int[(x_dim - dx) * y_dim];
         image.getPixels(px_left, 0, dx, 0, 0, dx, y_dim);
         image.getPixels(px_right, 0, x_dim - dx, dx, 0, x_dim - dx, y_dim);
         image.setPixels(px_right, 0, x_dim - dx, 0, 0, x_dim - dx, y_dim);
         image.setPixels(px_left, 0, dx, x_dim - dx, 0, dx, y_dim);

      }
   }

   /**
    * Projection 's' leaves out x. For source src, z 3 and x 5, 'm' gives src_m_3_5_ and 's' gives
    * src_s_3_.
    */
   public static String buildTileKey(String source, char projection, int z, int x) {
      if (projection == 's') {
         return String.format(Locale.ENGLISH, "%s_%c_%d_", source, projection, z);
      } else {
         return String.format(Locale.ENGLISH, "%s_%c_%d_%d_", source, projection, z, x);
      }
   }

   //endregion
}
