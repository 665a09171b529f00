/*
 * Tests OGLHelper's fixed-function drawing with a GL10 proxy that records each call's name and
 * arguments and does nothing else. The tests then check the recorded draw calls and the float
 * buffers passed as vertex and colour pointers. The proxy hands out texture names from 7 upward,
 * so a test can tell which loaded bitmap a bind refers to.
 */
package welretro.Looper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drives the GL drawing helpers with a GL10 that records its calls. */
@RunWith(RobolectricTestRunner.class)
public class OGLHelperTest {
	private final List<Object[]> m_cArCalls = new ArrayList<Object[]>();
	private int m_nNextTexture = 7;

	/**
	 * Each call is stored as its method name followed by its arguments. glGenTextures also fills
	 * the caller's array, as a real GL would, and the handler always returns null.
	 */
	private final GL10 m_cGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(cProxy, cMethod, cArArgs) -> {
				Object[] cArCall = new Object[(cArArgs == null ? 0 : cArArgs.length) + 1];
				cArCall[0] = cMethod.getName();
				if (cArArgs != null)
					System.arraycopy(cArArgs, 0, cArCall, 1, cArArgs.length);
				if (cMethod.getName().equals("glGenTextures")) {
					int[] nArNames = (int[]) cArArgs[1];
					for (int n = 0; n < (Integer) cArArgs[0]; n++)
						nArNames[n] = m_nNextTexture++;
				}
				m_cArCalls.add(cArCall);
				return null;
			});

	/**
	 * This returns the first recorded call of that name, so any later repeat of the call is not
	 * checked.
	 */
	private Object[] call(String strName) {
		for (Object[] cArCall : m_cArCalls)
			if (cArCall[0].equals(strName))
				return cArCall;
		throw new AssertionError("no call of " + strName);
	}

	private static float[] floats(Object cBuffer, int nCount) {
		// The buffer is duplicated so that moving it to position 0 leaves the caller's position
		// untouched, and it is read from the start whatever position the helper left.
		FloatBuffer cFloats = ((FloatBuffer) cBuffer).duplicate();
		cFloats.position(0);
		float[] fArValues = new float[nCount];
		cFloats.get(fArValues);
		return fArValues;
	}

	@Test
	public void drawCircleDrawsTenPointLineLoopRoundTheUnitCircle() {
		OGLHelper.DrawCircle(m_cGL);

		assertArrayEquals(new Object[] {"glDrawArrays", GL10.GL_LINE_LOOP, 0, 10}, call("glDrawArrays"));
		// Argument 4 of glVertexPointer is the buffer, after size, type and stride.
		float[] fArPoints = floats(call("glVertexPointer")[4], 20);
		for (int n = 0; n < 10; n++) {
			double dAngle = n * 2.0 * Math.PI / 10;
			assertEquals(Math.cos(dAngle), fArPoints[2 * n], 1e-5);
			assertEquals(Math.sin(dAngle), fArPoints[2 * n + 1], 1e-5);
		}
	}

	@Test
	public void fillCircleGivesCentreColourBeforeRingColour() {
		OGLHelper.FillCircle(m_cGL, Color.RED, Color.WHITE);

		assertArrayEquals(new Object[] {"glDrawArrays", GL10.GL_TRIANGLE_FAN, 0, 12}, call("glDrawArrays"));
		// The colour buffer must be passed at position 0 so that GL reads from its first colour.
		assertEquals(0, ((FloatBuffer) call("glColorPointer")[4]).position());
		float[] fArColours = floats(call("glColorPointer")[4], 12 * 4);
		// The centre vertex takes the second colour, white, and the other 11 vertices of the fan
		// take the first, red.
		assertArrayEquals(new float[] {1, 1, 1, 1}, Arrays.copyOfRange(fArColours, 0, 4), 1e-6f);
		for (int n = 1; n < 12; n++)
			assertArrayEquals(new float[] {1, 0, 0, 1}, Arrays.copyOfRange(fArColours, 4 * n, 4 * n + 4), 1e-6f);
		float[] fArFan = floats(call("glVertexPointer")[4], 2);
		// The fan starts at the centre, (0, 0).
		assertArrayEquals(new float[] {0, 0}, fArFan, 0f);
	}

	@Test
	public void drawBitmapBindsTextureLoadedForThatIndex() {
		List<Bitmap> cArBitmaps = new ArrayList<Bitmap>();
		cArBitmaps.add(Bitmap.createBitmap(100, 90, Bitmap.Config.ARGB_8888));
		cArBitmaps.add(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		// LoadBitmaps takes names 7 and 8 from the proxy, so bitmap index 1 must bind 8.
		OGLHelper.LoadBitmaps(m_cGL, cArBitmaps);
		// Clearing the log leaves only the calls DrawBitmap makes.
		m_cArCalls.clear();

		OGLHelper.DrawBitmap(m_cGL, 1, new RectF(0, 10, 20, 0));

		assertArrayEquals(new Object[] {"glBindTexture", GL10.GL_TEXTURE_2D, 8}, call("glBindTexture"));
		assertArrayEquals(new Object[] {"glDrawArrays", GL10.GL_TRIANGLE_FAN, 0, 4}, call("glDrawArrays"));
		// RectF(0, 10, 20, 0) has top 10 and bottom 0. Its corners are drawn left-top, right-top,
		// right-bottom and left-bottom.
		assertArrayEquals(new float[] {0, 10, 20, 10, 20, 0, 0, 0}, floats(call("glVertexPointer")[4], 8), 0f);
		// The bind must come before the draw, comparing the first recorded call of each.
		assertTrue(m_cArCalls.indexOf(call("glBindTexture")) < m_cArCalls.indexOf(call("glDrawArrays")));
	}
}
