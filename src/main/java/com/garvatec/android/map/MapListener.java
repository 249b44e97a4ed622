/*
 * Callbacks for zoom events, carrying an anchor and a rotation, and for refresh requests.
 */
package com.garvatec.android.map;

public interface MapListener {
	public void onZoom(float anchorX, int rotation);

	public void onRefresh();
}
