/*
 * Shows a dialog that browses one folder at a time, listing a ".." row for the parent, then
 * subfolders, then files whose names contain ".mp3". Tapping a folder row refills the list in
 * place, tapping a row's icon previews that file in a looping MediaPlayer, and tapping a file row
 * loads it into the native player on a worker thread. Each MP3 row shows a length in beats,
 * derived from the file's duration and the tempo and rounded to a power of two. The preview player
 * is shared state: every play, selection and stop releases it first.
 */
package welretro.Looper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SelectFileDlg extends Dialog implements AdapterView.OnItemClickListener, Comparator<File>, View.OnClickListener 
{
	/**
	 * The tempo probes each file's length in beats, and it also scales the selected beat count
	 * before loading.
	 */
	private ListView m_cLVFolders;
	private String m_strFolder = "";
	private MediaPlayer m_cPlayer = new MediaPlayer();
	private NativePlayer m_cNativePlayer = null;
	/**
	 * Passed to the native loader as the target track and reported back to the listener when
	 * loading ends.
	 */
	private int m_nTrack = 0;
	private int m_nBeatsPerMin = 0;
	private RecordingDialog.OnRecordStopped mListener;
	
	public SelectFileDlg(final Context cContext, String strFolder, RecordingDialog.OnRecordStopped cListener, int nStream, NativePlayer cPlayer, int nBPM)
	{
		super(cContext);
		m_strFolder = strFolder;
		m_cNativePlayer = cPlayer;
		mListener = cListener;
		m_nTrack = nStream;
		m_nBeatsPerMin = nBPM;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_select);
        m_cLVFolders  = findViewById(R.id.listViewFolder);
        m_cLVFolders.setOnItemClickListener(this);
    	FillFolderList(m_strFolder);
    }
	
	/**
	 * Releasing the preview here keeps audio from playing after the dialog leaves the screen.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		StopPlay();
	}
    
	/**
	 * Builds the row maps for one folder and installs a new adapter; m_strFolder and the title
	 * change only after the list is built. If the path is not a readable directory, listFiles
	 * returns null, the sort throws, and the catch leaves the current list as it was.
	 */
	private void FillFolderList(String strFolder)
	{
		try
		{
			Log.e("SelectFolder", "Folder to fill="+strFolder);
			final File cFile = new File(strFolder);
	    	final File [] cArEntries = cFile.listFiles(); 
	    	Arrays.sort(cArEntries, SelectFileDlg.this); 
	    	final List<Map<String, ?>> cArItems = new Vector<Map<String, ?>>();
	    	
	    	HashMap<String, String> cMap = new HashMap<String, String>();
	    	String strRootFolder = "/";
	    	// The ".." row points at the text before the last slash: "/sdcard/Music" gives
	    	// "/sdcard", while "/sdcard" (slash at index 0) keeps "/".
	    	final int nPos = strFolder.lastIndexOf("/");
	        if (nPos > 0)
	        {
	        	strRootFolder = strFolder.substring(0, nPos);
	        }
	    	Log.e("SelectFolder", "Root folder="+strRootFolder);
            cMap.put("Name", "..");
            cMap.put("Path", strRootFolder);
            cArItems.add(cMap);
	    	
	    	// Two passes over the sorted array put all folders before all files, each group in
	    	// case-insensitive name order.
	    	for (int n=0; n<cArEntries.length; n++)
	    	{
	    		File cEntry = cArEntries[n];
	    		if (cEntry.isDirectory())
	    		{
	                HashMap<String, String> cMap1 = new HashMap<String, String>();
	                cMap1.put("Name", cEntry.getName().toUpperCase());
	                cMap1.put("Path", cEntry.getAbsolutePath());
	                cMap1.put("Duration", "");
	                cArItems.add(cMap1);
	    		}
	    	}
	    	for (int n=0; n<cArEntries.length; n++)
	    	{
	    		File cEntry = cArEntries[n];
	    		if (!cEntry.isDirectory())
	    		{
	    			String strFileName = cEntry.getName().toLowerCase();
	    			// This matches ".mp3" anywhere in the lowercased name, not only at the end.
	    			if ((strFileName.lastIndexOf(".mp3") != -1))
	    			{
		                HashMap<String, String> cMap1 = new HashMap<String, String>();
		                cMap1.put("Name", cEntry.getName());
		                cMap1.put("Path", cEntry.getAbsolutePath());
		                cMap1.put("Duration", "");
		                cArItems.add(cMap1);
	    			}
	    		}
	    	}
	        // Rows map "Name" to text1 and "Path" to text2; onItemClick later reads the path back
	        // from text2.
	        final FileListAdapter cAdapter = new FileListAdapter(
	        		getContext(), cArItems, R.layout.list_item,
	        		new String[] {"Name","Path"}, 
	        		new int[] {R.id.text1, R.id.text2});
	         m_cLVFolders.setAdapter(cAdapter);
	         m_strFolder = strFolder;
	         setTitle(strFolder);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	 
	/**
	 * Draws rows by hand so it can compute and cache each MP3's beat count and hide the preview
	 * controls on other rows.
	 */
	private class FileListAdapter extends SimpleAdapter
	{
		private LayoutInflater m_cInflater = null;
		private List<? extends Map<String, ?>> m_cChildData = null;
		
		public FileListAdapter(Context context,
				List<? extends Map<String, ?>> childData, int childLayout,
				String[] childFrom, int[] childTo) 
		{
			super(context, childData, childLayout, childFrom, childTo);
			m_cChildData =  childData;
			m_cInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressWarnings("unchecked")
		@Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
			// A fresh row is inflated on every call and convertView is not reused.
			View cResView = m_cInflater.inflate(R.layout.list_item, null);

			View cImageView = cResView.findViewById(R.id.image1);
			cImageView.setClickable(true);
			cImageView.setOnClickListener(SelectFileDlg.this);
			Map<String, Object> map = (Map<String, Object>)(m_cChildData.get(position));
			final String strFileName = map.get("Path").toString();
			// The path stored in the tag is what onClick passes to PlayFile.
			cImageView.setTag(strFileName);
			
    		TextView cTextPath = cResView.findViewById(R.id.text2);
    		cTextPath.setText(strFileName);
    		
    		TextView cTextTitle = cResView.findViewById(R.id.text1);
    		cTextTitle.setText(map.get("Name").toString());

    		TextView cTextDuration = cResView.findViewById(R.id.textDuration);
    		if ((strFileName.toLowerCase().lastIndexOf(".mp3") != -1))
    		{
	    		String strDuration = map.get("Duration").toString();
	    		int nDuration = 0;
	    		// An empty "Duration" means the file has not been probed yet. The first draw opens
	    		// it with a throwaway MediaPlayer and writes the rounded result back into the row
	    		// map, so later draws reuse the cached number.
	    		if (strDuration.trim().length() == 0)
	    		{
	    			MediaPlayer cPlayer = new MediaPlayer();
	    			try
	    			{
		    			cPlayer.setDataSource(strFileName);
		    			cPlayer.prepare();
		    			nDuration = cPlayer.getDuration();
		    			
	    				// For example, at 120 BPM a 10000 ms file gives 120*10000/60000 = 20
	    				// beats; log2(20) truncates to 4, so the candidates are 16 and 32, and 20
	    				// is closer to 16, so the row shows 16.
	    				int nBeatCount = m_nBeatsPerMin*nDuration/60000;
	    				// round the beat count to the nearest power of two
	    				int nPower = (int)(Math.log(nBeatCount)/Math.log(2));
	    				int nDuration1 = (int)Math.pow(2, nPower);
	    				int nDuration2 = (int)Math.pow(2, nPower+1);
	    				if (Math.abs(nBeatCount - nDuration1) < Math.abs(nBeatCount - nDuration2))
	    				{
	    					nDuration = nDuration1;
	    				}
	    				else
	    				{
	    					nDuration = nDuration2;
	    				}
		    			
		    			// The stored and displayed value is now a beat count, not milliseconds.
		    			map.put("Duration", String.format("%d", nDuration));
	    			} catch( Exception ex) {
	    			} finally {
	    				cPlayer.release();
	    			}
	    		}
	    		else
	    		{
	    			nDuration = Integer.valueOf(map.get("Duration").toString());
	    		}
	    		cTextDuration.setText(String.format("%d", nDuration));
    		}
    		else
    		{
    			cTextDuration.setVisibility(View.GONE);
    			cImageView.setVisibility(View.GONE);
    			cResView.findViewById(R.id.textView1).setVisibility(View.GONE);
    		}
		    return(cResView);
        }
	}

	/**
	 * The constructor runs on the UI thread, opening the file and showing the progress dialog;
	 * run() does the decoding off that thread.
	 */
	private class LoadMP3 extends Thread
	{
		private InputStream m_cStream = null;
		private int m_nDuration = 0;
		private ProgressDialog m_cProgressDlg = null;
		
		public LoadMP3(String strFileName, int nDuration) throws IOException
		{
			m_cStream = new FileInputStream(strFileName);
			m_nDuration = nDuration;
			m_cProgressDlg = ProgressDialog.show(SelectFileDlg.this.getContext(), "", 
                    getContext().getResources().getString(R.string.MP3Loading));
		}
		
	    public void run()
	    {
	    	m_cNativePlayer.ReadMP3Track(m_cStream, m_nTrack, m_nDuration);
	    	// The work after decoding is posted to the list view so it runs on the UI thread: it
	    	// closes the progress dialog, notifies the listener with the track, then closes this
	    	// dialog.
	    	m_cLVFolders.post(new Runnable() {
				
				@Override
				public void run()
				{
					m_cProgressDlg.dismiss();
					if (mListener != null) 
					{
						mListener.recordStopped(m_nTrack);
					}
					SelectFileDlg.this.dismiss();
				}
			});
	    }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Any preview stops before navigating or loading.
		StopPlay();
		
		TextView cTVFolder = view.findViewById(R.id.text2);
		final String strFolder = cTVFolder.getText().toString();
		Log.e("Looper", "Folder "+strFolder);
		File cFile = new File(strFolder);
		if (cFile.isDirectory())
		{
			FillFolderList(strFolder);
		}
		else 
		{
			try
			{
				TextView cTVDuration = view.findViewById(R.id.textDuration);
				// The beat count is read from the row's duration text and multiplied by the
				// integer 1323000/BPM; at 120 BPM that factor is 11025, so 16 beats become 176400.
				// A tempo of zero or non-numeric text throws, the catch swallows it, and nothing
				// loads.
				int nDuration = Integer.valueOf(cTVDuration.getText().toString());
				nDuration *= 1323000/m_nBeatsPerMin;
				LoadMP3 cLoader = new LoadMP3(strFolder, nDuration);
				cLoader.start();
			}
			catch( Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	public int compare(File cFile1, File cFile2) 
	{
		return (cFile1.getName().compareToIgnoreCase(cFile2.getName()));
	}

	@Override
	public void onClick(View v) 
	{
		switch( v.getId())
		{
			case R.id.image1:
			PlayFile(v.getTag().toString());
			break;
		}
	}
	
	/**
	 * The player is released on every call, even when it was not playing, so it cannot be reused
	 * afterwards; exceptions are ignored.
	 */
	private void StopPlay()
	{
		try
		{
			if (m_cPlayer.isPlaying())
			{
				m_cPlayer.stop();
				m_cPlayer.reset();
			}
			m_cPlayer.release();
		} catch (Exception ex) {}
	}
	
	private void PlayFile(String strFileName)
	{
		StopPlay();

		try
		{
			Log.e("Looper", "Playing file "+strFileName);
			// A new instance is needed because StopPlay has just released the old one; looping
			// keeps the preview repeating until the next stop.
			m_cPlayer = new MediaPlayer();
			m_cPlayer.setDataSource(strFileName);
			m_cPlayer.setLooping(true);
			m_cPlayer.prepare();
			m_cPlayer.start();
		}
		catch( Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
