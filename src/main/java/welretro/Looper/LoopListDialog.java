/*
 * Shows the MP3 loops bundled under the assets "loops" directory as an expandable list, with one
 * group per subfolder, and loads the picked loop into a track of the native player. Each child row
 * has a play button that previews the file on a looping MediaPlayer. Each row also shows a length
 * in beats, which is probed once and cached in that row's map. Picking a row turns the cached beat
 * count into the count given to LoadMP3. LoadMP3 opens the asset, shows a progress dialog and
 * reads the stream into the native player on a worker thread. When reading ends, the listener gets
 * the track number and the dialog closes; stopping the dialog also stops any preview.
 */
package welretro.Looper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoopListDialog extends Dialog implements ExpandableListView.OnChildClickListener, View.OnClickListener {

	ExpandableListView m_cExView;
	private RecordingDialog.OnRecordStopped mListener;
	/**
	 * Preview player: StopPlay releases it and PlayFile replaces it with a new instance before
	 * playing.
	 */
	private MediaPlayer m_cPlayer = new MediaPlayer();
	private NativePlayer m_cNativePlayer = null;
	/**
	 * Track index passed to the native player and reported back to the listener once loading ends.
	 */
	private int m_nTrack = 0;
	/**
	 * Tempo used to turn a loop's length in milliseconds into beats and then into the count passed
	 * to LoadMP3; onChildClick divides by it, so it must be nonzero.
	 */
	private int m_nBeatsPerMin = 0;

	/**
	 * Child data of the expandable list, one file list per loop folder
	 */

	private List<List<Map<String, Object>>> m_cArChilds;

	public LoopListDialog(Context cContext, RecordingDialog.OnRecordStopped cListener, int nStream, NativePlayer cPlayer, int nBPM) {
		super(cContext);
		m_cNativePlayer = cPlayer;
		mListener = cListener;
		m_nTrack = nStream;
		m_nBeatsPerMin = nBPM;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setTitle(R.string.PickLibrary);
        setContentView(R.layout.library);
        m_cExView = findViewById(R.id.expandableListView1);
        
        m_cExView.setScrollingCacheEnabled(true);
        m_cExView.setOnChildClickListener(this);

        // The child lists built by getChilds hold the same maps that getChildView and onChildClick
        // later read and update through getChild.
        MyExpandableAdapter cAdapter = new MyExpandableAdapter(
        		getContext(), 
        		getGroups(),	// group list (List<? extends Map<String,?>
                android.R.layout.simple_expandable_list_item_1,
                new String[] {"folder"},
                new int[] {android.R.id.text1},
                getChilds(),	// childData (List<? extends List<? extends Map<String, ?>>)
                R.layout.list_item, 
                new String[] {"FileName", "FilePath"}, 
                new int[] { R.id.text1, R.id.text2});

        m_cExView.setAdapter(cAdapter);        
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	StopPlay();
    }

    /*
     * Creates the group items, one per folder under the "loops" assets directory.
     */
    private List<Map<String, ?>> getGroups() {

    	List<Map<String, ?>> cArGroups = new ArrayList<Map<String, ?>>();	
    	AssetManager asset = getContext().getResources().getAssets();
    		
    	// add Folders
    	try {
    		// Each name directly under "loops" becomes one group; if listing throws, the list
    		// built so far is returned, possibly empty.
    		String[] strArFolders = asset.list("loops");
    		for (int n = 0; n < strArFolders.length; n++) {
    			String strFolder = strArFolders[n];
		    	Map<String, Object> m = new HashMap<String, Object>();
		    	m.put("folder", strFolder);	        
	        	cArGroups.add(m);
    		}
    		return cArGroups;
        } catch(Exception e) {
        	e.printStackTrace();
        }

        return cArGroups;
   }

   private List<List<Map<String, Object>>> getChilds() {
	   this.m_cArChilds = new ArrayList<List<Map<String, Object>>>();
       try {
           // The same directory is listed a second time, so child list i matches group i as long
           // as both listings return the same order.
           String[] strArFolders = this.getContext().getResources().getAssets().list("loops");
           for (int n = 0; n < strArFolders.length; n++) {
        	   String strFolder = strArFolders[n];
        	   this.m_cArChilds.add(getFiles("loops/" + strFolder));
           }
           return this.m_cArChilds;
       } catch(Exception e) {
       }
       return this.m_cArChilds;
   }

   private List<Map<String, Object>> getFiles(String strFolder) {
	   List<Map<String, Object>> cArFiles = new ArrayList<Map<String, Object>>();
       try {
           String[] strArFiles = this.getContext().getResources().getAssets().list(strFolder);
           for (int n = 0; n < strArFiles.length; n++) {
        	   String strFileName = strFolder + "/" + strArFiles[n];
               Map<String, Object> m = new HashMap<String, Object>();
               // An empty Duration marks a length not yet probed; getChildView fills it in the
               // first time the row is shown.
               m.put("Duration", "");
               // A file named "Drums.MP3" is lowercased and shown as "drums".
               m.put("FileName", strArFiles[n].toLowerCase().replace(".mp3", ""));
               m.put("FilePath", strFileName);
               // Inserting at the front reverses the order of the asset listing.
               cArFiles.add(0, m);
           }
           return cArFiles;
       } catch(Exception e) {
       }
       return cArFiles;
   }

	public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
		StopPlay();
		try {
			ExpandableListAdapter cAdapter = m_cExView.getExpandableListAdapter();
			// This is the map in which getChildView cached the beat count; if the row was never
			// probed, the empty Duration makes Integer.valueOf throw and the click returns false.
			Map<String, Object> m = (Map<String, Object>)cAdapter.getChild(groupPosition, childPosition);
			String strFileName = m.get("FilePath").toString();
	  		int nDuration = Integer.valueOf(m.get("Duration").toString());
        	// 441 * 3000 / BPM is evaluated first in integer math; for 8 beats at 120 BPM it gives
        	// 11025, so 88200 is passed on.
        	nDuration *= 441 * 3000 / m_nBeatsPerMin;
			LoadMP3 cLoader = new LoadMP3(strFileName, nDuration);
			// The constructor runs here on the UI thread, opening the asset and showing the
			// progress dialog before the worker starts.
			cLoader.start();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.image1:
				// The tag holds the asset path that getChildView set on the button.
				PlayFile(v.getTag().toString());
				break;
		}
	}

	private void StopPlay() {
		try {
			if (m_cPlayer.isPlaying()) {
				m_cPlayer.stop();
				m_cPlayer.reset();
			}
			// The player is released even when it was not playing, so PlayFile creates a fresh one
			// before the next preview.
			m_cPlayer.release();
		} catch (Exception e) {
		}
	}


	
	private void PlayFile(String strFileName) {
    	StopPlay();			
		try {
			Log.e("Looper", "Playing file " + strFileName);
			m_cPlayer = new MediaPlayer();
			AssetFileDescriptor cAFD = getContext().getResources().getAssets().openFd(strFileName);
			FileDescriptor cFD = cAFD.getFileDescriptor();
			m_cPlayer.setDataSource(cFD, cAFD.getStartOffset(), cAFD.getLength());
			cAFD.close();
			// The preview repeats until StopPlay runs, on the next preview, on a row pick or in
			// onStop.
			m_cPlayer.setLooping(true);
			m_cPlayer.prepare();
			m_cPlayer.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


    // Adapter class extends SimpleExpandableListAdapter and adds a play button and the loop length to each child row
    private class MyExpandableAdapter extends SimpleExpandableListAdapter {
    	private LayoutInflater m_cInflater = null;
    	public MyExpandableAdapter(
    			Context cContext, 
    			List<? extends Map<String,?>> groupData, 
    			int expandedGroupLayout, 
    			String[] groupFrom, 
    			int[] groupTo, 
    			List<? extends List<? extends Map<String, ?>>> childData, 
    			int childLayout, 
    			String[] childFrom, 
    			int[] childTo) {
    		super(cContext, groupData, expandedGroupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
        	m_cInflater = (LayoutInflater)cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
        @Override
        public View getChildView(
        	int groupPosition, 
        	int childPosition, 
        	boolean isLastChild, 
        	View convertView, 
        	ViewGroup parent) {
        	
        	View cResView = m_cInflater.inflate(R.layout.list_item, null);
        	View cImageView = cResView.findViewById(R.id.image1);
        	cImageView.setClickable(true);
        	cImageView.setOnClickListener(LoopListDialog.this);			    
        	ExpandableListAdapter cAdapter = m_cExView.getExpandableListAdapter();
        	Map<String, Object> m = (Map<String, Object>)cAdapter.getChild(groupPosition, childPosition);
        	cImageView.setTag(m.get("FilePath").toString());

        	TextView cTextTitle = cResView.findViewById(R.id.text1);        	
        	cTextTitle.setText(m.get("FileName").toString());
	 		int nDuration = 0;
	 		TextView cTextDuration = cResView.findViewById(R.id.textDuration);
	 		String strDuration = m.get("Duration").toString();
	 		if (strDuration.trim().length() == 0) {
	 			MediaPlayer cPlayer = new MediaPlayer();
	 			try {
	 				AssetFileDescriptor cAFD = getContext().getResources().getAssets().openFd(m.get("FilePath").toString());
	 				FileDescriptor cFD = cAFD.getFileDescriptor();
	 				cPlayer.setDataSource(cFD, cAFD.getStartOffset(), cAFD.getLength());
	 				cAFD.close();
	 				cPlayer.prepare();
	 				nDuration = cPlayer.getDuration();
	 				// round the beat count to the nearest power of two
	 				int nBeatCount = m_nBeatsPerMin * nDuration / (1000 * 60);
	 				int n0 = (int)(Math.log(nBeatCount) / Math.log(2));
	 				int nD0 = (int)Math.pow(2.0, n0);
	 				int nD1 = (int)Math.pow(2.0, n0 +  1);
	 				if (Math.abs(nBeatCount - nD0) < Math.abs(nBeatCount -  nD1))
	 					nDuration = nD0;
	 				else
	 					nDuration = nD1;	 					
 					// The beat count is cached as a string only after a successful probe; if
 					// preparing fails, Duration stays empty and the row shows 0.
 					m.put("Duration", String.format("%d", nDuration));
	 			} catch (Exception ex) {
	 			} finally {
	 				cPlayer.release();
	 			}
	 		} else
	 			nDuration = Integer.valueOf(m.get("Duration").toString());
	 		cTextDuration.setText(String.format("%d", nDuration));
        	return cResView;
        }
    }
	
    
    private class LoadMP3 extends Thread {

    	private InputStream m_cStream = null;
    	private int m_nDuration = 0;
    	private ProgressDialog m_cProgressDlg = null;    	
    	
    	public LoadMP3(String strFileName, int nDuration) throws IOException {    		    		
			m_cStream = getContext().getResources().getAssets().open(strFileName);
    		m_nDuration =  nDuration;
    		// show progress dialog while reading mp3
    		m_cProgressDlg = ProgressDialog.show(getContext(),"", getContext().getResources().getString(R.string.MP3Loading));
    	}
    	
    	public void run() {
    		// Runs on the worker thread, so the UI is not blocked while the stream is read.
    		m_cNativePlayer.ReadMP3Track(m_cStream, m_nTrack, m_nDuration);
    		// Dismissing dialogs and calling the listener must happen on the UI thread, so this
    		// work is posted through the list view.
    		m_cExView.post(new Runnable() {
    			public void run() {
    				m_cProgressDlg.dismiss();
    		    	if (mListener != null)
    		    		mListener.recordStopped(m_nTrack);
    				dismiss();
    			}
   			});    			
    	}
    }

}
