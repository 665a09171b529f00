/*
 * Robolectric tests start MainActivity and check its main screen. They cover the starting tempo
 * label, six volume sliders each bound to the player's sample and skinned alternately left and
 * right, the GL view at its corner, and an ad banner as the last child of the main layout. Other
 * tests toggle the metronome from the tempo label, step the tempo within 30 to 300 bpm, and touch
 * a slider to set a volume. The activity's private player and thread are read through
 * Support.field.
 */
package welretro.Looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welretro.Looper.Support.field;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's main screen in Robolectric and drives its controls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity m_cActivity;

	@Before
	public void setUp() {
		m_cActivity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Stops playback, and clicks the tempo label again when the metronome thread is still set, so
	 * neither outlives the test.
	 */
	@After
	public void tearDown() throws Exception {
		((NativePlayer) field(m_cActivity, "m_cPlayer")).StopPlay();
		// stops a running metronome
		if (field(m_cActivity, "m_cThread") != null)
			m_cActivity.findViewById(R.id.textViewBeat).performClick();
	}

	private SliderView slider(int n) {
		// The slider ids are in track order, so index n pairs with getSamples()[n].
		int[] nArIds = {R.id.volumeCtrl1, R.id.volumeCtrl2, R.id.volumeCtrl3, R.id.volumeCtrl4, R.id.volumeCtrl5, R.id.volumeCtrl6};
		return m_cActivity.findViewById(nArIds[n]);
	}

	@Test
	public void startShowsTempoSlidersAndBanner() throws Exception {
		TextView cBeat = m_cActivity.findViewById(R.id.textViewBeat);
		assertEquals("Tempo: 140 bpm", cBeat.getText().toString());

		NativePlayer cPlayer = (NativePlayer) field(m_cActivity, "m_cPlayer");
		for (int n = 0; n < 6; n++) {
			assertEquals(50, slider(n).getProgress());
			assertSame(cPlayer.getSamples()[n], field(slider(n), "m_cSample"));
			Drawable cDrawable = (Drawable) field(slider(n), "m_cSliderDrawable");
			// Even indexes use the left-facing drawable and odd indexes the right-facing one.
			int nExpected = (n % 2 == 0) ? R.drawable.slider_left : R.drawable.slider_right;
			assertEquals(nExpected, shadowOf(cDrawable).getCreatedFromResId());
		}

		// the GL viewport starts at the view's own corner, where onMeasure puts the touch areas
		MainView cView = m_cActivity.findViewById(R.id.mainView);
		assertEquals("0 0", cView.getLeft() + " " + cView.getTop());

		LinearLayout cMain = m_cActivity.findViewById(R.id.linearLayoutMain);
		assertTrue(cMain.getChildAt(cMain.getChildCount() - 1) instanceof AdView);
	}

	@Test
	public void tempoLabelTogglesMetronomeAndButtonsMoveTempo() throws Exception {
		TextView cBeat = m_cActivity.findViewById(R.id.textViewBeat);
		MainView cView = m_cActivity.findViewById(R.id.mainView);

		cBeat.performClick();
		// The metronome sets its beat flag later than the click, so the flag is polled with real
		// sleeps for up to 2 s.
		long lEnd = System.currentTimeMillis() + 2000;
		while (!cView.getBeat() && System.currentTimeMillis() < lEnd)
			Thread.sleep(10);
		assertTrue(cView.getBeat());
		cBeat.performClick();
		// The second click stops it at once: the flag is clear and the thread field is null as
		// soon as performClick returns.
		assertFalse(cView.getBeat());
		assertEquals(null, field(m_cActivity, "m_cThread"));

		View cMinus = m_cActivity.findViewById(R.id.btnMinusRate);
		View cPlus = m_cActivity.findViewById(R.id.btnPlusRate);
		cMinus.performClick();
		assertEquals("Tempo: 139 bpm", cBeat.getText().toString());
		// From 139, another 120 clicks would reach 19, but the tempo stops at 30.
		for (int n = 0; n < 120; n++)
			cMinus.performClick();
		assertEquals("Tempo: 30 bpm", cBeat.getText().toString());
		// From 30, 280 clicks would reach 310, but the tempo stops at 300.
		for (int n = 0; n < 280; n++)
			cPlus.performClick();
		assertEquals("Tempo: 300 bpm", cBeat.getText().toString());
	}

	@Test
	public void volumeSliderSetsVolumeAndDoubleTapCentres() throws Exception {
		SliderView cSlider = slider(3);
		OneSample cSample = ((NativePlayer) field(m_cActivity, "m_cPlayer")).getSamples()[3];
		int nHeight = cSlider.getHeight();
		// The slider is taller than it is wide, so touches are placed along its height.
		assertTrue(nHeight > cSlider.getWidth());

		// A touch a quarter of the way down gives volume 0.75, since volume runs from 0 at the
		// bottom to 1 at the top, and a touch at nine tenths gives 0.1.
		cSlider.dispatchTouchEvent(MotionEvent.obtain(10000, 10000, MotionEvent.ACTION_DOWN, 5, nHeight / 4, 0));
		cSlider.dispatchTouchEvent(MotionEvent.obtain(10000, 10050, MotionEvent.ACTION_UP, 5, nHeight / 4, 0));
		assertEquals(0.75f, cSample.getVolume(), 0.02f);

		cSlider.dispatchTouchEvent(MotionEvent.obtain(10300, 10300, MotionEvent.ACTION_DOWN, 5, nHeight * 9 / 10, 0));
		assertEquals(0.1f, cSample.getVolume(), 0.02f);
		// This second press, 300 ms after the first, counts as a double tap. The volume follows
		// the touch while pressed, and on release it is reset to 0.5 with progress 50.
		cSlider.dispatchTouchEvent(MotionEvent.obtain(10300, 10350, MotionEvent.ACTION_UP, 5, nHeight * 9 / 10, 0));
		assertEquals(0.5f, cSample.getVolume(), 0.001f);
		assertEquals(50, cSlider.getProgress());
	}
}
