/*
 * Turns scroll and up callbacks into drag begin, move and end calls to CAndroidApplication.onDrag,
 * with mDragging marking whether a begin has been sent.
 */
package com.telvinix.sf.gestures;

import com.telvinix.sf.CAndroidApplication;

public class DragGestureRecognizer
{
    private boolean   mDragging;

    // drag states passed to the native side: 1 - begin, 2 - dragging, 3 - end
    public void OnScroll(float aX, float aY)
    {
        if (!mDragging)
        {
            mDragging = true;
            CAndroidApplication.onDrag(aX, aY, 0, 1);
        }
        else
        {
            CAndroidApplication.onDrag(aX, aY, 0, 2);
        }
    }
    
    public void OnUp(float aX, float aY)
    {
        // An up without a preceding scroll sends nothing.
        if (mDragging)
        {
            CAndroidApplication.onDrag(aX, aY, 0, 3);
            mDragging = false;
        }
    }
}
