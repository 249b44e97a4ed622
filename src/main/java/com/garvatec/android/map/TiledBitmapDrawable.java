package com.garvatec.android.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable that fills its bounds with the bitmap tiled by its tile modes, shifted by
 * offsetX pixels, so a strip can be scrolled around without moving the view.
 */
public class TiledBitmapDrawable extends BitmapDrawable {
	/**
	 * Where the bitmap's left edge sits, in pixels from the left of the bounds.
	 */
	public float offsetX;
	private final Matrix shaderMatrix = new Matrix();

	public TiledBitmapDrawable(Resources resources, Bitmap bitmap) {
		super(resources, bitmap);
	}

	/**
	 * Sets the shader's local matrix: a shift by offsetX.
	 */
	protected void buildMatrix(Matrix matrix) {
		matrix.setTranslate(offsetX, 0);
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		if (bitmap == null || bitmap.isRecycled()) return;
		Shader.TileMode tileX = getTileModeX() != null ? getTileModeX() : Shader.TileMode.CLAMP;
		Shader.TileMode tileY = getTileModeY() != null ? getTileModeY() : Shader.TileMode.CLAMP;
		BitmapShader shader = new BitmapShader(bitmap, tileX, tileY);
		buildMatrix(shaderMatrix);
		shaderMatrix.postTranslate(getBounds().left, getBounds().top);
		shader.setLocalMatrix(shaderMatrix);
		Paint paint = getPaint();
		Shader oldShader = paint.getShader();
		paint.setShader(shader);
		canvas.drawRect(getBounds(), paint);
		paint.setShader(oldShader);
	}
}
