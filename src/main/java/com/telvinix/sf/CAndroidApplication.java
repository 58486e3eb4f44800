/*
 * Declares the static native entry points through which Java code drives the native engine: the
 * pause, resume and stop lifecycle, drawing a frame, rebinding framebuffers, surface size changes,
 * and input as touches, taps, drags, pinches, keys, characters and sticks, plus two queries about
 * the native build.
 */
package com.telvinix.sf;

/**
 * JNI entry points of the native engine (library "game").
 */
public class CAndroidApplication {
	public static native void UpdateOpenGlFramebufferBindings();

	public static native void appDraw();

	public static native String getArchName();

	public static native boolean isDebugAssembly();

	public static native void onChar(int unicodeChar);

	public static native void onDoubleTap(float x, float y);

	/**
	 * In the tests, state is 1 for the first scroll, 2 for later ones and 3 when the finger lifts;
	 * onPinch uses the same three states.
	 */
	public static native void onDrag(float x, float y, int pointerId, int state);

	public static native void onKeyDown(int key);

	public static native void onKeyUp(int key);

	public static native void onPinch(int centerX, int centerY, float scale, float rotation, int state);

	public static native void onRenderRectChanged(int width, int height);

	public static native void onStickEvent(int stick, float x, float y);

	public static native void onTap(float x, float y);

	public static native void onTextEdited(int accepted);

	public static native void onTouchBegin(int count, int[] x, int[] y, int time);

	public static native void onTouchEnd(int count, int[] x, int[] y, int time);

	public static native void onTouchMove(int count, int[] x, int[] y, int time);

	public static native void pause();

	public static native void resume();

	public static native void stop();
}
