package name.raltelio.common.dialog;

import android.content.Context;

import name.raltelio.common.display.ScreenInfo;

/** Display size and rotation. (ScreenInfo under the name its callers use.) */
public class ScreenMetrics extends ScreenInfo {
	protected ScreenMetrics(Context context) {
		super(context);
	}

	public static ScreenMetrics get(Context context) {
		return new ScreenMetrics(context);
	}
}
