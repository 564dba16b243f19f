/*
 * Hands resolve and download results back to native code. Each result posts a working-thread
 * action that calls the matching native method with the object's address and outcome. A successful
 * result also queues a regeneration event on the same message queue.
 */
package com.pelvaria.ares;

public class CFxCloudReferenceResolveListener {
    public void onSearchDone(final long aThis, final boolean result) {
        CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
        mq.PostMessage(mq.new CFxWorkingThreadAction(new Runnable() {
            @Override
            public void run() {
                onNativeSearchDone(aThis, result);
            }
        }));
        // The regeneration is added only for success, after the native callback has been posted.
        if (result)
            mq.AddMessage(mq.new CFxRegenEvent());
    }

    public void onDownloadDone(final long aThis, final boolean result) {
        CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
        mq.PostMessage(mq.new CFxWorkingThreadAction(new Runnable() {
            @Override
            public void run() {
                onNativeDownloadDone(aThis, result);
            }
        }));
        if (result)
            mq.AddMessage(mq.new CFxRegenEvent());
    }

    /**
     * Both methods are implemented in the native library. aThis is the address that
     * CFxCloudReference received through SetThis.
     */
    public native void onNativeSearchDone(long aThis, boolean result);
    public native void onNativeDownloadDone(long aThis, boolean result);
}
