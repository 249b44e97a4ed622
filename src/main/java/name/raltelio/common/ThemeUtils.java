package name.raltelio.common;

import android.content.Context;
import android.util.TypedValue;

/** Reads values from the context's theme. */
public class ThemeUtils {
	/**
	 * @param attr a colour attribute, such as android.R.attr.textColorPrimary
	 * @return the colour the theme gives it; for a colour state list, its default colour
	 */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		if (value.resourceId != 0)
			return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
		return value.data;
	}
}
