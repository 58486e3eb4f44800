/*
 * Turns queued GestureMotionEvents into engine calls on CAndroidApplication and feeds the same
 * MotionEvents to pinch and drag recognizers and to a GestureDetector. Tap events go straight to
 * onTap with the first pointer's position. Common events are sorted by masked action into begin,
 * end or move, with every pointer's coordinates truncated to ints. onTouchEvent only decides which
 * raw actions are accepted.
 */
package com.telvinix.sf;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.telvinix.sf.gestures.DragGestureRecognizer;
import com.telvinix.sf.gestures.GestureListener;
import com.telvinix.sf.gestures.PinchGestureRecognizer;
import com.telvinix.sf.gestures.TapGestureRecognizer;

public class MultiTouchEventHandler implements TouchHandler {
	private GestureDetector mGestureDetector;
	private PinchGestureRecognizer mPinchGestureRecognizer = new PinchGestureRecognizer();
	private DragGestureRecognizer mDragGestureRecognizer = new DragGestureRecognizer();
	
	public MultiTouchEventHandler(Context context) {
		// The Handler ties the detector to the constructing thread's Looper, and the true argument
		// makes it ignore multitouch.
		mGestureDetector = new GestureDetector(context, new GestureListener(mDragGestureRecognizer), new Handler(), true);
		mGestureDetector.setOnDoubleTapListener(new TapGestureRecognizer());
	}
	
	private void onTouchBegin(int pointerId, float x, float y) {
		mPinchGestureRecognizer.onTouchBegin(pointerId, x, y);
	}
	
	private void onTouchEnd(int pointerId, float x, float y) {
		mPinchGestureRecognizer.onTouchEnd(pointerId, x, y);
		// Only ending a touch reaches the drag recognizer here; the GestureDetector's listener
		// handles drags otherwise.
		mDragGestureRecognizer.OnUp(x, y);
	}
	
	private void onTouchMove(int pointerId, float x, float y) {
		mPinchGestureRecognizer.onTouchMove(pointerId, x, y);
	}

	public void handleEvent(GestureMotionEvent event) {
		
		//double tap
		if (event.getEventType() == GestureMotionEvent.MotionEventType.Tap) {
			MotionEvent e = event.GetFirstEvent();
			
			//convert android motion event into our engine composition
			CAndroidApplication.onTap(e.getX(0), e.getY(0));
		}
		
		//multi touch input
		if (event.getEventType() == GestureMotionEvent.MotionEventType.Common)
		{
			MotionEvent e = event.GetFirstEvent();
			
			mGestureDetector.onTouchEvent(e);
			
			// The mask strips the pointer-index bits. For example, 0x0105 & 0xff gives 0x05, which
			// is ACTION_POINTER_DOWN for pointer index 1.
			final int action = e.getAction() & MotionEvent.ACTION_MASK;
			
			final int count = e.getPointerCount();
			// On an up action the pointer count still includes the lifted pointer, so the engine
			// receives its position too.
			int xx[] = new int[count];
			int yy[] = new int[count];
			
			for (int i = 0; i < count; i++)
			{
				xx[i] = (int) e.getX(i);
				yy[i] = (int) e.getY(i);
			}
			
			if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN)
			{
				//convert android motion event into our engine composition
				for (int i = 0; i < count; i++)
				{
					// Every pointer is reported as beginning, not just the new one, so pointers
					// already down are sent to the pinch recognizer again.
					onTouchBegin(e.getPointerId(i), e.getX(i) , e.getY(i));
				}
				
				// The long uptime in milliseconds is cast to int before being handed to the
				// engine.
				CAndroidApplication.onTouchBegin(count, xx, yy, (int)e.getEventTime());
			}
			else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)
			{
				// Only the lifted pointer is reported to the recognizers as ending.
				final int i = e.getActionIndex();
				onTouchEnd(e.getPointerId(i), e.getX(i) , e.getY(i));
				
				CAndroidApplication.onTouchEnd(count, xx, yy, (int)e.getEventTime());
			}
			else
			{
				// Every action that is neither a down nor an up is handled as a move.
				assert(action == MotionEvent.ACTION_MOVE);
				
				//convert android motion event into our engine composition
				CAndroidApplication.onTouchMove(count, xx, yy, (int)e.getEventTime());
				
				// Here the engine is told first and the recognizers afterwards, the reverse of the
				// begin and end branches.
				for (int i = 0; i < count; i++)
				{
					onTouchMove(e.getPointerId(i), e.getX(i) , e.getY(i));
				}
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Only these five actions are accepted; ACTION_CANCEL and all others return false.
		boolean add = (action == MotionEvent.ACTION_DOWN)
				   || (action == MotionEvent.ACTION_UP)
				   || (action == MotionEvent.ACTION_MOVE)
				   || (action == MotionEvent.ACTION_POINTER_DOWN)
				   || (action == MotionEvent.ACTION_POINTER_UP);
		
		if (add) {
			Log.i("gesture", "touch event added " + (event.getAction() & MotionEvent.ACTION_MASK));
		}
		return add;
	}
}
