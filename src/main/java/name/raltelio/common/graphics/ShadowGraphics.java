package name.raltelio.common.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import name.raltelio.common.BitmapUtils;
import name.raltelio.common.FileOperations;

/**
 * Night-side shadows: on a disc (the Moon's phase, or the Earth seen from above a pole) and on a
 * whole-world map.
 * <p>
 * A disc is a hemisphere facing the viewer. phaseFraction places the Sun: 0 behind the disc (all
 * dark, new moon), 0.25 to the side (half lit), 0.5 in front (all lit, full moon), 0.75 on the
 * other side. rotationAngle turns the lit side, in degrees clockwise on screen; at 0, phase 0.25
 * lights the right half.
 */
public class ShadowGraphics {
	/** Whether shadows may be saved and reloaded from the file cache. */
	public static boolean cacheEnabled = true;

	/** Where the edge between light and shadow is softened. */
	public enum ShadowGradientType {
		/** a sharp edge */
		NONE,
		/** the shadow fades out over the lit side next to the edge */
		LIGHT_SIDE,
		/** the shadow fades in over the dark side next to the edge */
		DARK_SIDE,
		/** the whole disc is in shadow */
		ALL
	}

	/** What becomes of the bitmap's own pixels. */
	public enum ShadowBitmapStyle {
		/** they are darkened by the shadow, keeping their alpha */
		FINAL,
		/** inside the disc they are replaced by the shadow; outside it they are kept */
		DISC,
		/** they are replaced by the shadow, and cleared outside the disc */
		TRANSPARENT
	}

	/** Width of the soft edge, as the cosine of the Sun's angle from the surface. */
	private static final double GRADIENT_WIDTH = 0.2;

	/** Shades a copy of the disc image (centred in it) with its night side. The source is kept. */
	public static Bitmap createShadedBitmap(Bitmap fullDisc, float radius, ShadowGradientType type,
			ShadowBitmapStyle style, float rotationAngle, double phaseFraction, int alpha) {
		if (!BitmapUtils.isUsable(fullDisc))
			return null;
		Bitmap result = fullDisc.copy(Bitmap.Config.ARGB_8888, true);
		return drawShadow(result, radius, type, style, rotationAngle, phaseFraction, alpha);
	}

	/**
	 * @param source drawn on a copy of it, or when null on a new transparent square with a 5% margin
	 *               around the disc
	 */
	public static Bitmap createShadowBitmap(Bitmap source, float radius, ShadowGradientType type,
			ShadowBitmapStyle style, float rotationAngle, double phaseFraction, int alpha) {
		Bitmap target;
		if (BitmapUtils.isUsable(source)) {
			target = source.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			int size = (int) Math.ceil(radius * 2.10);
			target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}
		return drawShadow(target, radius, type, style, rotationAngle, phaseFraction, alpha);
	}

	/**
	 * Draws the shadow of a disc of the given radius, centred in the mutable target.
	 * @param alpha opacity of the full shadow, 0 to 255
	 * @return target, or null when it can't be drawn on
	 */
	public static Bitmap drawShadow(Bitmap target, float radius, ShadowGradientType type,
			ShadowBitmapStyle style, float rotationAngle, double phaseFraction, int alpha) {
		if (!BitmapUtils.isUsable(target) || !target.isMutable() || radius <= 0)
			return null;
		int width = target.getWidth();
		int height = target.getHeight();
		int[] pixels = new int[width * height];
		target.getPixels(pixels, 0, width, 0, 0, width, height);

		// Sun direction: x to the right, y down, z towards the viewer, turned by rotationAngle.
		double phase = 2 * Math.PI * phaseFraction;
		double rotation = Math.toRadians(rotationAngle);
		double sunX = Math.sin(phase) * Math.cos(rotation);
		double sunY = Math.sin(phase) * Math.sin(rotation);
		double sunZ = -Math.cos(phase);
		float cx = width / 2f;
		float cy = height / 2f;

		for (int row = 0; row < height; row++) {
			double y = (row + 0.5 - cy) / radius;
			for (int col = 0; col < width; col++) {
				int i = row * width + col;
				double x = (col + 0.5 - cx) / radius;
				double d2 = x * x + y * y;
				if (d2 > 1) {
					if (style == ShadowBitmapStyle.TRANSPARENT)
						pixels[i] = Color.TRANSPARENT;
					continue;
				}
				double light = x * sunX + y * sunY + Math.sqrt(1 - d2) * sunZ;
				int shade = Math.round(alpha * shadowLevel(light, type));
				if (style == ShadowBitmapStyle.FINAL) {
					int p = pixels[i];
					float keep = 1 - shade / 255f;
					pixels[i] = Color.argb(Color.alpha(p), Math.round(Color.red(p) * keep),
							Math.round(Color.green(p) * keep), Math.round(Color.blue(p) * keep));
				} else {
					pixels[i] = Color.argb(shade, 0, 0, 0);
				}
			}
		}
		target.setPixels(pixels, 0, width, 0, 0, width, height);
		return target;
	}

	/** @return how dark a point is, 0 to 1, from the cosine of the Sun's height over it */
	private static float shadowLevel(double light, ShadowGradientType type) {
		switch (type) {
			case ALL:
				return 1;
			case LIGHT_SIDE:
				return (float) clamp(1 - light / GRADIENT_WIDTH);
			case DARK_SIDE:
				return (float) clamp(-light / GRADIENT_WIDTH);
			default:
				return light < 0 ? 1 : 0;
		}
	}

	private static double clamp(double value) {
		return Math.max(0, Math.min(1, value));
	}

	/**
	 * Makes the night shadow of a whole-world map: black, transparent in daylight, growing through
	 * twilight to alpha once the Sun is 18 degrees below the horizon.
	 */
	public static class Generator {
		/** opacity of full night, 0 to 255 */
		public int alpha = 255;
		/** marks sunrise and sunset: the shadow steps to half of alpha where the Sun's upper edge sets */
		public boolean tilted;

		private final int width, height;
		private final char projection;
		private final FileOperations fileOps;

		/**
		 * @param projection 'e' equirectangular (width 360 degrees, height 180), or 'm' Mercator
		 *                   (square, 360 Mercator degrees each way)
		 * @param fileOps    caches the shadow when cacheEnabled; may be null
		 */
		public Generator(int width, int height, char projection, FileOperations fileOps) {
			this.width = width;
			this.height = height;
			this.projection = projection;
			this.fileOps = fileOps;
		}

		/** @return the shadow for the time, with longitude -180 at the left edge */
		public Bitmap generate(long millis) {
			String prefix = "shadow_" + projection + "_" + width + "_" + height + "_";
			String name = prefix + (millis / 60000) + "_" + alpha + (tilted ? "t" : "") + ".png";
			if (cacheEnabled && fileOps != null) {
				String cached = fileOps.findFileNamed(name);
				if (!TextUtils.isEmpty(cached)) {
					Bitmap bitmap = fileOps.loadBitmap(cached, false, null);
					if (bitmap != null)
						return bitmap;
				}
			}
			Bitmap shadow = draw(millis);
			if (cacheEnabled && fileOps != null) {
				// one shadow per size is kept
				fileOps.clearByFilter(prefix, (java.io.FilenameFilter) null);
				fileOps.saveBitmap(name, shadow);
			}
			return shadow;
		}

		private Bitmap draw(long millis) {
			double[] sun = subsolarPoint(millis);
			double sinDec = Math.sin(sun[0]), cosDec = Math.cos(sun[0]);
			double[] cosHourAngle = new double[width];
			for (int col = 0; col < width; col++) {
				double lon = Math.toRadians((col + 0.5) * 360.0 / width - 180);
				cosHourAngle[col] = Math.cos(lon - sun[1]);
			}
			double horizon = Math.sin(Math.toRadians(-0.833));
			double night = Math.sin(Math.toRadians(-18));
			int[] pixels = new int[width * height];
			for (int row = 0; row < height; row++) {
				double lat = latitude(row);
				double a = Math.sin(lat) * sinDec, b = Math.cos(lat) * cosDec;
				for (int col = 0; col < width; col++) {
					double sinAltitude = a + b * cosHourAngle[col];
					double level;
					if (sinAltitude >= 0)
						level = 0;
					else if (sinAltitude <= night)
						level = 1;
					else if (tilted)
						level = sinAltitude > horizon ? 0 : 0.5 + 0.5 * (sinAltitude - horizon) / (night - horizon);
					else
						level = sinAltitude / night;
					pixels[row * width + col] = Color.argb((int) Math.round(alpha * level), 0, 0, 0);
				}
			}
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		}

		/** @return the latitude of the middle of a row, in radians */
		private double latitude(int row) {
			double fromTop = (row + 0.5) / height;
			if (projection == 'm') {
				double mercator = Math.toRadians(180 - fromTop * 360);
				return Math.atan(Math.sinh(mercator));
			}
			return Math.toRadians(90 - fromTop * 180);
		}
	}

	/** @return {declination, longitude} of the point with the Sun overhead, in radians */
	static double[] subsolarPoint(long millis) {
		android.location.Location sun = name.raltelio.common.astro.Astronomy.getSubsolarPoint(millis);
		return new double[] { Math.toRadians(sun.getLatitude()), Math.toRadians(sun.getLongitude()) };
	}
}
