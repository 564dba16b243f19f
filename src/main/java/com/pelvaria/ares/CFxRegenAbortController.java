/*
 * Decides whether a long regeneration should stop. It checks the pending mouse-move and click
 * counts on the shared message queue, plus a local flag set through SetEvent. The static helpers
 * route to the active document's controller and report nothing to abort when no document is open.
 */
package com.pelvaria.ares;

public class CFxRegenAbortController
{
	private CFxGestureRecognizer m_GestureDetector = CFxApplication.GetApplication().GetUserIO().GetGetsureDetector();
	private CFxMessageQueue m_MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
    private int m_iX = -1;
    private int m_iY = -1;
    private float m_Angle = 0;
    private float m_Distance = 0;
    /**
     * Holds 0 or 1: SetEvent sets it and Reset clears it, and any nonzero value makes Check report
     * an abort.
     */
    private int m_Events = 0;
    
	public CFxRegenAbortController()
	{
	}
	
	/**
	 * If the event being handled is itself a mouse move, only further queued moves count.
	 * Otherwise bCheckMove looks at moves, bCheckClick looks at moves or clicks, and a set event
	 * flag returns true regardless of either argument.
	 */
	public boolean Check(boolean bCheckClick, boolean bCheckMove)
	{
	    CFxMessageLoop msgLoop = CFxApplication.GetApplication().GetMessageLoop();
	    
	    if (msgLoop.m_CurrentEvent instanceof CFxMessageQueue.CFxMouseEvent
	        && ((CFxMessageQueue.CFxMouseEvent) msgLoop.m_CurrentEvent).m_Type == CFxGestureRecognizer.eMouseMove)
	    {
	        return m_MessageQueue.m_iMouseMoveEventCount.get() > 0;
	    }
	    
        if (bCheckMove && m_MessageQueue.m_iMouseMoveEventCount.get() > 0) return true;
        if (bCheckClick && (m_MessageQueue.m_iMouseMoveEventCount.get() > 0 || m_MessageQueue.m_iMouseMoveClickEventCount.get() > 0)) 
        	return true;
		if (m_Events != 0) return true;
		return false;
	}
	
	public void Reset()
	{
	    m_Events = 0;
	}

	public void SetEvent()
	{
	    m_Events = 1;
	}
	
	static boolean CheckEvents(boolean bCheckClick, boolean bCheckMove)
	{
		CFxDocumentActivity activeDoc = CFxApplication.GetApplication().GetActiveDocument();
		
		if (activeDoc == null) return false;
		
		return activeDoc.GetRegetAbortController().Check(bCheckClick, bCheckMove);
	}
	
	static void ResetEvents()
	{
		CFxDocumentActivity activeDoc = CFxApplication.GetApplication().GetActiveDocument();
		
		if (activeDoc == null) return;
		
		activeDoc.GetRegetAbortController().Reset();
	}
}
