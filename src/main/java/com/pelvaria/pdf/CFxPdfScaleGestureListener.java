/*
 * Turns pinch gestures into zoom and pan calls on the page view. Each scale event zooms by the
 * ratio of the current finger span to the previous one around the previous focal point, then pans
 * by how far the focal point has moved, so the content follows the fingers.
 */
package com.pelvaria.pdf;

import android.graphics.PointF;
import android.view.ScaleGestureDetector;

public class CFxPdfScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    CFxPdfPageView m_View;
    public CFxPdfScaleGestureListener(CFxPdfPageView a_View) {
        m_View = a_View;
    }

    private float lastSpan;
    private PointF m_FocalPoint = new PointF();

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float span = scaleGestureDetector.getCurrentSpan();
        // The ratio is relative to the last event, not the gesture start; for example, a span
        // growing from 200 to 220 pixels gives a factor of 1.1.
        float deltaScale = span / lastSpan;

        float focusX = scaleGestureDetector.getFocusX();
        float focusY = scaleGestureDetector.getFocusY();

        m_View.scale(deltaScale, m_FocalPoint.x, m_FocalPoint.y);
        m_View.pan(focusX - m_FocalPoint.x, focusY - m_FocalPoint.y);

        m_FocalPoint.x = focusX;
        m_FocalPoint.y = focusY;

        lastSpan = span;

        return true;

    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Seeding here makes the first onScale compare with the span at gesture start rather than
        // the initial zero.
        lastSpan = scaleGestureDetector.getCurrentSpan();
        m_FocalPoint.x = scaleGestureDetector.getFocusX();
        m_FocalPoint.y = scaleGestureDetector.getFocusY();

        return true;

    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

}
