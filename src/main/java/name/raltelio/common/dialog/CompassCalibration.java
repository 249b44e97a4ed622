package name.raltelio.common.dialog;

import android.content.Context;

import name.raltelio.common.display.ScreenInfo;

/**
 * Offset between a sensor heading, measured along the device's natural orientation, and the
 * heading along the top of the screen as it is currently rotated.
 */
public class CompassCalibration extends ScreenInfo {
	protected CompassCalibration(Context context) {
		super(context);
	}

	public static CompassCalibration getInstance(Context context) {
		return new CompassCalibration(context);
	}

	/** @return the screen rotation in degrees: 0, 90, 180 or 270 */
	public float getOffset() {
		return getRotation() * 90f;
	}
}
