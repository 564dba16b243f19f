/*
 * Draws a round gesture menu: eight icons evenly spaced on a ring, with a translucent annular
 * wedge marking the selected one. SetAngle maps an angle in degrees to the nearest icon index,
 * moves the wedge there and redraws only on change. GetCommand returns that entry's command name.
 * The view is always measured as a 200 dp square, which the drawing relies on.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CFxGestureWidget extends View {

    /**
     * Each pair is a command name and a drawable name; list order fixes positions, entry i sitting
     * at i times the sector size, so eight entries at 45 degrees fill the circle.
     */
    private static List<Pair<String, String>> s_ButtonDefs = new ArrayList<>();
    static {
        s_ButtonDefs.add(new Pair<>("_LINE","line"));
        s_ButtonDefs.add(new Pair<>("_ARC","arc"));
        s_ButtonDefs.add(new Pair<>("_CIRCLE","circle"));
        s_ButtonDefs.add(new Pair<>("_POLYLINE","polyline"));
        s_ButtonDefs.add(new Pair<>("_SPLINE","spline"));
        s_ButtonDefs.add(new Pair<>("_RECTANGLE","rectangle"));
        s_ButtonDefs.add(new Pair<>("_DELETE","erase"));
        s_ButtonDefs.add(new Pair<>("_ELLIPSE","elipse"));
    }

    private Path    m_Sector;
    private RectF   m_Rect;
    private Paint   m_Brush;

    /**
     * Centre angle of the highlighted wedge in degrees, a multiple of m_dSectorSize once SetAngle
     * has run.
     */
    private float  m_dSectorAngle;
    private float  m_dSectorSize;
    /**
     * Ring width, 29 dp converted to pixels: the distance between the outer edge and the inner
     * arc.
     */
    private int m_iThiknessSize;
    private int     m_iActiveIndex;
    private int     m_iIconRectSize;
    List<Bitmap> m_Icons;

    public CFxGestureWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()){
            return;
        }

        m_Sector = new Path();
        m_Rect = new RectF();
        m_Brush = new Paint();
        m_Brush.setColor(0x558F8F8F );
        m_Brush.setStyle(Paint.Style.FILL);
        m_dSectorAngle = 0;
        m_dSectorSize = 45;
        m_Icons = new ArrayList<>();

        m_iThiknessSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, CFxApplication.GetApplication().GetActiveDocument().getResources().getDisplayMetrics());
        // Icon edge length, in raw pixels rather than dp.
        m_iIconRectSize = 24;

        for (Pair<String,String> s_ButtonDef : s_ButtonDefs) {
            String iconName = s_ButtonDef.second;
            int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            Bitmap dr = BitmapFactory.decodeResource(getResources(), iconId);
            m_Icons.add(dr);
        }
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if (isInEditMode()){
            return;
        }

        final int WIDTH = getWidth();
        final int HEIGHT= getHeight();
        final int xOffCenter = WIDTH/2;
        final int yOffCenter = HEIGHT/2;
        // Radius of the ring's middle line; icons are centred on it, half a ring width inside the
        // edge.
        final float r = xOffCenter - m_iThiknessSize/2;

        m_Sector.reset();
        // The outline runs from the inner radius to the outer one at the start angle, along the
        // outer arc by the sector size, back in at the end angle, and along the inner arc in
        // reverse before closing. Angles are degrees from the positive x axis, turning clockwise
        // on screen.
        m_Sector.moveTo(xOffCenter + (float)((xOffCenter-m_iThiknessSize)*Math.cos(Math.toRadians((m_dSectorAngle - m_dSectorSize/2)))), yOffCenter + (float) ((xOffCenter-m_iThiknessSize)*Math.sin(Math.toRadians((m_dSectorAngle - m_dSectorSize/2)))));
        m_Sector.lineTo((float)(xOffCenter + xOffCenter*Math.cos(Math.toRadians(m_dSectorAngle - m_dSectorSize/2))),(float)( yOffCenter + xOffCenter*Math.sin(Math.toRadians(m_dSectorAngle - m_dSectorSize/2))));
        m_Rect.left = 0;
        // bottom takes the width and right the height; with the square size from onMeasure this
        // bounds the whole view.
        m_Rect.bottom = WIDTH;
        m_Rect.right = HEIGHT;
        m_Rect.top = 0;
        m_Sector.arcTo(m_Rect, m_dSectorAngle - m_dSectorSize/2, m_dSectorSize);

        m_Sector.lineTo(xOffCenter + (float)((xOffCenter-m_iThiknessSize)*Math.cos(Math.toRadians((m_dSectorAngle + m_dSectorSize/2)))), yOffCenter + (float) ((xOffCenter-m_iThiknessSize)*Math.sin(Math.toRadians((m_dSectorAngle + m_dSectorSize/2)))));
        m_Rect.left = m_iThiknessSize;
        m_Rect.bottom = WIDTH - m_iThiknessSize;
        m_Rect.right = HEIGHT - m_iThiknessSize;
        m_Rect.top = m_iThiknessSize;
        m_Sector.arcTo(m_Rect, m_dSectorAngle + m_dSectorSize/2, -m_dSectorSize);
        m_Sector.close();

        canvas.drawPath(m_Sector, m_Brush);
        int angleNumber = 0;
        for (Bitmap icon : m_Icons){
            // Icon i is centred at angle i times the sector size on radius r, e.g. index 2 at 90
            // degrees sits straight below the centre.
            float left = (xOffCenter + (float)((r)*Math.cos(Math.toRadians((m_dSectorSize*angleNumber))))) - m_iIconRectSize/2;
            float top = (yOffCenter + (float) ((r)*Math.sin(Math.toRadians((m_dSectorSize*angleNumber))))) - m_iIconRectSize/2;

            m_Rect.left = left;
            m_Rect.bottom = top + m_iIconRectSize;
            m_Rect.right = left + m_iIconRectSize;
            m_Rect.top = top;

            canvas.drawBitmap(icon, null,m_Rect, null );
            ++angleNumber;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let's make our size fixed
        int iSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, CFxApplication.GetApplication().GetActiveDocument().getResources().getDisplayMetrics());
        // Both sides are 200 dp whatever the parent offers, so the view is always square.
        setMeasuredDimension(iSize, iSize);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    public void SetAngle (double a_Angle){
        double dSectorAngle = m_dSectorAngle;
        // Adding half a sector before dividing rounds to the nearest sector: 100 degrees gives
        // (100 + 22.5) / 45 = 2.7, index 2, wedge at 90; 350 gives 8.3, index 8, which the modulo
        // wraps to 0.
        m_iActiveIndex = (int)((a_Angle+ m_dSectorSize/2)/m_dSectorSize) % s_ButtonDefs.size();
        m_dSectorAngle = m_iActiveIndex * m_dSectorSize;

        // Redraws only when the selected sector changes.
        if (dSectorAngle != m_dSectorAngle){
            invalidate();
        }
    }

    /**
     * Before any SetAngle the index is 0, giving "_LINE".
     */
    public String GetCommand(){
        return s_ButtonDefs.get(m_iActiveIndex).first;
    }
}
