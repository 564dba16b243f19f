/*
 * Runs native code on a new thread with the handle stored by SetThis; if the handle is still 0,
 * run returns without calling RunImpl.
 */
package com.pelvaria.ares;

import java.util.concurrent.atomic.AtomicLong;

public class CFxJavaThread extends Thread 
{
    AtomicLong m_Address = new AtomicLong( 0 );

	public native void RunImpl( long nThis );

    public void SetThis( long nThis )
    {
    	m_Address.set( nThis );
    }

    public void run() 
    {
    	long nThis = m_Address.get();
    	if( nThis == 0 )
    		return;

		RunImpl( nThis );
    }
}
