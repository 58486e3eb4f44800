package com.telvinix.sf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	private TouchHandler touchHandler;
	
	/**
	 * The touch handler may be null; touches are then consumed without being forwarded.
	 */
	public GameView(Context context, TouchHandler touchHandler) {
		super(context);
		setId(0);
		this.touchHandler = touchHandler;
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Reports the view's own size from its layout bounds. This expects gameThread to exist
		// before the first layout pass.
		MainActivity.gameThread.surfaceChanged(r - l, b - t);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		MainActivity.gameThread.surfaceChanged(w, h);
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (touchHandler != null) {
			// A false from the handler means the gesture was not accepted, so nothing is queued
			// and the view reports it unhandled.
			if (touchHandler.onTouchEvent(event) == false)
				return false;
			
			// The system reuses the MotionEvent after dispatch, so the game thread is given its
			// own copy.
			if (MainActivity.gameThread != null)
				MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEvent.obtain(event)));
		}
		
		return true;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		MainActivity.gameThread.surfaceChanged(w, h);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MainActivity.gameThread.surfaceCreated();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		MainActivity.gameThread.surfaceDestroyed();
	}
}
