/*
 * Forwards the position of each scroll to the drag recognizer and otherwise stays passive.
 */
package com.telvinix.sf.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Hands scrolls to the drag recognizer; no gesture is consumed, so the detector keeps reporting
 * taps to its double tap listener.
 */
public class GestureListener implements GestureDetector.OnGestureListener
{
    private DragGestureRecognizer mDragGestureRecognizer;

    public GestureListener(DragGestureRecognizer dragGestureRecognizer)
    {
        mDragGestureRecognizer = dragGestureRecognizer;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Only e2, the latest event of the scroll, is passed, and the distances are ignored, so
        // the recognizer works from absolute positions.
        mDragGestureRecognizer.OnScroll(e2.getX(), e2.getY());
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }
}
