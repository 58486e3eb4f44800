/*
 * Tracks up to two touch pointers and reports a two-finger pinch to CAndroidApplication.onPinch as
 * begin, move and end, each with the midpoint and a scale. The three touch methods share the
 * pointer map. The base distance for the scale is taken once per pinch, on the call that brings
 * the map to two entries.
 */
package com.telvinix.sf.gestures;

import android.graphics.Point;
import android.util.Log;

import com.telvinix.sf.CAndroidApplication;

import java.util.Iterator;
import java.util.TreeMap;

public class PinchGestureRecognizer
{
    TreeMap<Integer, Point> mPoints    = new TreeMap<Integer, Point>();
    float                   mDistance;

    /**
     * Returns 0 unless exactly two pointers are tracked; points hold whole pixels because callers
     * truncate to int.
     */
    private float distance()
    {
        float result = 0;
        if (mPoints.size() == 2)
        {
            Iterator<Point> iPoints = mPoints.values().iterator();
            Point p1 = iPoints.next();
            Point p2 = iPoints.next();
            float x = p1.x - p2.x;
            float y = p1.y - p2.y;
            result = (float)Math.sqrt(x * x + y * y);
        }
        return result;
    }

    /**
     * Uses an integer average, so x values 3 and 4 give 3; with fewer than two pointers it returns
     * (0,0).
     */
    private Point getCenter()
    {
        Point result = new Point();
        if (mPoints.size() == 2)
        {
            Iterator<Point> iPoints = mPoints.values().iterator();
            Point p1 = iPoints.next();
            Point p2 = iPoints.next();
            result.x = (p1.x + p2.x) / 2;
            result.y = (p1.y + p2.y) / 2;
        }
        return result;
    }

    // pinch states passed to the native side: 1 - begin, 2 - move, 3 - end
    public void onTouchBegin(int aPointerId, float aX, float aY)
    {
        if (mPoints.size() < 2)
        {
            // A third finger is ignored while two are tracked, and a repeated id overwrites its
            // own entry.
            mPoints.put(aPointerId, new Point((int)aX, (int)aY));
            if (mPoints.size() == 2)
            {
                mDistance = distance();
                Point center = getCenter();
                CAndroidApplication.onPinch(center.x, center.y, 1.0f, 0.0f, 1);
            }
        }
    }

    public void onTouchEnd(int aPointerId, float aX, float aY)
    {
        if (mPoints.containsKey(aPointerId))
        {
            // The final position is stored before the scale is computed, so the end event reflects
            // it. Removing the pointer afterwards leaves the other finger tracked, and a later
            // second finger starts a fresh pinch with a new base.
            mPoints.put(aPointerId, new Point((int)aX, (int)aY));
            if (mPoints.size() == 2)
            {
                float scale = distance() / mDistance;
                Point center = getCenter();
                CAndroidApplication
                        .onPinch(center.x, center.y, scale, 0.0f, 3);
            }
            mPoints.remove(aPointerId);
        }
    }

    public void onTouchMove(int aPointerId, float aX, float aY)
    {
        if (mPoints.containsKey(aPointerId))
        {
            mPoints.put(aPointerId, new Point((int)aX, (int)aY));
            if (mPoints.size() == 2)
            {
                // Fingers 100 px apart at begin and 150 px now give scale 1.5; a move with one
                // finger tracked sends nothing.
                float scale = distance() / mDistance;
                Point center = getCenter();
                CAndroidApplication.onPinch(center.x, center.y, scale, 0.0f, 2);
                Log.d("pinch", "scale " + scale);
            }
        }
    }
}
