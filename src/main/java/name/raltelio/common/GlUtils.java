package name.raltelio.common;

import android.graphics.Color;

import java.util.Collection;

import javax.microedition.khronos.opengles.GL10;

/** OpenGL ES 1 helpers. */
public class GlUtils {
	/** Deletes the given texture names; zero entries are ignored by GL. */
	public static void deleteTextureIds(GL10 gl, int[] textureIds) {
		gl.glDeleteTextures(textureIds.length, textureIds, 0);
	}

	public static void deleteTextures(GL10 gl, Collection<Integer> textureIds) {
		int[] ids = new int[textureIds.size()];
		int i = 0;
		for (Integer id : textureIds)
			ids[i++] = id;
		deleteTextureIds(gl, ids);
	}

	/** @return the colour as {red, green, blue, alpha}, each from 0 to 1 */
	public static float[] colorToFloats(int color) {
		return new float[] {
				Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f };
	}
}
