/*
 * Feeds synthetic touch, key and gamepad events to the game view and the activity after the game
 * has started at 320 by 470. It then checks the engine calls, filtered by name prefix and kept in
 * order. The touch helper stamps each event at downTime plus an offset, so expected times are
 * downTime plus that offset, cast to int like the engine's time parameter. Input reaches the
 * engine on the game thread, so each test first waits for its last expected call before comparing
 * the list.
 */
package com.telvinix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.telvinix.sf.SingleTouchEventHandler;

import enginestub.Host;
import enginestub.ShadowCAndroidApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Touch, gestures, single touch, keys and gamepad sticks reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class InputTest extends EngineHarness {
	/**
	 * Shared start time of every synthetic event; the tap test renews it to begin a second
	 * gesture.
	 */
	private long downTime;

	@Before
	public void start() {
		downTime = SystemClock.uptimeMillis();
		startGame(320, 470);
	}

	@Test
	public void touchesReachTheEngineWithEveryPointer() {
		// The down is reported as handled, while a cancel passed to onTouchEvent is not, and the
		// cancel at offset 25 produces no engine call in the list below.
		assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20)));
		// The pointer index sits in the action's high bits; index 1 means the second pointer goes
		// down, and both pointers reach the engine in one onTouchBegin.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 20, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 11, 21, 31, 41));
		assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 25, 11, 21, 31, 41)));
		// A pointer going up is sent as onTouchEnd carrying every pointer still in the event, here
		// both, and the final up follows with the remaining one.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 11, 21));
		int t = (int) downTime;
		awaitCall("onTouchEnd(1, [11], [21], " + (t + 40) + ")");
		assertEquals(List.of(
				"onTouchBegin(1, [10], [20], " + t + ")",
				"onTouchBegin(2, [10, 30], [20, 40], " + (t + 10) + ")",
				"onTouchMove(2, [11, 31], [21, 41], " + (t + 20) + ")",
				"onTouchEnd(2, [11, 31], [21, 41], " + (t + 30) + ")",
				"onTouchEnd(1, [11], [21], " + (t + 40) + ")"), calls("onTouch"));
	}

	@Test
	public void twoFingersPinch() {
		// The pointers start at x 100 and 200, then the second moves to 250. The centre goes from
		// (100+200)/2 = 150 to (100+250)/2 = 175, and the scale from a spread of 100/100 = 1.0 to
		// 150/100 = 1.5. The begin (state 1) is followed by a change with unchanged values (state
		// 2), the move is a change and the pointer up ends the pinch (state 3).
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 100, 200, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 100, 100, 250, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 100, 100, 250, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 100, 100));
		awaitCall("onPinch(175, 100, 1.5, 0.0, 3)");
		assertEquals(List.of(
				"onPinch(150, 100, 1.0, 0.0, 1)",
				"onPinch(150, 100, 1.0, 0.0, 2)",
				"onPinch(175, 100, 1.5, 0.0, 2)",
				"onPinch(175, 100, 1.5, 0.0, 3)"), calls("onPinch"));
	}

	@Test
	public void scrollDragsUntilLifted() {
		// The down alone sends no drag; each move becomes onDrag at its position, state 1 for the
		// first and 2 for later ones, and the lift repeats the last position with state 3.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 100, 160));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 100, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, 100, 200));
		awaitCall("onDrag(100.0, 200.0, 0, 3)");
		assertEquals(List.of("onDrag(100.0, 160.0, 0, 1)", "onDrag(100.0, 200.0, 0, 2)", "onDrag(100.0, 200.0, 0, 3)"), calls("onDrag"));
	}

	@Test
	public void tapIsSentOnceConfirmedAndDoubleTapAtOnce() {
		// A single tap is held back until the double tap timeout passes on the main looper, so
		// idling 400 ms sends onTap; the raw touches reach the engine at once.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 50, 60));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50, 60));
		awaitCall("onTouchEnd(1, [50], [60], " + (int) (downTime + 50) + ")");
		assertTrue(calls("onTap").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		awaitCall("onTap(50.0, 60.0)");

		downTime = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 80, 90));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 80, 90));
		// The second down comes 100 ms after the first lift, so the pair is a double tap, sent at
		// once and with no extra onTap.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 80, 90));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 80, 90));
		awaitCall("onDoubleTap(80.0, 90.0)");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Waits two more frames so queued input has had time to reach the engine before the single
		// onTap is checked.
		awaitFrames(2);
		assertEquals(List.of("onTap(50.0, 60.0)"), calls("onTap"));
	}

	@Test
	public void singleTouchHandlerSendsTheFirstPointerOnly() {
		// The handler must be in the static field before the activity is built, since the new
		// activity's view picks it up.
		ReflectionHelpers.setStaticField(com.telvinix.sf.MainActivity.class, "touchHandler", new SingleTouchEventHandler());
		view = Host.gameView(Robolectric.buildActivity(MainActivity.class).setup().get());
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
		// The second pointer's down is not handled, and the following move carries only the first
		// pointer.
		assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 20, 30, 40)));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 11, 21));
		int t = (int) downTime;
		awaitCall("onTouchEnd(1, [11], [21], " + (t + 40) + ")");
		assertEquals(List.of(
				"onTouchBegin(1, [10], [20], " + t + ")",
				"onTouchMove(1, [11], [21], " + (t + 20) + ")",
				"onTouchEnd(1, [11], [21], " + (t + 40) + ")"), calls("onTouch"));
	}

	@Test
	public void mappedKeysReachTheEngineAsItsCodes() {
		// Pairs of an Android key code and the code the engine receives for it.
		int[][] keys = { { KeyEvent.KEYCODE_BACK, 10031 }, { KeyEvent.KEYCODE_MENU, 10032 }, { KeyEvent.KEYCODE_DPAD_LEFT, 10102 },
				{ KeyEvent.KEYCODE_BUTTON_A, 10107 }, { KeyEvent.KEYCODE_TAB, 10013 }, { KeyEvent.KEYCODE_ENTER, 10012 } };
		List<String> expected = new ArrayList<String>();
		for (int[] key : keys) {
			KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, key[0]);
			// Mapped keys are consumed by the activity on both down and up.
			assertTrue(activity.onKeyDown(key[0], new KeyEvent(KeyEvent.ACTION_DOWN, key[0])));
			assertTrue(activity.onKeyUp(key[0], up));
			expected.add("onKeyDown(" + key[1] + ")");
			expected.add("onKeyUp(" + key[1] + ")");
			// Each key up is followed by onChar with the Unicode character of the up event.
			expected.add("onChar(" + up.getUnicodeChar() + ")");
		}
		// Waits for the onChar of Enter, the last key, whose character is 10.
		awaitCall("onChar(10)");
		assertEquals(expected, calls("onKey", "onChar"));
	}

	@Test
	public void unmappedKeyReachesTheEngineAsNoneAndGoesOnToTheActivity() {
		// An unmapped key reaches the engine as code 0 but is not consumed, so the activity's own
		// handling also runs; 97 is the character of A.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		awaitCall("onChar(97)");
		assertEquals(List.of("onKeyDown(0)", "onKeyUp(0)", "onChar(97)"), calls("onKey", "onChar"));
	}

	@Test
	public void gamepadMoveGivesFourSticks() {
		// A touchscreen event sent here produces no stick calls: the list below holds only the
		// joystick event's four.
		activity.onGenericMotionEvent(stick(InputDevice.SOURCE_TOUCHSCREEN));
		// The engine reads the stick after the system has recycled and reused the event.
		controller.pause();
		MotionEvent event = stick(InputDevice.SOURCE_JOYSTICK);
		activity.onGenericMotionEvent(event);
		event.recycle();
		// The next obtain returns the very object just recycled, which is overwritten with zero
		// axes; the right values still arrive, so they were taken from the event before it was
		// reused.
		assertSame(event, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
		controller.resume();
		awaitCall("onStickEvent(3, 0.75, 0.25)");
		// Matching the axes set in stick: stick 0 is X and Y, 1 is Z and RZ, 2 is the hat, and 3
		// is right then left trigger.
		assertEquals(List.of(
				"onStickEvent(0, 0.5, -0.5)",
				"onStickEvent(1, 0.125, -0.125)",
				"onStickEvent(2, 1.0, -1.0)",
				"onStickEvent(3, 0.75, 0.25)"), calls("onStick"));
	}

	private MotionEvent touch(int action, long after, float... xy) {
		// xy holds one x,y pair per pointer, so four values make two pointers with ids 0 and 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Event time is downTime plus after, and the source marks the event as a touchscreen one.
		return MotionEvent.obtain(downTime, downTime + after, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	private MotionEvent stick(int source) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		float[][] axes = { { MotionEvent.AXIS_X, 0.5f }, { MotionEvent.AXIS_Y, -0.5f }, { MotionEvent.AXIS_Z, 0.125f },
				{ MotionEvent.AXIS_RZ, -0.125f }, { MotionEvent.AXIS_HAT_X, 1 }, { MotionEvent.AXIS_HAT_Y, -1 },
				{ MotionEvent.AXIS_RTRIGGER, 0.75f }, { MotionEvent.AXIS_LTRIGGER, 0.25f } };
		for (float[] axis : axes) {
			coords.setAxisValue((int) axis[0], axis[1]);
		}
		// One pointer whose coordinates carry all eight axes; only the source differs between the
		// calls in the gamepad test.
		return MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE, 1, properties, new MotionEvent.PointerCoords[] { coords },
				0, 0, 1, 1, 1, 0, source, 0);
	}

	/**
	 * Keeps the recorded calls that start with any of the prefixes, in recorded order; a call
	 * matching two prefixes is added twice.
	 */
	private static List<String> calls(String... prefixes) {
		List<String> found = new ArrayList<String>();
		for (String call : ShadowCAndroidApplication.calls()) {
			for (String prefix : prefixes) {
				if (call.startsWith(prefix)) found.add(call);
			}
		}
		return found;
	}
}
