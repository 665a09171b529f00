/*
 * Drives the main screen as a user would and checks the native player's track data, play state and
 * mix after each job: play and stop, live saving to MP3, recording, tapping, dragging, turning a
 * ring and the long-press menu. Each test starts from a fresh activity built in setUp, sets track
 * data straight on the player, then acts only through views, touches and dialogs. The Support
 * helpers place touches by track number and wait for or capture what the engine plays. tearDown
 * stops playback so no engine play state carries into the next test.
 */
package welretro.Looper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welretro.Looper.Support.*;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The track jobs as a user runs them on the main screen, with the real native engine. */
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {
	private MainActivity m_cActivity;
	private NativePlayer m_cPlayer;
	private MainView m_cView;
	/**
	 * Per-track sample objects from the player, indexed by track number, used to pause tracks, set
	 * their volume and read pause state and angle.
	 */
	private OneSample[] m_cArSamples;

	@Before
	public void setUp() throws Exception {
		m_cActivity = Robolectric.setupActivity(MainActivity.class);
		// Runs the work the activity posted while starting, so the player and view are ready
		// before the tests read them.
		shadowOf(Looper.getMainLooper()).idle();
		m_cPlayer = player(m_cActivity);
		m_cArSamples = m_cPlayer.getSamples();
		m_cView = m_cActivity.findViewById(R.id.mainView);
	}

	@After
	public void tearDown() {
		m_cPlayer.StopPlay();
	}

	/**
	 * Gives the drawable resource the start/stop button was built from, which tells
	 * R.drawable.play apart from R.drawable.stop.
	 */
	private int playIcon() {
		ImageButton cButton = m_cActivity.findViewById(R.id.imageButtonStartStop);
		return shadowOf(cButton.getDrawable()).getCreatedFromResId();
	}

	private void clickPlay() {
		m_cActivity.findViewById(R.id.imageButtonStartStop).performClick();
	}

	/** Long-presses the track and returns its context menu. */
	private AlertDialog contextMenu(int nTrack, List<String> cArItems) throws Exception {
		PointF ptCentre = centre(m_cView, nTrack);
		long lNow = SystemClock.uptimeMillis();
		touch(m_cView, lNow, lNow, MotionEvent.ACTION_DOWN, ptCentre.x, ptCentre.y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		AlertDialog cMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView cList = cMenu.getListView();
		cArItems.clear();
		for (int n = 0; n < cList.getAdapter().getCount(); n++)
			cArItems.add(cList.getAdapter().getItem(n).toString());
		return cMenu;
	}

	private void choose(AlertDialog cMenu, List<String> cArItems, String strItem) {
		// Items are found by text, so the tests do not depend on menu order; a text not in the
		// list gives index -1.
		shadowOf(cMenu).clickOnItem(cArItems.indexOf(strItem));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playMixesTracksAndStopEnds() throws Exception {
		// With track 1 paused, only track 0 at volume 0.25 reaches the output, so every heard
		// sample must be 250.
		m_cPlayer.SetTrackData(constant(3000, 1000), 0);
		m_cPlayer.SetTrackData(constant(3000, 2000), 1);
		m_cArSamples[1].Pause();
		m_cArSamples[0].setVolume(0.25f);
		Heard cHeard = new Heard(4096);

		clickPlay();
		assertEquals(R.drawable.stop, playIcon());
		for (short shSample : cHeard.await())
			assertEquals(250, shSample);
		// A changed angle shows that track 0's position has moved on during playback before the
		// second click stops it.
		waitUntil(() -> m_cArSamples[0].getAngle() != 0.0f);

		clickPlay();
		assertFalse(m_cPlayer.IsPlaying());
		assertEquals(R.drawable.play, playIcon());
	}

	@Test
	public void liveSaveWritesTheMixToMp3() throws Exception {
		// 2200 samples hold 44 whole periods of 50, so the looped track repeats without a jump at
		// the wrap.
		short[] shArSine = new short[2200];
		for (int n = 0; n < shArSine.length; n++)
			shArSine[n] = (short) (12000 * Math.sin(2 * Math.PI * n / 50));
		m_cPlayer.SetTrackData(shArSine, 0);
		m_cArSamples[0].setVolume(1.0f);
		View cSave = m_cActivity.findViewById(R.id.imageButtonSave);
		View cProgress = m_cActivity.findViewById(R.id.progressSave);

		// Saving is tried before play starts and must not begin writing; only the click during
		// playback starts it.
		cSave.performClick();
		assertFalse(m_cPlayer.IsWriting());
		clickPlay();
		cSave.performClick();
		assertTrue(m_cPlayer.IsWriting());
		assertEquals(View.VISIBLE, cProgress.getVisibility());
		String strFile = ShadowToast.getTextOfLatestToast().substring("Saving to ".length());
		String strFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Looper/";
		assertTrue(strFile, strFile.startsWith(strFolder) && strFile.substring(strFolder.length()).matches("track\\d{8}_\\d{6}\\.mp3"));
		int nStart = m_cPlayer.getCurPos();
		// Records for more than 44100 samples, about one second at 44100 Hz, before the third
		// click ends the save.
		waitUntil(() -> m_cPlayer.getCurPos() > nStart + 44100);
		cSave.performClick();
		assertEquals(View.INVISIBLE, cProgress.getVisibility());
		clickPlay();

		short[] shArDecoded = decodeMp3(strFile);
		assertTrue(shArDecoded.length > 40000);
		// The reference is the sine looped to the decoded length, so a high correlation shows the
		// file holds the track's own mix.
		short[] shArReference = new short[shArDecoded.length];
		for (int n = 0; n < shArReference.length; n++)
			shArReference[n] = shArSine[n % shArSine.length];
		assertTrue(correlation(shArDecoded, shArReference, 50) > 0.9);
	}

	@Test
	public void recordingFillsAnEmptyTrackAndStartsPlayback() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int m_nReads = 0, m_nLoud = 0;

			@Override
			public int readInShortArray(short[] shArData, int nOffset, int nSize, boolean bBlocking) {
				// three reads of quiet noise, then the sound: 2000 + (k % 1000)
				m_nReads++;
				for (int n = 0; n < nSize; n++)
					shArData[nOffset + n] = (short) (m_nReads <= 3 ? (n % 2 == 0 ? 300 : -300) : 2000 + m_nLoud++ % 1000);
				return nSize;
			}
		});
		// Tapping an empty track opens the recording dialog rather than pausing it.
		tap(m_cView, 2);
		RecordingDialog cDlg = (RecordingDialog) ShadowDialog.getLatestDialog();
		cDlg.findViewById(R.id.btnBeat4).performClick();

		waitUntil(() -> m_cPlayer.IsPlaying());
		// 4 beats at 140 bpm: 75600 samples at 44100 Hz, halved
		assertEquals(37800, m_cPlayer.GetDataCount(2));
		short[] shArTrack = m_cPlayer.GetData(2);
		// The quiet reads are left out and the track keeps every second loud sample: index i holds
		// 2000 + (2i % 1000), so index 1 is 2002 and index 37799 is 2000 + 75598 % 1000 = 2598.
		assertEquals(2000, shArTrack[0]);
		assertEquals(2002, shArTrack[1]);
		assertEquals(2598, shArTrack[37799]);
		// The view keeps a per-track entry in m_fArLoops; once recording ends, track 2 must have
		// one.
		assertNotNull(((Object[]) field(m_cView, "m_fArLoops"))[2]);
		assertFalse(cDlg.isShowing());
	}

	@Test
	public void tapPausesAndResumesAFilledTrack() throws Exception {
		m_cPlayer.SetTrackData(constant(3000, 1000), 0);
		tap(m_cView, 0);
		assertTrue(m_cArSamples[0].isPaused());
		tap(m_cView, 0);
		assertFalse(m_cArSamples[0].isPaused());

		// the quick taps leave no long click pending to fire on the next press, a turn of track 1
		m_cPlayer.SetTrackData(constant(3000, 1000), 1);
		PointF ptCentre = centre(m_cView, 1);
		long lNow = SystemClock.uptimeMillis();
		// This press is in the outer part of track 1's circle and held 1000 ms; with no menu
		// opened, the earlier taps left no long click waiting.
		touch(m_cView, lNow, lNow, MotionEvent.ACTION_DOWN, ptCentre.x + 0.8f * radius(m_cView), ptCentre.y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void dragToTheDeleteAreaEmptiesTheTrackAndStopsPlayback() throws Exception {
		m_cPlayer.SetTrackData(constant(3000, 1000), 0);
		m_cPlayer.SetTrackData(constant(1000, 1000), 1);
		clickPlay();

		// The drop point is the top middle of the view; the drag must empty track 0 and stop
		// playback though track 1 still holds data.
		drag(m_cView, 0, m_cView.getWidth() / 2, 2);
		assertEquals(0, m_cPlayer.GetDataCount(0));
		assertFalse(m_cPlayer.IsPlaying());
		assertEquals(R.drawable.play, playIcon());
	}

	@Test
	public void dragMergesOntoAFilledTrackAndCopiesOntoAnEmptyOne() throws Exception {
		m_cPlayer.SetTrackData(constant(3000, 1000), 0);
		m_cPlayer.SetTrackData(constant(2000, 3000), 1);

		PointF ptTo = centre(m_cView, 1);
		drag(m_cView, 0, ptTo.x, ptTo.y);
		// Dropping on a filled track merges into it and empties the source.
		assertEquals(0, m_cPlayer.GetDataCount(0));
		assertArrayEquals(constant(3000, 2000), m_cPlayer.GetData(1));

		ptTo = centre(m_cView, 3);
		drag(m_cView, 1, ptTo.x, ptTo.y);
		// Dropping on an empty track copies, so source track 1 keeps its 3000 samples.
		assertArrayEquals(constant(3000, 2000), m_cPlayer.GetData(3));
		assertEquals(3000, m_cPlayer.GetDataCount(1));
	}

	@Test
	public void turningARingShiftsTheTrackInTheMix() throws Exception {
		short[] shArRamp = new short[1200];
		for (int n = 0; n < shArRamp.length; n++)
			shArRamp[n] = (short) (10 * n);
		m_cPlayer.SetTrackData(shArRamp, 0);
		m_cArSamples[0].setVolume(1.0f);

		// a quarter turn in the outer half of the circle moves the shift by 1200 / 12
		PointF ptCentre = centre(m_cView, 0);
		float fReach = 0.8f * radius(m_cView);
		long lNow = SystemClock.uptimeMillis();
		touch(m_cView, lNow, lNow, MotionEvent.ACTION_DOWN, ptCentre.x + fReach, ptCentre.y);
		touch(m_cView, lNow, lNow + 100, MotionEvent.ACTION_MOVE, ptCentre.x, ptCentre.y + fReach);
		touch(m_cView, lNow, lNow + 200, MotionEvent.ACTION_UP, ptCentre.x, ptCentre.y + fReach);
		// The shift moves back by 100 from 0, wrapping to 1100 in the 1200-sample track.
		assertEquals(1100, m_cPlayer.getTrackShift(0));

		Heard cHeard = new Heard(2400);
		clickPlay();
		short[] shArHeard = cHeard.await();
		for (int n = 0; n < shArHeard.length; n++)
			assertEquals(10 * ((n + 100) % 1200), shArHeard[n]);

		// turning on over a neighbour with another length still moves by track 0's own count
		m_cPlayer.SetTrackData(constant(2400, 1000), 1);
		PointF ptNext = centre(m_cView, 1);
		lNow = SystemClock.uptimeMillis();
		touch(m_cView, lNow, lNow, MotionEvent.ACTION_DOWN, ptCentre.x + fReach, ptCentre.y);
		touch(m_cView, lNow, lNow + 100, MotionEvent.ACTION_MOVE, ptNext.x, ptNext.y + fReach);
		touch(m_cView, lNow, lNow + 200, MotionEvent.ACTION_UP, ptNext.x, ptNext.y + fReach);
		// The second quarter turn ends over track 1, which is 2400 long, yet the shift drops by
		// 100 more, to 1000.
		assertEquals(1000, m_cPlayer.getTrackShift(0));
	}

	@Test
	public void contextMenuOffersTheTrackActions() throws Exception {
		m_cPlayer.SetTrackData(constant(3000, 1000), 0);
		List<String> cArItems = new ArrayList<String>();

		AlertDialog cMenu = contextMenu(0, cArItems);
		assertEquals(List.of("Pause", "Record", "Save", "Delete"), cArItems);
		choose(cMenu, cArItems, "Pause");
		assertTrue(m_cArSamples[0].isPaused());
		cMenu = contextMenu(0, cArItems);
		assertEquals(List.of("Resume", "Record", "Save", "Delete"), cArItems);
		choose(cMenu, cArItems, "Resume");
		assertFalse(m_cArSamples[0].isPaused());

		// An empty track's menu offers only Record.
		contextMenu(4, cArItems);
		assertEquals(List.of("Record"), cArItems);

		// recording over a filled track, cancelled, leaves it empty
		cMenu = contextMenu(0, cArItems);
		choose(cMenu, cArItems, "Record");
		RecordingDialog cDlg = (RecordingDialog) ShadowDialog.getLatestDialog();
		// Cancelling the dialog after choosing Record on a filled track leaves track 0 empty.
		cDlg.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, m_cPlayer.GetDataCount(0));

		m_cPlayer.SetTrackData(constant(3000, 1000), 0);
		cMenu = contextMenu(0, cArItems);
		choose(cMenu, cArItems, "Delete");
		assertEquals(0, m_cPlayer.GetDataCount(0));
	}
}
