package com.telvinix.sf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Surface-backed video view that always fills the screen, ignoring the video's own aspect ratio.
 */
public class StretchedVideoView extends SurfaceView {
	private static float sSoundVolume = 1.0f;
	
	/**
	 * Initialize the video view subclass
	 */
	private void initVideoView() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		getHolder().addCallback(mSHCallback);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// We want this View to stretch over the whole screen and not remain in
		// the center.
		setMeasuredDimension(MainActivity.metrics.widthPixels, MainActivity.metrics.heightPixels);
	}

	public static void setGlobalVolume(float volume) {
		sSoundVolume = volume;
	}

	private String mPath;
	/**
	 * -1 means plain file playback; any other value is an offset into game.pack.
	 */
	private int mOffset = -1;
	private int mSize;
	private MediaPlayer mMediaPlayer = null;
	private boolean mIsPrepared;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private int mCurrentBufferPercentage;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private int mSeekWhenPrepared;  // recording the seek position while preparing
	private boolean mStartWhenPrepared;

	public StretchedVideoView(Context context) {
		super(context);
		initVideoView();
	}

	public StretchedVideoView(Context context, AttributeSet attrs) {
		// initVideoView also runs in the delegated constructor, so here it runs twice and the
		// surface callback is added twice.
		this(context, attrs, 0);
		initVideoView();
	}

	public StretchedVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView();
	}

	/**
	 * Standard measure-spec resolution: UNSPECIFIED keeps desiredSize, AT_MOST caps it, EXACTLY
	 * uses the spec size. For example desired 800 with AT_MOST 600 gives 600.
	 */
	public int resolveAdjustedSize(int desiredSize, int measureSpec) {
		int result = desiredSize;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize =  MeasureSpec.getSize(measureSpec);
		switch (specMode) {
			case MeasureSpec.UNSPECIFIED:
			result = desiredSize;
			break;
			case MeasureSpec.AT_MOST:
			result = Math.min(desiredSize, specSize);
			break;
			case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		}
		return result;
	}

	/**
	 * Sets video path.
	 *
	 * @param path the path of the video.
	 */
	public void setVideoPath(String path, int offset, int size) {
		mPath = path;
		mOffset = offset;
		mSize = size;
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
		// The player is not opened here; openVideo runs when the surface is created.
		requestLayout();
		invalidate();
	}

	private void openVideo() {
		if (mPath == null) {
			return;
		}

		// The old player is released first so only one player ever owns the display.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setVolume(sSoundVolume, sSoundVolume);
			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			mIsPrepared = false;
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			mCurrentBufferPercentage = 0;
			
			if (mOffset != -1) {
				// From the game pack. File location should be here
				File path = new File(MainActivity.self().getExternalFilesDir(), "game.pack");
				
				if (path.exists()) {
					FileInputStream fis = new FileInputStream(path);
					
					try {
						mMediaPlayer.setDataSource(fis.getFD(), mOffset, mSize);
					}
					finally {
						fis.close();
					}
				}
				else {
					
					// Otherwise read the game pack from the assets directory.
					AssetFileDescriptor afd = MainActivity.self().getAssets().openFd("game.pack");
					// The asset descriptor starts at the asset's own offset inside the APK, so
					// mOffset is added to it. For example asset offset 4096 and mOffset 100 read
					// from 4196.
					try {
						mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() + mOffset, mSize);
					}
					finally {
						afd.close();
					}
				}
			}
			else {
				AssetFileDescriptor afd = null;
				try {
					afd = MainActivity.self().getAssets().openFd(mPath);
				}
				catch (IOException e) {
				}
				if (afd != null) {
					mMediaPlayer.setDataSource(afd.getFileDescriptor(),
											 afd.getStartOffset(),
											 afd.getLength());
					afd.close();
				}
				else {
					File externalPath = MainActivity.self().getExternalFilesDir();
					if (externalPath != null) {
						File path = new File(externalPath, mPath);
						mMediaPlayer.setDataSource(path.getAbsolutePath());
					}
				}
			}
			
			mMediaPlayer.setDisplay(getHolder());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// Asynchronous: mPreparedListener fires later on completion, and mIsPrepared stays
			// false until then.
			mMediaPlayer.prepareAsync();
		}
		catch (IOException | IllegalArgumentException ex) {
			Log.w("StretchedVideoView", "Unable to open content: " + mPath, ex);
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			mIsPrepared = true;
			
			// The outer listener runs before start, so MediaManager marks the state PLAYING first.
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mMediaPlayer);
			}
		
			// The screen size, not the video's size, becomes the target size, which makes the view
			// stretch.
			mVideoWidth = MainActivity.metrics.widthPixels;
			mVideoHeight = MainActivity.metrics.heightPixels;
		
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
				if (mStartWhenPrepared) {
					mMediaPlayer.start();
				}
				
				if (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight) {
					// We didn't actually change the size (it was already at the size
					// we need); we need to do some of the things we usually do
					// in the above case.
					if (mSeekWhenPrepared != 0) {
						mMediaPlayer.seekTo(mSeekWhenPrepared);
					}
					
					if (mStartWhenPrepared) {
						// start the MediaPlayer
						mMediaPlayer.start();
					}
				}
			}
			else {
			    Log.d("StretchedVideoView", "Couldn't get video size after prepare(): "
				   + mVideoWidth + "/" + mVideoHeight);
			    
				if (mStartWhenPrepared) {
					// start the MediaPlayer
					mMediaPlayer.start();
				}
			}
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener =
		new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mMediaPlayer);
			}
		}
	};
	
	private MediaPlayer.OnErrorListener mErrorListener =
		new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
			Log.d("StretchedVideoView", "Error: " + framework_err + "," + impl_err);

			if (mOnErrorListener != null) {
				if (mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err)) {
					return true;
				}
			}

			// Returns true even when the outer listener returns false, so the player never falls
			// through to its completion callback after an error.
			return true;
		}
	};

	/**
	 * Register a callback to be invoked when the media file
	 * is loaded and ready to go.
	 *
	 * @param l The callback that will be run
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	/**
	 * Register a callback to be invoked when the end of a media file
	 * has been reached during playback.
	 *
	 * @param l The callback that will be run
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}
  
	/**
	 * Register a callback to be invoked when an error occurs
	 * during playback or setup.
	 *
	 * @param l The callback that will be run
	 */
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}
  
	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
		new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			mCurrentBufferPercentage = percent;
		}
	};

	public void start() {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.start();
			mStartWhenPrepared = false;
		}
		else {
			// Deferred until prepared; openVideo's listener honours this flag.
			mStartWhenPrepared = true;
		}
	}

	public void pause() {
		if (mMediaPlayer != null && mIsPrepared) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		}
		mStartWhenPrepared = false;
	}

	public void stopPlayback() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			// The player is released immediately; any later call before openVideo must find
			// mMediaPlayer null.
			mMediaPlayer.release();
			mMediaPlayer = null;
			mIsPrepared = false;
		}
	}
	
	/** Get the duration of the file being played, or -1 if it is not prepared. */
	public int getDuration() {
		if (mMediaPlayer != null && mIsPrepared) {
			return mMediaPlayer.getDuration();
		}
		return -1;
	}
	
	public int getCurrentPosition() {
		if (mMediaPlayer != null && mIsPrepared) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}
	
	public void seekTo(int msec) {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.seekTo(msec);
		}
		else {
			mSeekWhenPrepared = msec;
		}
	}
	
	public boolean isPlaying() {
		if (mMediaPlayer != null && mIsPrepared) {
			return mMediaPlayer.isPlaying();
		}
		return false;
	}
	
	public int getBufferPercentage() {
		if (mMediaPlayer != null) {
			return mCurrentBufferPercentage;
		}
		return 0;
	}
	
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
	
		public void surfaceChanged(SurfaceHolder holder, int format,
				int w, int h) {
			mSurfaceWidth = w;
			mSurfaceHeight = h;
			boolean isValidState = mIsPrepared;
			boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
			// Playback starts only when prepared and the surface matches the target size, so
			// resizing finishes before frames are drawn.
			if (isValidState && hasValidSize) {
				if (mSeekWhenPrepared != 0) {
					mMediaPlayer.seekTo(mSeekWhenPrepared);
				}
				mMediaPlayer.start();
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			openVideo();
		}

		// The player is released together with its surface, and openVideo rebuilds it when
		// surfaceCreated fires again.
		public void surfaceDestroyed(SurfaceHolder holder) {
			// after we return from this we can't use the surface any more
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	};
}
