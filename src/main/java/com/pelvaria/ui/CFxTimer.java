/*
 * Repeating timer for a native peer. Start launches a thread that sleeps for the interval, posts
 * OnTimeout with the stored address to the message queue, and loops while m_bActive holds. Stop
 * clears the flag, interrupts the sleep and joins the thread. The address is atomic because the
 * worker thread and queued runnables read it.
 */
package com.pelvaria.ui;

import android.util.Log;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;

import java.util.concurrent.atomic.AtomicLong;

public class CFxTimer
{
	public void SetThis(long iAddress)
	{
		m_iAddress.set(iAddress);
	}
	public long GetThis()
	{
		return m_iAddress.get(); 
	}
	private AtomicLong m_iAddress = new AtomicLong(0);

	private boolean m_bActive;

	private Thread m_Thread;

	public void Start(int milliseconds)
	{
		// A second Start while running only logs, and the interval is unchanged.
		if (m_bActive)
		{
			Log.e("CFxTimer(" + m_iAddress + ")", "cannot start(" + milliseconds + "), already running");
			return;
		}
		Log.w("CFxTimer(" + m_iAddress + ")", "Start(" + milliseconds + ")");
		m_bActive = true;
		m_Thread = new Thread()
		{
			public void run()
			{
				while (m_bActive)
				{
					try
					{
						// Posting does not wait for OnTimeout to run, so ticks follow one another
						// every interval.
						sleep(milliseconds);
						CFxMessageQueue mMessageQueue = CFxApplication.GetApplication().GetMessageQueue();
						mMessageQueue.PostMessage(mMessageQueue.new CFxWorkingThreadUIAction(new Runnable() {
							@Override
							public void run() {
								Log.w("CFxTimer(" + m_iAddress + ")", "OnTimeout()");
								if (m_iAddress.get() != 0)
									OnTimeout(m_iAddress.get());
							}
						}));
					} catch (InterruptedException e)
					{
						m_bActive = false;
						break;
					}
				}
			}
		};
		m_Thread.start();
	}

	public void Stop()
	{
		if (!m_bActive || m_Thread == null)
		{
			Log.w("CFxTimer(" + m_iAddress + ")", "already stopped");
			return;
		}
		m_bActive = false;
		// Interrupting wakes the sleep, so with an interval of 5000ms Stop returns without waiting
		// out the rest of it; join blocks until the thread has left its loop.
		m_Thread.interrupt();
		try
		{
			m_Thread.join();
			Log.w("CFxTimer(" + m_iAddress + ")", "Stop()");
		} catch (InterruptedException e)
		{
			Log.w("CFxTimer(" + m_iAddress + ")", "interrupted joining");
		}
	}

	public static void SingleShot(final int milliseconds, final long iAddress)
	{
		Log.w("CFxTimer", "SingleShot(" + milliseconds + ")");
	}

	public static native void OnSingleShot(long iAddress);

	public native void OnTimeout(long iAddress);
}
