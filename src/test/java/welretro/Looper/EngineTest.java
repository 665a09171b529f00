/*
 * Tests run the native audio engine through NativePlayer under Robolectric. They cover mixing
 * tracks by volume, rate and shift with clipping to 16 bits, recording from the first sound,
 * merging, shift wrapping, waveform path points, decoding loops to 22050 Hz and resampling a track
 * to a set length. Playback tests start the play thread and capture what it writes to the shadow
 * AudioTrack through Support.Heard. JUnit makes a new instance for each test, so each test gets a
 * new player, and tearDown stops it.
 */
package welretro.Looper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static welretro.Looper.Support.*;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native engine's rules, through NativePlayer. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	private final NativePlayer m_cPlayer = new NativePlayer();
	/**
	 * The sample objects come from the same player, so volume and rate set on them shape its mix.
	 */
	private final OneSample[] m_cArSamples = m_cPlayer.getSamples();

	@After
	public void tearDown() {
		m_cPlayer.StopPlay();
	}

	/**
	 * The listener is registered before StartPlay, so no sample written by the play thread is
	 * missed, and the result is the first nSamples written.
	 */
	private short[] play(int nSamples) throws Exception {
		Heard cHeard = new Heard(nSamples);
		m_cPlayer.StartPlay();
		return cHeard.await();
	}

	@Test
	public void mixSumsTheTracksByVolumeAndClips() throws Exception {
		m_cPlayer.SetTrackData(new short[] {20000, -20000, 1000, 0}, 0);
		m_cPlayer.SetTrackData(new short[] {20000, -20000, 1000, 0}, 1);
		m_cPlayer.SetTrackData(new short[] {10000, -10000, 0, 0}, 2);
		m_cArSamples[0].setVolume(1.0f);
		m_cArSamples[1].setVolume(0.5f);
		m_cArSamples[2].setVolume(1.0f);
		short[] shArHeard = play(8);
		// Sample 0 is 20000 * 1 + 20000 * 0.5 + 10000 * 1 = 40000, clipped to 32767. Sample 2 is
		// 1000 + 500 + 0 = 1500. The four-sample tracks loop, so the pattern repeats.
		assertArrayEquals(new short[] {32767, -32768, 1500, 0, 32767, -32768, 1500, 0}, shArHeard);
	}

	@Test
	public void mixIndexesTracksByRateAndShift() throws Exception {
		short[] shArFast = new short[100], shArSlow = new short[50];
		for (int n = 0; n < 100; n++)
			shArFast[n] = (short) (100 * n);
		for (int n = 0; n < 50; n++)
			shArSlow[n] = (short) n;
		m_cPlayer.SetTrackData(shArFast, 0);
		m_cPlayer.SetTrackData(shArSlow, 1);
		m_cArSamples[0].setVolume(1.0f);
		m_cArSamples[1].setVolume(1.0f);
		m_cArSamples[0].setRate(2.0f);
		m_cArSamples[1].setRate(0.5f);
		m_cPlayer.setTrackShift(0, 30);
		short[] shArHeard = play(3000);
		for (int n = 0; n < shArHeard.length; n++)
			assertEquals(100 * Math.floorMod(2 * n - 30, 100) + (n / 2) % 50, shArHeard[n]);
	}

	@Test
	public void recordingStartsAtTheFirstSoundAndIsHalved() {
		short[] shArQuiet = constant(500, -999);
		short[] shArSound = constant(100, 10);
		shArSound[37] = -1000;
		shArSound[38] = 3000;
		m_cPlayer.PrepareRecord();
		// The constant buffer reports no sound and the buffer with the loud pair at 37 and 38
		// reports sound. The next buffer still returns true although it is passed false.
		assertFalse(m_cPlayer.AddRecordedData(shArQuiet, 500, true));
		assertTrue(m_cPlayer.AddRecordedData(shArSound, 100, true));
		assertTrue(m_cPlayer.AddRecordedData(constant(10, 400), 10, false));

		// 73 samples recorded: 63 from the onset, then 10; 200 asked for give 100, padded
		m_cPlayer.StopRecord(3, 200, 0);
		short[] shArTrack = m_cPlayer.GetData(3);
		assertEquals(100, shArTrack.length);
		assertEquals(1000, shArTrack[0]);
		assertEquals(10, shArTrack[1]);
		assertEquals(205, shArTrack[31]);
		assertEquals(400, shArTrack[35]);
		assertEquals(200, shArTrack[36]);
		assertEquals(0, shArTrack[37]);
		assertEquals(0, shArTrack[99]);

		// a zero length leaves the track; the record buffer was emptied
		m_cPlayer.StopRecord(3, 0, 0);
		assertEquals(100, m_cPlayer.GetDataCount(3));
		// Track 4 asks for 10 samples and gets 5 zeros, halved like the 200 above, because nothing
		// is left in the record buffer.
		m_cPlayer.StopRecord(4, 10, 0);
		assertArrayEquals(new short[5], m_cPlayer.GetData(4));
	}

	@Test
	public void mergeMixesShiftedTracksOverTheLongerLength() {
		m_cPlayer.SetTrackData(new short[] {1, 2, 3}, 0);
		m_cPlayer.SetTrackData(new short[] {10, 20, 30, 40, 32000}, 1);
		m_cPlayer.setTrackShift(0, 1);
		m_cPlayer.setTrackShift(1, 2);
		m_cPlayer.MergeTracks(0, 1.0f, 1, 2.0f);
		// from[(i - 1) mod 3] + 2 * to[(i - 2) mod 5]
		assertArrayEquals(new short[] {3 + 80, 32767, 2 + 20, 3 + 40, 1 + 60}, m_cPlayer.GetData(1));
		assertEquals(0, m_cPlayer.getTrackShift(1));
		// The merged track's shift is reset to 0, and the source track keeps its 3 samples.
		assertEquals(3, m_cPlayer.GetDataCount(0));
	}

	@Test
	public void trackShiftWrapsIntoTheTrack() {
		m_cPlayer.SetTrackData(new short[100], 0);
		// A shift of 250 wraps modulo the 100 samples to 50, and -30 wraps to 70.
		m_cPlayer.setTrackShift(0, 250);
		assertEquals(50, m_cPlayer.getTrackShift(0));
		m_cPlayer.setTrackShift(0, -30);
		assertEquals(70, m_cPlayer.getTrackShift(0));
		m_cPlayer.DeleteData(0);
		assertEquals(0, m_cPlayer.getTrackShift(0));
		assertNull(m_cPlayer.GetData(0));
		// A track without data (1) and indexes outside the tracks (6, -1) give 0 instead of
		// throwing.
		m_cPlayer.setTrackShift(1, 5);
		assertEquals(0, m_cPlayer.getTrackShift(1));
		m_cPlayer.setTrackShift(6, 5);
		assertEquals(0, m_cPlayer.getTrackShift(6));
		assertEquals(0, m_cPlayer.GetDataCount(-1));
	}

	@Test
	public void pathPointsTraceTheWaveform() {
		short[] shArData = {0, 32767, -32768, 16384};
		// Eight points cover four samples, so each sample is used twice. x steps by 100 / 8 = 12.5
		// from 10. y is the centre 20 + 60 / 2 = 50 minus the sample times 0.5 times 60 / 65536,
		// so 32767 gives about 35.
		float[] fArPoints = m_cPlayer.MakePathPoints(shArData, 10, 20, 100, 60, 8, 1.0f, 0.5f);
		assertEquals(16, fArPoints.length);
		for (int n = 0; n < 8; n++) {
			assertEquals(10 + n * 100 / 8.0f, fArPoints[2 * n], 1e-4f);
			assertEquals(50 - shArData[n / 2] * 0.5f * 60 / 65536, fArPoints[2 * n + 1], 1e-4f);
		}
		// A null array, or a point count of zero, gives an empty array.
		assertEquals(0, m_cPlayer.MakePathPoints(null, 0, 0, 1, 1, 8, 1, 1).length);
		assertEquals(0, m_cPlayer.MakePathPoints(shArData, 0, 0, 1, 1, 0, 1, 1).length);
	}

	@Test
	public void loopDataIsMixedDownAndConvertedTo22050Hz() throws Exception {
		m_cPlayer.SetTrackData(new short[] {7}, 0);
		// The method is reached by reflection, and each call appends to track 0 after its existing
		// sample 7.
		Method cAdd = NativePlayer.class.getDeclaredMethod("AddLoopDecodedData", short[].class, int.class, boolean.class, int.class, int.class);
		cAdd.setAccessible(true);
		// stereo pairs at 44100 Hz: every other frame, left and right averaged
		cAdd.invoke(m_cPlayer, new short[] {1000, 3000, 0, 0, -500, -1500, 0, 0}, 8, true, 0, 44100);
		// mono at 11025 Hz: linear interpolation between the samples
		cAdd.invoke(m_cPlayer, new short[] {0, 100, 200, 300}, 4, false, 0, 11025);
		// The stereo frames (1000, 3000) and (-500, -1500) average to 2000 and -1000, and the
		// frames between them are skipped. The four mono samples double to eight midpoints, and
		// the last sample, 300, is repeated because it has no next sample.
		assertArrayEquals(new short[] {7, 2000, -1000, 0, 50, 100, 150, 200, 250, 300, 300}, m_cPlayer.GetData(0));
	}

	@Test
	public void adjustingATrackResamplesItToTheExactLength() throws Exception {
		short[] shArRamp = new short[100];
		for (int n = 0; n < 100; n++)
			shArRamp[n] = (short) (10 * n);
		m_cPlayer.SetTrackData(shArRamp, 0);
		m_cPlayer.setTrackShift(0, 40);
		Method cAdjust = NativePlayer.class.getDeclaredMethod("AdjustTrackToLeng", int.class, int.class);
		cAdjust.setAccessible(true);
		// Each new index reads the old data at n * 100 / 250, counted from index 0 of the data,
		// with interpolation. Index 1 reads 0.4 and gives 4, index 5 reads 2.0 and gives 20, and
		// the last index holds the final 990.
		cAdjust.invoke(m_cPlayer, 0, 250);
		short[] shArTrack = m_cPlayer.GetData(0);
		assertEquals(250, shArTrack.length);
		assertEquals(4, shArTrack[1]);
		assertEquals(20, shArTrack[5]);
		assertEquals(990, shArTrack[249]);
		assertEquals(0, m_cPlayer.getTrackShift(0));
		// A target length of 0 leaves the track's 250 samples as they are.
		cAdjust.invoke(m_cPlayer, 0, 0);
		assertEquals(250, m_cPlayer.GetDataCount(0));
		// an empty track writes no loop file
		assertFalse(m_cPlayer.WriteLoopFile(System.getProperty("java.io.tmpdir") + "/empty.mp3", 1));
	}
}
