package com.garvatec.android.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * The map view's background: the map bitmap scaled by scale, with its top-left corner at
 * (offsetX, offsetY) in the view, tiled by the tile modes around it.
 */
public class MapDrawable extends TiledBitmapDrawable {
	public float offsetY;
	public float scale = 1.0f;

	public MapDrawable(Resources resources, Bitmap bitmap) {
		super(resources, bitmap);
	}

	@Override
	protected void buildMatrix(Matrix matrix) {
		matrix.setScale(scale, scale);
		matrix.postTranslate(offsetX, offsetY);
	}
}
