package com.garvatec.android.license;

import com.garvatec.android.R;

/**
 * View ids the screens look up, from the generated R.
 */
public final class ViewIds {
	private ViewIds() {}

	public static final int toolbar = R.id.toolbar;
}
