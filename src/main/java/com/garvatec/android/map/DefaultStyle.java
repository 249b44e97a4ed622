/*
 * Captures BaseApp's log state once, when the class loads, and returns it from a static getter.
 */
package com.garvatec.android.map;

import name.raltelio.common.BaseApp;

public final class DefaultStyle {
	private final static BaseApp.LogState style = BaseApp.logState;

	public final static BaseApp.LogState getStyle() {
		return style;
	}
}
