/*
 * Shows one PDF page rendered by CFxPdfRenderer, with the user's pan and zoom kept in m_Transform.
 * onDraw asks the renderer for a bitmap while none is cached. The render callback stores the
 * bitmap and the inverse of the transform reported with it. Pan and scale change m_Transform,
 * request a new bitmap and redraw the old one meanwhile. Changing page clears the bitmap and both
 * transforms; detaching closes the renderer.
 */
package com.pelvaria.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CFxPdfPageView extends View
{
    Paint m_Background = null;
    CFxPdfRenderer m_Renderer = null;
    Bitmap m_CachedImage;
    /**
     * Inverse of the transform the cached bitmap was rendered with, or identity when no bitmap is
     * cached.
     */
    Matrix m_CachedImageTransform;
    Matrix m_Transform;

    public interface OnSetPdfFileReadyListener
    {
        void onSetPdfFileReady();
    }

    public CFxPdfPageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_CachedImageTransform = new Matrix();
        m_Transform = new Matrix();
        // Flat grey fill painted under the page on every draw, so areas the bitmap does not cover
        // stay grey.
        m_Background = new Paint(0);
        m_Background.setStyle(Paint.Style.FILL);
        m_Background.setColor(Color.argb(255, 100, 100, 100));
    }

    public void setPdfFile(String PdfFileName, final OnSetPdfFileReadyListener listener)
    {
        // The renderer of an earlier file is closed with its file and render thread.
        if (m_Renderer != null)
            m_Renderer.Close();
        m_Renderer = new CFxPdfRenderer(PdfFileName);
        // A renderer that cannot open the file is dropped, so IsValid returns false and no render
        // listener is set.
        if (!m_Renderer.IsValid())
        {
            m_Renderer = null;
            return;
        }

        m_Renderer.setOnPageRenderedListener(new CFxPdfRenderer.OnPageRenderedListener() {
            @Override
            public void onRendered(CFxPdfRenderer renderer, Bitmap image, Matrix transform)
            {
                // Runs for each rendering, so the ready listener is called after every new bitmap,
                // not only the first.
                m_CachedImage = image;
                Matrix matrix = new Matrix();
                transform.invert(matrix);
                m_CachedImageTransform = matrix;
                invalidate();
                listener.onSetPdfFileReady();
            }
        });
    }

    public Integer getCurrentPage()
    {
        if (m_Renderer != null)
            return m_Renderer.m_CurrentPageIndex;
        else
            return 0;
    }

    public boolean setCurrentPage(Integer newPage)
    {
        if (m_Renderer != null)
        {
            // Clearing the bitmap and both transforms makes the new page start unpanned and
            // unzoomed; the invalidate leads onDraw to request its bitmap.
            m_CachedImage = null;
            m_CachedImageTransform = new Matrix();
            m_Transform = new Matrix();
            invalidate();
            return m_Renderer.setCurrentPage(newPage);
        }

        return false;
    }

    public boolean canGoNext()
    {
        if (m_Renderer != null)
            return m_Renderer.canGoNext();
        return false;
    }

    public boolean canGoPrev()
    {
        if (m_Renderer != null)
            return m_Renderer.canGoPrev();
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The view is gone: its renderer, the file and the render thread are released.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (m_Renderer != null)
            m_Renderer.Close();
        m_Renderer = null;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), m_Background);
        if (m_CachedImage == null)
        {
            // Only the background is drawn until the render callback delivers a bitmap for this
            // view size.
            if (m_Renderer != null)
                m_Renderer.RequestBitmap(m_Transform, this.getWidth(), this.getHeight());
        }
        else
        {
            // The bitmap is undone from its render transform, then given the current one; if the
            // view has not moved since the request the two cancel out and the bitmap is drawn 1:1
            // at the top-left.
            Matrix matrix = new Matrix(m_CachedImageTransform);
            matrix.postConcat(m_Transform);
            canvas.drawBitmap(m_CachedImage, matrix, null);
        }
    }

    public void pan(float distanceX, float distanceY)
    {
        // Offsets are in view pixels and accumulate: panning by 10 then by 5 shifts the page 15
        // pixels.
        if (m_Transform != null)
            m_Transform.postTranslate(distanceX, distanceY);
        // No request is made when m_Renderer is not set. The old bitmap is drawn with the new
        // transform until the new rendering arrives.
        if (m_Renderer != null)
            m_Renderer.RequestBitmap(m_Transform, this.getWidth(), this.getHeight());
        invalidate();
    }

    public void scale(float scaleFactor, float focusX, float focusY)
    {
        // Zooms around the focus point, which stays fixed on screen; a factor of 1.1 enlarges the
        // page by 10%.
        if (m_Transform != null)
            m_Transform.postScale(scaleFactor, scaleFactor, focusX, focusY);
        if (m_Renderer != null)
            m_Renderer.RequestBitmap(m_Transform, this.getWidth(), this.getHeight());
        invalidate();
    }

    public Integer getLastPageIndex()
    {
        if (m_Renderer != null)
            return m_Renderer.m_LastPageIndex;
        return 0; // No document loaded
    }

    public boolean IsValid()
    {
        return m_Renderer != null;
    }
}
