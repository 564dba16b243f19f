/*
 * Runs a worker thread with its own Looper that processes the application's queued events, one per
 * message, and registers itself on the application's message loops while it runs. Message 0 takes
 * and processes the next event; message 1 pops the loop, optionally reads the final point and
 * quits. Whenever the queue is idle, posted events are processed. Suspend and Resume let other
 * threads block on a pause counter until something resumes them. After quitting, the thread
 * resumes whichever loop the application then reports as current.
 */
package com.pelvaria.ares;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.util.concurrent.atomic.AtomicInteger;

public class CFxMessageLoop extends Thread implements MessageQueue.IdleHandler {
    private Looper m_Looper;

    /**
     * Filled in place by the JNI call when the loop exits with RequestFinalPoint set;
     * GetFinalPoint returns this same array.
     */
    private double[] m_FinalPoint; // x, y, z
    /**
     * An application loop ignores Exit and skips the queue's start and end callbacks.
     */
    private boolean m_bApplicationLoop;

    private Object m_LockObject;

    /**
     * Pause depth: Suspend increments it and Resume decrements it; the waiting Suspend returns
     * once it is back to zero or below.
     */
    private AtomicInteger m_iPaused;

    private boolean m_bRequestFinalPoint;

    public CFxMessageLoop() {
        m_FinalPoint = new double[3];

        m_FinalPoint[0] = 0.0;
        m_FinalPoint[1] = 0.0;
        m_FinalPoint[2] = 0.0;

        m_bApplicationLoop = false;

        m_LockObject = new Object();

        m_MessageHandler = null;

        m_iPaused = new AtomicInteger(0);

        m_bRequestFinalPoint = false;

        m_CurrentEvent = null;
    }

    /**
     * Same initial state as the no-argument constructor apart from the application-loop flag.
     */
    public CFxMessageLoop(boolean bApplicationLoop) {
        m_FinalPoint = new double[3];

        m_FinalPoint[0] = 0.0;
        m_FinalPoint[1] = 0.0;
        m_FinalPoint[2] = 0.0;

        m_bApplicationLoop = bApplicationLoop;

        m_LockObject = new Object();

        m_MessageHandler = null;

        m_iPaused = new AtomicInteger(0);

        m_bRequestFinalPoint = false;

        m_CurrentEvent = null;
    }

    void RequestFinalPoint() {
        m_bRequestFinalPoint = true;
    }

    public Handler GetHandler() {
        return m_MessageHandler;
    }

    public void Start() {
        start();
    }

    /**
     * Set only while an event's Process runs on this thread, and null otherwise.
     */
    public CFxEvent m_CurrentEvent;

    private Handler m_MessageHandler;

    public void run() {
        Looper.prepare();

        m_Looper = Looper.myLooper();

        MessageQueue mq = Looper.myQueue();
        mq.addIdleHandler(this);

        // Created after Looper.prepare on this thread, so its messages are handled by this loop.
        // It stays null until run reaches this point, so GetHandler and Exit need the thread to
        // have got this far.
        m_MessageHandler = new Handler() {

            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    CFxEvent event = CFxApplication.GetApplication().GetMessageQueue().GetMessage();

                    if (event != null) {
                        m_CurrentEvent = event;
                        event.Process();
                        m_CurrentEvent = null;
                    }
                } else if (msg.what == 1) {
                    // Pops this loop from the application before the Looper stops.
                    CFxApplication.GetApplication().PopMessageLoop();

                    if (m_bRequestFinalPoint) CFxJNIEntryPoint.GetFinalPoint(m_FinalPoint);

                    m_Looper.quit();
                } else {
                    super.handleMessage(msg);
                }
            }

            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
            }
        };

        CFxApplication.GetApplication().GetMessageLoop();
        CFxApplication.GetApplication().PushMessageLoop(this);

        if (!m_bApplicationLoop) {
            CFxApplication.GetApplication().GetMessageQueue().OnStartMessageLoop(this);
        }

        // Blocks here dispatching messages until message 1 quits the Looper.
        Looper.loop();

        if (!m_bApplicationLoop) {
            CFxApplication.GetApplication().GetMessageQueue().OnEndMessageLoop(this);
        }

        // Resumes the loop the application now reports as current, releasing a thread suspended on
        // it.
        CFxMessageLoop loop = CFxApplication.GetApplication().GetMessageLoop();
        if (loop != null) {
            loop.Resume();
        }
    }

    public void Exit() {
        if (m_bApplicationLoop) return;

        m_MessageHandler.sendEmptyMessage(1);
    }

    public void Suspend() {
        // Only the call that raises the count from zero or below waits. From 0 the first call
        // makes it 1 and waits; a second call sees 1, makes it 2 and returns at once.
        if (m_iPaused.getAndIncrement() > 0) return;

        synchronized (m_LockObject) {
            // The looped test guards against spurious wakeups; an interrupt ends the wait with the
            // count unchanged.
            try {
                while (m_iPaused.get() > 0) m_LockObject.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void Resume() {
        // Notifies only when the count reaches zero or below. From 2, the first Resume leaves 1
        // and returns, and the second reaches 0 and wakes the waiter. A Resume before any Suspend
        // leaves -1.
        if (m_iPaused.decrementAndGet() > 0) return;

        synchronized (m_LockObject) {
            m_LockObject.notifyAll();
        }
    }

    @Override
    public boolean queueIdle() {
        CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
        if (doc != null) {
            // While the active document reports an open test, finishing that test takes the place
            // of processing posted events.
            if (doc.IsATFOpenTest()) doc.OnOpenTestFinished();
            else {
                CFxJNIEntryPoint.ProcessPostedEvents();
            }
        }

        return true;
    }

    /**
     * Returns the live array, not a copy, so its values change if the loop later fills it.
     */
    public double[] GetFinalPoint() {
        return m_FinalPoint;
    }

}
