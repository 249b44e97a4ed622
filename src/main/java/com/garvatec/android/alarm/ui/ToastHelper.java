/*
 * Keeps one static Toast; cancelToast cancels it, if set, and forgets it.
 */
package com.garvatec.android.alarm.ui;

import android.widget.Toast;

public class ToastHelper {
	private static Toast toast;

	public static void cancelToast() {
		if (toast != null) toast.cancel();
		toast = null;
	}
}
