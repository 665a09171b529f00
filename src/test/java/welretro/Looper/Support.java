/*
 * Shared helpers for the Robolectric tests. They read private fields by reflection, wait on a
 * condition while running the main looper, capture the PCM the play thread writes to AudioTrack,
 * send touches to MainView's track circles, and decode and correlate MP3 files to check saved
 * tracks. Helpers that act on the UI idle the main looper after each step.
 */
package welretro.Looper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.robolectric.shadows.ShadowAudioTrack;

/** Shared test helpers: private fields, waiting, the heard mix, touches on MainView, MP3 decoding. */
final class Support {
	private Support() {
	}

	static Object field(Object cObject, String strName) throws Exception {
		// getDeclaredField sees only the fields of one exact class, so the loop walks up the
		// superclasses. The first match wins, so a subclass field hides a superclass field of the
		// same name.
		for (Class<?> cClass = cObject.getClass(); cClass != null; cClass = cClass.getSuperclass()) {
			try {
				Field cField = cClass.getDeclaredField(strName);
				cField.setAccessible(true);
				return cField.get(cObject);
			} catch (NoSuchFieldException ex) {
			}
		}
		throw new NoSuchFieldException(strName);
	}

	static NativePlayer player(MainActivity cActivity) throws Exception {
		return (NativePlayer) field(cActivity, "m_cPlayer");
	}

	/** Waits up to ten seconds for the condition, running the main looper meanwhile. */
	static void waitUntil(BooleanSupplier cCondition) throws InterruptedException {
		// The condition is checked before each idle, and after ten seconds an AssertionError fails
		// the test instead of leaving it hanging.
		long lEnd = System.currentTimeMillis() + 10000;
		while (!cCondition.getAsBoolean()) {
			if (System.currentTimeMillis() > lEnd)
				throw new AssertionError("timed out");
			// Idling runs whatever was posted to the main looper, so conditions that depend on
			// that work can become true.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	static short[] constant(int nCount, int nValue) {
		short[] shArData = new short[nCount];
		java.util.Arrays.fill(shArData, (short) nValue);
		return shArData;
	}

	/** The first samples that the play thread writes to any AudioTrack. */
	static final class Heard implements ShadowAudioTrack.OnAudioDataWrittenListener {
		private final ByteArrayOutputStream m_cBytes = new ByteArrayOutputStream();
		private final int m_nMaxSamples;

		Heard(int nMaxSamples) {
			m_nMaxSamples = nMaxSamples;
			ShadowAudioTrack.addAudioDataListener(this);
		}

		@Override
		public synchronized void onAudioDataWritten(AudioTrack cTrack, byte[] bArData, AudioFormat cFormat) {
			// Whole writes are appended until there are two bytes per sample, so the buffer can
			// overshoot, and samples() trims it.
			if (m_cBytes.size() < 2 * m_nMaxSamples)
				m_cBytes.write(bArData, 0, bArData.length);
		}

		synchronized short[] samples() {
			byte[] bArData = m_cBytes.toByteArray();
			short[] shArSamples = new short[Math.min(bArData.length / 2, m_nMaxSamples)];
			for (int n = 0; n < shArSamples.length; n++)
				shArSamples[n] = (short) ((bArData[2 * n] & 0xff) | (bArData[2 * n + 1] << 8));
			return shArSamples;
		}

		short[] await() throws InterruptedException {
			waitUntil(() -> samples().length == m_nMaxSamples);
			// The listener is registered on the ShadowAudioTrack class, so it is removed to stop
			// it collecting data in later tests.
			ShadowAudioTrack.removeAudioDataListener(this);
			return samples();
		}
	}

	/** Sends one touch event to the view, in the gesture that started at lDown. */
	static void touch(MainView cView, long lDown, long lTime, int nAction, float fX, float fY) {
		// Meta state is 0, and lDown ties together the events of one gesture.
		cView.dispatchTouchEvent(MotionEvent.obtain(lDown, lTime, nAction, fX, fY, 0));
	}

	static PointF centre(MainView cView, int nTrack) throws Exception {
		return ((PointF[]) field(cView, "m_ptArCenter"))[nTrack];
	}

	static float radius(MainView cView) throws Exception {
		return (Float) field(cView, "m_fRadius");
	}

	/** A short tap in the middle of the track's circle. */
	static void tap(MainView cView, int nTrack) throws Exception {
		PointF ptCentre = centre(cView, nTrack);
		// Both events share the down time, and the release comes 100 ms later at the same point.
		long lNow = SystemClock.uptimeMillis();
		touch(cView, lNow, lNow, MotionEvent.ACTION_DOWN, ptCentre.x, ptCentre.y);
		touch(cView, lNow, lNow + 100, MotionEvent.ACTION_UP, ptCentre.x, ptCentre.y);
	}

	/** A drag from the middle of a track's circle to a point. */
	static void drag(MainView cView, int nTrack, float fX, float fY) throws Exception {
		PointF ptCentre = centre(cView, nTrack);
		long lNow = SystemClock.uptimeMillis();
		touch(cView, lNow, lNow, MotionEvent.ACTION_DOWN, ptCentre.x, ptCentre.y);
		// The drag makes a single move straight to the target, then releases there 100 ms later.
		touch(cView, lNow, lNow + 100, MotionEvent.ACTION_MOVE, fX, fY);
		touch(cView, lNow, lNow + 200, MotionEvent.ACTION_UP, fX, fY);
	}

	/** Decodes an MP3 file with JLayer into mono samples. */
	static short[] decodeMp3(String strFileName) throws Exception {
		ByteArrayOutputStream cOut = new ByteArrayOutputStream();
		try (FileInputStream cIn = new FileInputStream(strFileName)) {
			Bitstream cStream = new Bitstream(cIn);
			Decoder cDecoder = new Decoder();
			for (Header cHeader = cStream.readFrame(); cHeader != null; cHeader = cStream.readFrame()) {
				SampleBuffer cBuffer = (SampleBuffer) cDecoder.decodeFrame(cHeader, cStream);
				// The loop steps by the channel count and keeps only the first channel of each
				// frame. Bytes are written low then high and reassembled below, as in Heard.
				for (int n = 0; n < cBuffer.getBufferLength(); n += cBuffer.getChannelCount()) {
					short shValue = cBuffer.getBuffer()[n];
					cOut.write(shValue & 0xff);
					cOut.write(shValue >> 8);
				}
				cStream.closeFrame();
			}
		}
		byte[] bArData = cOut.toByteArray();
		short[] shArSamples = new short[bArData.length / 2];
		for (int n = 0; n < shArSamples.length; n++)
			shArSamples[n] = (short) ((bArData[2 * n] & 0xff) | (bArData[2 * n + 1] << 8));
		return shArSamples;
	}

	/** The best normalized correlation of a's middle stretch against b, over lags up to nMaxLag. */
	static double correlation(short[] shArA, short[] shArB, int nMaxLag) {
		double dBest = -1;
		// The first and last nMaxLag samples are skipped so that n + nLag stays in range for every
		// lag. Inputs shorter than 2 * nMaxLag give no sums and a result of 0.
		int nStart = nMaxLag, nLength = Math.min(shArA.length, shArB.length) - 2 * nMaxLag;
		for (int nLag = -nMaxLag; nLag <= nMaxLag; nLag++) {
			double dAB = 0, dAA = 0, dBB = 0;
			for (int n = nStart; n < nStart + nLength; n++) {
				double a = shArA[n + nLag], b = shArB[n];
				dAB += a * b;
				dAA += a * a;
				dBB += b * b;
			}
			// This is the cosine similarity of the two stretches: 1 for the same shape at any
			// positive scale. The 1e-9 keeps silence from dividing by zero.
			dBest = Math.max(dBest, dAB / Math.sqrt(dAA * dBB + 1e-9));
		}
		return dBest;
	}
}
