package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Touch input path: onTouchEvent runs on the UI thread and decides whether the event is queued;
 * handleEvent runs on the game thread and passes the queued event to the engine.
 */
public interface TouchHandler {
	/**
	 * The return value tells the view whether the event was consumed.
	 */
	boolean onTouchEvent(MotionEvent event);

	void handleEvent(GestureMotionEvent event);
}
