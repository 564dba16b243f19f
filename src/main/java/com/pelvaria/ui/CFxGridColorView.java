/*
 * Draws a red rounded outline around one cell of a grid shown by the image, placed from the
 * selected cell's column and row. Init must run before the first draw, because onDraw uses the
 * brush and rectangle it creates.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CFxGridColorView extends ImageView {

    private int m_iCellSize;
    private int m_iBorderSize;

    private int m_iSelectedX;
    private int m_iSelectedY;

    private Paint m_Brush;
    private RectF m_Rect;

    public CFxGridColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void Init(int cellSize, int borderSize)
    {
        m_iCellSize = cellSize;
        m_iBorderSize = borderSize;

        m_Brush = new Paint();
        m_Brush.setColor(Color.RED);
        m_Brush.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the rectangle edge, so doubling the width covers the border on
        // both sides.
        m_Brush.setStrokeWidth(m_iBorderSize * 2);

        m_Rect = new RectF();
    }

    void Select( int x, int y)
    {
        m_iSelectedX = x;
        m_iSelectedY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each cell step is cell size plus border; with cell 20, border 2 and selection (3,1), the
        // outline spans x 66 to 90 and y 22 to 46.
        float x = m_iSelectedX * (m_iCellSize + m_iBorderSize);
        float y = m_iSelectedY * (m_iCellSize + m_iBorderSize);
        m_Rect.set(x, y, x + m_iCellSize + m_iBorderSize * 2, y + m_iCellSize + m_iBorderSize * 2);
        canvas.drawRoundRect(m_Rect, 5, 5, m_Brush);
    }
}
