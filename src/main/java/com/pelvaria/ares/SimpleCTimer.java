/*
 * Calls a native callback, passing it a stored native pointer, once or repeatedly after a delay in
 * milliseconds, on a java.util.Timer background thread.
 */
package com.pelvaria.ares;

import java.util.Timer;
import java.util.TimerTask;

public class SimpleCTimer
{
  private Timer                   timer;
  private long                    cThisPtr;

  private static native void      onTimer(long cPtrThis);

  public SimpleCTimer()
  {
  }

  public void setcThisPtr(long cPtrThis)
  {
    cThisPtr = cPtrThis;
  }

  public void start(long delay, boolean repeat)
  {
    // A cancelled Timer takes no new task.
    stop();
    timer = new Timer();

    // With repeat set, each tick is scheduled delay milliseconds after the previous tick actually
    // ran (fixed-delay).
    if (repeat)
      timer.schedule(new TimerTask() 
      { 
        // cThisPtr is read when the task runs, so a later setcThisPtr also changes which pointer
        // pending ticks pass on.
        @Override 
        public void run() { onTimer(cThisPtr); }
      }, delay, delay);
    else
      timer.schedule(new TimerTask() 
      { 
        @Override 
        public void run() { onTimer(cThisPtr); } 
      }, delay);
  }

  public void stop()
  {
    if (timer != null) timer.cancel();
  }
}
