/*
 * Shows a radial gesture widget while a pointer is held. The first Process call records the touch
 * point and adds the widget there. Each later call passes the pointer's angle around that point to
 * the widget. Stop removes the widget, resets the state so the next Process starts a new gesture,
 * and runs the widget's command if asked to.
 */
package com.pelvaria.ares;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;

public class CFxTouchGesture {

	public void Process(MotionEvent ev, int pointerId)
	{
		if( !m_bStarted )
		{
			Start(ev, pointerId);
			return;
		}
		final int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
		m_bStarted = true;
		final int x = (int) MotionEventCompat.getX(ev, pointerIndex);
		final int y = (int) MotionEventCompat.getY(ev, pointerIndex);
		double angle;
		// Screen y grows downward, so 90 degrees points below the centre. For a centre of
		// (100,100), a pointer at (150,50) gives atan2(-50,50) = -45, which becomes 315. A pointer
		// on the centre itself gives 90.
		if( m_iCenterX == x )
			angle = (m_iCenterY > y) ? 270 : 90;
		else if( m_iCenterY == y )
			angle = (m_iCenterX > x) ? 180 : 0;
		else
		{
			angle = Math.toDegrees(Math.atan2(y - m_iCenterY, x - m_iCenterX));
			if( angle < 0 )
				angle += 360;
		}
		m_GestureWidget.SetAngle(angle);
	}

	public void Stop(boolean command)
	{
		RelativeLayout layout = (RelativeLayout) CFxApplication.GetApplication().GetActiveDocument().findViewById(R.id.main_layout);
		layout.removeView(m_GestureWidget);
		m_bStarted = false;
		if( command )
			CFxRunCommandTool.ExecuteCommand(m_GestureWidget.GetCommand());
	}

	private void Start(MotionEvent ev, int pointerId)
	{
		final int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
		m_bStarted = true;
		m_iCenterX = (int) MotionEventCompat.getX(ev, pointerIndex);
		m_iCenterY = (int) MotionEventCompat.getY(ev, pointerIndex);

		CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
		if( m_GestureWidget == null )
		{
			m_GestureWidget = (CFxGestureWidget)LayoutInflater.from(doc).inflate(R.layout.gesturewidget, null);
		}

		// The margins centre a 160dp box on the touch point. At density 2, iSize is 320, so a
		// touch at (400,600) gives margins of 240 and 440.
		int iSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, CFxApplication.GetApplication().GetActiveDocument().getResources().getDisplayMetrics());

		RelativeLayout layout = (RelativeLayout) doc.findViewById(R.id.main_layout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = m_iCenterX - iSize / 2;
		params.topMargin = m_iCenterY - iSize / 2;
		layout.addView(m_GestureWidget, params);
	}

	boolean m_bStarted = false;
	int m_iCenterX;
	int m_iCenterY;
	CFxGestureWidget m_GestureWidget = null;
}
