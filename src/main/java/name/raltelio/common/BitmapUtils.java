package name.raltelio.common;

import android.graphics.Bitmap;

/** Null- and recycle-safe bitmap helpers. */
public class BitmapUtils {
	/** @return true when the bitmap exists and has not been recycled */
	public static boolean isUsable(Bitmap bitmap) {
		return bitmap != null && !bitmap.isRecycled();
	}

	/** Recycles the bitmap if it is usable. @return null, for the caller to store in place of the bitmap */
	public static Bitmap recycleBitmap(Bitmap bitmap) {
		if (isUsable(bitmap))
			bitmap.recycle();
		return null;
	}

	/** Marks the bitmap with the density (dpi) it was drawn for. */
	public static void setBitmapDensity(Bitmap bitmap, int density) {
		if (bitmap != null)
			bitmap.setDensity(density);
	}
}
