/*
 * Creates prepared MediaPlayers for music, taken either from a named file or from a byte range of
 * game.pack, and drives one shared full-screen video view through the stopped, preparing, playing
 * and paused states. All video state is static and guarded by sLock. createVideo marks the state
 * PREPARING on the caller's thread and posts the view setup to MainActivity. The view's listeners
 * then move the state to PLAYING or release it to STOPPED. The query methods block in waitForVideo
 * while the state is PREPARING, and onPause and onResume keep the playback position across an
 * activity pause.
 */
package com.telvinix.sf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaManager {
	
	public static final int VIDEO_STATE_STOPPED = 1;
	public static final int VIDEO_STATE_PREPARING = 2;
	public static final int VIDEO_STATE_PLAYING = 3;
	public static final int VIDEO_STATE_PAUSED = 4;
	
	private static Object sLock = new Object();
	private static StretchedVideoView sVideoView;
	private static int sSeekPos;
	public static int sVideoState = VIDEO_STATE_STOPPED;
	
	/**
	 * Looks in the assets first; an IOException from openFd is swallowed so the name falls back to
	 * the external files directory. Any exception afterwards leaves the player reset and released,
	 * and null is returned.
	 */
	public static MediaPlayer createMusic(String filename) {
		MediaPlayer mp = new MediaPlayer();
		try {
			AssetFileDescriptor afd = null;
			try {
				afd = MainActivity.self().getAssets().openFd(filename);
			}
			catch (IOException e) {
			}
			if (afd != null) {
				try {
					mp.setDataSource(afd.getFileDescriptor(),
							 afd.getStartOffset(),
							 afd.getLength());
				}
				finally {
					// The descriptor is closed whether or not setDataSource throws; the player has
					// already been given its data source by then.
					afd.close();
				}
			}
			else {
				File externalPath = MainActivity.self().getExternalFilesDir();
				
				if (externalPath != null) {
					
					File path = new File(externalPath, filename);
					mp.setDataSource(path.getAbsolutePath());
				}
			}
			mp.prepare();
		}
		catch (Exception e) {
			android.util.Log.e("sf", e.toString());
			if (mp != null) {
				mp.reset();
				mp.release();
				mp = null;
			}
		}
		return mp;
	}

	/**
	 * offset and size select a byte range inside game.pack in the external files directory. The
	 * stream is closed before prepare, once the player holds the descriptor.
	 */
	public static MediaPlayer createMusicfromGamePack(int offset, int size) {
		MediaPlayer mp = new MediaPlayer();
		try {
			FileInputStream fis = new FileInputStream(new File(MainActivity.self().getExternalFilesDir(), "game.pack"));
			try {
				mp.setDataSource(fis.getFD(), offset, size);
			}
			finally {
				fis.close();
			}
			
			mp.prepare();
		}
		catch (Exception e) {
			android.util.Log.e("sf", e.toString());
			if (mp != null) {
				mp.reset();
				mp.release();
				mp = null;
			}
		}
		return mp;
	}

	public static void createVideo(final String path, final int offset, final int size) {
		synchronized (sLock) {
			// The state is set before posting, so a query made straight after this call already
			// blocks in waitForVideo until the view reports back.
			sVideoState = VIDEO_STATE_PREPARING;
			MainActivity.post(new Runnable() {
				public void run() {
					synchronized (sLock) {
						if (sVideoState == VIDEO_STATE_STOPPED) {
							return; // The video was destroyed before this callback was run.
						}
						// An existing view is stopped and reused rather than replaced; a new one
						// is built only when none exists.
						if (sVideoView != null) {
							sVideoView.stopPlayback();
						}
						if (sVideoView == null) {
							sVideoView = new StretchedVideoView(MainActivity.self());
						}
						MainActivity.self().addVideoView(sVideoView);
						sVideoView.setOnPreparedListener(new VideoViewOnPrepared());
						sVideoView.setOnCompletionListener(new VideoViewOnCompletion());
						sVideoView.setOnErrorListener(new VideoViewOnPreparedError());
						sVideoView.setVideoPath(path, offset, size);
						sVideoView.start();
					}
				}
			});
		}
	}

	/**
	 * Release runs inside a Runnable passed to MainActivity.post rather than on the caller's
	 * thread.
	 */
	public static void destroyVideo() {
		MainActivity.post(new Runnable() {
			public void run() {
				releaseVideoPlayer();
			}
		});
	}
	
	public static int getVideoDuration() {
		synchronized (sLock) {
			waitForVideo();
			// When no view exists this returns 0. A view that is not yet prepared returns -1 from
			// getDuration.
			return sVideoView != null ? sVideoView.getDuration() : 0;
		}
	}

	public static int getVideoTime() {
		synchronized (sLock) {
			waitForVideo();
			return sVideoView != null ? sVideoView.getCurrentPosition() : 0;
		}
	}

	public static boolean isVideoPlaying() {
		synchronized (sLock) {
			waitForVideo();
			// Only PLAYING counts, so a video paused by onPause reports false.
			return sVideoState == VIDEO_STATE_PLAYING;
		}
	}

	public static void onPause() {
		synchronized (sLock) {
			if (sVideoView != null) {
				if (sVideoState == VIDEO_STATE_PLAYING) {
					sVideoState = VIDEO_STATE_PAUSED;
					// Saved so that onResume can seek back to the same millisecond.
					sSeekPos = sVideoView.getCurrentPosition();
				}
				else if (sVideoState == VIDEO_STATE_PREPARING) {
					// A video still preparing is abandoned rather than paused: its view and player
					// are released, waiters are released and the posted Runnable bails out.
					sVideoView.pause();
					releaseVideoPlayer();
				}
			}
		}
	}

	public static void onResume() {
		synchronized (sLock) {
			if (sVideoView != null && sVideoState == VIDEO_STATE_PAUSED) {
				// If the view is not prepared yet, seekTo stores the position and start defers
				// itself until preparation ends.
				sVideoView.seekTo(sSeekPos);
				sVideoView.start();
				sVideoState = VIDEO_STATE_PLAYING;
			}
		}
	}
	
	/**
	 * Wakes threads in waitForVideo so that they loop once more and run handleEvents again. This
	 * only happens while the state is PREPARING.
	 */
	static void pumpEventsIfPreparing() {
		synchronized (sLock) {
			if (sVideoState == VIDEO_STATE_PREPARING) {
				sLock.notifyAll();
			}
		}
	}

	public static void setGlobalVideoVolume(float volume) {
		StretchedVideoView.setGlobalVolume(volume);
	}

	/** For internal use only */
	private static void releaseVideoPlayer() {
		synchronized (sLock) {
			// Idempotent: completion and destroyVideo may both call this, and only the first
			// releases the view. Threads waiting in waitForVideo are woken, since the state is no
			// longer PREPARING.
			if (sVideoState != VIDEO_STATE_STOPPED) {
				if (sVideoView != null) {
					MainActivity.self().removeVideoView(sVideoView);
					sVideoView.stopPlayback();
					sSeekPos = 0;
					sVideoView = null;
				}
				sVideoState = VIDEO_STATE_STOPPED;
				sLock.notifyAll();
			}
		}
	}

	/**
	 * The caller must hold sLock, because wait needs the monitor. wait also frees the lock, which
	 * lets the listeners take it and change the state.
	 */
	private static void waitForVideo() {
		boolean interrupted = false;
  		while (sVideoState == VIDEO_STATE_PREPARING) {
			
  			try {
  				MainActivity.gameThread.handleEvents();
  				sLock.wait();
			}
			catch (InterruptedException e) {
				// Keeps looping; the loop ends only when the state leaves PREPARING, and the
				// interrupt flag is set again after it.
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
	
	private static final class VideoViewOnPreparedError implements MediaPlayer.OnErrorListener {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			synchronized(sLock) {
				// An error during preparation releases the video, which leaves PREPARING and wakes
				// the waiters.
				if (sVideoState == VIDEO_STATE_PREPARING) {
					releaseVideoPlayer();
				}
			}
			// StretchedVideoView's error wrapper returns true whatever this returns.
			return false;
		}
	}

	private static final class VideoViewOnPrepared implements MediaPlayer.OnPreparedListener {
		public void onPrepared(MediaPlayer mp) {
			synchronized(sLock) {
				// A prepared callback that arrives after a release leaves STOPPED unchanged.
				if (sVideoState == VIDEO_STATE_PREPARING) {
					sVideoState = VIDEO_STATE_PLAYING;
					sLock.notifyAll();
				}
			}
		}
	}

	private static final class VideoViewOnCompletion implements MediaPlayer.OnCompletionListener {
		public void onCompletion(MediaPlayer mp) {
			// Completion ends the video outright, setting STOPPED and waking any waiters.
			releaseVideoPlayer();
		}
	}
}
