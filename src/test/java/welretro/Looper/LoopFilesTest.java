/*
 * Robolectric tests drive the main activity as a user would. Tapping a track opens the recording
 * dialog, and from there the beat library or a file list loads an MP3 into the track, fitted to a
 * power-of-two count of beats at the tempo. The context menu's save entry writes a track to an MP3
 * file. MediaPlayer durations are faked through ShadowMediaPlayer, keyed by file path, or for
 * assets by their offset in the package, and list rows are read back as text. Tests wait with
 * Support.waitUntil, which keeps the main looper running, for the player to play or a toast to
 * appear.
 */
package welretro.Looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welretro.Looper.Support.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The loop library, loading an MP3 file and saving a track, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class LoopFilesTest {
	private MainActivity m_cActivity;
	private NativePlayer m_cPlayer;
	private MainView m_cView;
	/**
	 * This is Robolectric's external storage folder, under which the tests create their folders
	 * and MP3 files.
	 */
	private final String m_strStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

	@Before
	public void setUp() throws Exception {
		m_cActivity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		m_cPlayer = player(m_cActivity);
		m_cView = m_cActivity.findViewById(R.id.mainView);
		// an asset's media is known by its place in the resource package
		DataSource.setFileDescriptorTransform((cFD, lOffset) -> "asset@" + lOffset);
	}

	@After
	public void tearDown() {
		m_cPlayer.StopPlay();
		// Undoes the descriptor transform set in setUp.
		DataSource.reset();
	}

	private void assetDuration(String strAsset, int nMillis) throws Exception {
		// The asset's start offset builds the same key the transform gives when the app opens the
		// asset, so the faked duration, in milliseconds, is found.
		long lOffset = m_cActivity.getAssets().openFd(strAsset).getStartOffset();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + lOffset), new ShadowMediaPlayer.MediaInfo(nMillis, 0));
	}

	/** Opens the recording dialog on the track and presses one of its buttons. */
	private Dialog openFromRecording(int nTrack, int nButton) throws Exception {
		tap(m_cView, nTrack);
		// The tap leaves the recording dialog as the latest one. Clicking the button opens the
		// next dialog, and idling the main looper lets it show.
		ShadowDialog.getLatestDialog().findViewById(nButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The shown rows of a list: name, then the beat count where there is one. */
	private static List<String> rows(AdapterView<?> cList) {
		List<String> cArRows = new ArrayList<String>();
		// Only the child views that are laid out are read, so rows the list does not show are not
		// returned.
		for (int n = 0; n < cList.getChildCount(); n++) {
			TextView cName = cList.getChildAt(n).findViewById(R.id.text1);
			TextView cBeats = cList.getChildAt(n).findViewById(R.id.textDuration);
			// A row without the app's text1 view falls back to the platform text1.
			if (cName == null)
				cName = cList.getChildAt(n).findViewById(android.R.id.text1);
			String strRow = cName.getText().toString();
			// The beat count is added only when its view exists and is visible, giving rows such
			// as "tone8 8".
			if (cBeats != null && cBeats.getVisibility() == View.VISIBLE)
				strRow += " " + cBeats.getText();
			cArRows.add(strRow);
		}
		return cArRows;
	}

	private static void clickRow(AdapterView<?> cList, String strRow) {
		int n = rows(cList).indexOf(strRow);
		// The index in the shown rows is used both as the child index and as the adapter position.
		// These match while the list's first row is the first one shown.
		cList.performItemClick(cList.getChildAt(n), n, cList.getItemIdAtPosition(n));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean previewPlays(Dialog cDlg, AdapterView<?> cList, String strRow) throws Exception {
		cList.getChildAt(rows(cList).indexOf(strRow)).findViewById(R.id.image1).performClick();
		// The image1 button in the row is clicked, and the dialog's own MediaPlayer tells whether
		// it started playing.
		return shadowOf((MediaPlayer) field(cDlg, "m_cPlayer")).isReallyPlaying();
	}

	private static short[] sine(int nCount) {
		short[] shArSine = new short[nCount];
		for (int n = 0; n < nCount; n++)
			shArSine[n] = (short) (12000 * Math.sin(2 * Math.PI * n / 50));
		return shArSine;
	}

	/** Sign changes between samples louder than 2000, so that near-silence adds none. */
	private static int zeroCrossings(short[] shArData) {
		int nCount = 0, nSign = 0;
		for (short shValue : shArData) {
			if (Math.abs(shValue) > 2000) {
				// nSign stays 0 until the first loud sample, so that sample never counts, and
				// quiet samples leave the last sign as it was.
				if (nSign != 0 && nSign != Integer.signum(shValue))
					nCount++;
				nSign = Integer.signum(shValue);
			}
		}
		return nCount;
	}

	private AdapterView<?> expandedLibrary(Dialog cDlg) {
		android.widget.ExpandableListView cList = cDlg.findViewById(R.id.expandableListView1);
		// Every group is expanded so that its child rows are laid out and can be read by rows.
		for (int n = 0; n < cList.getExpandableListAdapter().getGroupCount(); n++)
			cList.expandGroup(n);
		shadowOf(Looper.getMainLooper()).idle();
		return cList;
	}

	@Test
	public void libraryLoopLoadsFittedToItsBeats() throws Exception {
		// At 140 bpm a beat lasts about 429 ms, so 2060 ms is 4.8 beats and 4080 ms is 9.5 beats.
		// The list shows these as 4 and 8.
		assetDuration("loops/Clicks/Click4.mp3", 2060);
		assetDuration("loops/Tones/Tone8.mp3", 4080);
		Dialog cDlg = openFromRecording(0, R.id.btnBeatLibrary);
		AdapterView<?> cList = expandedLibrary(cDlg);
		List<String> cArRows = rows(cList);
		assertTrue(cArRows.toString(), cArRows.containsAll(List.of("Clicks", "click4 4", "Tones", "tone8 8")));
		// The preview plays through the dialog's MediaPlayer before anything is loaded into the
		// track.
		assertTrue(previewPlays(cDlg, cList, "tone8 8"));

		clickRow(cList, "tone8 8");
		waitUntil(() -> m_cPlayer.IsPlaying());
		// 8 beats of 1323000 / 140 samples
		assertEquals(75600, m_cPlayer.GetDataCount(0));
		// Choosing a loop closes the library dialog.
		assertFalse(cDlg.isShowing());
	}

	@Test
	public void libraryRoundsBeatsToTheNearestPowerOfTwo() throws Exception {
		// at 140 bpm: 6 beats lie as near 4 as 8 and take 8; 12 beats take 16; 5 beats take 4
		assetDuration("loops/Clicks/Click4.mp3", 2572);
		assetDuration("loops/Tones/Tone8.mp3", 5143);
		List<String> cArRows = rows(expandedLibrary(openFromRecording(0, R.id.btnBeatLibrary)));
		assertTrue(cArRows.toString(), cArRows.containsAll(List.of("click4 8", "tone8 16")));
	}

	@Test
	public void mp3FileLoadsFromTheFileList() throws Exception {
		File cFolder = new File(m_strStorage, "Loops");
		cFolder.mkdirs();
		// The engine writes a real MP3 here. At the engine's 22050 Hz, 88200 samples last 4 s,
		// matching the 4000 ms given to the shadow player.
		String strFile = cFolder.getPath() + "/Loop.mp3";
		NativePlayer cMaker = new NativePlayer();
		cMaker.SetTrackData(sine(88200), 0);
		assertTrue(cMaker.WriteLoopFile(strFile, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(strFile), new ShadowMediaPlayer.MediaInfo(4000, 0));

		Dialog cDlg = openFromRecording(0, R.id.btnLoad);
		AdapterView<?> cList = cDlg.findViewById(R.id.listViewFolder);
		// Folders are shown in upper case after the ".." entry.
		assertEquals(List.of("..", "LOOPS"), rows(cList));
		clickRow(cList, "LOOPS");
		// 4000 ms at 140 bpm is 9.3 beats, which shows as 8.
		assertEquals(List.of("..", "Loop.mp3 8"), rows(cList));
		assertTrue(previewPlays(cDlg, cList, "Loop.mp3 8"));
		clickRow(cList, "..");
		assertEquals(List.of("..", "LOOPS"), rows(cList));
		clickRow(cList, "LOOPS");

		clickRow(cList, "Loop.mp3 8");
		waitUntil(() -> m_cPlayer.IsPlaying());
		// 8 beats at 140 bpm, still the 1764 periods of the sine
		assertEquals(75600, m_cPlayer.GetDataCount(0));
		// Fitting 88200 samples into 75600 squeezes the 1764 periods into fewer samples instead of
		// cutting them, so about 3528 sign changes remain, within 60.
		assertEquals(2 * 1764, zeroCrossings(m_cPlayer.GetData(0)), 60);
	}

	@Test
	public void fileListShowsFoldersThenMp3FilesByNameWithTheirBeats() throws Exception {
		File cFolder = new File(m_strStorage, "Order");
		new File(cFolder, "beta").mkdirs();
		new File(cFolder, "Alpha").mkdirs();
		for (String strName : new String[] {"c.MP3", "B.mp3", "notes.txt"})
			new File(cFolder, strName).createNewFile();
		// 2572 ms is 6 beats at 140 bpm and shows as 8, while 2143 ms is 5 beats and shows as 4.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cFolder + "/B.mp3"), new ShadowMediaPlayer.MediaInfo(2572, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cFolder + "/c.MP3"), new ShadowMediaPlayer.MediaInfo(2143, 0));

		// The dialog is opened directly on the test folder at tempo 140.
		SelectFileDlg cDlg = new SelectFileDlg(m_cActivity, cFolder.getPath(), null, 0, m_cPlayer, 140);
		cDlg.show();
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> cList = cDlg.findViewById(R.id.listViewFolder);
		// Folders come first, in upper case, then MP3 files whatever the case of their extension.
		// The text file is not listed.
		assertEquals(List.of("..", "ALPHA", "BETA", "B.mp3 8", "c.MP3 4"), rows(cList));
		// The ".." row shows the parent folder's path.
		assertEquals(m_strStorage, ((TextView) cList.getChildAt(0).findViewById(R.id.text2)).getText().toString());
	}

	@Test
	public void saveWritesTheTrackAsMp3OrTellsOfAnError() throws Exception {
		short[] shArTrack = sine(22000);
		m_cPlayer.SetTrackData(shArTrack, 0);
		new File(m_strStorage, "Looper/Loops").mkdirs();
		// Because a (0001) file already exists, the dialog proposes the next number, (0002).
		new File(m_strStorage, "Looper/Loops/track1(0001).mp3").createNewFile();
		// A plain file named blocker means no folder can be made under that name, so saving to a
		// path through it fails.
		new File(m_strStorage, "blocker").createNewFile();

		SaveFileDlg cDlg = openSave();
		EditText cPath = cDlg.findViewById(R.id.editTextPath);
		String strFile = m_strStorage + "/Looper/Loops/track1(0002).mp3";
		assertEquals(strFile, cPath.getText().toString());
		cDlg.findViewById(R.id.btnOK).performClick();
		waitUntil(() -> ("File saved: " + strFile).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cDlg.isShowing());
		// The correlation is taken over lags of up to 1500 samples, so the decoded file still
		// matches the sine when it starts later.
		assertTrue(correlation(decodeMp3(strFile), shArTrack, 1500) > 0.9);

		cDlg = openSave();
		cPath = cDlg.findViewById(R.id.editTextPath);
		cPath.setText(m_strStorage + "/blocker/track.mp3");
		cDlg.findViewById(R.id.btnOK).performClick();
		waitUntil(() -> "The file could not be saved".equals(ShadowToast.getTextOfLatestToast()));
		// On failure the dialog stays open so another path can be entered.
		assertTrue(cDlg.isShowing());
	}

	private SaveFileDlg openSave() throws Exception {
		// Tag 0 is set before the menu opens, and track 0 holds the sine. Clicking index 2 must
		// leave a SaveFileDlg as the latest dialog.
		m_cView.setTag(0);
		m_cActivity.openContextMenu(m_cView);
		AlertDialog cMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(cMenu).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		return (SaveFileDlg) ShadowDialog.getLatestDialog();
	}
}
