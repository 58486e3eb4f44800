package com.telvinix.sf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Single live activity, reachable statically through self. The game thread, metrics and touch
 * handler are static and outlive activity re-creation.
 */
public abstract class MainActivity extends Activity {
	private static final String TAG = "TelvinixEngine";

	private FrameLayout frameLayout;
	private GameView gameView = null;

	private int backBufferColorDepth = 32;

	public static GameThread gameThread;
	public static DisplayMetrics metrics;
	private static TouchHandler touchHandler;

	/**
	 * A resume needs both the activity resumed (mResume) and window focus (mHasFocus). mResumed
	 * guards against a double pause or resume.
	 */
	private boolean mIsLibraryLoaded = false;
	private boolean mHasFocus = true;
	private boolean mResume = true;
	private boolean mResumed = true;

	private volatile String mEditedText = "";

	private static MainActivity self = null;

	/**
	 * Throws if called while no activity exists, because self is then null.
	 */
	public static String getEditedText() {
		return self.mEditedText;
	}

	/**
	 * Returns "" when no activity exists. Otherwise it creates the directory if missing and
	 * returns the path with a trailing slash.
	 */
	public static String getExpansionFilesDir() {
		String expansionFilesDir = "";		
		if (self != null) {
			expansionFilesDir = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + self().getPackageName() + "/";
			File dir = new File(expansionFilesDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		return expansionFilesDir;
	}
	
	public static String getMainExpansionFileName() {
		String name = "";
		String dir = getExpansionFilesDir();
		File folder = new File(dir);
		if (folder.exists() && folder.isDirectory()) {
			String[] mainFileList = folder.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith("main.");
				}
			});
			
			// If several files match, the last name in the listing wins. The order of File.list is
			// not specified.
			for (String s: mainFileList){
				name = s;
			}
		}
		if (name.length() > 0) {
			return dir + name;
		} else {
			// "" means no main expansion file was found.
			return "";
		}
	}
	
	public static String getPatchExpansionFileName() {
		String name = "";
		String dir = getExpansionFilesDir();
		File folder = new File(dir);
		if (folder.exists() && folder.isDirectory()) {
			String[] patchFileList = folder.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith("patch.");
				}
			});
			
			for (String s: patchFileList){
				name = s;
			}
		}
		if (name.length() > 0) {
			return dir + name;
		} else {
			return "";
		}
	}

	public static void hideOnScreenKeyboard() {
		((InputMethodManager)self().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(self().getView().getWindowToken(), 0);
	}

	/**
	 * Multitouch is assumed on any API level above 4.
	 */
	public static boolean isMultitouchSupported() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT;
	}

	/**
	 * Silently does nothing before onCreate or after onDestroy.
	 */
	public static void post(final Runnable _r) {
		if (self == null || self.frameLayout == null) return;
		synchronized (self.frameLayout) {
			self.frameLayout.post(_r);
		}
	}

	/**
	 * Only the first call after a pause resumes media and the game thread.
	 */
	private void resume() {
		if (!mResumed) {
			mResumed = true;
			if (gameThread != null) {
				MediaManager.onResume();
				gameThread.onResume();
			}
		}
	}

	public static MainActivity self() {
		return self;
	}

	public static void showOnScreenKeyboard() {
		((InputMethodManager)self().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	public static void showTextEdit(final String _initialText, final boolean filter) {
		post(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(self());
				final EditText input = new EditText(self());
				input.setText(_initialText);
				alert.setView(input);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface _di, int _button) {
						hideOnScreenKeyboard();
						final String inputText = input.getText().toString();
						// With filter on, everything except letters and decimal digits is removed,
						// e.g. "a b-1" becomes "ab1".
						final String formattedText = filter ? inputText.replaceAll("[^\\p{L}\\p{Nd}]+", "") : inputText;
						// The text is stored before the game thread is notified, so getEditedText
						// already holds it when onTextEdited(1) runs.
						self().mEditedText = formattedText;
						gameThread.post(new Runnable() {
							@Override
							public void run() {
								CAndroidApplication.onTextEdited(1);
							}
						});
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface _di, int _button) {
						hideOnScreenKeyboard();
						gameThread.post(new Runnable() {
							@Override
							public void run() {
								// 0 tells the engine the edit was cancelled and mEditedText is
								// unchanged.
								CAndroidApplication.onTextEdited(0);
							}
						});
					}
				});

				alert.show();
			}
		});
	}

	protected void Init() {
		// The game thread survives activity re-creation. Only the layout and view are rebuilt.
		if (gameThread == null) {
			gameThread = new GameThread();
		}
		frameLayout = new FrameLayout(this);
		setContentView(frameLayout);

		gameView = new GameView(this, touchHandler);
		frameLayout.addView(gameView);

		// The colour depth must be set before this call to take effect.
		gameThread.onViewCreated(gameView, touchHandler, backBufferColorDepth);
	}

	public void addVideoView(final View view) {
		post(new Runnable() {
			@Override
			public void run() {
				self().gameView.setVisibility(View.INVISIBLE);
				self().frameLayout.addView(view);
			}

		});
	}

	public File getExternalFilesDir() {
		// On API 8 and later, app-internal files are used when external storage is unavailable.
		// Older versions build the path by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			File file = getExternalFilesDir(null);

			if (file == null) {
				return getFilesDir();
			} else {
				return file;
			}
		} else {
			String packageName = getPackageName();
			File storage = Environment.getExternalStorageDirectory();
			File root = new File(storage.getAbsolutePath() + "/Android/data/" + packageName + "/files");
			if (!root.exists()) {
				root.mkdirs();
			}
			return root;
		}
	}

	public String getSavesFileDir() {
		String file = getFilesDir().getAbsolutePath() + "/saves/";
		File dir = new File(file);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return file;
	}

	protected String getUniqueUserId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public View getView() {
		return frameLayout;
	}

	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// self must be set before Init and the library load, because static helpers use it.
		self = this;

		tryLoadLibrary();	

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Metrics are captured once and kept across re-creation.
		if (metrics == null) {
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		if (touchHandler == null) { // handler will be reused
			if (isMultitouchSupported()) {
				touchHandler = new MultiTouchEventHandler(this);
			} else {
				touchHandler = new SingleTouchEventHandler();
			}
		}
		Init();

		if (CAndroidApplication.isDebugAssembly()) {
			Log.w(TAG, "WARNING: SF_DEVELOPMENT is enabled!");
			Toast warning = Toast.makeText(this, "WARNING: SF_DEVELOPMENT is enabled!", Toast.LENGTH_LONG);
			warning.setGravity(Gravity.CENTER, 0, 0);
			warning.show();
		} else {
			Log.i(TAG, "INFO: SF_DEVELOPMENT is disabled.");
		}
		Log.i(TAG, "INFO: Current arch is " + CAndroidApplication.getArchName());

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		self = null;
	}

	public void onError(String message) {
		onError(message, false);
	}

	public void onError(String message, boolean exit) {
		if (exit) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setTitle("Error").setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					MainActivity.this.finish();
					System.exit(0);
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					MainActivity.this.finish();
					System.exit(0);
				}
			});
			builder.create().show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setTitle("Error").setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					MainActivity.this.finish();
				}
			});
			builder.create().show();
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (InputHandler.onGenericMotionEvent(event, gameThread)) {
			return true;
		} else {
			return super.onGenericMotionEvent(event);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (InputHandler.onKeyDown(keyCode, event, gameThread)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (InputHandler.onKeyUp(keyCode, event, gameThread)) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		mResume = false;

		// The pause runs only once per resume cycle, because mResumed is cleared here.
		if (mResumed) {
			mResumed = false;
			if (gameThread != null) {
				MediaManager.onPause();
				gameThread.onPause();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mResume = true;

		// With focus lost, resuming waits for onWindowFocusChanged.
		if (mHasFocus) {
			resume();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		mHasFocus = hasFocus;

		if (mResume && mHasFocus) {
			resume();
		}
	}

	public void removeVideoView(final View view) {
		post(new Runnable() {
			@Override
			public void run() {
				self().frameLayout.removeView(view);
				self().gameView.setVisibility(View.VISIBLE);
			}

		});
	}

	protected void setBackBufferColorDepth(int _bitsPerPixel) {
		// Only 16, 24 or 32 bits are accepted. Any other value falls back to 32.
		if ((_bitsPerPixel != 16) && (_bitsPerPixel != 24) && (_bitsPerPixel != 32)) {
			Log.e("sf", "Error value for screen buffer depth");
			_bitsPerPixel = 32;
		}
		backBufferColorDepth = _bitsPerPixel;
	}

	public void stopGame() {
		if (gameThread != null) {
			gameThread.requestExit();
		}
		finish();
		onStop();
		onDestroy();
		System.exit(0);
	}

	protected void tryLoadLibrary() {
		if (!mIsLibraryLoaded) {
			try {
				System.loadLibrary("game");				
				mIsLibraryLoaded = true;
			} catch (UnsatisfiedLinkError unsatisfiedLinkError) {
				Log.e("Error", "Your device version is no longer supported");
				mIsLibraryLoaded = false;
			} catch (Exception e) {
				Log.e("Error", "Your device version is no longer supported");
				mIsLibraryLoaded = false;
			}

		}

		// A failed load shows a dialog that exits the process when dismissed.
		if (!mIsLibraryLoaded) {
			onError("Sorry, your device is no longer supported!", true);
		}
	}
}
