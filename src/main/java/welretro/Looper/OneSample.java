package welretro.Looper;

import android.media.AudioTrack;
import android.util.Log;

/**
 * Playback state for one track of a NativePlayer, addressed by its index. With no player, the
 * duration is 0 and the data is null.
 */
public class OneSample implements AudioTrack.OnPlaybackPositionUpdateListener
{
	private NativePlayer m_cPlayer = null;
	private int          m_nIndex  = 0;
	private float        m_fAngle  = 0.0f;
	private float        m_fRate   = 1.0f;
	private float        m_fVolume = 0.5f;
	private boolean      m_bPaused = false;
	
	public OneSample(NativePlayer cPlayer, int nTrack)
	{
		m_cPlayer = cPlayer;
		m_nIndex  = nTrack;
	}
	
	public float getVolume()
	{
		return m_fVolume;
	}
	
	public void setVolume(float fVolume)
	{
		m_fVolume = fVolume;
	}
	
	public float getRate()
	{
		return m_fRate;
	}
	
	public void setRate(float fRate)
	{
		// only accept positive numbers
		if (fRate > 0)
		{
			m_fRate = fRate;
		}
	}
	
	public boolean isPlaying()
	{
		// A track with no data never counts as playing, even when not paused.
		return (GetDuration() > 0) && !m_bPaused;
	}

	public boolean isPaused()
	{
		return m_bPaused;
	}
	
	public void Pause()
	{
		m_bPaused = true;
	}
	
	public void Resume()
	{
		m_bPaused = false;
	}
	
	public float getAngle()
	{
		return m_fAngle;
	}
	
	public int GetDuration()
	{
		return (m_cPlayer != null) ? m_cPlayer.GetDataCount(m_nIndex) : 0;
	}
	
	public short[] getData()
	{		 
		return (m_cPlayer != null) ? m_cPlayer.GetData(m_nIndex) : null;
	}
	
	public void DeleteData()
	{
		if (m_cPlayer != null)
		{
			m_cPlayer.DeleteData(m_nIndex);
		}
	}
	
	/**
	 * Converts a sample position to degrees in the loop, wrapping past the end. For example, with
	 * a duration of 1000, position 2250 becomes 250, which gives 90°. Nothing changes when there
	 * is no data.
	 */
	public void setCurPos(int nCurPos)
	{
		int nDur = GetDuration();
		if (nDur != 0)
		{
			m_fAngle = 360.0f * (nCurPos % nDur) / nDur;
		}
	}
	
	/**
	 * Called on the listener to notify it that the current (looping) playback position has reached a specific defined marker.
	 */
	@Override
	public void onMarkerReached(AudioTrack track) 
	{
		Log.e("URDJ", String.format("Marker reached = %d", track.getPlaybackHeadPosition()));
	}
	
	/**
	 * Called on the listener to periodically notify it that the current (looping) playback position has reached a multiple of the period specified.
	 */
	@Override
	public void onPeriodicNotification(AudioTrack track) 
	{
		Log.e("URDJ", String.format("Periodic notify = %d", track.getPlaybackHeadPosition()));
	}
}
