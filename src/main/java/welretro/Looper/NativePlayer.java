/*
 * Wraps the native looper library: the constructor loads it, initialises native state and creates
 * six OneSample tracks indexed 0..5. Track data enters through native calls, either from PCM
 * arrays or by decoding an MP3 stream frame by frame with the javazoom decoder. Playback runs on a
 * PlayThread that opens a 22050 Hz mono 16-bit AudioTrack and passes it, the thread itself and the
 * tracks to NativePlay. File writing is a flag on that thread, so it exists only during playback.
 * A non-null m_cPlayThread is the playing state, and the thread clears it when NativePlay returns.
 */
package welretro.Looper;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class NativePlayer 
{
   /**
    * Non-null while playing; StartPlay sets it, and the play thread clears it itself at the end of
    * run.
    */
   private PlayThread                    m_cPlayThread = null;	
   private OneSample[]                   m_cArSamples = new OneSample[6];

   public NativePlayer() {
	   System.loadLibrary("looper");
	   NativeInit();
	   for (int n = 0; n < m_cArSamples.length; n++) {
		   m_cArSamples[n] = new OneSample(this,n);
	   }
   }
   
   /**
    * Frees native resources when this object is garbage collected.
    */
   protected void finalize() 
   {
      Release();
   }
   
   public OneSample[] getSamples() {
	   return m_cArSamples;
   }
   
   public void StopPlay() {
	   // Writing is stopped first; the thread is then asked to stop and joined, so StopPlay blocks
	   // until the play thread has ended.
	   if (IsWriting())
		   StopWrite();
	   // Read once: the thread clears m_cPlayThread itself when it ends.
	   PlayThread cPlayThread = m_cPlayThread;
	   if (cPlayThread != null) {
	      cPlayThread.SetStop();
	      try
	      {
	    	  cPlayThread.join();
	      }
	      catch(Exception ex) 
	      {
	    	  
	      }
	   }
   }
   
   public void StartPlay() {
	  // Any previous thread is stopped and joined first, so StartPlay never leaves two play
	  // threads running.
	  StopPlay();
	  
	  m_cPlayThread = new PlayThread(); 
	  m_cPlayThread.start();
   }
   
   public boolean IsPlaying() {
	   return (m_cPlayThread != null);
   }
   
   public void StopWrite() {
	   PlayThread cPlayThread = m_cPlayThread;
	   if (cPlayThread != null)
		   cPlayThread.StopSave();
   }
   
   public void StartWrite(String strFileName) {
	   // Writing can start only on a running play thread; an existing write is stopped before the
	   // new file is prepared.
	   if (m_cPlayThread != null) {
		   if (IsWriting())
			   StopWrite();
		   m_cPlayThread.SetSave(strFileName);
	   }
   }
   
   public boolean IsWriting() {
	   PlayThread cPlayThread = m_cPlayThread;
	   return (cPlayThread != null && cPlayThread.m_bSave);
   }
   
   public boolean SetTrackData(short[] shArData, int nTrack) {
	   DeleteData(nTrack);
	   // Replaces the track with mono PCM at 22050 Hz, the same rate the play thread outputs.
	   return AddLoopDecodedData(shArData, shArData.length,false,nTrack, 22050);
   }
   
   public boolean ReadMP3Track(InputStream cStream, int nTrack, int nNewLeng) {
	  // Clears the track, then appends each decoded frame together with its channel count and
	  // sample rate, stopping early if an append fails. The track is then fitted to nNewLeng.
	  // Errors are only printed, and true is returned in every case.
	  DeleteData(nTrack);
	  
	  InputStream cBufferedStream = null;
      try 
      {
         cBufferedStream = new BufferedInputStream(cStream, 8192);
            
         Bitstream cStrm = new Bitstream(cBufferedStream);
         Decoder decoder = new Decoder();

         boolean eof = false;
         while (!eof) 
         {
            Header frameHeader = cStrm.readFrame();
            if (frameHeader == null) {
               eof = true;
               cStrm.closeFrame();
               break;
            }
            SampleBuffer output = (SampleBuffer)decoder.decodeFrame(frameHeader, cStrm);
            short[] pcm = output.getBuffer();
            // Only the first getBufferLength shorts of the buffer are valid for this frame.
            boolean bRes = AddLoopDecodedData(pcm, output.getBufferLength(), output.getChannelCount() == 2, nTrack, output.getSampleFrequency());
            cStrm.closeFrame();
            if (!bRes)
                break;
         }
         AdjustTrackToLeng(nTrack, nNewLeng);
       }
       catch(Exception ex)
       {
          ex.printStackTrace();
       }
       finally
       {
          if (cBufferedStream != null) {
             try
             {
                cBufferedStream.close();
             }
             catch(IOException ex) 
             {
                ex.printStackTrace();
             }
          }
       }
       return true;
   }
   
   private native void NativeInit();
   private native void Release();
   public native void DeleteData(int nTrack); 
   public native int GetDataCount(int nTrack);
   public native boolean AddRecordedData(short[] shData, int nLength, boolean bStereo);
   private native boolean AddLoopDecodedData(short[] shData, int nLength, boolean bStereo, int nTrack, int nSampleRate);
   public native void StopRecord(int nSampleRate,int nTrack, int nRecordStart);
   private native void NativePlay(Object cPlayThread, Object cTrack, OneSample[] cArSamples);
   private native boolean PrepareWriteFile(String strFileName);
   public native boolean WriteLoopFile(String strFileName, int nFormatId);
   public native void MergeTracks(int nTrackFrom, float fVolumeFrom, int nTrackTo, float fVolumeTo);
   public native void setTrackShift(int nTrack, int nShift);
   public native int getTrackShift(int nTrack);
   public native int getCurPos();
   public native void PrepareRecord();
   public native float[] MakePathPoints(short[] shData, float fX, float fY, float fWidth, float fHeight, int nPoints, float fScaleX, float fScaleY);
   private native void AdjustTrackToLeng(int nTrack, int nLength);
   public native short[] GetData(int nTrack);
   
   private class PlayThread  extends Thread
   {
      protected boolean m_bStop = false;
      protected boolean m_bSave = false;
      
      public void SetStop() {
         m_bStop = true;
      }
      
      public void SetSave(String strFileName) {
         // Output file is prepared before the flag is set, so the native loop sees writing only
         // once the file is ready; a file that cannot be prepared leaves the flag unset.
         m_bSave = NativePlayer.this.PrepareWriteFile(strFileName);
      }
      
      public void StopSave() {
         m_bSave = false;
      }
      
      @Override
      public void run()
      {
    	  // Runs at maximum priority, and the AudioTrack gets only the minimum buffer size
    	  // reported for 22050 Hz mono 16-bit, so little audio is held in reserve.
    	  setPriority(Thread.MAX_PRIORITY);   
    	  AudioTrack cTrack = null;
    	  try {
               int nBufferSize = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
               cTrack = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, nBufferSize, AudioTrack.MODE_STREAM);

               Log.e("Looper", "Audiotrack initialized");
               cTrack.play();
           	   // NativePlay blocks for the whole playback, and the thread ends once it returns.
           	   NativePlay(this,cTrack,m_cArSamples);
    	     }
           catch(Exception ex) {
        	  ex.printStackTrace();
           }
           finally {
        	  // The track is released whether NativePlay returns normally or throws.
        	  if (cTrack != null)
        		  cTrack.release();
           }
           // Clearing this makes IsPlaying false; StopPlay's join returns only after this point.
           m_cPlayThread = null;      
      }
   }
   
}
