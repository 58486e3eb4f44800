/*
 * Wraps android.media.AudioTrack so that no Exception from construction or from the track reaches
 * the caller. If construction fails, the inner track stays null and each later call does nothing.
 * In that case setStereoVolume and write return ERROR_INVALID_OPERATION instead of a result, and
 * getMinBufferSize returns -1 if the platform call throws.
 */
package com.telvinix.sf;

public class AudioTrack
{
	/**
	 * Stays null when the platform constructor throws; every method checks it before use.
	 */
	private android.media.AudioTrack mTrack = null;
	
	public AudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode)
	{
		try
		{
			mTrack = new android.media.AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
		}
		catch (Exception e)
		{
		}
	}

	static public int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat)
	{
		int result = -1;
		try
		{
			result = android.media.AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public void pause()
	{
		try
		{
			if (mTrack != null)
				mTrack.pause();
		}
		catch (Exception e)
		{
		}
	}

	public void play()
	{
		try
		{
			if (mTrack != null)
				mTrack.play();
		}
		catch (Exception e)
		{
		}
	}

	public void release()
	{
		try
		{
			if (mTrack != null)
				mTrack.release();
		}
		catch (Exception e)
		{
		}
	}

	public int setStereoVolume(float leftGain, float rightGain)
	{
		try
		{
			if (mTrack != null)
				return mTrack.setStereoVolume(leftGain, rightGain);
		}
		catch (Exception e)
		{
		}
		// Returned both when no track exists and when the platform call threw.
		return android.media.AudioTrack.ERROR_INVALID_OPERATION;
	}
	
	public void stop()
	{
		try
		{
			if (mTrack != null)
				mTrack.stop();
		}
		catch (Exception e)
		{
		}
	}
	
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes)
	{
		try
		{
			if (mTrack != null)
				return mTrack.write(audioData, offsetInBytes, sizeInBytes);
		}
		catch (Exception e)
		{
		}
		// The same error code covers a missing track and a write that threw, so callers cannot
		// tell the two apart.
		return android.media.AudioTrack.ERROR_INVALID_OPERATION;
	}
}
