/*
 * Turns drag gestures into pans of a CFxPdfPageView; every other gesture callback does nothing and
 * reports the event as not consumed.
 */
package com.pelvaria.pdf;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class CFxPdfPanGestureListener implements GestureDetector.OnGestureListener
{
    CFxPdfPageView m_View;

    public CFxPdfPanGestureListener(CFxPdfPageView view)
    {
        super();
        m_View = view;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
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

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // GestureDetector reports distance as previous minus current position, hence the negation:
        // dragging 10 pixels right gives distanceX -10 and pans the page +10.
        m_View.pan(-distanceX, -distanceY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }
}
