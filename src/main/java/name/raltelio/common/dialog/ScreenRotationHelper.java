package name.raltelio.common.dialog;

import android.content.Context;

import name.raltelio.common.display.ScreenInfo;

/** Display rotation, to turn sensor axes into screen axes. (ScreenInfo under the name its callers use.) */
public class ScreenRotationHelper extends ScreenInfo {
	protected ScreenRotationHelper(Context context) {
		super(context);
	}

	public static ScreenRotationHelper getInstance(Context context) {
		return new ScreenRotationHelper(context);
	}
}
