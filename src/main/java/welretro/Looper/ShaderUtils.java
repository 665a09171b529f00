/*
 * Turns shader sources stored as raw resources into GL shader objects and links a vertex and a
 * fragment shader into a program. Each step reads back its status, and on failure logs the GL info
 * log under the Looper tag, deletes the failed object and returns 0, so callers must test for 0
 * before using the id. All calls need a current GL context on the calling thread.
 */
package welretro.Looper;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles the raw shader sources and links them into programs.
 */
public class ShaderUtils {
	/**
	 * Returns the compiled shader, or 0 on a compile error.
	 */
	public static int createShader(Context context, int type, int shaderRawId) {
		String shaderText = FileUtils.readTextFromRaw(context, shaderRawId);
		// glCreateShader gives 0 when no shader object could be made, and there is then nothing to
		// delete.
		final int shaderId = GLES20.glCreateShader(type);
		if (shaderId == 0) {
			return 0;
		}
		GLES20.glShaderSource(shaderId, shaderText);
		GLES20.glCompileShader(shaderId);
		final int[] compileStatus = new int[1];
		// The compile result is read into a one-element array, where 0 means the compile failed.
		GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
		if (compileStatus[0] == 0) {
			Log.e("Looper", "Shader compile error: " + GLES20.glGetShaderInfoLog(shaderId));
			GLES20.glDeleteShader(shaderId);
			return 0;
		}
		return shaderId;
	}

	/**
	 * Returns the linked program, or 0 on failure.
	 */
	public static int createProgram(int vertexShaderId, int fragmentShaderId) {
		final int programId = GLES20.glCreateProgram();
		if (programId == 0) {
			return 0;
		}
		GLES20.glAttachShader(programId, vertexShaderId);
		GLES20.glAttachShader(programId, fragmentShaderId);
		// The shader ids stay attached and are not deleted here, so freeing them is left to the
		// caller.
		GLES20.glLinkProgram(programId);
		final int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] == 0) {
			Log.e("Looper", "Program link error: " + GLES20.glGetProgramInfoLog(programId));
			GLES20.glDeleteProgram(programId);
			return 0;
		}
		return programId;
	}
}
