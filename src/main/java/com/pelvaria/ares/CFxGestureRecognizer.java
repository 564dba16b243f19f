/*
 * Turns Android touch events into the app's own messages: taps become single-click or left-button
 * events, and one-finger drags and two-finger pinch or rotate become started, updated and ended
 * pinch-gesture events. A finger held still becomes a long press or switches to a mouse-move mode.
 * onTouch dispatches on the masked action and keeps a small state machine in m_iState, which later
 * events read to choose their handling. Pointer position, pinch distance and angle are kept
 * between events, so each move is measured against stored values. A java.util.Timer started on
 * touch-down fires the hold behaviour after a delay unless a move, a second finger or a lift
 * cancels it first, and its work is moved onto the UI thread.
 */
package com.pelvaria.ares;

import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used for Processing a context of touch events from CFxUserIO
 * and translating them into a particular gesture.
 */
public class CFxGestureRecognizer {
    public static final int eGesture = 198;
    public static final int eGesturePan = 0;
    public static final int eGesturePinch = 1;
    /**
     * Phase codes passed as the first argument of every CFxGesturePinchEvent posted below.
     */
    public static final int eGestureStarted = 1;
    public static final int eGestureUpdated = 2;
    public static final int eGestureEnded = 3;
    /**
     * Button and modifier values passed to CFxMouseEvent; the clicks posted here always use
     * eLeftButton or eNoButton with no modifiers.
     */
    public static final int eNoModifier = 0;
    public static final int eNone = 0;
    public static final int eLeftButton = 1;
    public static final int eNoButton = 0;
    public static final int eRightButton = 2;
    public static final int eMiddleButton = 4;
    public static final int eCtrl = 0x04000000;
    public static final int eShift = 0x02000000;
    /**
     * Event kinds for CFxMouseEvent; eMouseMove is also stored in m_iState as the mouse-mode
     * state.
     */
    public static final int eMouseButtonDown = 2;
    public static final int eMouseButtonUp = 3;
    public static final int eMouseMove = 5;
    public static final int eMouseWheel = 31;
    /**
     * Values of m_iState, together with eNone and eMouseMove.
     */
    public static final int eOneTouch = 1;
    public static final int eMultiTouch = 2;
    public static final int eDrag = 3;
    public static final int eTouchGesture = 6;
    /**
     * Pixel thresholds converted from 2 dp (pinch) and 4 dp (move) in the constructor, truncated
     * to whole pixels.
     */
    private float m_iPinchSensetivity;
    private float m_iMoveSensetivity;
    /**
     * -1 marks a pointer that has been lifted; the pinch and move handlers do nothing while a
     * needed id is -1.
     */
    private int m_iPrimaryPointerId;
    private int m_iPinchPointerId;
    private int m_iGesturePointerId;
    public int m_iState = eNone;
    /**
     * Last position used for measuring movement: the finger position in one-touch states, or the
     * midpoint of the two fingers during a pinch.
     */
    public float m_iPointerX;
    public float m_iPointerY;
    /**
     * Distance in pixels and angle in radians (0 to 2π) between the primary and pinch fingers, set
     * by extractPinchData.
     */
    public float m_Distance;
    public float m_Angle;
    /**
     * Added to the stored position after one of two fingers lifts, so the remaining finger
     * continues from the old midpoint instead of jumping.
     */
    private float m_iOffsetX;
    private float m_iOffsetY;
    /**
     * Gates three-finger handling; while false, a third finger changes nothing.
     */
    private boolean m_bTouchGestureEnabled = false;
    private CFxTouchGesture m_TouchGesture = new CFxTouchGesture();
    private Timer m_Timer;
    /**
     * The posted UI runnable compares itself with this field, so a task replaced or stopped after
     * it fired has no effect.
     */
    private TimerTask m_HoverHandler;
    /**
     * Set by SkipEvents or by lifting a finger out of a three-finger gesture; cleared only on the
     * next ACTION_DOWN.
     */
    private boolean m_bSkipEvents = false;
    /**
     * Suppresses the tap click on the next ACTION_UP; set after a two-finger drag ends inside a
     * command or by SetIgnoreTap.
     */
    private boolean m_bIgnoreTouchUpEvent = false;

    CFxGestureRecognizer() {

        // applyDimension converts dp to pixels for this screen; at density 2.0, 4 dp gives 8 px
        // for moves and 2 dp gives 4 px for pinches.
        this.m_iMoveSensetivity = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4,
                CFxApplication.GetApplication().getResources()
                        .getDisplayMetrics());
        this.m_iPinchSensetivity = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2,
                CFxApplication.GetApplication().getResources()
                        .getDisplayMetrics());

    }

    /**
     * Allow to filter multiple events.
     */
    public void SkipEvents() {
        // Makes MOVE, POINTER_DOWN and POINTER_UP return false until the next ACTION_DOWN, and
        // makes ACTION_UP only reset the state.
        m_bSkipEvents = true;
    }

    /**
     * Analyze a specified set of touch events and process them in the form of a
     * defined gesture.
     *
     * @param event Event to evaluate.
     * @return If "true", the event is considered as handled by the method.
     */
    public boolean onTouch(MotionEvent event) {
        // Without an active document the event is left unconsumed and no state changes.
        CFxDocumentActivity pDoc = CFxApplication.GetApplication().GetActiveDocument();

        if (pDoc == null) {
            return false;
        }

        final int action = MotionEventCompat.getActionMasked(event);
        // The action index is only meaningful for pointer down and up; for ACTION_MOVE it is 0, so
        // x and y belong to the first pointer.
        final int pointerIndex = MotionEventCompat.getActionIndex(event);
        final int pointerId = MotionEventCompat.getPointerId(event,
                pointerIndex);
        final float x = MotionEventCompat.getX(event, pointerIndex);
        final float y = MotionEventCompat.getY(event, pointerIndex);
        boolean consumed = true;

        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                m_bSkipEvents = false;
                // Mouse mode survives a new touch-down, so a later single touch keeps moving the
                // cursor instead of becoming a tap.
                if (m_iState != eMouseMove)
                    m_iState = eOneTouch;
                pDoc.GetCommandBar().LeaveAccurateInput();
                m_iPrimaryPointerId = pointerId;
                OnDown(x, y);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (m_bSkipEvents) {
                    return false;
                }
                // In mouse mode even two fingers are routed to OnMove, so no pinch starts.
                if (MotionEventCompat.getPointerCount(event) == 1 || m_iState == eMouseMove)
                    OnMove(event);
                else
                    OnPinch(event);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                if (m_bSkipEvents) {
                    return false;
                }
                // The count includes the new finger, so 2 means this is the second finger; it
                // becomes the pinch partner of the primary.
                if (event.getPointerCount() == 2) {
                    m_iPinchPointerId = pointerId;
                    if (m_iState != eMouseMove) {
                        OnMultiTouchBegin(event);
                    }
                } else if (event.getPointerCount() == 3 && m_iState == eMultiTouch) {
                    if (m_bTouchGestureEnabled) {
                        m_iGesturePointerId = pointerId;
                        m_iState = eTouchGesture;

                    }
                } else if (event.getPointerCount() > 3) {
                    //We have detected another 2-point gesture and can't process multiple 3-point gestures.
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                if (m_bSkipEvents) {
                    return false;
                }
                // The count still includes the finger being lifted, so 2 means one finger will
                // remain.
                if (event.getPointerCount() == 2) {
                    // The old midpoint is saved because OnMultiTouchEnd and the lines below
                    // replace the stored position.
                    final float savePointerX = m_iPointerX;
                    final float savePointerY = m_iPointerY;

                    OnMultiTouchEnd(event);

                    // If the primary finger lifts, the pinch finger takes over as primary so
                    // single-finger moves can continue.
                    if (pointerId == m_iPrimaryPointerId)
                        m_iPrimaryPointerId = m_iPinchPointerId;

                    m_iPinchPointerId = -1;
                    if (m_iPrimaryPointerId != -1) {
                        int index = MotionEventCompat.findPointerIndex(event,
                                m_iPrimaryPointerId);
                        m_iPointerX = (int) MotionEventCompat.getX(event, index);
                        m_iPointerY = (int) MotionEventCompat.getY(event, index);
                        // Outside a command the offset keeps the view continuous: midpoint 300 and
                        // remaining finger 200 give offset 100, so a move to 210 reads as 310;
                        // inside a command the real finger position is used.
                        if (!pDoc.IsInsideCommand()) {
                            m_iOffsetX = savePointerX - m_iPointerX;
                            m_iOffsetY = savePointerY - m_iPointerY;
                        } else {
                            m_iOffsetX = 0;
                            m_iOffsetY = 0;
                        }
                    }
                } else if (event.getPointerCount() >= 3) {
                    // Lifting the primary or pinch finger leaves the event unconsumed; lifting any
                    // other finger consumes it.
                    if (pointerId == m_iPrimaryPointerId) {
                        m_iPrimaryPointerId = -1;
                        consumed = false;
                    } else if (pointerId != m_iPinchPointerId) {
                        consumed = true;
                    } else {
                        consumed = false;
                        m_iPinchPointerId = -1;
                    }
                    // Ending a three-finger gesture drops the rest of the sequence until the next
                    // touch-down.
                    if (m_bTouchGestureEnabled) {
                        m_TouchGesture.Stop(pointerId == m_iGesturePointerId);
                        m_bSkipEvents = true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // A skipped sequence ends with the state reset and no click.
                if (m_bSkipEvents) {
                    m_iState = eNone;
                    return false;
                }

                StopHoverTimer();

                // Still being in eOneTouch means the finger never moved past the threshold and the
                // hold timer never fired, so this is a tap at the stored position.
                if (m_iState == eOneTouch) {
                    if(!m_bIgnoreTouchUpEvent)
                        OnClick(m_iPointerX, m_iPointerY, true);
                } else
                    OnUp(x, y);

                m_bIgnoreTouchUpEvent = false;

                if (event.getPointerCount() == 2)
                    OnMultiTouchEnd(event);
                // Offsets only apply within one touch sequence.
                m_iOffsetX = 0;
                m_iOffsetY = 0;
                break;
            }
        }

        return consumed;
    }

    /**
     * Position including the continuity offset; used for the positions posted in pinch-gesture and
     * mouse-move events.
     */
    private float GetPointerX() {
        return m_iPointerX + m_iOffsetX;
    }

    private float GetPointerY() {
        return m_iPointerY + m_iOffsetY;
    }

    private void OnMove(MotionEvent event) {
        if (m_iPrimaryPointerId == -1) {
            return;
        }

        final int pointerIndex = MotionEventCompat.getActionIndex(event);

        if (m_iState == eTouchGesture && m_bTouchGestureEnabled) {
            m_TouchGesture.Process(event, m_iGesturePointerId);
            return;
        }

        // Events with at most one historical sample are ignored.
        if (event.getHistorySize() <= 1) {
            return;
        }

        final float iPointerX = ((int) MotionEventCompat.getX(event,
                pointerIndex))
                + m_iOffsetX;
        final float iPointerY = ((int) MotionEventCompat.getY(event,
                pointerIndex))
                + m_iOffsetY;
        // The offset cancels out of these deltas, which are old minus new and so point against the
        // finger's motion.
        final float dMoveDeltaX = GetPointerX() - iPointerX;
        final float dMoveDeltaY = GetPointerY() - iPointerY;
        final float iDistance = (float) Math.sqrt(dMoveDeltaX * dMoveDeltaX
                + dMoveDeltaY * dMoveDeltaY);

        // A tap tolerates twice the jitter: with an 8 px sensitivity the finger must move 16 px
        // before a drag starts.
        float iTestDelta = m_iState == eOneTouch ? m_iMoveSensetivity * 2
                : m_iMoveSensetivity;

        // Small moves return before the stored position changes, so slow motion builds up until it
        // crosses the threshold.
        if (iDistance < iTestDelta)
            return;

        m_iPointerX = (int) MotionEventCompat.getX(event, pointerIndex);
        m_iPointerY = (int) MotionEventCompat.getY(event, pointerIndex);

        // The first real move of a single touch cancels the hold timer and starts a view gesture.
        if (m_iState == eOneTouch) {
            m_iState = eDrag;
            StopHoverTimer();
            StartViewGesture();
        } else {
            CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();

            // In mouse mode the cursor follows the offset position; otherwise the negated delta is
            // posted as a pan, e.g. a finger moving from (100,100) to (110,95) posts (10,-5) with
            // scale 1.
            if(m_iState == eMouseMove) {
                StopHoverTimer();
                messageQueue.PostMessage(messageQueue.new CFxMouseEvent(eMouseMove, (int) GetPointerX(), (int) GetPointerY(), eNoButton, eNoModifier, eNoModifier, 0, 0.0));
            }
            else
                messageQueue.PostMessage(messageQueue.new CFxGesturePinchEvent(eGestureUpdated, -dMoveDeltaX, -dMoveDeltaY, 1.0f, 0.0f, true));
        }
    }

    private void OnDown(float x, float y) {
        m_iPointerX = x;
        m_iPointerY = y;

        StartHoverTimer();
    }

    /**
     * The lift position becomes the click point; in mouse mode the click is posted without a
     * preceding move.
     */
    private void OnUp(float x, float y) {
        m_iPointerX = x;
        m_iPointerY = y;

        if (m_iState == eMouseMove) {
            OnClick(m_iPointerX, m_iPointerY, false);
        } else if (m_iState == eDrag) {
            StopViewGesture();
        }

        m_iState = eNone;
    }

    /**
     * Cleared again by the next ACTION_UP or when the hold timer fires.
     */
    void SetIgnoreTap() {
        m_bIgnoreTouchUpEvent = true;
    }
    private void OnClick(float x, float y, boolean bMove) {
        // Avoid active selection highlighting under the open dialog.
        if(CFxJavaDialog.IsDialogActive())
        {
            //Avoid active selection highlighting under the open dialog.
            return;
        }
        CFxDocumentActivity pDoc = CFxApplication.GetApplication().GetActiveDocument();
        CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();

        // Inside a command the tap is replayed as a left-button down and up at the point,
        // optionally preceded by a move, and the running message loop is exited.
        if (pDoc != null && pDoc.IsInsideCommand()) {
            // If accurate input is active and cannot be left, the tap is dropped.
            if (pDoc.GetCommandBar().IsAccurateInput() && !pDoc.GetCommandBar().LeaveAccurateInput())
                return;

            if (bMove)
                messageQueue.PostMessage(messageQueue.new CFxMouseEvent(eMouseMove, (int) x, (int) y, eNoButton, eNoModifier, eNoModifier, 0, 0.0));

            messageQueue.PostMessage(messageQueue.new CFxMouseEvent(eMouseButtonDown, (int) x, (int) y, eLeftButton, eNoModifier, eNoModifier, 0, 0.0));
            messageQueue.PostMessage(messageQueue.new CFxMouseEvent(eMouseButtonUp, (int) x, (int) y, eLeftButton, eNoModifier, eNoModifier, 0, 0.0));
            CFxApplication.GetApplication().GetUserIO().SetResult(5009);
            CFxApplication.GetApplication().GetMessageLoop().Exit();

            if(!CFxJNIEntryPoint.isMainSelectionSetEmpty())
                pDoc.CheckHotGrip();
        } else {
            // Outside a command the point is posted as a single-click event.
            messageQueue.PostMessage(messageQueue.new CFxSingleClickEvent((int) x, (int) y));
        }
    }

    /**
     * Records the initial distance, angle and midpoint, so the first pinch move is compared with
     * the position at the second touch.
     */
    private void OnMultiTouchBegin(MotionEvent event) {
        StopHoverTimer();
        m_iState = eMultiTouch;

        extractPinchData(event);
    }

    /**
     * Only a drag inside a command is ended here; falling back to eOneTouch with the ignore flag
     * means the final lift posts no click.
     */
    private void OnMultiTouchEnd(MotionEvent event) {
        CFxDocumentActivity pDoc = CFxApplication.GetApplication().GetActiveDocument();

        if (pDoc != null && pDoc.IsInsideCommand()) {
            if (m_iState == eDrag) {

                StopViewGesture();
                m_bIgnoreTouchUpEvent = true;
                m_iState = eOneTouch;
            }
        }
    }

    private void OnPinch(MotionEvent event) {
        if (m_iPrimaryPointerId == -1 || m_iPinchPointerId == -1) {
            return;
        }

        // Saved before extractPinchData overwrites them.
        float oldAngle = m_Angle;
        float oldDistance = m_Distance;
        float oldPointerX = m_iPointerX;
        float oldPointerY = m_iPointerY;

        float iGestureDistance = 0;
        extractPinchData(event);

        iGestureDistance = (float) Math.sqrt((m_iPointerX - oldPointerX)*(m_iPointerX - oldPointerX) + (m_iPointerY - oldPointerY)*(m_iPointerY - oldPointerY));

        // Changes under 0.01 rad, and distance and midpoint changes under the pinch sensitivity,
        // are ignored; the stored values are already updated, so each event is compared with the
        // previous one, not with the last posted one.
        if (Math.abs(m_Angle - oldAngle) < 0.01 && Math.abs(m_Distance - oldDistance) < m_iPinchSensetivity && (iGestureDistance < m_iPinchSensetivity))
            return;

        // The first significant change starts the view gesture; later ones post the ratio and
        // angle change, e.g. distance 200 to 220 gives scale 1.1, and angle 0.5 to 0.6 gives 0.1
        // rad.
        if (m_iState != eDrag) {
            m_iState = eDrag;
            StartViewGesture();
        } else {
            CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
            messageQueue.PostMessage(messageQueue.new CFxGesturePinchEvent(eGestureUpdated, m_iPointerX, m_iPointerY,
                    m_Distance / oldDistance, m_Angle - oldAngle));
        }
    }

    private void extractPinchData(MotionEvent event) {
        if (m_iPrimaryPointerId == -1 || m_iPinchPointerId == -1) {
            return;
        }

        // Pointer ids stay fixed while indices shift as fingers come and go, so indices are looked
        // up per event.
        int primaryIndex = MotionEventCompat.findPointerIndex(event,
                m_iPrimaryPointerId);
        int pinchIndex = MotionEventCompat.findPointerIndex(event,
                m_iPinchPointerId);

        float x0 = MotionEventCompat.getX(event, primaryIndex);
        float y0 = MotionEventCompat.getY(event, primaryIndex);

        float x1 = MotionEventCompat.getX(event, pinchIndex);
        float y1 = MotionEventCompat.getY(event, pinchIndex);

        float deltaX = x1 - x0;
        float deltaY = y1 - y0;

        m_Distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

        // atan2 gives the direction of the second finger, mapped into 0..2π. For example, dx=100
        // and dy=0 give 0, and a vertical pair gives π/2 or 3π/2.
        if (deltaX != 0) {
            m_Angle = (float) Math.atan2(deltaY, deltaX);

            if (m_Angle < 0)
                m_Angle = (float) (m_Angle + 2 * Math.PI);
        } else
            m_Angle = (float) (y1 > y0 ? Math.PI / 2 : 3 * Math.PI / 2);

        // The midpoint is truncated to whole pixels, and offsets are cleared because it is a real
        // position.
        m_iPointerX = (int) ((x0 + x1) / 2);
        m_iPointerY = (int) ((y0 + y1) / 2);
        m_iOffsetX = 0;
        m_iOffsetY = 0;
    }

    /**
     * Posts the start at the offset position with scale 1 and the current angle.
     */
    private void StartViewGesture() {
        m_iState = eDrag;

        CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
        messageQueue.PostMessage(messageQueue.new CFxGesturePinchEvent(eGestureStarted, GetPointerX(), GetPointerY(),
                1.0f, m_Angle));
    }

    /**
     * Leaves m_iState unchanged; callers set it afterwards.
     */
    private void StopViewGesture() {
        CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
        messageQueue.PostMessage(messageQueue.new CFxGesturePinchEvent(eGestureEnded, GetPointerX(), GetPointerY(),
                1.0f, m_Angle));
    }

    private void StartHoverTimer() {
        // No hold behaviour while a dialog is open.
        if(CFxJavaDialog.IsDialogActive()) {
            return;
        }
        // Any earlier timer is cancelled so only one hold task exists.
        StopHoverTimer();
        m_Timer = new Timer();
        m_HoverHandler = new TimerTask() {
            boolean m_bStop = false;

            public void Stop() {
                m_bStop = true;
            }

            // Timer tasks run on the timer's background thread, not the thread delivering touch
            // events, so the work is handed to the UI thread.
            @Override
            public void run() {
                final TimerTask task = this;
                CFxDocumentActivity pDoc = CFxApplication.GetApplication().GetActiveDocument();
                if (pDoc == null)
                    return;
                pDoc.runOnUiThread(new Runnable() {
                    public void run() {
                        // If the timer was stopped or replaced after this runnable was queued,
                        // nothing happens.
                        if (m_HoverHandler != task)
                            return;
                        // Holding switches to mouse mode, so later moves post mouse moves and the
                        // lift posts a click.
                        m_iState = eMouseMove;
                        m_bIgnoreTouchUpEvent = false;

                        CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
                        // During selection inside a command, the hold acts as a click at the held
                        // point; otherwise it is posted as a long press.
                        if (CFxJNIEntryPoint.IsInsideCommand() && CFxJNIEntryPoint.IsInsideSelect())
                            OnClick(m_iPointerX, m_iPointerY, true);
                        else
                            messageQueue.PostMessage(messageQueue.new CFxLongPressEvent((int) m_iPointerX, (int) m_iPointerY));
                    }
                });
            }
        };

        // The delay in milliseconds is shorter inside a command.
        if (CFxApplication.GetApplication().GetActiveDocument().IsInsideCommand())
            m_Timer.schedule(m_HoverHandler, 199);
        else
            m_Timer.schedule(m_HoverHandler, 399);
    }

    private void StopHoverTimer() {
        if (m_Timer != null) {
            // cancel discards scheduled tasks; nulling the handler makes any runnable already
            // queued on the UI thread return early.
            m_Timer.cancel();

            m_Timer.purge();
            m_Timer = null;
            m_HoverHandler = null;
        }
    }

    private void SwitchToMouse() {
        // The state change is posted to the UI thread.
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
            public void run() {
                m_iState = eMouseMove;
            }
        });
    }

    public static void TreatSingleTouchAsMouse() {
        // Static entry point that reaches the recognizer instance held by the user I/O object.
        CFxGestureRecognizer detector = CFxApplication.GetApplication().GetUserIO().GetGetsureDetector();
        detector.SwitchToMouse();
    }

    public void ResetState() {
        // The state is kept while a selection is in progress.
        if(!CFxJNIEntryPoint.IsInsideSelect())
            m_iState = eNone;
    }
}
