/*
 * Opens a PDF file with the platform PdfRenderer and renders its current page into bitmaps on one
 * background thread. The constructor opens the file, caches every page size and selects the first
 * page, but nothing is drawn until RequestBitmap supplies a nonzero bitmap size, from which a
 * zoom-fit matrix centring the page is built. Each redraw snapshots the page, the sizes and the
 * matrices. The queued job then combines the zoom-fit matrix with the caller's matrix, renders
 * into a fresh bitmap, stores it as the latest, and posts it to the listener on the main thread.
 * Bursts of requests are coalesced by a pending counter and a 30 ms time check.
 */
package com.pelvaria.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.ArrayMap;

import androidx.core.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class CFxPdfRenderer {

    /**
     * Called on the main thread with a newly rendered bitmap and the caller's matrix used for that
     * render, which excludes the zoom-fit part.
     */
    public interface OnPageRenderedListener{
        void onRendered(CFxPdfRenderer renderer, Bitmap a_Bitmap, Matrix a_Matrix);
    }

    PdfRenderer m_Document = null;
    Integer m_FirstPageIndex = 0;
    Integer m_LastPageIndex = 0;
    Integer m_CurrentPageIndex=0;
    String m_FileName;
    Matrix m_ZoomFitTransform=null;
    int m_BitmapWidth = 0;
    int m_BitmapHeight = 0;
    int m_PageWidth = 0;
    int m_PageHeight = 0;
    boolean m_bOpened = false;
    /**
     * Latest finished bitmap, written on the render thread and read by RequestBitmap on the
     * caller's thread.
     */
    AtomicReference<Bitmap> m_Bitmap = new AtomicReference<>();
    OnPageRenderedListener m_Listener = null;

    /**
     * One worker thread runs the render jobs and the close job in submission order, so the
     * document is never used by two jobs at once.
     */
    ExecutorService m_Executor = Executors.newSingleThreadExecutor();
    ArrayMap<Integer, Pair<Integer, Integer>> m_PageSizes;
    Handler m_Handler = new Handler(Looper.getMainLooper());

    /**
     * Number of redraws requested but not yet taken up by a job.
     */
    AtomicInteger m_RedrawCount = new AtomicInteger(0);

    /**
     * Milliseconds derived from System.nanoTime, so it only serves for measuring intervals.
     */
    AtomicLong m_LastRedrawProcessedTime = new AtomicLong(0);

    AtomicBoolean m_InsidePageGeneration = new AtomicBoolean(false);

    public CFxPdfRenderer(String a_Path) {
        m_FileName = a_Path;
        OpenPdf();
    }

    public void setOnPageRenderedListener(OnPageRenderedListener a_Listener){
        m_Listener = a_Listener;
    }

    public boolean setCurrentPage(Integer a_pageIndex){
        // For a document with no pages the last index is -1, so every index is rejected.
        if (a_pageIndex < 0 || a_pageIndex > m_LastPageIndex) {
            return false;
        }
        m_CurrentPageIndex = a_pageIndex;
        SwitchCurrentPage();
        return true;
    }

    public boolean goNext(){
        if (m_CurrentPageIndex < m_LastPageIndex){
            m_CurrentPageIndex++;
            SwitchCurrentPage();
            return true;
        }
        return false;
    }

    public boolean goPrev(){
        if (m_CurrentPageIndex > m_FirstPageIndex){
            m_CurrentPageIndex--;
            SwitchCurrentPage();
            return true;
        }
        return false;
    }

    /**
     * On any failure this returns with m_bOpened false and m_Document null, which IsValid reports.
     */
    private void OpenPdf() {

        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            File pdfFile = new File(m_FileName);
            parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile,ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException fileException) {
            fileException.printStackTrace();
            return;
        }

        try {
            m_Document = new PdfRenderer(parcelFileDescriptor);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            closeDescriptor(parcelFileDescriptor);
            m_bOpened = false;
            return;
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
            closeDescriptor(parcelFileDescriptor);
            m_bOpened = false;
            return;
        }

        if(m_Document == null){
            m_bOpened = false;
            return;
        }

        m_bOpened = true;
        m_FirstPageIndex = 0;
        m_LastPageIndex = m_Document.getPageCount()-1;
        m_CurrentPageIndex = m_FirstPageIndex;

        m_PageSizes = new ArrayMap<Integer, Pair<Integer,Integer> >();
        // Pages are opened and closed one at a time because PdfRenderer allows only one open page;
        // caching the sizes lets page switches avoid opening pages.
        for (int i=0; i<m_Document.getPageCount(); ++i){
            PdfRenderer.Page page = m_Document.openPage(i);
            m_PageSizes.put(i, new Pair<Integer, Integer>(page.getWidth(), page.getHeight()));
            page.close();
        }

        SwitchCurrentPage();
        //Render
        RedrawCurrentPage(new Matrix());
    }

    private void closeDescriptor(ParcelFileDescriptor a_Descriptor) {
        try {
            a_Descriptor.close();
        } catch (IOException closeException) {
            closeException.printStackTrace();
        }
    }

    private void SwitchCurrentPage() {
        // ArrayMap orders entries by key hash, and an Integer's hash is its value, so with keys
        // 0..n-1 the entry at position i is page i.
        Pair<Integer, Integer> size = m_PageSizes.valueAt(m_CurrentPageIndex);
        m_PageWidth = size.first;
        m_PageHeight = size.second;

        BuildZoomFitMatrix();
    }

    private void BuildZoomFitMatrix() {
        // Without both sizes the matrix stays unset, and RedrawCurrentPage does nothing.
        if(m_BitmapWidth <= 0 || m_BitmapHeight <= 0 || m_PageWidth <= 0 || m_PageHeight <= 0){
            return;
        }

        // The page is wider than the bitmap in aspect ratio, so width limits the scale. Example:
        // page 600x800, bitmap 1000x1000 gives 0.75*1000 = 750, which is not above 1000, so the
        // height fits. The scale is 1.25, the page becomes 750x1000, dX = 500-375 = 125 and dY =
        // 0.
        boolean bFitWidth = ((float)m_PageWidth / m_PageHeight) * m_BitmapHeight > m_BitmapWidth;

        float scale = (bFitWidth ? ((float)m_BitmapWidth / m_PageWidth) : ((float)m_BitmapHeight / m_PageHeight));

        float a_dX = m_BitmapWidth / 2.0f - m_PageWidth * scale/2;
        float a_dY = m_BitmapHeight / 2.0f - m_PageHeight * scale/2;

        m_ZoomFitTransform = new Matrix();
        m_ZoomFitTransform.setScale(scale, scale);
        m_ZoomFitTransform.postTranslate(a_dX, a_dY);
    }

    /**
     * Rendering is asynchronous, so the returned bitmap is the latest finished one, which may
     * belong to an earlier request or be null; the result of this request arrives through the
     * listener.
     */
    public Bitmap RequestBitmap(Matrix matrix, int a_Width, int a_Height) {

        if(m_BitmapWidth != a_Width || m_BitmapHeight != a_Height){
            m_BitmapWidth = a_Width;
            m_BitmapHeight = a_Height;

            BuildZoomFitMatrix();
        }
        RedrawCurrentPage(matrix);
        return m_Bitmap.get();
    }

    private void RedrawCurrentPage(Matrix a_AppMatrix) {
        if(m_ZoomFitTransform == null){
            return;
        }

        // Copies are taken so later page or size changes on the caller's thread cannot affect a
        // job already queued.
        final int currentPage = m_CurrentPageIndex;
        final int bitmapWidth = m_BitmapWidth;
        final int bitmapHeight = m_BitmapHeight;
        final int pageWidth = m_PageWidth;
        final int pageHeight = m_PageHeight;

        final Matrix transform = new Matrix(a_AppMatrix);
        final Matrix zoomFitTransform = new Matrix(m_ZoomFitTransform);

        // Each request adds one here and each job removes one, so a job sees a positive count when
        // newer requests are still waiting.
        m_RedrawCount.incrementAndGet();

        m_Executor.execute(new Runnable() {
            @Override
            public void run() {
                if(m_Document == null){
                    return;
                }

                int redrawCount = m_RedrawCount.decrementAndGet();
                // A superseded job is skipped only if a render finished within the last 30 ms;
                // otherwise it renders anyway, so the display still updates during a continuous
                // gesture. At startup the stored time is 0, so the first job always renders.
                boolean isTooLongOnePageRendering = ((System.nanoTime()/1000000) - m_LastRedrawProcessedTime.get() > 30); //Redraw each page after declared time
                if (redrawCount > 0 && !isTooLongOnePageRendering) {
                    return;
                }

                m_InsidePageGeneration.set(true);
                Matrix matrix = new Matrix(zoomFitTransform);
                matrix.postConcat(transform);
                // A new bitmap per job keeps bitmaps already handed to the listener from being
                // overwritten.
                Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                Rect pageRect = new Rect(0, 0, pageWidth, pageHeight);

                canvas.setMatrix(matrix);
                Paint whitePaint = new Paint();
                whitePaint.setColor(Color.WHITE);
                // The page area is filled white under the same matrix, so the page shows an opaque
                // white background instead of transparency.
                canvas.drawRect(pageRect,whitePaint);

                PdfRenderer.Page page = m_Document.openPage(currentPage);
                // A null clip lets rendering cover the whole bitmap.
                page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                m_InsidePageGeneration.set(false);

                m_LastRedrawProcessedTime.set(System.nanoTime()/1000000);
                m_Bitmap.set(bitmap);
                // Runs on the main thread. It hands over this job's own bitmap together with this
                // job's transform.
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_Listener != null) {
                            m_Listener.onRendered(CFxPdfRenderer.this, bitmap, transform);
                        }
                    }
                });
            }
        });
    }

    /**
     * True only while a job is rendering on the worker thread.
     */
    public boolean IsInsideRegeneration(){
        return m_InsidePageGeneration.get();
    }

    public boolean canGoNext() {
        return m_CurrentPageIndex < m_LastPageIndex;
    }

    public boolean canGoPrev() {
        return m_CurrentPageIndex > m_FirstPageIndex;
    }

    public boolean IsValid() {
        return m_bOpened;
    }

    /**
     * Closes the document and its file after the jobs already queued, and ends the render thread.
     * The renderer is not used afterwards.
     */
    public void Close() {
        m_Executor.execute(new Runnable() {
            @Override
            public void run() {
                if (m_Document != null) {
                    m_Document.close();
                    m_Document = null;
                }
            }
        });
        m_Executor.shutdown();
    }
}
