/*
 * Forwards double taps straight to the native side and queues confirmed single taps as Tap events
 * on the game thread; every callback returns false, so none marks the event as consumed.
 */
package com.telvinix.sf.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.telvinix.sf.CAndroidApplication;
import com.telvinix.sf.GestureMotionEvent;
import com.telvinix.sf.MainActivity;

public class TapGestureRecognizer implements GestureDetector.OnDoubleTapListener
{
    @Override
    public boolean onDoubleTap(MotionEvent aJavaEvent)
    {
        CAndroidApplication.onDoubleTap(aJavaEvent.getX(0), aJavaEvent.getY(0));
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent aEvent)
    {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent aEvent)
    {
        // Until the game thread exists, a confirmed tap is not queued.
        if (MainActivity.gameThread != null)
        {
            MainActivity.gameThread.addEvent(new GestureMotionEvent(GestureMotionEvent.MotionEventType.Tap,
                    aEvent));
        }
        return false;
    }
}
