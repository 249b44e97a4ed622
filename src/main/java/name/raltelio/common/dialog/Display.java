package name.raltelio.common.dialog;

import android.content.Context;

import name.raltelio.common.display.ScreenInfo;

/** Size and rotation of the default display. (ScreenInfo under the name its callers use.) */
public class Display extends ScreenInfo {
	protected Display(Context context) {
		super(context);
	}

	public static Display from(Context context) {
		return new Display(context);
	}
}
