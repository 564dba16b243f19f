/*
 * Holds a FIFO of input, gesture, redraw and runnable events. Producers add events through
 * PostMessage or AddMessage, and a message loop drains them through GetMessage or
 * ProcessPostedEvents. Each input and redraw event is a non-static inner class whose Process
 * returns early when no document is active; otherwise it acts on the document's GL window or
 * forwards its stored values to CFxJNIEntryPoint. Atomic counters track queued regen, mouse-move
 * and other mouse events so PreProcessEvent can drop redundant redraws, and a millisecond
 * timestamp of the last finished redraw decides when a redraw must go through anyway.
 * OnStartMessageLoop and OnEndMessageLoop bracket a loop: the first locks the UI and drains
 * pending events, and the second drains again and unlocks it.
 */
package com.pelvaria.ares;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CFxMessageQueue
        {

/**
 * Carries a new view size and applies it to the active document's GL window on the draining
 * thread, so the resize runs in queue order with the other events.
 */
public class CFxResizeEvent extends CFxEvent
{
    private int m_Width;

    public CFxResizeEvent(final int Width,final int Height)
    {
        m_Width = Width;
        m_Height = Height;
    }

    private int m_Height;

    @Override
    void Process()
    {
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
        if (pDocument == null)
        {
            return;
        }

        pDocument.GetOverallWindowGL().Resize(m_Width, m_Height);
    }
}

/**
 * Forwards an Escape press to native code, but only while a document is active.
 */
public class CFxEscEvent extends CFxEvent
{

    @Override
    void Process()
    {
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
        if (pDocument == null)
        {
            return;
        }
        CFxJNIEntryPoint.OnEsc();
    }
}

/**
 * Redraw request. Process invalidates the GL view, asks it to render, then loops until Updated
 * reports true, so the draining thread stays busy for the whole frame. Only then is the finish
 * time stored through OnRegenDone, and PreProcessEvent compares later regens against that time.
 */
public class CFxRegenEvent extends CFxEvent
{
    @Override
    public void Process()
    {
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
        if (pDocument == null)
        {
            return;
        }

        if (pDocument != null)
        {
            pDocument.GetOverallWindowGL().Invalidate();
            pDocument.GetOverallWindowGL().requestRender();
            // Wait until the GL view has finished rendering
            while (!pDocument.GetOverallWindowGL().Updated())
            {
            }
            CFxApplication.GetApplication().GetMessageQueue().OnRegenDone();
        }
    }
}


/**
 * Mouse input captured with its position, button, modifier, drag distances and scale factor, and
 * replayed unchanged to OnMouseEvent.
 */
public class CFxMouseEvent extends CFxEvent
{

    private int m_iMouseButton;

    private int m_iModifier;

    private int m_iDistanceX;

    private int m_iDistanceY;

    private double m_dScaleFactor;

    private int m_iY;

    private int m_iX;

    /**
     * Public because AddMessage and PreProcessEvent read it to tell moves from other mouse events
     * when counting.
     */
    public int m_Type;


    CFxMouseEvent(final int type, int x, int y, int button, int modifier, int distanceX, int distanceY, double dScaleFactor)
    {
        m_Type = type;
        m_iX = x;
        m_iY = y;
        m_iMouseButton = button;
        m_iModifier = modifier;
        m_iDistanceX = distanceX;
        m_iDistanceY = distanceY;
        m_dScaleFactor = dScaleFactor;
        // The abort controller is signalled at construction, before the event is queued or
        // processed, and only for eMouseMove.
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
        if (pDocument != null)
        {
            if (type == CFxGestureRecognizer.eMouseMove)
            {
                pDocument.GetRegetAbortController().SetEvent();
            }
        }

    }

    @Override
    public void Process()
    {
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
        if (pDocument == null)
        {
            return;
        }
        CFxJNIEntryPoint.OnMouseEvent(m_Type, m_iX, m_iY, m_iMouseButton, m_iModifier, m_iDistanceX, m_iDistanceY, m_dScaleFactor);
    }
}

/**
 * Pinch gesture with state, centre, scale and angle; the five-argument constructor marks it as not
 * one-touch.
 */
public class CFxGesturePinchEvent extends CFxEvent
{
    private boolean                    m_bOneTouch;
    private int                        m_iState;
    private float                      m_fCenterX;
    private float                      m_fCenterY;
    private float                      m_fScale;
    private float                      m_fAngle;

    public
    CFxGesturePinchEvent
    (
        int           iState,
        float         fCenterX,
        float         fCenterY,
        float         fScale,
        float         fAngle
    )
    {
        m_bOneTouch = false;
        m_iState = iState;
        m_fCenterX = fCenterX;
        m_fCenterY = fCenterY;
        m_fScale = fScale;
        m_fAngle = fAngle;

        // Signals the abort controller whenever a document is active, whatever the state value;
        // the pan constructor and the six-argument constructor do the same.
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
        if(pDocument!=null)
            pDocument.GetRegetAbortController().SetEvent();
    }

    public
    CFxGesturePinchEvent
    (
        int             iState,
        float           fCenterX,
        float           fCenterY,
        float           fScale,
        float           fAngle,
        boolean         bOneTouch
    )
    {
        m_bOneTouch = bOneTouch;
        m_iState = iState;
        m_fCenterX = fCenterX;
        m_fCenterY = fCenterY;
        m_fScale = fScale;
        m_fAngle = fAngle;

        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
        if(pDocument!=null)
            pDocument.GetRegetAbortController().SetEvent();
    }

    @Override
    public
    void Process()
    {
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
        if (pDocument == null)
        {
            return;
        }
        CFxJNIEntryPoint.OnGesturePinch(m_iState, m_fCenterX, m_fCenterY, m_fScale, m_fAngle, m_bOneTouch);
    }
}

/**
 * Pan gesture with state, current offset and last offset; creating it signals the abort controller
 * just as pinch does.
 */
public class CFxGesturePanEvent extends CFxEvent
{
    public  int                        m_iState;
    public  float                      m_fOffsetX;
    public  float                      m_fOffsetY;
    public  float                      m_fLastOffsetX;
    public  float                      m_fLastOffsetY;

    public
    CFxGesturePanEvent
        (
            int                 iState,
            float               fOffsetX,
            float               fOffsetY,
            float               fLastOffsetX,
            float               fLastOffsetY
        )
    {
        m_iState = iState;
        m_fOffsetX = fOffsetX;
        m_fOffsetY = fOffsetY;
        m_fLastOffsetX = fLastOffsetX;
        m_fLastOffsetY = fLastOffsetY;

        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();

        if(pDocument!=null)
            pDocument.GetRegetAbortController().SetEvent();
    }

        @Override
        public
        void Process()
        {
            CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
            if(pDocument == null)
                return ;
            CFxJNIEntryPoint.OnGesturePan(m_iState, m_fOffsetX, m_fOffsetY, m_fLastOffsetX, m_fLastOffsetY);
        }
}

/**
 * Runs arbitrary code on the draining thread, then has the application validate common UI changes.
 * PostMessage never adds a regen after events of this type or its subclasses.
 */
public class CFxRunnableEvent extends CFxEvent
{
    Runnable m_Runnable;

    public CFxRunnableEvent(Runnable runnable)
    {
        m_Runnable = runnable;
    }
    @Override
    void Process()
    {
        m_Runnable.run();
        CFxApplication.GetApplication().ValidateCommonUIChanges();
    }
}

/**
 * Events of this type, including its subclasses, are the only ones clearNonDownloadEvents keeps
 * when a command starts or ends.
 */
public class CFxWorkingThreadAction extends CFxRunnableEvent
{
    public CFxWorkingThreadAction(Runnable runnable)
    {
        super(runnable);
    }
}

public class CFxWorkingThreadUIAction extends CFxWorkingThreadAction
{
    public CFxWorkingThreadUIAction(Runnable runnable)
    {
        super(runnable);
    }

    @Override
    void Process()
    {
        super.Process();
    }
}


public class CFxSingleClickEvent extends CFxEvent
{
    public  int                        m_iX;
    public  int                        m_iY;

    public
    CFxSingleClickEvent
    (
        int                     x,
        int                     y
    )
    {
        m_iX = x;
        m_iY = y;
    }

    @Override
    void Process()
    {
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
        if (pDocument == null)
        {
            return;
        }
        // The last argument is true only when the selection mode is 0.
        CFxJNIEntryPoint.EmitSingleClickSelect(m_iX, m_iY, pDocument.GetSelectionMode() == 0);
    }
}


public class CFxStartGripEditEvent extends CFxEvent
{
    public  int                     m_iX;
    public  int                     m_iY;

    public
    CFxStartGripEditEvent
        (
            int                     iX,
            int                     iY
        )
    {
        m_iX = iX;
        m_iY = iY;
    }

    @Override
    void Process()
    {
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();

        if (pDocument == null)
        {
            return;
        }

        // Produces a complete shift-left click at the grip: a button-down followed at once by a
        // button-up at the same point, with zero drag distance and scale.
        CFxJNIEntryPoint.OnMouseEvent(CFxGestureRecognizer.eMouseButtonDown, m_iX, m_iY , CFxGestureRecognizer.eLeftButton, CFxGestureRecognizer.eShift, 0, 0, 0.0);

        CFxJNIEntryPoint.OnMouseEvent(CFxGestureRecognizer.eMouseButtonUp, m_iX, m_iY , CFxGestureRecognizer.eLeftButton, CFxGestureRecognizer.eShift, 0, 0, 0.0);
    }
}

/**
 * Wraps a command string in a runnable that passes it to OnCommand. Because it is a working-thread
 * action, it survives clearNonDownloadEvents.
 */
public class CFxRunCommand extends CFxWorkingThreadAction
{
    public
    CFxRunCommand
    (
            String strCommand
    )
    {
        super
        (
            new Runnable()
            {
                public void run()
                {
                    CFxJNIEntryPoint.OnCommand(strCommand);
                }
            }
        );
    }
}

public class CFxLongPressEvent extends CFxEvent
{
    int m_iX;

    int m_iY;

    CFxLongPressEvent
    (
            int x,
            int y
    )
    {
        m_iX = x;
        m_iY = y;
    }

    @Override
    void Process()
    {
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
        if (pDocument == null)
        {
            return;
        }

        // A move to the press point is sent before either branch runs. Outside a command, a
        // selection starts, with the flag true only for selection mode 1.
        CFxJNIEntryPoint.OnMouseEvent(CFxGestureRecognizer.eMouseMove, m_iX, m_iY, CFxGestureRecognizer.eNoButton, CFxGestureRecognizer.eNoModifier, 0, 0, 0.0);
        if(!pDocument.IsInsideCommand())
            CFxJNIEntryPoint.StartSelection(m_iX, m_iY, pDocument.GetSelectionMode() == 1);
        else
            // dynamic input so show screen loupe
            CFxJNIEntryPoint.SwitchScreenLoupe(true);
    }
}

    /**
     * Every access also synchronizes on this queue, so draining, filtering and adding do not
     * interleave with each other.
     */
    private final Queue<CFxEvent> m_Events = new LinkedBlockingQueue<CFxEvent>();

    /**
     * Regen events added but not yet taken by PreProcessEvent. AddMessage increments it,
     * PreProcessEvent decrements it, and the loop and command hooks reset it to zero.
     */
    private AtomicInteger m_iPaintEventCount = new AtomicInteger(0);
    public AtomicInteger m_iMouseMoveEventCount = new AtomicInteger(0);
    public AtomicInteger m_iMouseMoveClickEventCount = new AtomicInteger(0);
    /**
     * Milliseconds derived from System.nanoTime, so the value is only meaningful against other
     * readings of the same clock, not as a wall time.
     */
    public AtomicLong m_lLastRedrawProcessedTime = new AtomicLong(0);

    /**
     * Last queued move position, written only by AddMessage.
     */
    private int m_iPreviousX = 0;

    private int m_iPreviousY = 0;

    public
    CFxMessageQueue
    (
    )
    {
    }

    /**
     * Called from CFxRegenEvent.Process once the GL view reports the frame finished.
     */
    private void OnRegenDone()
    {
        m_lLastRedrawProcessedTime.set(System.nanoTime()/1000000);
    }

    /**
     * Drops every queued event except working-thread actions, holding the queue lock so no
     * producer can add between the scan and the removals. Counters are left alone here, and both
     * command hooks reset them right after calling it.
     */
    private void clearNonDownloadEvents()
    {
        synchronized(m_Events)
        {
            Iterator<CFxEvent> iterator = m_Events.iterator();
            while(iterator.hasNext())
            {
                CFxEvent e = iterator.next();
                if (!(e instanceof CFxWorkingThreadAction))
                    iterator.remove();
            }
        }
    }

    /**
     * Resets the throttle state after purging, so the next regen is timed against the command
     * start and all counts begin from zero.
     */
    public void OnCommandStarted()
    {
        clearNonDownloadEvents();
        m_lLastRedrawProcessedTime.set(System.nanoTime()/1000000);
        m_iPaintEventCount.set(0);
        m_iMouseMoveEventCount.set(0);
        m_iMouseMoveClickEventCount.set(0);
    }

    /**
     * Same purge and reset as OnCommandStarted, applied when the command finishes.
     */
    public void OnCommandEnded()
    {
        clearNonDownloadEvents();
        m_lLastRedrawProcessedTime.set(System.nanoTime()/1000000);
        m_iPaintEventCount.set(0);
        m_iMouseMoveEventCount.set(0);
        m_iMouseMoveClickEventCount.set(0);
    }

    public
    void
    OnStartMessageLoop
    (
            CFxMessageLoop messageLoop
    )
    {
        // The UI stays locked from here until OnEndMessageLoop unlocks it, so the two calls must
        // be paired.
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();

        if(pDocument != null)
        {
            pDocument.LockUI();
        }
        ProcessPostedEvents(messageLoop);
        if(CFxApplication.GetApplication().GetActiveDocument() != null)
            CFxApplication.GetApplication().GetActiveDocument().ValidateCommonUIChanges();
        m_lLastRedrawProcessedTime.set(System.nanoTime() / 1000000);

        m_iPaintEventCount.set(0);
        m_iMouseMoveEventCount.set(0);
        m_iMouseMoveClickEventCount.set(0);
        // Uses AddMessage, not PostMessage, so one regen is queued; it raises the freshly reset
        // paint count to 1 and wakes the loop handler.
        AddMessage(new CFxRegenEvent());
    }

    public
    void
    OnEndMessageLoop
    (
            CFxMessageLoop messageLoop
    )
    {
        ProcessPostedEvents(messageLoop);
        if(CFxApplication.GetApplication().GetActiveDocument() != null)
            CFxApplication.GetApplication().GetActiveDocument().ValidateCommonUIChanges();
        m_lLastRedrawProcessedTime.set(System.nanoTime() / 1000000);
        m_iPaintEventCount.set(0);
        m_iMouseMoveEventCount.set(0);
        m_iMouseMoveClickEventCount.set(0);

        // The active document is fetched again after the drain, so the document active at that
        // point is the one unlocked.
        CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
        if(pDocument != null)
        {
            pDocument.UnlockUI();
        }
    }

    /**
     * Runs queued events on the calling thread until the queue is empty and holds the lock the
     * whole time. Producers on other threads therefore wait in AddMessage until the drain ends,
     * while events added by Process on this thread are picked up in the same loop. Regen events
     * are skipped without drawing and without touching the paint count, and both callers reset the
     * counters afterwards.
     */
    private void ProcessPostedEvents(CFxMessageLoop messageLoop)
    {
        synchronized(m_Events)
        {
            for
            (;;)
            {
                CFxEvent pEvent = m_Events.poll();
                if (pEvent != null)
                {
                    if ( pEvent instanceof CFxRegenEvent)
                    {
                        continue;
                    }
                    // Attach current event to mesaage loop
                    messageLoop.m_CurrentEvent = pEvent;
                    pEvent.Process();

                    // Detach current event to mesaage loop
                    messageLoop.m_CurrentEvent = null;
                }
                else
                    break;
            }
        }
    }

    public int
    GetPostedPaintEventCount()
    {
        return m_iPaintEventCount.get();
    }

    public
    int
    GetPostedMoveMoveEventCount()
    {
        return m_iMouseMoveEventCount.get();
    }

    /**
     * AddMessage returns true on every path, so each non-runnable event is followed by its own
     * regen. Runnable events, including commands, are queued without one.
     */
    public
    void
    PostMessage
    (
        CFxEvent pEvent
    )
    {
        boolean bPaintEvent = AddMessage(pEvent);
        if (pEvent instanceof CFxRunnableEvent)
            return;
        if (bPaintEvent)
        {
            AddMessage(new CFxRegenEvent());
        }

    }

    /**
     * Enqueues under the lock, updates the counters outside it, then sends empty message 0 to the
     * message loop's handler to wake it. Example: adding a move at (120, 40) stores that as the
     * previous position and raises the move count by one, while a button-down raises the click
     * count instead.
     */
    protected
    boolean
    AddMessage
    (
        CFxEvent pEvent
    )
    {
        synchronized(m_Events)
        {
            m_Events.offer(pEvent);
        }
        if ( pEvent instanceof CFxRegenEvent)
        {
            m_iPaintEventCount.incrementAndGet();
        }
        else if(pEvent instanceof CFxMouseEvent)
        {
            CFxMouseEvent eEvent = (CFxMouseEvent) pEvent;
            if (eEvent.m_Type == CFxGestureRecognizer.eMouseMove)
            {
                m_iPreviousX = eEvent.m_iX;
                m_iPreviousY = eEvent.m_iY;
                m_iMouseMoveEventCount.incrementAndGet();
            }
            else
                m_iMouseMoveClickEventCount.incrementAndGet();
        }
        CFxApplication.GetApplication().GetMessageLoop().GetHandler().sendEmptyMessage(0);

        return true;

    }

    public
    boolean
    IsEmpty()
    {
        synchronized(m_Events)
        {
            return m_Events.isEmpty();
        }
    }

    /**
     * Returns null both when the queue is empty and when PreProcessEvent drops a redundant regen,
     * so null is not proof of an empty queue; IsEmpty answers that.
     */
    public
    CFxEvent
    GetMessage
    (
    )
    {
        CFxEvent pEvent;
        synchronized(m_Events)
        {
            pEvent = m_Events.poll();
        }
        return PreProcessEvent(pEvent);
    }

    /**
     * Decrements the counter that AddMessage raised for the event taken, and decides whether a
     * regen is dropped.
     */
    protected
    CFxEvent
    PreProcessEvent
    (
        CFxEvent pEvent
    )
    {
        if(pEvent!=null)
        {
            if (pEvent instanceof CFxRegenEvent)
            {
                // Skip redundant regen events unless the last redraw is older than 30 ms
                boolean bDiscard = m_iPaintEventCount.decrementAndGet() > 0;
                long lNow = System.nanoTime() / 1000000;

                boolean bTimedOut = (lNow - m_lLastRedrawProcessedTime.get()) > 30;
                // Example: with three regens queued, the count falls to 2. The event is dropped if
                // the last redraw finished 10 ms ago but kept at 45 ms. The last queued regen
                // brings the count to 0 and is always kept.
                if (bDiscard && !bTimedOut)
                {
                    return null;
                }
            }
            else if(pEvent instanceof CFxMouseEvent)
            {
                CFxMouseEvent eEvent = (CFxMouseEvent) pEvent;
                if (eEvent.m_Type == CFxGestureRecognizer.eMouseMove)
                    m_iMouseMoveEventCount.decrementAndGet();
                else
                    m_iMouseMoveClickEventCount.decrementAndGet();
            }
        }

        return pEvent;
    }
}
