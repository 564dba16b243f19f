/*
 * A gate for threads: suspend blocks while the gate is closed, resume opens it and wakes waiters,
 * and reset closes it again. The gate starts closed, so a resume that comes before suspend makes
 * the next suspend return at once.
 */
package com.pelvaria.ares;

public class WaitObject
{
  private boolean mustWait;
  private boolean waiting;

  public WaitObject()
  {
    mustWait = true;
    waiting = false;
  }

  public synchronized void reset()
  {
    mustWait = true;
  }

  public synchronized void resume()
  {
    mustWait = false;
    if (waiting)
    {
      notifyAll();
    }
  }

  public synchronized void suspend()
  {
    this.suspend(0);
  }

  /**
   * Returns true when the timeout ran out with the gate still closed. A timeout of 0 or less waits
   * with no limit, as wait(0) does.
   */
  public synchronized boolean suspend(long timeout)
  {
    waiting = true;

    while (mustWait)
    {
      long startTime = (timeout > 0) ? System.nanoTime() : 0;

      try
      {
        wait(timeout);
      }
      catch (InterruptedException x)
      {
        // do nothing.
        // by catching interruptedException we ignore any interrupt call on the current
        // thread.
      }

      if (timeout <= 0)
        continue;

      long endTime = System.nanoTime();
      // Example: with a timeout of 100, a wake-up after 30 ms leaves 70 ms for the next wait.
      // Elapsed time is truncated to whole milliseconds.
      long interval = (endTime - startTime) / 1000000L;

      if (timeout > interval)
      {
        timeout -= interval;
      }
      else break;
    }

    waiting = false;

    return mustWait;
  }
}
