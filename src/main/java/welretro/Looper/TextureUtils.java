/*
 * Creates a GL texture name, decodes a drawable resource at its stored pixel size, and uploads it
 * as level 0 of a 2D texture with linear filtering and edge clamping. A failed name or decode
 * returns 0, freeing the name in the second case. The bitmap is recycled after the upload, and the
 * 2D binding is reset to 0 before returning.
 */
package welretro.Looper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Loads a drawable into a GL texture.
 */
public class TextureUtils {
	/**
	 * Returns the texture name holding the decoded drawable, or 0 when it can't be decoded.
	 */
	public static int loadTexture(Context context, int resourceId) {
		final int[] textureIds = new int[1];
		GLES20.glGenTextures(1, textureIds, 0);
		if (textureIds[0] == 0) {
			return 0;
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled false the bitmap keeps its pixel size instead of being scaled for screen
		// density.
		options.inScaled = false;
		final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
		if (bitmap == null) {
			// The texture name already exists at this point, so it is freed before the decode
			// failure is reported.
			GLES20.glDeleteTextures(1, textureIds, 0);
			return 0;
		}

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Clamping stops edge texels from wrapping, and in GL ES 2.0 it also lets non-power-of-two
		// images be sampled without mipmaps.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// texImage2D has copied the pixels into GL, so the bitmap's memory is released here.
		bitmap.recycle();

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		return textureIds[0];
	}
}
