/*
 * Hosts the looper screen: six track slots held by a shared NativePlayer, each with a volume
 * slider, plus a waveform view that reports taps, long presses and drags, and a metronome. The
 * play/stop and save buttons drive the player's playback thread and its file writing, while a 50
 * ms timer redraws the track view during playback. Tapping an empty slot opens a recording dialog;
 * when it finishes, the view is refreshed and playback starts once any track has a duration above
 * 1000. A background thread ticks the metronome at a tempo clamped to 30..300 bpm and plays a
 * click only when a wired headset is plugged in.
 */
package welretro.Looper;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener, RecordingDialog.OnRecordStopped, MainView.OnMainViewActionListener 
{
   /**
    * Owns the six OneSample tracks; getSamples hands back its own array, so the view, the sliders
    * and this activity all use the same track indices 0..5.
    */
   private NativePlayer             m_cPlayer = new NativePlayer();
   private ImageButton              m_cBtnPlayStop, m_cBtnWrite; 
   private MainView                 m_cMainView;
   private TextView                 m_cTVBeating;
   private SliderView[]             m_cArVolumeView = new SliderView[6];
   private OneSample[]              m_cArSamples = null;
   private AudioManager             m_cAudioManager = null;
   private Timer                    m_cPosTimer = null;
   /**
    * Metronome tempo in beats per minute; every path that changes it clamps it to 30..300 before
    * recomputing the beat period.
    */
   private int                      m_nBeatingRate = 140;
   
   private String                   m_strBeating;

   /**
    * A single-stream pool used only for the metronome click; it is stopped, unloaded and released
    * when the activity finishes.
    */
   private SoundPool                m_cMetronomePool = new SoundPool(1,AudioManager.STREAM_MUSIC,0); 
   /**
    * The sound id returned by load and the stream id of the last click played; onDestroy needs
    * both to stop the click and unload the sound.
    */
   private int                      m_nLoadMetronome = -1;
   private int                      m_nPlayMetronome = -1;

   /**
    * Non-null while the metronome runs; the thread sets this to null itself when its loop ends, so
    * null means no beat.
    */
   private MetronomeThread          m_cThread = null;
   
   private ProgressBar              m_cProgress;

   // Context menu item ids
   private static final int MENU_RECORD = 1;
   private static final int MENU_SAVE = 2;
   private static final int MENU_PAUSE = 3;
   private static final int MENU_PLAY = 4;
   private static final int MENU_DELETE = 5;
   private AdView                      adView;
   
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        m_strBeating = getResources().getString(R.string.Beating);
        
        m_cAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        m_cArVolumeView[0] = findViewById(R.id.volumeCtrl1);
        m_cArVolumeView[1] = findViewById(R.id.volumeCtrl2);
        m_cArVolumeView[2] = findViewById(R.id.volumeCtrl3);
        m_cArVolumeView[3] = findViewById(R.id.volumeCtrl4);
        m_cArVolumeView[4] = findViewById(R.id.volumeCtrl5);
        m_cArVolumeView[5] = findViewById(R.id.volumeCtrl6);

        m_cBtnPlayStop =  findViewById(R.id.imageButtonStartStop);
        m_cBtnWrite = findViewById(R.id.imageButtonSave);
        m_cMainView = findViewById(R.id.mainView);
        m_cProgress = findViewById(R.id.progressSave);
        
        m_cBtnPlayStop.setOnClickListener(this);
        m_cBtnWrite.setOnClickListener(this);
        
        m_cArSamples = m_cPlayer.getSamples();
        m_cMainView.SetNativePlayer(m_cPlayer);
        
        // Binds each slider to the track at the same index, so the slider array and the track
        // array must both hold six entries.
        for (int n = 0; n < 6; n++) {
        	m_cArVolumeView[n].SetSample(m_cArSamples[n],false);
        }
        
        // The odd-indexed sliders 1, 3 and 5 use the right-facing slider drawable.
        m_cArVolumeView[1].setSlider(getResources().getDrawable(R.drawable.slider_right));
        m_cArVolumeView[3].setSlider(getResources().getDrawable(R.drawable.slider_right));
        m_cArVolumeView[5].setSlider(getResources().getDrawable(R.drawable.slider_right));
        findViewById(R.id.btnMinusRate).setOnClickListener(this);
        findViewById(R.id.btnPlusRate).setOnClickListener(this);
        // The rate buttons also get a touch listener, so holding one keeps changing the rate (see
        // onTouch).
        findViewById(R.id.btnMinusRate).setOnTouchListener(this);
        findViewById(R.id.btnPlusRate).setOnTouchListener(this);
        m_cTVBeating =  findViewById(R.id.textViewBeat); 
        m_cTVBeating.setOnClickListener(this);
        m_cMainView.SetOnMainActionListener(this);
        m_cTVBeating.setText(String.format("%s: %d bpm", m_strBeating, m_nBeatingRate));

        m_nLoadMetronome = m_cMetronomePool.load(this, R.raw.metronome, 1);
        
        // Register the ContextMenu to show on longpress
        registerForContextMenu(m_cMainView);      
        
        // The banner is added only when the package name does not contain "Pro"; any failure while
        // building it is swallowed, so the screen works without an ad.
        if (this.getPackageName().indexOf("Pro") < 0) {
        	try {
        		adView = new AdView(this);
        		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        		adView.setAdSize(AdSize.BANNER);
        		LinearLayout layout = this.findViewById(R.id.linearLayoutMain);
        		layout.addView(adView);
        		adView.loadAd(new AdRequest.Builder().build());
        	}
        	catch(Exception ex)
        	{}
        }
    }
   
   @Override
   protected void onDestroy() {
	   super.onDestroy();
	   // Cleanup runs only when the activity is really finishing, not when it is destroyed to be
	   // recreated.
	   if (this.isFinishing()) {
		   AllStreamsStop();
		   try
		   {
			   m_cMetronomePool.stop(m_nPlayMetronome);
			   m_cMetronomePool.unload(m_nLoadMetronome);
			   m_cMetronomePool.release();
		   }
		   catch(Exception ex) 
		   {
			   // do nothing
		   }
		   
		   // SetStop interrupts the beat sleep, so join returns promptly instead of waiting out a
		   // full beat.
		   if (m_cThread != null) {
			   m_cThread.SetStop();
			   try
			   {
				   m_cThread.join();
				   }
			   catch(Exception ex)
			   {
				   
			   }
		   }
		   // Ends the whole process, so native player state and any leftover threads are discarded
		   // with it.
		   android.os.Process.killProcess(android.os.Process.myPid());
	   }
   }

   /**
    * StartPlay stops any existing play thread before starting a new one; the old timer is
    * cancelled so only one 50 ms redraw loop runs.
    */
   private void AllStreamsStart() 
   {
      m_cPlayer.StartPlay();
      
      if (m_cPosTimer != null) {
    	  m_cPosTimer.cancel();
      }
      
      m_cPosTimer = new Timer();
      
      m_cPosTimer.scheduleAtFixedRate(new UpdatePosTimerTask(), 0, 50);
      // The icon switches to stop only if a play thread was actually created.
      if (m_cPlayer.IsPlaying()) 
         m_cBtnPlayStop.setImageResource(R.drawable.stop);
   }
   
   /**
    * StopPlay also ends any file writing and waits for the play thread to finish, so IsPlaying is
    * already false when the icon is checked.
    */
   private void AllStreamsStop() 
   {
      m_cPlayer.StopPlay();
      
      if (m_cPosTimer != null) {
    	  m_cPosTimer.cancel();
      }
      
      m_cPosTimer = null;
      
      if (!m_cPlayer.IsPlaying()) 
         m_cBtnPlayStop.setImageResource(R.drawable.play);
   }

   @Override
   public void onClick(View v) 
   {
	  // Tapping the bpm text toggles the metronome: a running thread is stopped and joined and the
	  // beat marker is cleared; otherwise a new thread is started.
	  switch(v.getId()) {
	  case R.id.textViewBeat:
		  if (m_cThread != null) {
			  m_cThread.SetStop();
			  try
  			   {
				   m_cThread.join();
				   }
  			   catch(Exception ex)
  			   {
  				   
  			   }
			  m_cMainView.SetBeat(false);
			  m_cMainView.Redraw(true);
		  }
		  else
		     RestartBeating();
		  break;
	  case R.id.btnMinusRate:
	     // Each press moves the tempo by one bpm; for example, minus at 30 stays at 30, and the
	     // period is then recomputed.
	     m_nBeatingRate--;
	     if (m_nBeatingRate < 30) 
	     	m_nBeatingRate = 30;
	     RestartBeating();
	     break;
	  case R.id.btnPlusRate:
	     m_nBeatingRate++;
	     if (m_nBeatingRate > 300) 
		   	m_nBeatingRate = 300;
	     RestartBeating();
	     break;
      case R.id.imageButtonStartStop:
         if (!m_cPlayer.IsPlaying()) {
            AllStreamsStart();
         } else {
            AllStreamsStop();
         }
         break;
      case R.id.imageButtonSave:
         // Save toggles writing. When not writing, it starts only during playback and writes an
         // mp3 under Looper on external storage, named from the local time; while writing, it
         // stops.
         if (!m_cPlayer.IsWriting()) {
            if (m_cPlayer.IsPlaying()) {
               String strFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Looper";
               File cFile = new File(strFolder);
               cFile.mkdirs();
               Time  cTime = new Time();
               cTime.setToNow();
               // Time.month is zero-based, hence the +1; every field is zero-padded to a fixed
               // width, so file names sort by time.
               String strFileName = String.format("%s/track%04d%02d%02d_%02d%02d%02d.mp3", strFolder, cTime.year,cTime.month + 1,cTime.monthDay,
                                                  cTime.hour,cTime.minute,cTime.second);
               m_cPlayer.StartWrite(strFileName);
               // The progress bar and toast appear only if writing actually began, because the
               // flag stays off when the file cannot be prepared.
               if (m_cPlayer.IsWriting()) {
            	   m_cProgress.setVisibility(View.VISIBLE);
                  Toast.makeText(this, String.format("%s %s", getResources().getString(R.string.SavingFile), strFileName), Toast.LENGTH_LONG).show();
               }
            }
         } else {
            m_cPlayer.StopWrite();
            m_cProgress.setVisibility(View.INVISIBLE);
         }
         break;
      }
   }
   
   private void RecordSound(int nStream) {
	   
	   // Playback continues during recording only when a wired headset is plugged in; otherwise
	   // all streams stop before the dialog opens.
	   if (!m_cAudioManager.isWiredHeadsetOn()) 
			 AllStreamsStop();

	   RecordingDialog cDlg = new RecordingDialog(this, this, nStream, m_cPlayer, m_nBeatingRate);
 	               
	   cDlg.show();
   }
   
   @Override
   public void recordStopped(int nStream) {
	      // Loads the newly recorded data into the view and resumes the track so it joins the mix.
	      m_cMainView.SetSample(nStream, m_cPlayer.GetData(nStream));  
	      m_cArSamples[nStream].Resume();
	       // Counts tracks with a duration above 1000. If any exist and nothing is playing, a
	       // play-button click is posted, so playback starts after this callback returns.
	       int nNonBlankCount = 0;
           for (int n = 0; n < 6; n++) {
           	if (m_cArSamples[n].GetDuration() > 1000) {
           		nNonBlankCount++;
           	}
           }
           
           if (nNonBlankCount > 0) {
           	if (!m_cPlayer.IsPlaying()) {
           		m_cBtnPlayStop.post(new Runnable() {
           			
           			@Override
           			public void run() {
            		  m_cBtnPlayStop.performClick();
           			}
           		});
           	}
           }   
   }
   
   /**
    * Sounds a beat every m_fPeriod milliseconds, with each beat due at the start time plus a whole
    * number of periods.
    */
   private class MetronomeThread extends Thread
   {
	   /**
	    * Volatile so that the loop sees a stop requested from the UI thread.
	    */
	   volatile boolean          m_bStop = false;
	   private float             m_fPeriod;
	   long                      m_lTimeStart = 0;
	   
	   public MetronomeThread(float fPeriod) {
		   m_fPeriod = fPeriod;
	   }
	   
	   /**
	    * Setting the start back to 0 makes the loop restart its tick count on its next pass, so
	    * the new tempo counts from now rather than from the old start.
	    */
	   public synchronized void SetPeriod(float fPeriod) {
		   m_fPeriod = fPeriod;
		   m_lTimeStart = 0;
	   }
	   
	   public synchronized void SetStop() {
		   m_bStop = true;
		   // Wakes the thread from its beat sleep, so a join does not wait out a slow beat.
		   interrupt();
	   }
	   
	   public void run() {
		   Log.e("Looper", "Metronome thread started");
		   long lTicks = 0;
		   while (!m_bStop) {
			   // A zero start, either on the first pass or after SetPeriod, rebases counting on
			   // the current time.
			   if (m_lTimeStart == 0) {
				   m_lTimeStart = System.currentTimeMillis();
				   lTicks = 0;
			   }
			   try
			   {
			      // The click sounds only with a wired headset, but the beat marker in the view is
			      // set on every tick.
			      if (m_cAudioManager.isWiredHeadsetOn()) {
			         m_nPlayMetronome = m_cMetronomePool.play(m_nLoadMetronome, 1, 1, 0, 0, 1);
			      }
			   }
			   catch(Exception ex) 
			   {
			      ex.printStackTrace();
			   }
			   m_cMainView.SetBeat(true);
			   lTicks++;
			   // Next tick is timed from the start, so delays do not accumulate
			   long lDelay = m_lTimeStart + (long)(lTicks * m_fPeriod) - System.currentTimeMillis();
			   if (lDelay > 0) {
				   try
				   {
					   // An interrupt from SetStop ends the sleep early, and the loop then sees
					   // m_bStop.
					   Thread.sleep(lDelay);
				   }
				   catch(Exception ex) {}
			   }
		   }
		   Log.e("Looper", "Metronome thread stopped");
		   // Clearing the shared reference tells onClick and RestartBeating that the beat has
		   // stopped.
		   m_cThread = null;
	   }
   }
   
   /**
    * The period in ms per beat is 60000 / bpm; for example, 140 bpm gives about 428.6 ms. A
    * running thread is given the new period rather than being replaced.
    */
   private void RestartBeating() {
	   if (m_cThread == null) {
	      m_cThread = new MetronomeThread(60000.0f / m_nBeatingRate);
          m_cThread.start();
	   }
       else
          m_cThread.SetPeriod(60000.0f / m_nBeatingRate);
	   m_cTVBeating.setText(String.format("%s: %d bpm", m_strBeating, m_nBeatingRate));
   }
   
   @Override
   public void trackClicked(int nTrack) {
	   // A track with data toggles between pause and resume; an empty track opens recording for
	   // that slot.
	   if (m_cArSamples[nTrack].GetDuration() > 0) {
		   if (!m_cArSamples[nTrack].isPaused())
		      m_cArSamples[nTrack].Pause();
		   else
			  m_cArSamples[nTrack].Resume();
		   m_cMainView.Redraw(true);  
	   } 
	   else
	      RecordSound(nTrack);
   }
   
   @Override
   public void trackLongClicked(int nTrack) {
	   // The track index is stored in the view's tag so the context menu callbacks know which
	   // track they are for.
	   m_cMainView.setTag(nTrack);
	   openContextMenu(m_cMainView);
   }
   
   @Override
   public void trackDragged(int nTrackFrom, int nTrackTo) {
	    // The source must hold data. On a filled target the two tracks are mixed by their volumes
	    // and the source is cleared; on an empty target the source data is copied and the source
	    // keeps its own.
	    if (m_cArSamples[nTrackFrom].GetDuration() > 0 && m_cArSamples[nTrackTo].GetDuration() >= 0) {
	    	if (m_cArSamples[nTrackTo].GetDuration() > 0) {
	    		m_cPlayer.MergeTracks(nTrackFrom,m_cArSamples[nTrackFrom].getVolume(),nTrackTo,m_cArSamples[nTrackTo].getVolume());
	            m_cArSamples[nTrackFrom].DeleteData();
	    	}
            else {
            	short[] shTrack = m_cArSamples[nTrackFrom].getData();
                m_cPlayer.SetTrackData(shTrack, nTrackTo);
            }
            // Both slots are refreshed, since either one may have changed.
            m_cMainView.SetSample(nTrackTo,m_cArSamples[nTrackTo].getData());
            m_cMainView.SetSample(nTrackFrom,m_cArSamples[nTrackFrom].getData());
            m_cMainView.Redraw(true);
	    }
   }
   
   @Override
   public void trackDelete(int nTrack) {
	   m_cArSamples[nTrack].DeleteData();
	   m_cMainView.SetSample(nTrack, m_cArSamples[nTrack].getData());
       // Playback stops once no track has a duration above 1000 left.
       int nNonBlankCount = 0;
       for (int n = 0; n < 6; n++) {
          if (m_cArSamples[n].GetDuration() > 1000) {
           	nNonBlankCount++;
          }
       }
       if (nNonBlankCount == 0) {
          if (m_cPlayer.IsPlaying()) 
             AllStreamsStop();
       }   
   }
   
   @Override
   public boolean onTouch(View v, MotionEvent event) {
	  // Holding a rate button for over a second keeps changing the rate
	  if (event.getAction() == MotionEvent.ACTION_MOVE) {
		  // Event and down times are both in milliseconds, so each move more than 1000 ms after
		  // the press steps the rate by one.
		  if (event.getEventTime() - event.getDownTime() > 1000) {
			  if (v.getId() == R.id.btnMinusRate) {
			     m_nBeatingRate--;
			     if (m_nBeatingRate < 30) 
			        	m_nBeatingRate = 30;
			     RestartBeating();
			  }
			  if (v.getId() == R.id.btnPlusRate) {
			     m_nBeatingRate++;
			     if (m_nBeatingRate > 300) 
			        	m_nBeatingRate = 300;
			     RestartBeating();
			  }
		  }
	  }
  	  // Returning false lets the click listener still handle an ordinary tap.
  	  return false;
   }
   
   /**
    * Runs on the Timer's own thread every 50 ms, so Redraw(false) is called off the UI thread.
    */
   protected class UpdatePosTimerTask extends TimerTask 
   {
       @Override
       public void run() {
    	   m_cMainView.Redraw(false);
       }
   }
   
   @Override
     public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
       try
       {
    	   // The tag holds the index set by trackLongClicked; a missing or non-numeric tag throws,
    	   // and the exception is swallowed so no items are added.
    	   int nTrack = Integer.valueOf(String.valueOf(v.getTag()));
    	   if (nTrack < 0 || nTrack >= 6)
    		   return;
           // A track with data gets pause or resume, record, save and delete; an empty track gets
           // only record.
           if (m_cPlayer.GetDataCount(nTrack) > 0) {
        	   if (m_cArSamples[nTrack].isPaused())
                  menu.add(0, MENU_PLAY, 0, R.string.ResumeTrack);
        	   else
        		   menu.add(0, MENU_PAUSE, 0, R.string.PauseTrack);
               menu.add(0, MENU_RECORD, 0, R.string.RecordTrack);
               menu.add(0, MENU_SAVE, 0, R.string.SaveTrack);
               menu.add(0, MENU_DELETE, 0, R.string.DeleteTrack);
           } else {
              menu.add(0, MENU_RECORD, 0, R.string.RecordTrack);
           }

       }
       catch(Exception ex){}
     }
   
   @Override
     public boolean onContextItemSelected(MenuItem item) {
       try
       {
    	   // The track index is read from the view tag again; an out-of-range or unreadable index
    	   // is ignored, and the item is still reported as handled.
    	   int nTrack = Integer.valueOf(String.valueOf(m_cMainView.getTag()));
    	   if (nTrack < 0 || nTrack >= 6)
    		   return true;
          switch (item.getItemId()) {
          case MENU_RECORD:
              RecordSound(nTrack);
              return true;
          case MENU_SAVE:
              SaveFileDlg cDlg = new SaveFileDlg(this, m_cPlayer, nTrack);
              cDlg.show();
              return true;
          case MENU_PAUSE:
              m_cArSamples[nTrack].Pause();
              return true;
          case MENU_PLAY:
              m_cArSamples[nTrack].Resume();
              return true;
          case MENU_DELETE:
              trackDelete(nTrack);
             return true;
          }
       }
       catch(Exception ex) {}
       return true;
    }
}
