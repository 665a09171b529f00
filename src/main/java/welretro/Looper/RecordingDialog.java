/*
 * Shows a dialog where the user picks a loop length in beats, then records that many samples from
 * the microphone into the native player for one track. A Recorder thread captures 44100 Hz mono
 * 16-bit audio in two phases. First it waits until the player accepts the start, or the user taps
 * the oscilloscope. Then it streams buffers to both the player and the OscilloView until the
 * target length is reached. At the end it trims the length to a power-of-two number of beats,
 * passes it to StopRecord and notifies the listener. The cancel and dismiss handlers set the
 * thread's flags and join it. The library and load buttons hand the same track and player to other
 * dialogs.
 */
package welretro.Looper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

public class RecordingDialog extends Dialog implements View.OnClickListener, 
        DialogInterface.OnShowListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
        View.OnTouchListener
{
    /**
     * Track index passed to the player, the view and the listener.
     */
    private int m_nStream;
    private Recorder m_cRecorder = null;
    private OscilloView m_cSampleView = null;
    private NativePlayer m_cPlayer = null;
    private int m_nBeatsPerMin = 0;
    /**
     * Target recording length in samples, set by the beat button that was pressed.
     */
    private int m_nMaxSize = 0;
    
    private OnRecordStopped mListener;
    public interface OnRecordStopped 
    {
        void recordStopped(int nStream);
    }
    
    /**
     * Registers itself for show, cancel and dismiss so that it can stop and join the recorder
     * thread.
     */
    public RecordingDialog(Context context, OnRecordStopped cListener,
            int nStream, NativePlayer cPlayer, int nBPM)
    {
        super(context);
        m_cPlayer = cPlayer;
        mListener = cListener;
        m_nStream = nStream;
        m_cRecorder = new Recorder();
        setOnShowListener(this);
        setOnCancelListener(this);
        setOnDismissListener(this);
        m_nBeatsPerMin = nBPM;        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Recording);
        setContentView(R.layout.recording);
        findViewById(R.id.btnBeat1).setOnClickListener(this);
        findViewById(R.id.btnBeat2).setOnClickListener(this);
        findViewById(R.id.btnBeat4).setOnClickListener(this);
        findViewById(R.id.btnBeat8).setOnClickListener(this);
        findViewById(R.id.btnBeat16).setOnClickListener(this);
        findViewById(R.id.btnBeatLibrary).setOnClickListener(this);
        findViewById(R.id.btnLoad).setOnClickListener(this);
        m_cSampleView = findViewById(R.id.viewOscillo);
        m_cSampleView.SetTrackNumber(m_nStream);
        m_cSampleView.setOnTouchListener(this);
    }
    
    @Override
    public void onClick(View view) 
    {
        switch(view.getId())
        {
            case R.id.btnBeat1:
                // One beat at 44100 Hz is 44100 * 60 / BPM samples, for example 22050 at 120 BPM.
                // The buttons below multiply this by 2, 4, 8 and 16.
                m_nMaxSize = (44100*60)/m_nBeatsPerMin;
                StartRecord();
                break;
            case R.id.btnBeat2:
                m_nMaxSize = (44100*60*2)/m_nBeatsPerMin;
                StartRecord();
                break;
            case R.id.btnBeat4:
                m_nMaxSize = (44100*60*4)/m_nBeatsPerMin;
                StartRecord();
                break;
            case R.id.btnBeat8:
                m_nMaxSize = (44100*60*8)/m_nBeatsPerMin;
                StartRecord();
                break;
            case R.id.btnBeat16:
                m_nMaxSize = (44100*60*16)/m_nBeatsPerMin;
                StartRecord();
                break;
            case R.id.btnBeatLibrary:
                // Closes this dialog after opening the library. A recorder that was never started
                // is not alive, so the join in onDismiss returns at once.
                LoopListDialog cDlg = new LoopListDialog(getContext(), mListener, m_nStream,m_cPlayer, m_nBeatsPerMin);
                cDlg.show();
                dismiss();
                break;
            case R.id.btnLoad:
                SelectFileDlg cFileDlg = new SelectFileDlg(getContext(), Environment.getExternalStorageDirectory().getAbsolutePath(), 
                                            mListener, m_nStream,m_cPlayer, m_nBeatsPerMin);
                cFileDlg.show();
                dismiss();
                break;
            default:
                break;
        }
    }
    
    /**
     * Hides the beat buttons, so the thread cannot be started a second time from them; a Thread
     * can be started only once.
     */
    private void StartRecord()
    {
        setTitle(R.string.Waiting);
        findViewById(R.id.linearLayoutBeatButtons).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutRecording).setVisibility(View.VISIBLE);
        m_cRecorder.start();        
    }  
    
    private class Recorder extends Thread
    {
        /**
         * Stop ends both loops, skip ends only the waiting loop, and cancel keeps the listener
         * from being called.
         */
        private volatile boolean m_bStop = false;
        private volatile boolean m_bCancel = false;
        private volatile boolean m_bSkip = false;
        
        public Recorder()
        {
        }
        
        public synchronized void skip()
        {
            m_bSkip = true;
        }

        public synchronized void setCancel()
        {
            m_bCancel = true;
        }
        
        public synchronized void setStop()
        {
            m_bStop = true;
        }
        
        /**
         * Posted through the view so that the title changes on the UI thread.
         */
        private Runnable m_cHeaderTextUpdate = new Runnable() 
        {
            @Override
            public void run() 
            {
                RecordingDialog.this.setTitle(R.string.Recording);                
            }
        }; 
        
        @Override
        public void run() 
        {
            int nSampleRate = 44100;
            int nFindFirstLeng = 1000;
            AudioRecord cRecord = null;
            int nRecordLeng = 0;
            int nCurPos = 0;
            // Takes a copy of the target length at start and sizes the view's buffer to match it.
            int nMaxRecSize = m_nMaxSize;
            m_cSampleView.SetMaxLeng(nMaxRecSize);
            m_cPlayer.PrepareRecord();
            
            setPriority(Thread.MAX_PRIORITY);
            int nBufferSize;
            short[] shArRecordedData;
            int nStart;
            try
            {
                nBufferSize = AudioRecord.getMinBufferSize(nSampleRate, 
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                cRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, nSampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2*nBufferSize);
                AudioManager cAudioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
                // Waits 600 ms before capturing unless a wired headset is plugged in.
                if (!cAudioManager.isWiredHeadsetOn())
                    Thread.sleep(600);
                shArRecordedData = new short[nBufferSize];
                cRecord.startRecording();
                nStart = 0;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                if (cRecord != null)
                    cRecord.release();
                // The field is cleared before dismiss, so onDismiss does not try to join this
                // thread.
                m_cRecorder = null;
                RecordingDialog.this.dismiss();
                return;
            }

            // Waiting phase: reads 1000 samples at a time and passes them to the player with the
            // flag true. It loops until the player returns true, stop is set, or a tap sets skip.
            // Empty or failed reads just retry.
            while (!m_bStop && !m_bSkip)
            {
                try
                {
                    nRecordLeng = cRecord.read(shArRecordedData, 0, nFindFirstLeng);
                    if (nRecordLeng <= 0)
                        continue;
                    if (m_cPlayer.AddRecordedData(shArRecordedData, nFindFirstLeng, true))
                        break;
                }
                catch (Exception ex)
                {                                             
                }
            }
            
            m_cSampleView.post(m_cHeaderTextUpdate);
            // Recording phase: every read goes to the player and to the oscilloscope until the
            // target length is reached or stop is set. The last read can go past the target by up
            // to one buffer.
            while (!m_bStop)
            {
                try
                {
                    nRecordLeng = cRecord.read(shArRecordedData, 0, nBufferSize);
                    if (nRecordLeng <= 0)
                        continue;
                    m_cPlayer.AddRecordedData(shArRecordedData, nRecordLeng, false);
                    nCurPos += nRecordLeng;
                    m_cSampleView.AddSample(shArRecordedData, nRecordLeng);
                    if (nCurPos >= nMaxRecSize)
                        break;
                }
                catch (Exception ex)
                {
                }
            }
            try
            {
                cRecord.stop();
                cRecord.release();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // round the recorded length down to a power-of-two number of beats
            long nBeatCount = m_nBeatsPerMin*nCurPos/2646000;
            // 2646000 is 44100 * 60, so nBeatCount is the number of whole beats recorded. Example
            // at 120 BPM with 264600 samples: 12 beats, log2 rounds down to 3, so 8 beats (176400
            // samples) are kept.
            int nPower = (int)(Math.log(nBeatCount) / Math.log(2));
            nCurPos = (int)Math.pow(2, nPower)*44100*60/m_nBeatsPerMin;
            nStart %= nMaxRecSize;
            m_cPlayer.StopRecord(m_nStream, nCurPos, nStart);                
            // Cleared so that the cancel and dismiss handlers do not join a thread that has
            // already done its work.
            m_cRecorder = null;
            // The listener is told, and the dialog closed, only when the recording is not empty
            // and was not cancelled.
            if (nCurPos > 0 && mListener != null && !m_bCancel)
            {
                mListener.recordStopped(m_nStream);
                RecordingDialog.this.dismiss();
            }
        }
    }

    @Override
    public void onShow(DialogInterface dialog) 
    {
    }

    @Override
    public void onCancel(DialogInterface dialog) 
    {
        try
        {
            // Cancel is set before stop, so the worker skips the listener whichever loop it is in.
            // The join waits until StopRecord has run, and only then are the track's data deleted.
            if (m_cRecorder != null)
            {
                m_cRecorder.setCancel();
                m_cRecorder.setStop();
                m_cRecorder.join();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        m_cPlayer.DeleteData(m_nStream);  
    }

    @Override
    public void onDismiss(DialogInterface dialog) 
    {
        try
        {
            if (m_cRecorder != null)
            {
                m_cRecorder.setStop();
                m_cRecorder.join();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    } 
    
    @Override
    public boolean onTouch(View v, MotionEvent event) 
    {
        switch (event.getAction()) 
        {
            // Tapping the view ends the waiting phase early.
            case MotionEvent.ACTION_DOWN:
                // Read once: the worker nulls the field when it finishes.
                Recorder cRecorder = m_cRecorder;
                if (cRecorder != null)
                    cRecorder.skip();                
                break;
            default:
                break;            
        }       
        // Returns false, so the touch is not consumed.
        return false;
    }    
}
