package name.raltelio.common.display;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/** Size, rotation and metrics of the default display, read when asked. */
public class ScreenInfo {
	protected final Display display;

	protected ScreenInfo(Context context) {
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static ScreenInfo get(Context context) {
		return new ScreenInfo(context);
	}

	/** @return the width in pixels available to the app in the current rotation */
	public int getWidth() {
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	public int getHeight() {
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}

	/** @return the smaller of width and height, in pixels */
	public int getSizePx() {
		return Math.min(getWidth(), getHeight());
	}

	/** @return Surface.ROTATION_0, _90, _180 or _270 */
	public int getRotation() {
		return display.getRotation();
	}

	public void getMetrics(DisplayMetrics metrics) {
		display.getMetrics(metrics);
	}
}
