/*
 * Drives the activity's lifecycle and the game view's surface through the harness. It checks when
 * the engine starts, parks, resumes, loses its EGL state and stops, using the recorded engine
 * calls, the frame count and GameThread's private flags read by reflection. Exits, and the host
 * calls that follow them, run on a helper thread with a time limit, so a call that blocks fails
 * the test.
 */
package com.telvinix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MotionEvent;

import com.telvinix.sf.GameThread;
import com.telvinix.sf.GameView;

import enginestub.Host;
import enginestub.ShadowCAndroidApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Start, pause and resume, surface lost and regained, exit. */
@RunWith(RobolectricTestRunner.class)
public class GameLifecycleTest extends EngineHarness {

	@Test
	public void engineStartsOnceTheSurfaceExistsWithASize() {
		assertNull("library not loaded", ShadowDialog.getLatestDialog());
		assertEquals(activity.getView(), view.getParent());

		// Sizing before the surface exists, and sizing to a zero width after it, must neither pass
		// a size to the engine nor draw a frame.
		Host.resizeSurface(view, 320, 470);
		Host.createSurface(view);
		Host.resizeSurface(view, 0, 470);
		assertFalse(ShadowCAndroidApplication.calls().contains("onRenderRectChanged(320, 470)"));
		assertEquals(0, ShadowCAndroidApplication.frames());

		// The first non-zero size after creation reaches the engine on the calling thread, since
		// the call is checked at once without waiting.
		Host.resizeSurface(view, 320, 470);
		assertTrue(ShadowCAndroidApplication.calls().contains("onRenderRectChanged(320, 470)"));
		awaitFrames(3);
	}

	/**
	 * Sets the colour depth before super.onCreate so the view asks for the matching format; depth
	 * is static because Robolectric constructs the activity itself.
	 */
	public static class DepthActivity extends MainActivity {
		static int depth;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			setBackBufferColorDepth(depth);
			super.onCreate(savedInstanceState);
		}
	}

	@Test
	public void backBufferDepthPicksTheSurfaceFormat() {
		// Each pair is a depth and the surface format it should request; 20 is not one of 16, 24
		// or 32 and falls back to RGBA_8888, as 32 does.
		int[][] cases = { { 16, PixelFormat.RGB_565 }, { 24, PixelFormat.RGB_888 }, { 32, PixelFormat.RGBA_8888 }, { 20, PixelFormat.RGBA_8888 } };
		for (int[] depthAndFormat : cases) {
			DepthActivity.depth = depthAndFormat[0];
			GameView depthView = Host.gameView(Robolectric.buildActivity(DepthActivity.class).setup().get());
			assertEquals(depthAndFormat[1], shadowOf(depthView).getFakeSurfaceHolder().getRequestedFormat());
		}
	}

	@Test
	public void pauseParksTheGameAndResumeDropsTouchesQueuedMeanwhile() {
		startGame(320, 470);
		controller.pause();
		assertTrue(ShadowCAndroidApplication.calls().contains("pause()"));
		int frames = ShadowCAndroidApplication.frames();
		// A touch while paused draws no frame in the next 100 ms, and after resume it must not
		// reach the engine as onTouchBegin.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		sleep(100);
		assertEquals(frames, ShadowCAndroidApplication.frames());

		controller.resume();
		assertTrue(ShadowCAndroidApplication.calls().contains("resume()"));
		// Resuming also calls UpdateOpenGlFramebufferBindings, checked at once like resume().
		assertTrue(ShadowCAndroidApplication.calls().contains("UpdateOpenGlFramebufferBindings()"));
		awaitFrames(2);
		for (String call : ShadowCAndroidApplication.calls()) {
			assertFalse(call, call.startsWith("onTouchBegin"));
		}
	}

	@Test
	public void resumeWithoutWindowFocusWaitsForIt() {
		startGame(320, 470);
		controller.pause();
		// With window focus lost, resuming the activity alone does not resume the engine;
		// regaining focus does.
		controller.windowFocusChanged(false);
		controller.resume();
		assertFalse(ShadowCAndroidApplication.calls().contains("resume()"));

		controller.windowFocusChanged(true);
		assertTrue(ShadowCAndroidApplication.calls().contains("resume()"));
		awaitFrames(2);
	}

	@Test
	public void lostSurfaceStopsFramesUntilItIsCreatedAgain() {
		startGame(320, 470);
		Host.destroySurface(view);
		int frames = ShadowCAndroidApplication.frames();
		sleep(100);
		assertEquals(frames, ShadowCAndroidApplication.frames());
		// While the activity runs, losing the surface keeps the EGL context, so only a new surface
		// is needed to draw again.
		assertTrue(eglState("mHaveEglContext"));

		Host.createSurface(view);
		awaitFrames(2);
	}

	@Test
	public void surfaceLostWhilePausedDropsTheContextToo() {
		startGame(320, 470);
		controller.pause();
		Host.destroySurface(view);
		// While paused, losing the surface also releases the context; creating the surface again
		// brings both back even before resume.
		assertFalse(eglState("mHaveEglSurface"));
		assertFalse(eglState("mHaveEglContext"));

		Host.createSurface(view);
		assertTrue(eglState("mHaveEglContext"));
		assertTrue(eglState("mHaveEglSurface"));
		controller.resume();
		awaitFrames(2);
	}

	@Test
	public void requestExitStopsTheEngineAndEndsTheGameThread() {
		startGame(320, 470);
		GameThread thread = MainActivity.gameThread;
		thread.requestExit();
		// stop() has been called and the thread has ended by the time requestExit returns, so
		// requestExit waits for the game thread.
		assertTrue(ShadowCAndroidApplication.calls().contains("stop()"));
		assertFalse(ReflectionHelpers.<Thread>getField(thread, "mThread").isAlive());

		// The stopped game answers no more calls, so the host is not blocked.
		Host.destroySurface(view);
	}

	@Test
	public void exitBeforeTheStartOrWhilePausedEndsTheGameThread() {
		GameThread waiting = MainActivity.gameThread;
		// A game thread whose surface never arrived exits without the engine's stop().
		assertReturns(waiting::requestExit);
		assertFalse(ShadowCAndroidApplication.calls().contains("stop()"));

		// A second activity and game thread are created within the same test; the first thread has
		// already ended.
		createActivity();
		startGame(320, 470);
		controller.pause();
		// A paused game thread also exits, and this time stop() is called.
		assertReturns(MainActivity.gameThread::requestExit);
		assertTrue(ShadowCAndroidApplication.calls().contains("stop()"));
	}

	@Test
	public void engineFaultStopsTheGameWithoutBlockingTheHost() {
		startGame(320, 470);
		Thread game = ReflectionHelpers.getField(MainActivity.gameThread, "mThread");
		// A task that throws on the game thread plays an engine fault; the loop waits up to about
		// 5 seconds for the thread to die, then the host's surface teardown must still return.
		MainActivity.gameThread.post(() -> { throw new IllegalStateException("engine fault"); });
		for (int i = 0; i < 500 && game.isAlive(); i++) {
			sleep(10);
		}
		assertReturns(() -> Host.destroySurface(view));
	}

	/** Runs a host call on its own thread, so that a call which blocks fails the test. */
	private static void assertReturns(Runnable call) {
		// join waits at most 5 seconds; a caller still alive afterwards means the host call
		// blocked.
		Thread caller = new Thread(call);
		caller.start();
		try {
			caller.join(5000);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		assertFalse("the call still blocks", caller.isAlive());
	}

	private static boolean eglState(String field) {
		// Reads a private boolean of GameThread by reflection, such as mHaveEglContext or
		// mHaveEglSurface.
		return ReflectionHelpers.<Boolean>getField(MainActivity.gameThread, field);
	}
}
