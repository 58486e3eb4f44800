package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Reports only the first pointer to the engine, always as a one-element array.
 */
public class SingleTouchEventHandler implements TouchHandler {
	@Override
	public void handleEvent(GestureMotionEvent event) {
		//single touch input
		if (event.getEventType() == GestureMotionEvent.MotionEventType.Common) {
			MotionEvent e = event.GetFirstEvent();
			
			final int action = e.getAction() & MotionEvent.ACTION_MASK;
			
			int xx[] = new int[1];
			int yy[] = new int[1];
			
			xx[0] = (int)e.getX();
			yy[0] = (int)e.getY();
			
			if (action == MotionEvent.ACTION_DOWN) {
				//convert android motion event into our engine composition
				CAndroidApplication.onTouchBegin(xx.length, xx, yy, (int)e.getEventTime());
			}
			else if (action == MotionEvent.ACTION_UP) {
				//convert android motion event into our engine composition
				CAndroidApplication.onTouchEnd(xx.length, xx, yy, (int)e.getEventTime());
			}
			else {
				// Any action other than DOWN or UP is sent as a move; onTouchEvent only admits
				// MOVE here.
				assert(action == MotionEvent.ACTION_MOVE);
			
				//convert android motion event into our engine composition
				CAndroidApplication.onTouchMove(xx.length, xx, yy, (int)e.getEventTime());
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		return (action == MotionEvent.ACTION_DOWN)
			|| (action == MotionEvent.ACTION_UP)
			|| (action == MotionEvent.ACTION_MOVE);
	}
}
