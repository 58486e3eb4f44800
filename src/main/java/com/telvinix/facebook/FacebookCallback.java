/*
 * Relays share results to native game code. Each result method logs the code, then posts a
 * Runnable to the game thread that calls a native method with the code and the tool's id. The
 * login methods have empty bodies.
 */
package com.telvinix.facebook;

import com.facebook.model.GraphUser;
import com.telvinix.GameActivity;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixTools;

public class FacebookCallback {
	public static final String TAG = "TelvinixFacebookCallback";

	private GameActivity mActivity;

	public FacebookCallback(GameActivity activity) {
		mActivity = activity;
	}
	
	void onMessageShared(final int code, TelvinixTools tool) {
		Log.d(TAG, "Successfull callback with code: " + code);
		// The parameter is copied into a final local so the anonymous Runnable can capture it.
		final TelvinixTools currentTool = tool;
		mActivity.getCallback().postToGameThread(new Runnable() {

			@Override
			public void run() {
				onFacebookShared(code, currentTool.getId());
			}

		});
	}

	void onMessageSharingError(final int code, TelvinixTools tool) {
		Log.d(TAG, "Error callback with code: " + code);
		final TelvinixTools currentTool = tool;
		mActivity.getCallback().postToGameThread(new Runnable() {

			@Override
			public void run() {
				onFacebookSharingError(code, currentTool.getId());
			}

		});
	}
	
	void onLoginSuccessful(GraphUser user) {
		
	}
	
	void onLoginFail() {

	}

	/**
	 * Declared native and called here only from the Runnables posted to the game thread.
	 */
	public static native void onFacebookShared(int code, String id);
	public static native void onFacebookSharingError(int code, String id);
}
