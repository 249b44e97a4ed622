package name.raltelio.common.dialog;

import android.content.Context;

import name.raltelio.common.display.ScreenInfo;

/** Display size and rotation, for locking the screen orientation. (ScreenInfo under the name its callers use.) */
public class OrientationHelper extends ScreenInfo {
	protected OrientationHelper(Context context) {
		super(context);
	}

	public static OrientationHelper from(Context context) {
		return new OrientationHelper(context);
	}
}
