/*
 * STAND-IN for the native engine library "game" (not in this repository): a Robolectric shadow
 * that receives the engine's JNI entry points. It draws nothing; it records every call, in order,
 * with its arguments, and logs it, so that the start command and the tests show what the engine
 * got. appDraw only counts frames.
 */
package enginestub;

import android.util.Log;

import com.telvinix.sf.CAndroidApplication;
import com.telvinix.sf.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(CAndroidApplication.class)
public class ShadowCAndroidApplication {
	private static final String TAG = "Engine";
	private static final List<String> sCalls = new ArrayList<String>();
	private static volatile int sFrames;
	private static volatile boolean sStopped;
	private static volatile String sEditedText;

	/** The calls received so far, as "name(arg, ...)". */
	public static List<String> calls() {
		synchronized (sCalls) {
			return new ArrayList<String>(sCalls);
		}
	}

	public static int frames() {
		return sFrames;
	}

	/** The text the engine read from MainActivity.getEditedText() on onTextEdited(1). */
	public static String editedText() {
		return sEditedText;
	}

	/** Forgets everything received, for a new game in the same JVM. */
	public static void reset() {
		synchronized (sCalls) {
			sCalls.clear();
		}
		sFrames = 0;
		sStopped = false;
		sEditedText = null;
	}

	static boolean isStopped() {
		return sStopped;
	}

	static void start() {
		sStopped = false;
	}

	private static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) call.append(", ");
			call.append(args[i] instanceof int[] ? Arrays.toString((int[]) args[i]) : String.valueOf(args[i]));
		}
		String entry = call.append(')').toString();
		synchronized (sCalls) {
			sCalls.add(entry);
		}
		Log.i(TAG, entry);
	}

	@Implementation
	protected static void UpdateOpenGlFramebufferBindings() {
		record("UpdateOpenGlFramebufferBindings");
	}

	@Implementation
	protected static void appDraw() {
		sFrames++;
	}

	@Implementation
	protected static String getArchName() {
		record("getArchName");
		return System.getProperty("os.arch");
	}

	@Implementation
	protected static boolean isDebugAssembly() {
		record("isDebugAssembly");
		return false;
	}

	@Implementation
	protected static void onChar(int unicodeChar) {
		record("onChar", unicodeChar);
	}

	@Implementation
	protected static void onDoubleTap(float x, float y) {
		record("onDoubleTap", x, y);
	}

	@Implementation
	protected static void onDrag(float x, float y, int pointerId, int state) {
		record("onDrag", x, y, pointerId, state);
	}

	@Implementation
	protected static void onKeyDown(int key) {
		record("onKeyDown", key);
	}

	@Implementation
	protected static void onKeyUp(int key) {
		record("onKeyUp", key);
	}

	@Implementation
	protected static void onPinch(int centerX, int centerY, float scale, float rotation, int state) {
		record("onPinch", centerX, centerY, scale, rotation, state);
	}

	@Implementation
	protected static void onRenderRectChanged(int width, int height) {
		record("onRenderRectChanged", width, height);
	}

	@Implementation
	protected static void onStickEvent(int stick, float x, float y) {
		record("onStickEvent", stick, x, y);
	}

	@Implementation
	protected static void onTap(float x, float y) {
		record("onTap", x, y);
	}

	@Implementation
	protected static void onTextEdited(int accepted) {
		record("onTextEdited", accepted);
		if (accepted == 1) {
			sEditedText = MainActivity.getEditedText();
		}
	}

	@Implementation
	protected static void onTouchBegin(int count, int[] x, int[] y, int time) {
		record("onTouchBegin", count, x, y, time);
	}

	@Implementation
	protected static void onTouchEnd(int count, int[] x, int[] y, int time) {
		record("onTouchEnd", count, x, y, time);
	}

	@Implementation
	protected static void onTouchMove(int count, int[] x, int[] y, int time) {
		record("onTouchMove", count, x, y, time);
	}

	@Implementation
	protected static void pause() {
		record("pause");
	}

	@Implementation
	protected static void resume() {
		record("resume");
	}

	@Implementation
	protected static void stop() {
		record("stop");
		sStopped = true;
	}
}
