/*
 * Reports an app widget's size from its AppWidgetManager options, found by reflection so the class
 * still loads where getAppWidgetOptions is absent. getSize starts both axes at defaultSize and
 * replaces each with the option value picked by the current orientation.
 */
package name.raltelio.common;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WidgetSize {
	private static final BaseApp.LogState log = BaseApp.logState;
	/**
	 * Mutable fallback, used when options are unavailable or report zero or less.
	 */
	public static int defaultSize = 240;

	private static Method optionsMethod;

    static {
        try {
            optionsMethod = AppWidgetManager.class.getMethod("getAppWidgetOptions",
                            int.class );
        } catch (NoSuchMethodException nsme) {
            optionsMethod = null;
        }
    }

    /** Size of an app widget from its options, falling back to defaultSize. */
	@TargetApi(16)
	public static Point getSize(Context context, AppWidgetManager awm,
			int appWidgetId) {
		// Built before any lookup so each failure path below still returns defaultSize on both
		// axes.
		Point size = new Point(defaultSize, defaultSize);
		Configuration cfg = context.getResources().getConfiguration();
		if ( optionsMethod ==null ) {
			Log.w("WidgetSize", "no AWM options");
		}
		else
			try {
				Bundle options = (Bundle) optionsMethod.invoke(awm, appWidgetId);
				// Landscape takes max width with min height; portrait takes min width with max
				// height.
				if ( cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
					size.x = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
					size.y = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
				}
				else {
					size.x = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
					size.y = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
				}
				// Bundle.getInt returns 0 for a missing key, so options without sizes give
				// defaultSize, 240 by 240 unless changed.
				if ( size.x <= 0 )
					size.x = defaultSize;
				if ( size.y <= 0 )
					size.y = defaultSize;

				if ( log.enabled )
					Log.v("WidgetSize", "getSize returning "+ size);
			} catch (InvocationTargetException e) {
				// After a reflection failure the size is still the defaultSize point set at the
				// start.
				Log.e("WidgetSize", "unexpected "+e);
			} catch (IllegalAccessException e) {
				Log.e("WidgetSize", "unexpected "+e);
			}
		return size;
	}
}
