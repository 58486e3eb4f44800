/*
 * Base for the Robolectric tests. Before each test it clears the recorded engine calls, the static
 * game thread and the touch handler, then builds a fresh launcher activity and finds its game
 * view. After each test it asks a still running game thread to exit. Subclasses play the host
 * through startGame and poll the recorded calls with awaitFrames and awaitCall.
 */
package com.telvinix.game;

import static org.junit.Assert.assertTrue;

import com.telvinix.sf.GameThread;
import com.telvinix.sf.GameView;

import enginestub.Host;
import enginestub.ShadowCAndroidApplication;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the launcher activity with the stand-in engine and ends its game after each test: the
 * game thread is a static of the activity and would otherwise outlive the test.
 */
public abstract class EngineHarness {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected GameView view;

	@Before
	public void createActivity() {
		ShadowCAndroidApplication.reset();
		MainActivity.gameThread = null;
		// The touch handler is a private static of the base activity, so it is cleared by
		// reflection; a handler set by one test, as InputTest does, would otherwise carry into the
		// next.
		ReflectionHelpers.setStaticField(com.telvinix.sf.MainActivity.class, "touchHandler", null);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = Host.gameView(activity);
	}

	@After
	public void endGame() {
		GameThread thread = MainActivity.gameThread;
		// requestExit is only called while mGameRunning is true, so a thread that has already
		// ended is left alone.
		if (thread != null && ReflectionHelpers.<Boolean>getField(thread, "mGameRunning")) {
			thread.requestExit();
		}
		MainActivity.gameThread = null;
	}

	/** The host's part: the surface created, then sized. */
	protected void startGame(int width, int height) {
		// The engine starts only once the surface exists and has a non-zero size, so creation must
		// come before sizing.
		Host.createSurface(view);
		Host.resizeSurface(view, width, height);
		awaitFrames(1);
	}

	protected static void awaitFrames(int count) {
		// The target is relative to the frames drawn so far, so 4 frames done and count 2 gives a
		// target of 6; the loop gives up after 500 polls of 10 ms, about 5 seconds.
		int target = ShadowCAndroidApplication.frames() + count;
		for (int i = 0; i < 500 && ShadowCAndroidApplication.frames() < target; i++) {
			sleep(10);
		}
		assertTrue("no frame drawn", ShadowCAndroidApplication.frames() >= target);
	}

	protected static void awaitCall(String call) {
		for (int i = 0; i < 500 && !ShadowCAndroidApplication.calls().contains(call); i++) {
			sleep(10);
		}
		assertTrue(call + " not in " + ShadowCAndroidApplication.calls(), ShadowCAndroidApplication.calls().contains(call));
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees it.
			Thread.currentThread().interrupt();
		}
	}
}
